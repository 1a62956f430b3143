/*
 * Rebuilds a ResourceExplorerEditorInput from a memento by reading the name attribute that the
 * input's persistable element writes. When that attribute is absent, it returns null instead of an
 * input.
 */
package com.ti.dvt.internal.resource.explorer.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * A resource explorer editor input factory.
 */
public class ResourceEditorInputFactory implements IElementFactory {

	public static final String FACTORY_ID = "com.ti.dvt.resource.explorer.editor.inputFactory"; //$NON-NLS-1$

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAdaptable createElement(IMemento memento) {
		String name = memento.getString(ResourceExplorerEditorInput.ATTR_NAME);
		if (name != null) {
			return new ResourceExplorerEditorInput(name);
		}
		return null;
	}
}
