/*
 * Checks the open command as the workbench's handler service runs it: it must return the explorer,
 * leave a ResourceExplorerEditor active, and give back the same explorer with one editor on a
 * second call. It also saves an editor input to a memento and checks that the factory named by its
 * persistable rebuilds an equal input.
 */
package com.ti.dvt.resource.explorer.tests;

import static org.junit.Assert.*;

import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerEditor;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerEditorInput;
import com.ti.dvt.resource.explorer.IResourceExplorer;

import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

public class OpenCommandTest {

	static final String OPEN_COMMAND = "com.ti.dvt.resource.explorer.commands.open";

	/**
	 * Runs the command on the UI thread with no parameters and returns what its handler returned;
	 * the other test classes open the editor through this too.
	 */
	static Object open() {
		return UI.sync(() -> UI.workbench().getService(IHandlerService.class).executeCommand(OPEN_COMMAND, null));
	}

	@Test
	public void commandOpensTheEditorAndReusesIt() {
		Object explorer = open();
		assertTrue(explorer instanceof IResourceExplorer);
		assertTrue(UI.sync(() -> UI.page().getActiveEditor()) instanceof ResourceExplorerEditor);
		assertSame(explorer, open());
		assertEquals(1, (int) UI.sync(() -> UI.page().getEditorReferences().length));
	}

	@Test
	public void savedInputIsRebuiltByTheFactoryOfItsId() {
		ResourceExplorerEditorInput input = new ResourceExplorerEditorInput();
		IPersistableElement persistable = input.getPersistable();
		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		persistable.saveState(memento);
		Object rebuilt = UI.workbench().getElementFactory(persistable.getFactoryId()).createElement(memento);
		assertEquals(input, rebuilt);
	}
}
