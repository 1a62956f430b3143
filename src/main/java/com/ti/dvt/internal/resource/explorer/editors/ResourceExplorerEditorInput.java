package com.ti.dvt.internal.resource.explorer.editors;

import com.ti.dvt.internal.resource.explorer.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Resource explorer editor input class.
 */
public class ResourceExplorerEditorInput implements IEditorInput {

	/**
	 * Returned as the factory id when the input is persisted.
	 */
	public final String ID = ResourceEditorInputFactory.FACTORY_ID;

	/** 
	 * Attribute name constant.
	 */
	public static final String ATTR_NAME = "name"; //$NON-NLS-1$

	// The resource explorer window title
	private final String fName;

	/**
	 * Constructor for a new object of the <code>ResourceExplorerEditorInput</code> class.
	 * 
	 * @param name Resource explorer window title.
	 */
	public ResourceExplorerEditorInput(String name) {
		fName = name;
	}

	/**
	 * Constructor for a new object of the <code>ResourceExplorerEditorInput</code> class
	 * using the default resource explorer title.
	 */
	public ResourceExplorerEditorInput() {
		// The default title comes from Messages.
		this(Messages.ResourceExplorerTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_OBJ_ELEMENT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return fName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPersistableElement getPersistable() {
		return new IPersistableElement() {
			@Override
			public void saveState(IMemento memento) {
				// Only the name is stored, and the factory rebuilds the input from it.
				memento.putString(ATTR_NAME, getName());
			}

			@Override
			public String getFactoryId() {
				return ID;
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getToolTipText() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Inputs with the same name are equal, so the workbench treats them as the same editor
		// input. Other objects fall back to identity.
		if (obj instanceof ResourceExplorerEditorInput) {
			return this.fName.equals(((ResourceExplorerEditorInput) obj).getName());
		}
		return super.equals(obj);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Follows equals: inputs with the same name have the same hash code.
		return fName.hashCode();
	}
}
