/*
 * Hosts an embedded browser inside a form editor page, pointed at a local resource server, with a
 * row of filter combos and an address combo above it. createFormContent builds the control row and
 * a splitter holding a stacked browser pane, creates the browser, waits briefly for the server to
 * report ready, posts to its /localpkg/scan endpoint and picks the first page from the reply. The
 * browser handles, port, server state and server URL come from the statically imported plugin
 * class, and using_ti_browser decides which of the two handles every method drives. setLateURL
 * navigates after creation and starts a retry job that keeps refreshing until page script calls
 * javaCancelRetry; dispose cancels that job before releasing the browser. sendPost and
 * needsPackageScan do the HTTP call and the JSON check behind the page choice.
 */
package com.ti.dvt.internal.resource.explorer.editors;

import static com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin.*;

import com.ti.browser.ITIBrowserFunction;
import com.ti.browser.TIBrowserFactory;
import com.ti.dvt.internal.resource.explorer.Messages;
import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.dvt.resource.explorer.IResourceExplorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.eclipse.compare.Splitter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.internal.forms.widgets.FormUtil;
import org.eclipse.ui.progress.WorkbenchJob;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Resource Explorer tree and browser Editor Page.
 *
 */
@SuppressWarnings("restriction")
public class ResourceExplorerPage extends FormPage implements IResourceExplorer
{
    /**
     * Each of these three "All" values becomes the only initial item of its combo in
     * createControlRow.
     */
    private static String INTERNAL_RESOURCE_PACKAGE = "All";
    private static String INTERNAL_DEVICE = "All";
    private static String INTERNAL_TOPIC = "All";
    private static int PROGRESS_UPDATE_DELAY = 500;

    /**
     * Set at the end of createFormContent; reinitialize does nothing until then, and
     * updateControls enables the package configuration button from this flag alone.
     */
    private boolean fPackagesInitialized;
    /**
     * Loaded from the "selectedPackage" preference, which is an empty string when never stored;
     * reinitialize replaces null or empty with "All".
     */
    private String fInitalPackageSelection;
    private String fPackageSelection;
    private String fInitialSelectedNodePath = null;
    private static String STORAGE_PATH_SEPARATOR = "@";
    private static boolean gShowProgress = true;

    private StackLayout fBrowserLayout;
    private Composite fBrowserPane;
    private Composite fProgressPane;
    private IManagedForm fManagedForm;

    /**
     * Two splitter weights that always sum to 1000, derived in the constructor from the stored
     * tree width.
     */
    private int[] fMainAreaSize;
    private Splitter fMainArea;
    private Combo fPackageCombo;
    private Button fConfigPackage;
    private Combo fDeviceCombo;
    private Combo fTopicCombo;
    private Combo fAddressCombo;

    private ProgressBar fProgressBar;
    private Label fProgressText;
    private ToolItem fStopToolItem;

    private String fCurrentURL;
    private ImageHyperlink fBackLink;
    private ImageHyperlink fForwardLink;
    private ImageHyperlink fHomeLink;
    private ImageUpdater fImageUpdater = new ImageUpdater();

    private TreeViewer fContentViewer;
    private boolean fSashWidthInitialized = false;

    private FormEditor editor;
    Label label;

    /**
     * Remembers the last known back and forward enable state so link images are swapped only when
     * that state changes, not on every call.
     */
    class ImageUpdater
    {
        /**
         * Both flags start true, so the first call finding history unavailable switches to the
         * disabled image, while a first call finding it available changes nothing.
         */
        boolean backEnabled = true;
        boolean forwardEnabled = true;

