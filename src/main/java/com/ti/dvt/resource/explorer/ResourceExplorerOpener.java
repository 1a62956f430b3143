package com.ti.dvt.resource.explorer;

import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerEditor;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerEditorInput;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Opens the Resource Explorer editor.
 */
public class ResourceExplorerOpener {

	public static final String EDITOR_ID = "com.ti.dvt.resource.explorer.editor"; //$NON-NLS-1$

	/**
	 * Opens the Resource Explorer editor in the window's active page. Inputs with the same name are
	 * equal, so an editor already open is brought forward instead of a second one.
	 *
	 * @return the explorer of that editor, or null when it could not be opened.
	 */
	public static IResourceExplorer openEditor(IWorkbenchWindow window) {
		try {
			IEditorPart part = window.getActivePage().openEditor(new ResourceExplorerEditorInput(), EDITOR_ID);
			return ((ResourceExplorerEditor) part).getResourceExplorer();
		} catch (PartInitException e) {
			ResourceExplorerPlugin.log(e);
			return null;
		}
	}
}
