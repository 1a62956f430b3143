/*
 * Handles the command that opens the Resource Explorer editor. When a CCS port is found, it first
 * starts the local server on a background thread. It shares static flags with
 * ResourceExplorerPlugin: just_started_plugin prevents a second server launch right after plug-in
 * activation, and it is cleared on every run.
 */
package com.ti.dvt.internal.resource.explorer;

import com.ti.dvt.resource.explorer.ResourceExplorerOpener;
import com.ti.dvt.resource.explorer.Utilities;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that opens the Resource Explorer editor.
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class OpenExplorerHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ResourceExplorerPlugin.logger.info("REX OpenExplorerHandler:: Open Explorer");
		// Resets the shared server status that the plug-in's other classes read.
		ResourceExplorerPlugin.server_state = "";
		ResourceExplorerPlugin.displaying_starting_server_page = false;

		// start the node server in the background, unless the plugin just started it
		String ccs_port = Utilities.discoverCCSPort();
		// "NA" means no CCS port was discovered; in that case no server start is attempted, but
		// the editor still opens.
		if (!ccs_port.equals("NA")) {
			ResourceExplorerPlugin.logger.info("REX OpenExplorerHandler:: just_started_plugin = " + (ResourceExplorerPlugin.just_started_plugin?"true":"false"));

			// The plug-in's start method has just launched the server, so launching it again here
			// would start a duplicate.
			if (ResourceExplorerPlugin.just_started_plugin == false) {
				StartServerRunnable r = new StartServerRunnable("menu");
				Thread t = new Thread(r);
				ResourceExplorerPlugin.logger.info("REX OpenExplorerHandler:: Call startServer()");
				t.start();
			}
		}
		
		// Cleared on every run so that the next invocation of the command starts the server
		// itself.
		ResourceExplorerPlugin.just_started_plugin = false;

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		return ResourceExplorerOpener.openEditor(window);
	}
	
	/**
	 * Runs startServer with the reason "menu" on its own thread, so execute returns and opens the
	 * editor without waiting for the server.
	 */
	public class StartServerRunnable implements Runnable {
		private String reason;
	    public StartServerRunnable(String reason) {
	    	this.reason = reason;
	    }
	    public void run() {
			Utilities.startServer(reason);    
	    }
	}
}