        /**
         * Reads the enable state from whichever browser handle is active; isBackLink picks back or
         * forward, and link must be the matching hyperlink.
         */
        void updateImage(ImageHyperlink link, boolean isBackLink)
        {
            boolean enabled;

            if (isBackLink)
            {

                if (using_ti_browser)
                {
                    enabled = ti_browser.isBackEnabled();
                }
                else
                {
                    enabled = swt_browser.isBackEnabled();
                }

                // On a change to enabled, the normal and hover images are restored; on a change to
                // disabled, the disabled image is set and the hover image removed so it gives no
                // hover feedback.
                if (enabled && !backEnabled)
                {
                    if (DEBUG_BROWSER)
                        System.out.println("Updating Back Button Image - enabled");
                    link.setImage(ResourceExplorerPlugin.getImage(ICON_BACK));
                    link.setHoverImage(ResourceExplorerPlugin.getImage(ICON_BACK_HOV));
                    link.redraw();
                }
                else if (!enabled && backEnabled)
                {
                    if (DEBUG_BROWSER)
                        System.out.println("Updating Back Button Image - disabled");
                    link.setImage(ResourceExplorerPlugin.getImage(ICON_BACK_DISABLED));
                    link.setHoverImage(null);
                    link.redraw();
                }
                // Recording the new state after the comparison is what makes the next call skip
                // the redraw when nothing changed.
                backEnabled = enabled;
            }
            else
            {
                if (using_ti_browser)
                {
                    enabled = ti_browser.isForwardEnabled();
                }
                else
                {
                    enabled = swt_browser.isForwardEnabled();
                }

                if (enabled && !forwardEnabled)
                {
                    if (DEBUG_BROWSER)
                        System.out.println("Updating Forward Button Image - enabled");
                    link.setImage(ResourceExplorerPlugin.getImage(ICON_FORWARD));
                    link.setHoverImage(ResourceExplorerPlugin.getImage(ICON_FORWARD_HOV));
                    link.redraw();
                }
                else if (!enabled && forwardEnabled)
                {
                    if (DEBUG_BROWSER)
                        System.out.println("Updating Forward Button Image - disabled");
                    link.setImage(ResourceExplorerPlugin.getImage(ICON_FORWARD_DISABLED));
                    link.setHoverImage(null);
                    link.redraw();
                }
                forwardEnabled = enabled;
            }
        }
    }




	/**
     * Constructor for the Editor Page. Loads the stored package selection,
     * selected node path and tree width.
     *
     * @param editor - FormEditor; our Editor for the editor page.
     */
    public ResourceExplorerPage(FormEditor editor) {
        // Registers the page under the id "browserPage" with an empty tab title.
        super(editor, "browserPage", ""); //$NON-NLS-1$

        this.editor = editor;  // NOTE: this.editor supercedes super.editor (in this class)

        IPreferenceStore store = ResourceExplorerPlugin.getDefault().getPreferenceStore();
        // Read once here; later changes to the preference are not seen by this page.
        fInitalPackageSelection = store.getString("selectedPackage");

        fInitialSelectedNodePath = store.getString("selectedNodePath");

        // Stored widths strictly between 0 and 1000 are used as is: 300 gives {300, 700}. An unset
        // preference reads as 0, so it, and 1000 or more, fall back to {250, 750}.
        int width = store.getInt("treeWidth");
        if (width > 0 && width < 1000) {
            fMainAreaSize = new int[] { width, 1000 - width };
        } else {
            fMainAreaSize = new int[] { 250, 750 };
        }
    }

    @Override
    public void dispose() {
        ResourceExplorerPlugin.getDefault().getPreferenceStore();
        // The retry job refreshes ti_browser, which is nulled below.
        if (retryJob != null)
            retryJob.cancel();

        // Only the handle selected by using_ti_browser is released; nulling it is what makes
        // isDisposed report true afterwards.
        if (using_ti_browser) {
            if (ti_browser != null) {
                ti_browser.dispose();
                ti_browser = null;
            }
        }
        else {
            assert swt_browser != null;
            if (swt_browser != null) {
                swt_browser.dispose();
                swt_browser = null;
            }
        }
        super.dispose();
    }

    /**
     * Disposal is judged only by whether the active handle is null, which holds both before the
     * browser is created and after dispose.
     */
    public boolean isDisposed() {
        if (using_ti_browser) {
            if (ti_browser == null)
                return true;
            else
                return false;
        }
        else {                            // using SWT "Standard" Browser
            if (swt_browser == null)
                return true;
            else
                return false;
        }
    }

