package com.ti.dvt.internal.resource.explorer.editors;

import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.dvt.resource.explorer.IResourceExplorer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A resource explorer editor.
 */
public class ResourceExplorerEditor extends FormEditor {

	// Tab pages within the editor
	public ResourceExplorerPage fResourceExplorerPage;

	/**
	 * Constructor for a new object of the <code>ResourceExplorerEditor</code> class.
	 *
	 */
	public ResourceExplorerEditor() {
		// Each new editor replaces the instance held in the plugin's static field.
		ResourceExplorerPlugin.editor = this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Public utility method used to obtain an IResourceExplorer reference.
	 *
	 * @return Returns a reference to the <code>IResourceExplorer</code> object.
	 */
	public IResourceExplorer getResourceExplorer() {
		// Stays null until addPages has created the page.
		return fResourceExplorerPage;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void addPages() {
		try {
			fResourceExplorerPage = new ResourceExplorerPage(this);
			addPage(fResourceExplorerPage);
			Composite container = getContainer();
			// With a single page, a tab height of zero hides the tab strip.
			if (container instanceof CTabFolder) {
				((CTabFolder) container).setTabHeight(0);
			}
		} catch (PartInitException e) {
			// Failure is only logged, and the editor still opens.
			ResourceExplorerPlugin.log(e);
		}
    }

    /**
     * Refreshes the editor contents and updates the display.
     *
     * @param url The URL path used to refresh the editor.
     */
    public void refreshEditor(final String url) {
        // asyncExec lets any thread call this. The page is updated later on the UI thread.
        getSite().getShell().getDisplay().asyncExec(
        		new Runnable() {
        			public void run() {
                        fResourceExplorerPage.setLateURL(url);
        			}
        		});
    }
    
    /**
     *  Refreshes the editor contents without a URL and updates the display.
     */
    public void refreshEditor() {
        getSite().getShell().getDisplay().asyncExec(
        		new Runnable() {
        			public void run() {
                        fResourceExplorerPage.setLateURL();
        			}
        		});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
    	// Assumes addPages has already created the page.
    	fResourceExplorerPage.setFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSaveAs() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSaveAsAllowed() {
        // Saving is not supported; doSave and doSaveAs do nothing.
        return false;
    }
    
    @Override
    protected FormToolkit createToolkit(Display display) {
        // Makes the form pages use the scrolled form built below.
        return new ResourceEditorFormToolKit(display);
    }
    
    private class ResourceEditorFormToolKit extends FormToolkit {

        public ResourceEditorFormToolKit(Display display) {
            super(display);
        }
        
        @Override
        public ScrolledForm createScrolledForm(Composite parent) {
            // The form fills both directions and uses the toolkit background, title colour and
            // header font.
            ScrolledForm form = new ScrolledForm(parent, getOrientation()); 
            form.setExpandHorizontal(true); 
            form.setExpandVertical(true);

            form.setBackground(getColors().getBackground());
            form.setForeground(getColors().getColor(IFormColors.TITLE));
            form.setFont(JFaceResources.getHeaderFont());            
            return form;
        }
    }
}
