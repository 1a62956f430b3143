/*
 * Activates the resource explorer plug-in and keeps its process-wide state in public static fields
 * shared with the handler, editor and utilities: logger, server process and URL, browser
 * references, OS flags and debug switches. start reads the CCS build id from ccs.properties in the
 * install directory, restores the persisted browser port and, when a CCS port is found, launches
 * the local server on a background thread. stop disposes the editor, asks the server to exit and
 * destroys its process, then saves state. Images are loaded lazily into the plug-in's image
 * registry, keyed by path.
 */
package com.ti.dvt.internal.resource.explorer;

import com.ti.browser.ITIBrowser;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerEditor;
import com.ti.dvt.resource.explorer.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator class controls the plug-in life cycle
 */
public class ResourceExplorerPlugin extends AbstractUIPlugin {
	
	/**
	 * Assigned in start from the workbench service, so it is null for any static caller that runs
	 * before activation.
	 */
	public static Logger logger;

	/**
	 * Non-null means stop must shut the server down.
	 */
	public static Process server_process = null;
	
	public static MessageDialog kill_warning_dg;
	/**
	 * Set to -1 in start, meaning no dialog choice has been made yet.
	 */
	public static int kill_warning_dg_selection;
	public static String local_server_url = "";
	/**
	 * Default port, replaced by loadState when a saved value exists and written back by saveState
	 * in stop.
	 */
	public static String browser_port = "55432";
	public static boolean using_ti_browser = false;
	public static Browser swt_browser = null; // SWT Browser
	public static ITIBrowser ti_browser = null; // TI Browser
	public static ResourceExplorerEditor editor = null;
	public static String server_state = "";
	public static boolean  displaying_starting_server_page = false;
	
	public static String os = "";
	public static boolean is_windows = false;
	public static boolean is_mac = false;
	public static Thread monitor_server_thread = null;
	
	public static final String PLUGIN_ID = "com.ti.dvt.resource.explorer";
	
	private static ResourceExplorerPlugin plugin;
	public static String plugin_version;
	public static String ccs_version;
	
	/**
	 * True from the server launch in start until the launch thread finishes or the open command
	 * clears it.
	 */
	public static boolean just_started_plugin = false;
	
	public static boolean DEBUG_BROWSER;
	public static boolean DEBUG_STATUS_UPDATER;
	public static boolean DEBUG_SERVER;
	
	public static String ICON_RESOURCE_EXPLORER = "icons/obj16/navigator.png";  //$NON-NLS-1$;
	
	public static String ICON_CCS_CUBE = "icons/obj16/ccs.png";  
	public static String ICON_PACKAGE  = "icons/obj16/package.gif";  //$NON-NLS-1$;
	public static String ICON_PACKAGE_ADD  = "icons/obj16/add_package.gif";  //$NON-NLS-1$;
	public static String ICON_GROUP = "icons/obj16/group.png";  //$NON-NLS-1$;
	public static String ICON_PROJECT  = "icons/obj16/project.gif";  //$NON-NLS-1$;
	public static String ICON_PROJECT_SPEC  = "icons/obj16/project_template.gif";  //$NON-NLS-1$;
	public static String ICON_FOLDER  = "icons/obj16/folder.gif";  //$NON-NLS-1$;
	public static String ICON_FILE = "icons/obj16/file.gif"; //$NON-NLS-1$
	public static String ICON_PDF_FILE = "icons/obj16/pdf.png"; //$NON-NLS-1$
	public static String ICON_WEBLINK = "icons/obj16/link.png"; //$NON-NLS-1$
	public static String ICON_WEBFILE = "icons/obj16/link.png"; //$NON-NLS-1$
	public static String ICON_WEBAPP = "icons/obj16/webapp.png"; 
	public static String ICON_EXEC = "icons/obj16/exec.gif"; //$NON-NLS-1$
	
	public static String ICON_BACK = "icons/obj32/back.gif"; //$NON-NLS-1$;
	public static String ICON_BACK_DISABLED = "icons/obj32/back_disabled.gif"; //$NON-NLS-1$;
	public static String ICON_BACK_HOV = "icons/obj32/back_hov.gif"; //$NON-NLS-1$;

	public static String ICON_FORWARD = "icons/obj32/forward.gif"; //$NON-NLS-1$;
	public static String ICON_FORWARD_DISABLED = "icons/obj32/forward_disabled.gif"; //$NON-NLS-1$;
	public static String ICON_FORWARD_HOV = "icons/obj32/forward_hov.gif"; //$NON-NLS-1$;

