/*
 * Stand-in for the host IDE's embedded browser (com.ti.browser), which no registry serves: the members
 * the Resource Explorer calls. TIBrowserFactory hands them on to SWT's Browser.
 */
package com.ti.browser;

public interface ITIBrowser {
	void setUrl(String url);

	String getUrl();

	void refresh();

	boolean isBackEnabled();

	boolean isForwardEnabled();

	/** Makes a Java function callable by name from the pages' JavaScript. */
	void addFunction(String name, ITIBrowserFunction function);

	void setFocus();

	void dispose();
}