    /**
     * Load our page into its editor. Creates this Forms content.
     *
     * @param managedForm - An instance of an IManagedForm.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        // Kept so the managed form stays reachable from this page.
        fManagedForm = managedForm;

        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        form.getBody().setLayout(layout);
        form.getForm().setData(FormUtil.IGNORE_BODY, 0);
        long time_start;
        long time_stop;

        // Built first so the control row sits above the splitter in the body's single-column grid.
        createControlRow(toolkit, form.getBody());

        time_start = System.currentTimeMillis();
        fMainArea = createMainArea(toolkit, form);
        // The stack lets another pane replace the browser pane on top; setBrowserURL puts the
        // browser pane back and disposes fProgressPane.
        Composite browserStack = toolkit.createComposite(fMainArea);
        fBrowserLayout = new StackLayout();
        browserStack.setLayout(fBrowserLayout);
        fBrowserPane = toolkit.createComposite(browserStack);
        fBrowserPane.setLayout(new FillLayout());
        fBrowserLayout.topControl = fBrowserPane;
        time_stop = System.currentTimeMillis();
        logger.info("REX " + time_stop + " Tz: ResourceExplorerPage::createMainArea took " + (time_stop - time_start));

        try
        {
            logger.info("REX " + System.currentTimeMillis() + " Launching Browser");

            time_start = System.currentTimeMillis();
            // Set before creation, so if createBrowser throws into the SWTError catch, the other
            // methods still treat the TI browser as active.
            using_ti_browser = true;
            ti_browser = TIBrowserFactory.createBrowser(fBrowserPane);
            time_stop = System.currentTimeMillis();
            logger.info("REX " + System.currentTimeMillis() + " Tz: ResourceExplorerPage::createBrowser took " + (time_stop - time_start));

            // An empty configured port falls back to 55432, which is then used for every local
            // server URL built here and in setLateURL().
            if (browser_port.equals("")) {
                browser_port = "55432";     // default port
            }
            logger.info("REX Using browser port " + browser_port);

/* settings for Windows - Mac adds "../../../" */
            String mac_eclipse_path_adjustment = (is_mac ? "../../../" : "");
            // Built by plain string concatenation, so a missing osgi.install.area property puts
            // the literal text "null" at the start of the path.
            String install_dir = System.getProperty("osgi.install.area") + mac_eclipse_path_adjustment + ".." + File.separator + "tirex" + File.separator + "ti-rex-core" + File.separator + "public" + File.separator + "plugin";
            String server_starting_page = install_dir + File.separator + "serverstarting.html";

            logger.info("REX " + System.currentTimeMillis() + " server starting page: " + server_starting_page);

            // Polls server_state up to four times with 300 ms sleeps, about 1.2 s at most, leaving
            // early once it reads "ready".
            for (int i=0; i < 4; i++) {
                if (!server_state.equals("ready")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    break;
                }
            }
            // The scan request is sent only when a server process exists and it reported ready;
            // otherwise the bundled "server starting" page is shown instead.
            if ((server_process != null) && (server_state.equals("ready"))) {
                String response_str = sendPost("http://127.0.0.1:" + browser_port + "/localpkg/scan");
                // A null reply means the POST failed or returned a non-200 code; the did-not-start
                // page goes through the plugin editor, and local_server_url keeps whatever value
                // it already held.
                if (response_str == null) {
                    String server_didnotstart_page = install_dir + File.separator + "serverdidnotstart.html";
                    if (ResourceExplorerPlugin.editor != null) {
                        ResourceExplorerPlugin.editor.refreshEditor(server_didnotstart_page);
                    }
                }
                // succeeded in getting /scan API response (but doesn't wait for background processing)
                else {
                    // A scan that added packages sends the browser to the server's /loading page,
                    // otherwise to its root.
                    boolean show_loading_page = needsPackageScan(response_str);
                    local_server_url = "http://localhost:" + browser_port + (show_loading_page ? "/loading" : "");
                    displaying_starting_server_page = false;
                }

            }
            else {
                local_server_url = server_starting_page;
                displaying_starting_server_page = true;
            }