	public static String ICON_HOME = "icons/obj32/home.gif"; //$NON-NLS-1$;
	public static String ICON_HOME_HOV = "icons/obj32/home_hov.gif"; //$NON-NLS-1$;
	public static String ICON_STOP = "icons/obj16/stop.gif"; //$NON-NLS-1$;
	public static String ICON_STOP_DISABLED = "icons/obj16/stop_disabled.gif"; //$NON-NLS-1$;

	/** tirex.viewPackage system property */
	public static String TIREX_VIEWPACKAGE_PROP = "tirex.viewPackage"; //$NON-NLS-1$
	/** tirex.xmlPaths system property */
	public static String TIREX_XML_PATHS_PROP = "tirex.xmlPaths"; //$NON-NLS-1$
	

	/**
	 * Returns an empty Properties object when the file is missing or when any open, lock or read
	 * error occurs, so callers never see an exception.
	 */
	public Properties loadProperties(IPath propertiesFilePath) {
		Properties properties = new Properties();
		File file = propertiesFilePath.toFile();
		if (file.exists()) {
			InputStream in = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				in = new BufferedInputStream(fis);
				FileChannel fc = fis.getChannel();
				// A shared lock over the whole file (0 to Long.MAX_VALUE) lets other readers
				// proceed while blocking writers that take an exclusive lock.
				FileLock fl = fc.lock(0, Long.MAX_VALUE, true);
				try {
					properties.load(in);
				} finally {
					// Released in finally so that a failed load cannot leave the lock held.
					fl.release();
				}
			} catch (Exception e) {
				// Ignore, no properties
			} finally {
				if (in != null) {
					try {
						// Closing the buffered stream also closes the underlying file stream and
						// its channel.
						in.close();
					} catch (Exception e) {
						// Ignore, done
					}
				}
			}
		}
		return properties;
	}


	public void start(BundleContext context) throws Exception {
		Location location = Platform.getInstallLocation(); 

		// Get definition of CCS
		IPath properties_path = new Path(location.getURL().getPath()).append("ccs.properties");
		Properties properties = loadProperties(properties_path);

		// A build id that is not in OSGi version form (major.minor.micro.qualifier) makes the
		// constructor throw, which aborts plug-in start.
		Version CCSVersion = new Version(properties.getProperty("ccs_buildid"));
		ccs_version = CCSVersion.toString();
		plugin_version = context.getBundle().getVersion().toString();

		kill_warning_dg = null;
		kill_warning_dg_selection = -1;

		// Obtained before super.start because the code below logs timings.
		logger = PlatformUI.getWorkbench().getService(Logger.class);

		long time_start = System.currentTimeMillis();

		super.start(context);
		// getDefault, and every image helper that relies on it, returns null until this
		// assignment.
		plugin = this;
		
		// Each switch is true only when the matching debug option is exactly "true".
		DEBUG_BROWSER = "true".equals(Platform.getDebugOption("com.ti.dvt.resource.explorer/browser"));
		DEBUG_STATUS_UPDATER = "true".equals(Platform.getDebugOption("com.ti.dvt.resource.explorer/statusUpdater"));
		DEBUG_SERVER = "true".equals(Platform.getDebugOption("com.ti.dvt.resource.explorer/server"));
		
		// Restores browser_port from the state file written by the previous stop.
		loadState();

		// Query platform for operating system
		os = System.getProperty("osgi.os");
		// osgi.os values are matched by substring; for example, "win32" contains "win" and
		// "macosx" contains "osx".
		is_windows = os.toLowerCase().contains("win");
		is_mac = os.toLowerCase().contains("osx");
			
		// Start the node server in the background when a CCS port is available
		if (!Utilities.discoverCCSPort().equals("NA")) {
			long time_stop = System.currentTimeMillis();
			logger.info(">>"+ String.valueOf(time_stop) + " Ta: (ResourceExplorerPlugin::start discoverCCSPort()) took " + String.valueOf(time_stop - time_start));
			
			time_start = System.currentTimeMillis();
			// Set before the thread starts, so an open command issued meanwhile sees it and does
			// not launch a second server.
			just_started_plugin = true;
			StartServerRunnable r = new StartServerRunnable("plugin start");    
		    Thread  t = new Thread(r);  
	        logger.info("Plugin start call t.start()");
	        t.start();
			time_stop = System.currentTimeMillis();
			logger.info(">>"+ String.valueOf(time_stop) + " Tb: (ResourceExplorerPlugin::new Thread to start plugin " + String.valueOf(time_stop - time_start)); 
		}
		else {
			long time_stop = System.currentTimeMillis();
			logger.info(">>"+ String.valueOf(time_stop) + " Ta_e: " + String.valueOf(time_stop - time_start));
		}
	}


	/**
	 * Unlike the handler's runnable, this one also clears just_started_plugin after startServer
	 * returns, so later open commands start the server themselves.
	 */
	public class StartServerRunnable implements Runnable {
		private String reason;
	    public StartServerRunnable(String reason) {
	    	this.reason = reason;
	    }
	    public void run() {
			Utilities.startServer(reason);    
			just_started_plugin = false;
	    }
	}
	

	public void stop(BundleContext context) throws Exception {
		// Each step guards against null or swallows errors so that shutdown continues through
		// saveState and super.stop.
		if (editor != null) {
			try {
				editor.dispose();
			} catch (Exception ex) {
				//ignore, trying to make things go away
			}
			editor = null;
		}

		if (server_process != null) {
			logger.info(">>"+ String.valueOf(System.currentTimeMillis()) + "  killing node server");
			// Asks the server to exit through its /api/exit endpoint before destroy forcibly ends
			// the process.
			Utilities.sendGet(local_server_url + "/api/exit");
			server_process.destroy();
		}
		
		saveState();

		// Cleared before super.stop, so static image helpers called afterward see no plug-in.
		plugin = null;
		super.stop(context);
	}


	public static ResourceExplorerPlugin getDefault() {
		return plugin;
	}


	/**
	 * Returns null on a cache miss, and depends on getDefault being non-null, so it works only
	 * between start and stop.
	 */
	private static Image getCachedImage(String path) {
		return getDefault().getImageRegistry().get(path);
	}


	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	/**
	 * On a miss, registers the plug-in-relative descriptor under the path as key, then reads it
	 * back so the registry creates the Image and owns its disposal.
	 */
	public static Image getImage(String path) {
		// first check cache
		Image image = getCachedImage(path);
		if (image == null) {
			// not in cache, load image and put into cache
			ImageRegistry reg = getDefault().getImageRegistry();
			reg.put(path, getImageDescriptor(path));
			image = getCachedImage(path);
		}
		return image;
	}


	/**
	 * The portable path string is the registry key, so external files share the cache with plug-in
	 * icons. Returns null for a null or empty path, or when loading fails.
	 */
	public static Image getExternalImage(IPath path) {
		Image image = null;
		if (path != null && !path.isEmpty()) {
			String absPath = path.toPortableString();
			// first check cache
			image = getCachedImage(absPath);
			if (image == null) {
				// not in cache, load image and put into cache
				try {
					URL url = path.toFile().toURI().toURL();
					ImageDescriptor imageDesc = ImageDescriptor.createFromURL(url);
					getDefault().getImageRegistry().put(absPath, imageDesc);
					// The descriptor was just registered under absPath, so getImage returns it
					// from the cache rather than looking absPath up inside the plug-in.
					image = getImage(absPath);
				} catch (Exception ex) {
					// ignore
				}
			}
		}
		return image;
	}


	public static void log(Throwable e){
		e.printStackTrace();
	}

	// ***** state *****

	static String stateFilename = "rex_state.xml";
	public static String PROP_BROWSER_PORT = "browser_port";

	/**
	 * Writes browser_port as XML properties under the plug-in state location; an empty port is
	 * left out, and any failure is swallowed.
	 */
	void saveState(){
		try {
			Properties properties = new Properties();
			if (!browser_port.isEmpty())
				properties.put(PROP_BROWSER_PORT, browser_port);
			// storeToXML leaves the stream open, so it is closed here.
			try (FileOutputStream out = new FileOutputStream(getStateLocation().toOSString() + File.separator + stateFilename)) {
				properties.storeToXML(out, "TIREX persist states");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A missing or unreadable state file leaves the default port unchanged; only a stored value
	 * replaces it.
	 */
	void loadState(){
		try {
			Properties properties = new Properties();
			properties.loadFromXML(new FileInputStream(getStateLocation().toOSString() + File.separator + stateFilename));

			String _browserPort = properties.getProperty(PROP_BROWSER_PORT);
			if (_browserPort != null)
				browser_port = _browserPort;
		} catch (Exception e) {
		}
	}
}
