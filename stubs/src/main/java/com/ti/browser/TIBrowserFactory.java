/*
 * Stand-in for the host IDE's browser factory (com.ti.browser), which no registry serves. The browser
 * it makes is SWT's Browser; every call runs on the display thread, since the plug-in also calls it
 * from its own threads.
 */
package com.ti.browser;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TIBrowserFactory {

	public static ITIBrowser createBrowser(Composite parent) {
		return new SWTBrowser(parent);
	}

	private static class SWTBrowser implements ITIBrowser {
		private final Display display;
		private final Browser browser;
		private final Map<String, BrowserFunction> functions = new HashMap<String, BrowserFunction>();

		SWTBrowser(Composite parent) {
			display = parent.getDisplay();
			browser = new Browser(parent, SWT.NONE);
		}

		@Override
		public void setUrl(String url) {
			display.syncExec(() -> browser.setUrl(url));
		}

		@Override
		public String getUrl() {
			return display.syncCall(() -> browser.getUrl());
		}

		@Override
		public void refresh() {
			display.syncExec(() -> browser.refresh());
		}

		@Override
		public boolean isBackEnabled() {
			return display.syncCall(() -> browser.isBackEnabled());
		}

		@Override
		public boolean isForwardEnabled() {
			return display.syncCall(() -> browser.isForwardEnabled());
		}

		@Override
		public void addFunction(String name, ITIBrowserFunction function) {
			display.syncExec(() -> {
				// A function added again under the same name replaces the earlier one.
				BrowserFunction earlier = functions.remove(name);
				if (earlier != null) {
					earlier.dispose();
				}
				functions.put(name, new BrowserFunction(browser, name) {
					@Override
					public Object function(Object[] arguments) {
						return function.execute(arguments);
					}
				});
			});
		}

		@Override
		public void setFocus() {
			display.syncExec(() -> browser.setFocus());
		}

		@Override
		public void dispose() {
			display.syncExec(() -> browser.dispose());
		}
	}
}