            // Skips navigation when the URL contains "null", as happens when the install path
            // above was built from a missing property.
            if (!local_server_url.contains("null")){  //don't display page with null in name
                ti_browser.setUrl(local_server_url);

                logger.info("REX " + System.currentTimeMillis() + " [" + server_state + "]" + " setUrl: " + local_server_url);
            }
        }
        catch (SWTError e)
        {
            e.printStackTrace(System.out);
            MessageBox messageBox = new MessageBox(fMainArea.getShell(), SWT.ICON_ERROR | SWT.OK);
            messageBox.setMessage("Browser cannot be initialized.");
            messageBox.setText("Exit");
            messageBox.open();
        }

        fPackagesInitialized = true;
    }

    // Override
    public void setFocus()
    {
        // Focus goes to the active browser handle only if it still exists, so a call after dispose
        // does nothing.
        if (using_ti_browser) {
            if (ti_browser != null) {
                ti_browser.setFocus();
            }
        }
        else {
            if (swt_browser != null) {
                swt_browser.setFocus();
            }
        }
    }

    private static String cleanURL(String url)
    {
        if (url.startsWith("http://"))
            url = url.replaceFirst("http://","");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Moves the cleaned URL to the top of the address history and selects it, removing an earlier
     * equal entry first so it never appears twice; null or blank URLs are ignored.
     */
    private synchronized void updateAddressCombo(String url) {
        if (url == null || url.trim().length() == 0)return; // nothing to do

        url = cleanURL(url);

        String[] items = fAddressCombo.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(url)) {
                fAddressCombo.remove(i);
                break;
            }
        }
        fAddressCombo.add(url, 0);
        fAddressCombo.select(0);
    }

    /**
     * Creates and lays out the Main window area.
     *
     * @param toolkit - a FormToolkit.
     * @param form - The FormToolkit's form.
     * @return the splitter holding the main area.
     */
    private Splitter createMainArea(FormToolkit toolkit, ScrolledForm form)
    {
        // The splitter fills the form body and becomes the parent of the browser stack built in
        // createFormContent.
        Splitter splitter = new Splitter(form.getBody(), 65538);
        splitter.setLayout(new GridLayout(1, false));
        splitter.setLayoutData(new GridData(GridData.FILL_BOTH));
        splitter.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        splitter.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                if (fMainArea.isDisposed()) return;
                fMainArea.getWeights();

            }
        });

        return splitter;
    }

    /**
     * Creates the row above the browser: the package, device and topic combos, the package
     * configuration button and the address combo.
     */
    private void createControlRow(FormToolkit toolkit, Composite parent)
    {
        // Eight columns fit one row exactly: label and combo for packages (2), the configuration
        // button (1), devices (2), topics (2) and the address combo (1).
        Composite row = toolkit.createComposite(parent);
        row.setLayout(new GridLayout(8, false));
        row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fPackageCombo = createCombo(toolkit, row, Messages.PackagesCombo_Label, Messages.PackagesCombo_Description, INTERNAL_RESOURCE_PACKAGE);
        fConfigPackage = toolkit.createButton(row, Messages.PackageAddButton_Label, SWT.PUSH);
        fConfigPackage.setToolTipText(Messages.PackageAddButton_Description);
        fDeviceCombo = createCombo(toolkit, row, Messages.DevicesCombo_Label, Messages.DevicesCombo_Description, INTERNAL_DEVICE);
        fTopicCombo = createCombo(toolkit, row, Messages.TopicsCombo_Label, Messages.TopicsCombo_Description, INTERNAL_TOPIC);
        // The address combo is the only editable one and takes the remaining width of the row.
        fAddressCombo = new Combo(row, SWT.DROP_DOWN);
        fAddressCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * Adds a label and a read-only combo, both carrying the description as tooltip, with the given
     * item as the single selected entry.
     */
    private Combo createCombo(FormToolkit toolkit, Composite parent, String label, String description, String item)
    {
        toolkit.createLabel(parent, label).setToolTipText(description);
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setToolTipText(description);
        combo.add(item);
        combo.select(0);
        return combo;
    }

    /**
     * Builds an empty composite with no vertical spacing or margin height, used only as filler in
     * the parent's layout.
     */
    private void createSpacer(Composite parent, FormToolkit toolkit)
    {
        Composite spacer = toolkit.createComposite(parent);
        GridLayout gl = new GridLayout();
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        spacer.setLayout(gl);
    }

    @Override
    public ResourceExplorerEditorInput getEditorInput()
    {
        // Assumes the editor was opened with a ResourceExplorerEditorInput; any other input type
        // makes this cast throw.
        return (ResourceExplorerEditorInput) super.getEditorInput();
    }

    /**
     * A combo is enabled only when enabled is true and it offers more than one item, so a combo
     * holding just "All" stays disabled; the button ignores the argument.
     */
    private void updateControls(boolean enabled)
    {
        fConfigPackage.setEnabled(fPackagesInitialized);
        fPackageCombo.setEnabled(enabled && fPackageCombo.getItemCount() > 1);
        fDeviceCombo.setEnabled(enabled && fDeviceCombo.getItemCount() > 1);
        fTopicCombo.setEnabled(enabled && fTopicCombo.getItemCount() > 1);
    }

    /**
     * Navigation is skipped when the URL equals fCurrentURL, which changes only here, so the check
     * compares against the last URL passed through this method.
     */
    private void setBrowserURL(String url)
    {
        if (!url.equals(fCurrentURL))
        {
            if (DEBUG_BROWSER)
                logger.info("REX "+ String.valueOf(System.currentTimeMillis()) + " Browser navigating to - " + url);
            fCurrentURL = url;
            if (using_ti_browser) {
                assert ti_browser != null;
                ti_browser.setUrl(url);
            }
            else {
                assert swt_browser != null;
                swt_browser.setUrl(url);
            }
            // Showing the browser pane and disposing any progress pane returns the stack to the
            // plain browser view.
            fBrowserLayout.topControl = fBrowserPane;
            if (fProgressPane != null)
            {
                fProgressPane.dispose();
                fProgressPane = null;
            }
        }
    }

    @Override
    public void maximize(boolean state)
    {
        // Maximizes or restores this editor's part in the active workbench page.
        IWorkbenchPage page = this.getSite().getWorkbenchWindow().getActivePage();
        IWorkbenchPartReference partRef = page.getReference(this.getEditorSite().getPart());
        page.setPartState(partRef, state ? IWorkbenchPage.STATE_MAXIMIZED : IWorkbenchPage.STATE_RESTORED);
    }

    @Override
    public void reinitialize(boolean hard) {

        // Before createFormContent finishes, this is a no-op; afterwards it disables the filter
        // combos and ensures a non-empty initial package selection.
        if (!fPackagesInitialized)
            return;

        updateControls(false);
        if ((fInitalPackageSelection == null) || (fInitalPackageSelection.isEmpty()))
            fInitalPackageSelection = INTERNAL_RESOURCE_PACKAGE;
    }

    /**
     * Public function to get the viewer.
     *
     * @return fContentViewer
     */
    public TreeViewer getViewer() {
        return fContentViewer;
    }

    /**
     * Public function to get the hyperlink to the home page.
     *
     * @return fHomeLink
     */
    public ImageHyperlink getHomeLink() {
        return fHomeLink;
    }

    /**
     * Public function to get the Back button link.
     *
     * @return fBackLink
     */
    public ImageHyperlink getBackLink() {
        return fBackLink;
    }

    /**
     * Public function to get the Forward button link.
     *
     * @return fForwardLink
     */
    public ImageHyperlink getForwardLink() {
        return fForwardLink;
    }

    /**
     * Public function to get the stop button item.
     *
     * @return fStopToolItem
     */
    public ToolItem getStopToolItem() {
        return fStopToolItem;
    }

    /**
     * Public function to set the required URL.
     *
     * @param url - The URL to set to the content element.
     */
    public void setURL(String url)
    {
        // Navigates through setBrowserURL, then appends the URL to the end of the address history
        // without removing duplicates.
        setBrowserURL(url);
        fAddressCombo.add(url);
    }

    // Periodically refreshes the browser; the page can stop this via javaCancelRetry.
    private void ensureLoaded() {
        // The counter lives in an array so the anonymous job can decrement it. The first run is 5
        // s after scheduling, and three reschedules follow. That gives four refreshes about 5 s
        // apart, unless javaCancelRetry cancels the job. A job from an earlier call is cancelled
        // first, since javaCancelRetry only reaches the newest.
        if (retryJob != null)
            retryJob.cancel();
        final int [] tries = { 3 };
        retryJob = new WorkbenchJob("") {
            {
                // A system job is hidden from the workbench progress views, so the retry refreshes
                // run without user-visible entries.
                setSystem(true);
            }

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                // Runs on the UI thread as a WorkbenchJob, which is what allows the browser to be
                // touched directly here.
                ti_browser.refresh();
                if (tries[0] > 0) {
                    tries[0] -= 1;
                    schedule (5000);
                }
                return Status.OK_STATUS;
            }
        };
        retryJob.schedule (5000);
    }

    /**
     * Shared by ensureLoaded, the javaCancelRetry callback and dispose; it always refers to the
     * most recently scheduled retry job.
     */
    private WorkbenchJob retryJob;
    /**
     * Records the URL as the local server URL before anything else, so it is kept even when the TI
     * browser is null and navigation is skipped.
     */
    public void setLateURL(String url)
    {
        if (using_ti_browser) {
            local_server_url = url;
            if (ti_browser == null) {
                logger.info("REX ResourceExplorerPage::setLateURL()  ti_browser is null");
                return;
            }
            // Exposes javaCancelRetry to page script; once the loaded page calls it, the pending
            // refreshes stop.
            ti_browser.addFunction( "javaCancelRetry" , new ITIBrowserFunction() {
                @Override
                public Object execute( Object[] arg )
                {
                    // Cancels whichever job retryJob refers to when the page calls in, which is
                    // the newest one.
                    retryJob.cancel();
                    return null;
                }
            });
            ti_browser.setUrl(url);
            ensureLoaded();
        }
        else{
            local_server_url = url;
            // The SWT browser path navigates only; it registers no callback and starts no retry
            // refreshes.
            swt_browser.setUrl(url);
        }
        logger.info("REX "+ String.valueOf(System.currentTimeMillis()) + " Changing URL to " + url);
    }

    /**
     * Repeats the page choice made in createFormContent but without waiting for server_state: a
     * failed scan shows the did-not-start page, otherwise the server root or its /loading page.
     */
    public void setLateURL()                    // conditionally set URL - call when not sure of any server errors (and must handle errors)
    {
        String response_str = sendPost("http://127.0.0.1:" + browser_port + "/localpkg/scan");
        if (response_str == null) {
            String mac_eclipse_path_adjustment = (is_mac ? "../../../" : "");
            String install_dir = System.getProperty("osgi.install.area") + mac_eclipse_path_adjustment + ".." + File.separator + "tirex" + File.separator + "ti-rex-core" + File.separator + "public" + File.separator + "plugin";
            String server_didnotstart_page = install_dir + File.separator + "serverdidnotstart.html";

            setLateURL(server_didnotstart_page);
        }
        else {                                   // go ahead and display package and wait for server (error) to appear
            boolean show_loading_page = needsPackageScan(response_str);
            setLateURL("http://localhost:" + browser_port + (show_loading_page ? "/loading" : ""));
        }
    }

    // Override
    public String getURL()
    {
        // Reads the current location from the active handle; after dispose that handle is null and
        // this call throws.
        if (using_ti_browser) {
            return ti_browser.getUrl();
        }
        return swt_browser.getUrl();
    }

    /**
     * Returns the address combo's entries in display order.
     */
    public String[] getURLHistory() {
        return fAddressCombo.getItems();
    }

    /**
     * Navigates straight to the chosen history entry, bypassing setBrowserURL, so fCurrentURL and
     * any progress pane are left unchanged.
     */
    public void selectURLHistory(int index) {
        fAddressCombo.select(index);
        if (using_ti_browser) {
            ti_browser.setUrl(fAddressCombo.getItem(index));
        }
        else {
            swt_browser.setUrl(fAddressCombo.getItem(index));
        }
    }

    /**
     * Returns true only when the reply parses to a JSON object whose "added" array is non-empty:
     * {"added":["x"]} gives true, {"added":[]} gives false.
     */
    public boolean needsPackageScan(String response_str) {
        if (response_str == null) {
            logger.info("No response from /scan API");
            return false;
        }

        JSONTokener jsonTokener = new JSONTokener(response_str);
        try {
            Object o = jsonTokener.nextValue();
            // A reply that is valid JSON but not an object, such as a bare array, counts as no
            // scan needed.
            if (!(o instanceof JSONObject)) {
                return false;
            }
            JSONObject cfg = (JSONObject) o;

            // NOTE: "modified" fields are ignored
            JSONArray added_array = cfg.getJSONArray("added");
            if (added_array != null && added_array.length() > 0) {
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    public static String sendPost(String url) {
        try {
            URL obj = new URL(url);
            // Bypasses any configured proxy so the request to the local server goes straight to
            // the loopback address.
            HttpURLConnection con = (HttpURLConnection) obj.openConnection(Proxy.NO_PROXY);

            // optional default is "GET"
            con.setRequestMethod("POST");

            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            logger.info("REX " + "Sending 'POST' request to URL : " + url);

            // The request body is empty; reading the response code sends the POST and waits for
            // the reply.
            int responseCode = con.getResponseCode();
            logger.info("REX " + System.currentTimeMillis() + " Utilities::sendPost Response Code from local server: " + responseCode);

            // Only HTTP 200 yields a body; every other code, and any exception, gives null, which
            // callers treat as the server not being available.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // Lines are joined with no separator, which is harmless for the JSON that
                // needsPackageScan parses.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                return response.toString();
            }
            else {
                con.disconnect();
                return null;
            }

        } catch (Exception e) {
            logger.info("Exception in ::sendPost : " + e.getMessage());
            logger.info(e, "Stack trace : ");
            return null;
        }
    }

}
