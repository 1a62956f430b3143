/*
 * Drives a ResourceExplorerPage opened by the open command. It reads private combo fields by
 * reflection to check which are enabled after a hard reinitialize, loads two local pages and steps
 * back through the URL history, and maximizes and restores the editor through the
 * IResourceExplorer interface. The tests run off the UI thread, so every widget and page call goes
 * through UI.sync.
 */
package com.ti.dvt.resource.explorer.tests;

import static org.junit.Assert.*;

import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerPage;
import com.ti.dvt.resource.explorer.IResourceExplorer;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Before;
import org.junit.Test;

public class PageControlsTest {

	private ResourceExplorerPage page;

	@Before
	public void open() {
		// The command's result is cast to the page, so these tests rely on the page itself being
		// the explorer that the command returns.
		page = (ResourceExplorerPage) OpenCommandTest.open();
	}

	/**
	 * Looks up the named private field, which must hold a Control, and reads whether it is enabled
	 * on the UI thread.
	 */
	private boolean enabled(String field) throws Exception {
		Field f = ResourceExplorerPage.class.getDeclaredField(field);
		f.setAccessible(true);
		return UI.sync(() -> ((Control) f.get(page)).isEnabled());
	}

	@Test
	public void reinitializeDisablesTheSingleChoiceCombosAndEnablesConfiguration() throws Exception {
		UI.sync(() -> { page.reinitialize(true); return null; });
		assertFalse(enabled("fPackageCombo"));
		assertFalse(enabled("fDeviceCombo"));
		assertFalse(enabled("fTopicCombo"));
		assertTrue(enabled("fConfigPackage"));
	}

	@Test
	public void setUrlLoadsItAndKeepsItInTheHistory() {
		String first = new File(Servers.PAGES, "serverstarting.html").toURI().toString();
		String second = new File(Servers.PAGES, "serverdidnotstart.html").toURI().toString();
		UI.sync(() -> { page.setURL(first); page.setURL(second); return null; });
		assertTrue(Servers.showing("serverdidnotstart.html"));
		String[] history = UI.sync(() -> page.getURLHistory());
		// The earlier URL sits second from the end of the history, so selecting that index must
		// bring the first page back.
		assertEquals(first, history[history.length - 2]);
		UI.sync(() -> { page.selectURLHistory(history.length - 2); return null; });
		assertTrue(Servers.showing("serverstarting.html"));
	}

	@Test
	public void maximizeMaximizesAndRestoresTheEditor() {
		IResourceExplorer explorer = page;
		IWorkbenchPage workbenchPage = UI.page();
		UI.sync(() -> { explorer.maximize(true); return null; });
		assertEquals(IWorkbenchPage.STATE_MAXIMIZED, (int) UI.sync(() ->
				workbenchPage.getPartState(workbenchPage.getReference(ResourceExplorerPlugin.editor))));
		UI.sync(() -> { explorer.maximize(false); return null; });
		assertEquals(IWorkbenchPage.STATE_RESTORED, (int) UI.sync(() ->
				workbenchPage.getPartState(workbenchPage.getReference(ResourceExplorerPlugin.editor))));
	}
}
