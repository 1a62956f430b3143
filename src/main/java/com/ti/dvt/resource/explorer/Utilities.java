/*
 * Launches, health-checks and supervises a local node server process for the plugin's embedded
 * browser, and clears out leftover copies of that server. startServer is the entry point. It
 * checks the process handle kept in ResourceExplorerPlugin and, when there is no usable server,
 * lists matching processes with wmic or ps, asks the user on the UI thread before killing them,
 * then builds a command line with a free port and proxy flags and starts the process. It then
 * polls /api/serverstate over loopback until the server reports "ready" and starts a thread that
 * watches for the process dying. All state is shared through static fields of
 * ResourceExplorerPlugin, and the blocking waits mean startServer must not run on the UI thread.
 */
package com.ti.dvt.resource.explorer;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.ti.ccstudio.webcontent.CCSHttpServer;
import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.utility.filesystem.DirectoryService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utilities {

    /**
     * Last port stored by discoverCCSPort, or "NA". getRexCommandArray passes it to the server as
     * --ccs_port, so discoverCCSPort has to run before a launch for the flag to carry a real
     * value.
     */
    private static String ccs_port;
    /**
     * Used both as the server's port flag name (--myHttpPort=N) and as the text searched for in
     * process listings. A node process whose command line holds it is taken to be a server started
     * by this code.
     */
    static final String myHttpPortStr = "myHttpPort";

    /**
     * A port of 0 from the HTTP server is reported as "NA". Any other value becomes its decimal
     * string, and each call overwrites the cached ccs_port.
     */
    public static String discoverCCSPort() {
        int port = CCSHttpServer.getPort();
        if (port == 0) {
            ccs_port = "NA";
        } else {
            ccs_port = String.valueOf(port);
        }
        return ccs_port;
    }

    // This method will return true if the process is running and false if the
    // process has finished
    private static boolean isRunning(Process process) {
        try {
            // Process.exitValue throws IllegalThreadStateException while the process is still
            // running, so the exception path is the "running" answer.
            process.exitValue();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    // Polls /api/serverstate until the requested state is reported or the timeout expires.
    // returns the serverStatus, or a zero length String if unable to determine

    private static String pollServerState(long timeout, boolean check_up, boolean check_ready) {
        // is_alive is recomputed from each parsed response. A status only ends the loop in the
        // round it was seen.
        boolean is_alive=false;
        String server_status_str = "";
        long currentTime;
        // wait for server to be up, then issue request to open the desired resource
        long startTime = System.currentTimeMillis();
        // Each round sends one GET and, unless the status is accepted, sleeps 500 ms. The timeout
        // is checked only after the sleep. With 60000 ms and requests that fail at once, that is
        // roughly 120 requests. A slow request stretches the total past the timeout.
        do {
            String response_str = sendGet(
                    "http://127.0.0.1:" + ResourceExplorerPlugin.browser_port + "/api/serverstate");
            // sendGet returns null for refused connections or non-200 replies, which is normal
            // while the server is still starting. Those rounds just sleep and retry.
            if (response_str!=null) {
                JSONTokener jsonTokener = new JSONTokener(response_str);
                try {
                    Object o = jsonTokener.nextValue();
                    if (o instanceof JSONObject) {
                        JSONObject cfg = (JSONObject) o;
                        // getString throws JSONException when serverStatus is missing. That
                        // response is ignored and server_status_str keeps the value from the
                        // previous round.
                        server_status_str = cfg.getString("serverStatus");
                        is_alive = false;
                        if (check_up) {
                            is_alive|=server_status_str.equals("up");
                        }
                        if (check_ready) {
                            is_alive|=server_status_str.equals("ready");
                        }
                        ResourceExplorerPlugin.logger.info("REX [serverStatus] " + server_status_str);
                    }
                } catch (JSONException e1) {
                 }
                if (is_alive) break;
            }
            sleep(500);
            currentTime = System.currentTimeMillis();
        } while (currentTime - startTime < timeout);

        // Returns the last status parsed, even one that was not accepted. For example, "up" is
        // returned when only ready was requested, and "" if no response was ever parsed.
        return server_status_str;
    }

    /**
     * Worst case this takes about two minutes: up to 60 s waiting for "up" or "ready", then, if
     * only "up" was seen, up to another 60 s for "ready". Every result is copied into
     * ResourceExplorerPlugin.server_state.
     */
    private static boolean isAlive() {
        String server_status_str = "";
        
        ResourceExplorerPlugin.logger.info("REX pollServerState for up or ready");
        server_status_str = pollServerState(60000,true,true);
        ResourceExplorerPlugin.server_state = server_status_str;
        ResourceExplorerPlugin.logger.info("REX serverState is " + server_status_str);
        if (server_status_str.equals("ready")) {
            return true;
        } else if (server_status_str.equals("up")) {
            // server is up but not yet ready, keep waiting for ready
            ResourceExplorerPlugin.logger.info("REX pollServerState for ready only");
            server_status_str = pollServerState(60000,false,true);
            ResourceExplorerPlugin.server_state = server_status_str;
            ResourceExplorerPlugin.logger.info("REX serverState is " + server_status_str);
            return server_status_str.equals("ready");
        }
        return false;
    }

    static boolean regexMatches(String inputStr, String patternStr) {
        // An empty pattern would match every string. Here it is treated as no match instead.
        if (patternStr.equals(""))
            return false;
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);
        // find matches anywhere in the line, so the callers' plain words such as "CommandLine" or
        // "myHttpPort" act as substring tests unless the pattern is anchored.
        return matcher.find();
    }

    static String regexMatchedGroup(String inputStr, String patternStr, int group_no) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);
        // No match gives "". The parsers use "" to mean "no PID found" and skip the line.
        if (!matcher.find()) {
            return "";
        } else {
            return matcher.group(group_no);
        }
    }

    static void warnUserOfKill() {
        // The dialog must be built and opened on the SWT display thread. asyncExec queues it there
        // and returns at once, so the caller learns the answer only through the polled field.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                Shell parentShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                // The choice is handed back through kill_warning_dg_selection, which
                // killServerProcesses polls. A dialog closed without an answer (Esc or the window's
                // close button) returns SWT.DEFAULT, -1, and counts as No.
                ResourceExplorerPlugin.kill_warning_dg = new MessageDialog(parentShell,
                        "Detected other Resource Explorer process running", null,
                        "Only one instance of Resource Explorer is supported. Do you want to terminate all other running Resource Explorers and start this one?",
                        MessageDialog.QUESTION_WITH_CANCEL, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL },
                        0);
                switch (ResourceExplorerPlugin.kill_warning_dg.open()) {
                case 0:
                    ResourceExplorerPlugin.kill_warning_dg_selection = 0;
                    break;
                case 1:
                default:
                    ResourceExplorerPlugin.kill_warning_dg_selection = 1;
                    break;
                }
            }
        });
    }

    static void closeWarningDialog() {
        // Runs on the display thread like the dialog it closes, and drops the shared reference
        // once closed.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                ResourceExplorerPlugin.kill_warning_dg.close();
                ResourceExplorerPlugin.kill_warning_dg = null;
            }
        });
    }

    /**
     * Blocks the calling thread, polling once a second until the dialog stores a choice. The
     * dialog is opened through asyncExec, so this must not run on the UI thread or the wait never
     * ends. An empty list shows no dialog and clears kill_warning_dg_selection, so an earlier
     * "No" does not stop a later start.
     */
    static void killServerProcesses(ArrayList<String> processes_tokill_list, String _kill_cmd)
            throws IOException, InterruptedException {
        ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() + " [killServerProcesses] ");
        // -1 marks "no answer yet". The wait loop below spins until the dialog thread overwrites
        // it with 0 or 1, and startServer later reads the same field to tell whether the user
        // declined.
        ResourceExplorerPlugin.kill_warning_dg_selection = -1;
        if (processes_tokill_list.size() > 0) {
            warnUserOfKill();
            while (ResourceExplorerPlugin.kill_warning_dg_selection == -1) {
                Thread.sleep(1000);
            }

            if (ResourceExplorerPlugin.kill_warning_dg_selection == 0) {
                ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() + " start killing");
                for (int i = 0; i < processes_tokill_list.size(); i++) {
                    // Each PID gets its own kill command, for example "kill -9 12345" or "taskkill
                    // /F /PID 4312". Runtime.exec does not wait for the command to finish, so the
                    // processes may still be exiting when startServer goes on to launch.
                    String cmd = _kill_cmd + " " + processes_tokill_list.get(i);
                    ResourceExplorerPlugin.logger
                            .info("REX " + System.currentTimeMillis() + " killing cmd:" + cmd);
                    Runtime.getRuntime().exec(cmd);
                }
                ResourceExplorerPlugin.logger
                        .info("REX " + System.currentTimeMillis() + " finished killing");
            } else if (ResourceExplorerPlugin.kill_warning_dg_selection == 1) {
                // user declined, leave the dialog as is
            } else {
                closeWarningDialog();
            }
        }
    }

    /**
     * On Windows, lists node.exe and tirex-node.exe processes through wmic and kills those whose
     * command line contains myHttpPort. "file:/C:/x/eclipse/" becomes "C:/x/eclipse/" before
     * "/../tirex/ti-rex-core/" is appended and normalized.
     */
    static void killDanglingServers__Win() {
        // osgi.install.area is the install location as a file: URL string. Its prefix is stripped
        // so Paths can treat it as a local path, and the listing command runs in the server's
        // directory.
        String ccs_eclipse_folder = System.getProperty("osgi.install.area");
        String ccs_tirex_run = Paths.get((ccs_eclipse_folder.replace("file:/", ""))
                + "/../tirex/ti-rex-core/").normalize().toString();

        // wmic output is sent to wmic-out.log next to the platform log file and read back after
        // the command exits, rather than read from the process stream.
        String tirexLog =
                Paths.get(Paths.get(System.getProperty("osgi.logfile")).getParent().toString(),
                        "wmic-out.log").toString();
        File tirexOut = new File(tirexLog);
        try {
            // createNewFile returns false without error when the file already exists. Only an
            // IOException aborts the cleanup, and then no processes are killed.
            tirexOut.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        String[] cmdarray = { "CMD", "/C", "wmic process where \"name='node.exe' or name='tirex-node.exe'\"" };
        ProcessBuilder pb = new ProcessBuilder().command(cmdarray).directory(new File(ccs_tirex_run)).redirectOutput(tirexOut).redirectError(tirexOut);

        try {
            Process p = pb.start();
            p.waitFor();

            // The log is decoded as UTF-16, the encoding this code expects wmic to write when its
            // output is redirected to a file.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tirexLog), "UTF-16"));
            String currentLine;
            boolean header_seen = false;
            int index_commandline = -2;
            int index_processid = -2;
            ArrayList<String> processes_tokill_list = new ArrayList<String>();

            while ((currentLine = in.readLine()) != null) {
                if (!header_seen) {
                    if (regexMatches(currentLine, "CommandLine") && regexMatches(currentLine, "ProcessId")) {
                            header_seen = true;
                            // wmic pads its columns to fixed widths, so the header offsets apply
                            // to every data row. index_processid is the start of the ProcessId
                            // column: the found " ProcessId" plus one for the leading space.
                            index_commandline = currentLine.indexOf("CommandLine");
                            index_processid = currentLine.indexOf(" ProcessId") + 1;
                    }
                }

                // Only rows that begin with node.exe or tirex-node.exe are considered. The header
                // line never matches, so it is not parsed as data.
                if (regexMatches(currentLine, "^(tirex-)?node.exe")) {
                    if (regexMatches(currentLine, myHttpPortStr)) {
                        if (header_seen) {
                            // The ProcessId column is left-aligned, so the PID is the run of
                            // digits at the column start. For example, "4312    " yields 4312.
                            // Rows seen before the header are skipped because the offset is not
                            // known yet.
                            String sub_str = currentLine.substring(index_processid);
                            String processid_str = regexMatchedGroup(sub_str, "^(\\d+)( .*)?", 1);
                            if (!processid_str.equals("")) {
                                processes_tokill_list.add(processid_str);
                            }
                        }
                    }
                }
            }
            in.close();
            killServerProcesses(processes_tokill_list, "taskkill /F /PID");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static void killDanglingServers__NonWin(String _ps_cmd) {
        String ccs_eclipse_folder = System.getProperty("osgi.install.area");
        // On Mac the install area sits three directory levels deeper than the server folder
        // expects, so three extra ".." steps are inserted before "/../tirex/ti-rex-core/".
        String mac_eclipse_path_adjustment = ResourceExplorerPlugin.is_mac ? "../../../" : "";
        // Only "file:" is removed here, so the path keeps its leading slash. For example,
        // "file:/opt/x/eclipse/" becomes "/opt/x/eclipse//../tirex/ti-rex-core/", which normalizes
        // to "/opt/x/tirex/ti-rex-core".
        String ccs_tirex_run = Paths.get((ccs_eclipse_folder.replace("file:", "")) + mac_eclipse_path_adjustment + "/../tirex/ti-rex-core/").normalize().toString();

        String tirexLog =
                Paths.get(Paths.get(System.getProperty("osgi.logfile")).getParent().toString(),
                        "wmic-out.log").toString();
        File tirexOut = new File(tirexLog);
        try {
            tirexOut.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        // The ps command is run through /bin/sh -c so that pipes and quotes in the Mac command
        // line are interpreted by the shell.
        String[] cmdarray = { "/bin/sh", "-c", _ps_cmd };
        ProcessBuilder pb = new ProcessBuilder().command(cmdarray).directory(new File(ccs_tirex_run)).redirectOutput(tirexOut).redirectError(tirexOut);

        try {
            Process p = pb.start();
            p.waitFor();

            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tirexLog), "UTF-8"));
            String currentLine;
            boolean header_seen = false;
            int index_commandline = -2;
            int index_processid = -2;
            ArrayList<String> processes_tokill_list = new ArrayList<String>();

            while ((currentLine = in.readLine()) != null) {
                ResourceExplorerPlugin.logger.info("REX currentLine = " + currentLine);
                if (!header_seen) {
                    // The header must contain "CMD" and "   PID" with three leading spaces, which
                    // does not match the "  PPID" column. PID is right-aligned, so the offset is
                    // the end of "PID" and the regex below takes the digits that end there, however
                    // wide ps made the column. Example: header "  UID   PID  PPID" gives offset
                    // 11, and row "  501 12345     1" yields "  501 12345", so PID 12345.
                    if (regexMatches(currentLine, "CMD") && regexMatches(currentLine, "   PID")) {
                        header_seen = true;
                        index_commandline = currentLine.indexOf("CMD");
                        index_processid = currentLine.indexOf("   PID") + 6;
                        ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis()
                                + " [killDanglingServers__NonWin] header_seen Cidx:" + index_commandline
                                + " Pidx:" + index_processid);
                    }
                }

                // Unlike the Windows parser, there is no check on the process name here. Any line
                // after the header containing myHttpPort is a candidate, so the ps command itself
                // decides which processes appear.
                if (regexMatches(currentLine, myHttpPortStr)) {
                    if (header_seen) {
                        // Cutting the line at the end of the PID column and taking the trailing
                        // digits copes with right-aligned values of any width. A line too short to
                        // reach that offset is not handled.
                        String sub_str = currentLine.substring(0, index_processid);
                        String processid_str = regexMatchedGroup(sub_str, "(\\d+)$", 1);
                        ResourceExplorerPlugin.logger
                                .info("REX " + System.currentTimeMillis() + " [killDanglingServers__NonWin] " + sub_str + " PID:" + processid_str);
                        if (!processid_str.equals("")) {
                            processes_tokill_list.add(processid_str);
                        }
                    }
                }
            }
            in.close();
            // Runs even when the list is empty. In that case killServerProcesses only resets the
            // dialog selection and shows no dialog.
            killServerProcesses(processes_tokill_list, "kill -9");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void startServer(String _id) {
        long time_start = System.currentTimeMillis();
        ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() + " [A:" + _id + "] Starting Server");

        ResourceExplorerPlugin.logger.info("REX [OS:" + _id + "] " + ResourceExplorerPlugin.os);
        try {
            boolean attempt_process_cleanup = false;
            ResourceExplorerPlugin.logger.info("REX [A] startServer()");

            // Three cases: a handle whose process has exited is dropped, and cleanup runs. A
            // running process that does not reach "ready" within isAlive's wait is destroyed, and
            // cleanup runs. A ready server is kept, and both cleanup and launch are skipped.
            if (ResourceExplorerPlugin.server_process != null) {
                ResourceExplorerPlugin.logger.info( "REX " + System.currentTimeMillis() + " [B:" + _id + "] process handle != null");
                if (!isRunning(ResourceExplorerPlugin.server_process))
                {
                    ResourceExplorerPlugin.logger.info( "REX [A-] !isRunning(ResourceExplorerPlugin.server_process"); 
                    ResourceExplorerPlugin.logger.info( "REX " + System.currentTimeMillis() + " [C:" +_id + "] process handle not running"); 
                    ResourceExplorerPlugin.server_process = null;
                    attempt_process_cleanup = true;
                } 
                else {
                    boolean server_up = isAlive();
                    if (!server_up) {
                        // process is in limbo... might be starting... just kill it off
                        ResourceExplorerPlugin.logger.info( "REX " + System.currentTimeMillis() + " [K:" + _id + "] server not responding, calling .destroy() on process handle"); 
                        ResourceExplorerPlugin.server_process.destroy();
                        ResourceExplorerPlugin.server_process = null;
                        attempt_process_cleanup=true;
                    }
                    else {
                        ResourceExplorerPlugin.logger.info("REX [A-] server_up = true"); 
                    }
                }
            } else {
                ResourceExplorerPlugin.logger.info("REX [A-] ResourceExplorerPlugin.server_process == null");
                attempt_process_cleanup = true;
            }
            
            // Cleanup runs whenever this code holds no live server. A server left over from an
            // earlier session would otherwise keep running alongside the new one.
            if (attempt_process_cleanup) {
                ResourceExplorerPlugin.logger.info("REX attempt_process_cleanup = true");
                // process no longer running and should be removed
                if (ResourceExplorerPlugin.is_windows) {
                    killDanglingServers__Win();     // Windows
                } else if (ResourceExplorerPlugin.is_mac) {
                    killDanglingServers__NonWin("ps -ef | grep -v egrep | egrep \"node.*"+myHttpPortStr+"|PPID\" "); // Mac
                } else {
                    killDanglingServers__NonWin("ps -lfC node,tirex-node");                                             // Linux
                }
                // 1 means the user answered No (or dismissed) the kill dialog. The editor is
                // closed without saving and no new server is started, because the other instance
                // stays running.
                if (ResourceExplorerPlugin.kill_warning_dg_selection == 1) {
                    ResourceExplorerPlugin.editor.close(false);
                    return;
                }
            }
            else {
                ResourceExplorerPlugin.logger.info("REX attempt_process_cleanup = false");            
            }

            long time_stop = System.currentTimeMillis();
            ResourceExplorerPlugin.logger.info("REX " + time_stop + " Tc: Utilities::startServer preamble" + (time_stop - time_start));

            // Still null when cleanup ran or no handle existed. A handle kept because its server
            // is ready skips straight to the editor refresh at the end.
            if (ResourceExplorerPlugin.server_process == null) {
                time_start = System.currentTimeMillis();
                String ccs_eclipse_folder = System.getProperty("osgi.install.area");
                String mac_eclipse_path_adjustment = ResourceExplorerPlugin.is_mac ? "../../../" : "";
                // Windows drops "file:/" so the path starts with the drive letter. Other systems
                // drop only "file:" and keep the leading slash, matching what the kill helpers
                // compute.
                String ccs_tirex_run = Paths
                        .get((ccs_eclipse_folder.replace(
                                ResourceExplorerPlugin.is_windows ? "file:/" : "file:", ""))
                                + mac_eclipse_path_adjustment + "/../tirex/ti-rex-core/")
                        .normalize().toString();
                //
                // Build the command line and create the server process
                //
                String tirexLog =
                        Paths.get(Paths.get(System.getProperty("osgi.logfile")).getParent()
                                .toString(), "tirex-out.log").toString();
                File tirexOut = new File(tirexLog);
                // Output and error from the server both go to tirex-out.log in the platform log
                // directory.
                tirexOut.createNewFile();
                ProcessBuilder pb = new ProcessBuilder()
                        .command(getRexCommandArray(_id, mac_eclipse_path_adjustment, ccs_tirex_run))
                        .directory(new File(ccs_tirex_run))
                        .redirectOutput(tirexOut).redirectError(tirexOut);

                if (ResourceExplorerPlugin.DEBUG_SERVER) {
                    // Debug aid that tails tirex-out.log to standard output, polling every 100 ms
                    // at end of file. The loop has no exit, so the thread runs until an exception
                    // or the JVM ends.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BufferedReader in = new BufferedReader(new FileReader(tirexOut));
                                String currentLine;
                                while (true) {
                                    if ((currentLine = in.readLine()) != null) {
                                        System.out.println(currentLine);
                                    } else {
                                        Thread.sleep(100);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                }

                ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() +" These are the commands " + pb.command());

                time_stop = System.currentTimeMillis();
                ResourceExplorerPlugin.logger.info("REX " + time_stop + " Td: Utilities::before pb.start() " + (time_stop - time_start));
                time_start = System.currentTimeMillis();
                // The new handle is published immediately. The monitor thread and later
                // startServer calls read this field.
                ResourceExplorerPlugin.server_process = pb.start();
                time_stop = System.currentTimeMillis();
                ResourceExplorerPlugin.logger.info("REX " + time_stop + " Te: Utilities::before isAlive loop " + (time_stop - time_start));
                time_start = System.currentTimeMillis();
                // give the server a little time to start before we start asking it if it's ready
                // We make this time out at 60s in case there is something wrong with the startup process
                int count= 0;
                // Waits at most 599 rounds of 100 ms, about 60 s, for the process to count as
                // alive. If the process has already exited, waitFor returns at once, so the rounds
                // pass quickly and the loop ends with the dead handle still set; isAlive below
                // then decides the outcome.
                while (!ResourceExplorerPlugin.server_process.isAlive()) {
                    if (++count < 600) {
                        ResourceExplorerPlugin.server_process.waitFor(100, TimeUnit.MILLISECONDS);
                    }
                    else {
                        break;
                    }
                }
                time_stop = System.currentTimeMillis();
                ResourceExplorerPlugin.logger.info("REX " + time_stop + " Tf: Utilities::after ResourceExplorerPlugin.server_process.isAlive() loop " + (time_stop-time_start));
                time_start = System.currentTimeMillis();
                // Built from the raw install area, so it keeps its file: prefix and can be used as
                // a browser URL. For example, "file:/opt/x/eclipse/" gives
                // "file:/opt/x/eclipse/../tirex/ti-rex-core/public/plugin/serverdidnotstart.html"
                // on a non-Mac system.
                String install_dir = ccs_eclipse_folder + mac_eclipse_path_adjustment + ".." +
                        File.separator + "tirex" + File.separator + "ti-rex-core" + File.separator +
                        "public" + File.separator + "plugin";
                final String server_didnotstart_page = install_dir + File.separator + "serverdidnotstart.html";

                // waits for server to indicate up (or ready). Zero length string means serverStatus could not be determined
                if (!isAlive()) {
                    // Startup timed out
                    ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() + " [" + _id
                            + "] Failed to start server within timeout period\n");
                    // Clearing server_process makes the next startServer launch a fresh process.
                    if (ResourceExplorerPlugin.server_process != null) {
                        ResourceExplorerPlugin.server_process.destroy(); // just in case it has
                                  // still not been killed off
                        ResourceExplorerPlugin.server_process = null;
                    }
                    // The error page is shown only if the editor is still on the "starting server"
                    // page. Because of the return, the normal refresh at the end of this method is
                    // skipped.
                    if ((ResourceExplorerPlugin.editor != null) && ResourceExplorerPlugin.displaying_starting_server_page) {
                        ResourceExplorerPlugin.editor.refreshEditor(server_didnotstart_page);
                    }
                    return;
                }
                
                // If we got here, service has started fine.
                //  In this situation, we monitor the server process and if it dies we set the
                // browser to a page that says that the server has died.
                if (ResourceExplorerPlugin.monitor_server_thread == null) {
                    // At most one monitor exists, guarded by monitor_server_thread being null. It
                    // checks every 3 s. Once the process is gone it shows the error page,
                    // force-kills the process, clears server_process, then clears its own field so
                    // the next successful start creates a new monitor.
                    ResourceExplorerPlugin.monitor_server_thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                sleep(3000);
                                // A null handle counts as dead. This also stops the monitor when
                                // another path in this code has cleared server_process.
                                if ((ResourceExplorerPlugin.server_process != null) && ResourceExplorerPlugin.server_process.isAlive()) {
                                    continue;
                                }
                                // server died
                                if (ResourceExplorerPlugin.using_ti_browser) {
                                    if (ResourceExplorerPlugin.ti_browser != null) {
                                        ResourceExplorerPlugin.ti_browser
                                                .setUrl(server_didnotstart_page);
                                    }
                                } else {
                                    if (ResourceExplorerPlugin.swt_browser != null) {
                                        ResourceExplorerPlugin.swt_browser
                                                .setUrl(server_didnotstart_page);
                                    }
                                }
                                ResourceExplorerPlugin.logger
                                        .info("REX " + System.currentTimeMillis() + " Monitor thread discovered server process problem. Have set error page");
                                if (ResourceExplorerPlugin.server_process != null) {
                                    ResourceExplorerPlugin.server_process.destroyForcibly();
                                    ResourceExplorerPlugin.server_process = null;
                                }
                                break;
                            }
                            ResourceExplorerPlugin.monitor_server_thread = null;
                        }
                    });
                    ResourceExplorerPlugin.monitor_server_thread.start();
                }
                time_stop = System.currentTimeMillis();
                ResourceExplorerPlugin.logger.info("REX " + time_stop + " Tg: Utilities::after server isAlive " + (time_stop - time_start));
            }
        } catch (IOException e) {
            ResourceExplorerPlugin.logger.info("REX exception happened - here's what I know: ");
            e.printStackTrace(System.out);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached after a successful start, when the running server was reused, and after a caught
        // exception. It is not reached after the early returns for a declined kill dialog or a
        // startup that timed out.
        if (ResourceExplorerPlugin.editor != null && ResourceExplorerPlugin.displaying_starting_server_page) {
            time_start = System.currentTimeMillis();
            ResourceExplorerPlugin.editor.refreshEditor();
            long time_stop = System.currentTimeMillis();
            ResourceExplorerPlugin.logger.info("REX " + time_stop + " Th: Utilities::refreshEditor " + (time_stop - time_start));
        }
    }

    private static String[] getRexCommandArray(String _id, String mac_eclipse_path_adjustment, String ccs_tirex_run) {
        String[] cmdarray = new String[1];
        try {
            String ccs_eclipse_folder = System.getProperty("osgi.install.area");
            ResourceExplorerPlugin.logger
                    .info("REX " + System.currentTimeMillis() + " [D:" + _id + "] ccs_eclipse_folder: " + ccs_eclipse_folder);
            // Strips the URL scheme. Six characters on Windows drop the slash before the drive
            // letter ("file:/C:/..." becomes "C:/..."), and five elsewhere keep the root slash
            // ("file:/opt/..." becomes "/opt/...").
            if (ccs_eclipse_folder.startsWith("file:/")) {
                int index = (ResourceExplorerPlugin.is_windows) ? 6 : 5;
                ccs_eclipse_folder = ccs_eclipse_folder.substring(index);
                ResourceExplorerPlugin.logger
                        .info("REX " + System.currentTimeMillis() + " [E:" + _id + "] ccs_eclipse_folder: " + ccs_eclipse_folder);
            }

            long time_start = System.currentTimeMillis();
            String ccs_tirex_node = Paths
                    .get(ccs_eclipse_folder + mac_eclipse_path_adjustment + "/../tirex/")
                    .normalize().toString();

            ServerSocket serverSocket  = null;
            // first try and see if we can use what ever port the user preconfigured 
            //
            if (!ResourceExplorerPlugin.browser_port.isEmpty()) {
                try {
                    serverSocket = new ServerSocket(Integer.parseUnsignedInt(ResourceExplorerPlugin.browser_port));
                    serverSocket.close();
                } catch (Exception e) {
                    serverSocket = null;
                }
            }
            if (serverSocket == null) {
                // if here, either the user did not preconfigure 
                // or user selected port is unavailable, let OS assign one for us
                serverSocket = new ServerSocket(0);
                ResourceExplorerPlugin.browser_port = String.valueOf(serverSocket.getLocalPort());
                serverSocket.close();
            }

            String cfgFile;
            if (ResourceExplorerPlugin.is_windows) {
                cfgFile = ccs_tirex_run + "/config/app_localserver_win.json";
            } else {
                cfgFile = ccs_tirex_run + "/config/app_localserver.json";
            }

            // A null result, meaning proxy detection failed unexpectedly, adds no proxy flags. An
            // empty array behaves the same.
            String[] proxyCfgs = getProxyConfig(cfgFile);
            long time_stop = System.currentTimeMillis();
            ResourceExplorerPlugin.logger
                    .info("REX " + time_stop + " Ti: Utilities::proxy " + (time_stop - time_start));
            ArrayList<String> cmds = new ArrayList<String>();

            if (ResourceExplorerPlugin.is_windows) {
                // Prefers a tirex-node executable if one exists as a regular file, and otherwise
                // falls back to plain node in the same folder.
                File f = new File(ccs_tirex_node + "/tirex-node.exe");
                if(f.exists() && !f.isDirectory()) {
                    cmds.add(ccs_tirex_node + "/tirex-node.exe");
                } else {
                    cmds.add(ccs_tirex_node + "/node.exe");
                }
            } else {
                File f = new File(ccs_tirex_node + "/tirex-node");
                if(f.exists() && !f.isDirectory()) {
                    cmds.add(ccs_tirex_node + "/tirex-node");
                } else {
                    cmds.add(ccs_tirex_node + "/node");
                }
            }
            if (ResourceExplorerPlugin.DEBUG_SERVER) {
                cmds.add("--debug");
            }
            // Argument order matters to the server: the script, the dinfra entry, the dconfig file
            // and then the platform-specific app config, followed by the -- flags. "app.js" is
            // resolved against the working directory that startServer sets to ccs_tirex_run.
            cmds.add("app.js");
            cmds.add(ccs_tirex_run + "/dinfra-desktop/dinfra.js");
            cmds.add(ccs_tirex_run +"/config/dconfig_localserver.json");
            cmds.add(cfgFile);
            cmds.add("--ccs_port=" + ccs_port);
            cmds.add("--"+myHttpPortStr+"=" + ResourceExplorerPlugin.browser_port);
            if (proxyCfgs != null) {
                for (String proxyCfg : proxyCfgs) {
                    cmds.add(proxyCfg);
                }
            }

            String dump_file_dir = DirectoryService.instance()
                    .getDumpFileDir();
            cmds.add("--logsDirUncaughtException=" + dump_file_dir);
            cmds.add("--ccsVersion=" + ResourceExplorerPlugin.ccs_version);
            cmds.add("--tirexPluginVersion=" + ResourceExplorerPlugin.plugin_version);
            cmdarray = cmds.toArray(cmdarray);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cmdarray;
    }

    private static void sleep(long _m) {
        try {
            Thread.sleep(_m);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The proxy's "host:port", as the server's proxy flags take it.
     */
    private static String hostAndPort(Proxy proxy) {
        // getHostString returns the configured name or literal address without a reverse DNS
        // lookup. The cast assumes the selector returned a socket address, which is true for the
        // HTTP proxies this is called with.
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return address.getHostString() + ":" + address.getPort();
    }

    private static String[] getProxyConfig(String cfgFilename) {
        String[] result = new String[0];
        ArrayList<String> resultList = new ArrayList<String>();
        File cfgFile = new File(cfgFilename);
        // A missing config file means no proxy flags, not an error.
        if (!cfgFile.exists()) {
            return resultList.toArray(result);
        }

        try (InputStream is = new BufferedInputStream(new FileInputStream(cfgFile))) {
            JSONTokener jsonTokener = new JSONTokener(is);
            Object o = jsonTokener.nextValue();
            if (!(o instanceof JSONObject)) {
                return resultList.toArray(result);
            }

            JSONObject cfg = (JSONObject) o;

            // getString throws JSONException when a key is absent, which ends parsing. The flags
            // collected up to that point are still returned: none if remoteserverHost is missing,
            // and only --HTTP_PROXY if remoteBundleZips is missing.
            String remoteserverHost = cfg.getString("remoteserverHost");
        
            ProxySearch ps = ProxySearch.getDefaultProxySearch();
            URI uri = new URI(remoteserverHost);
            List<Proxy> p = ps.getProxySelector().select(uri);
            Iterator<Proxy> iter = p.iterator();
            while (iter.hasNext()) {
                Proxy proxy = iter.next();
                if (proxy.type() == Proxy.Type.HTTP) {
                    String address = hostAndPort(proxy);
                    if (!address.startsWith("http://")) {
                        address = "http://" + address;
                    }
                    resultList.add("--HTTP_PROXY=" + address);
                    break;
                }
            }

            String remoteBundleZips = cfg.getString("remoteBundleZips");
            if (!remoteBundleZips.equals("")) {
                URI remoteBundleUri = new URI(remoteBundleZips);
                List<Proxy> bundleProxies = ps.getProxySelector().select(remoteBundleUri);
                Iterator<Proxy> bundleIter = bundleProxies.iterator();
                while (bundleIter.hasNext()) {
                    Proxy proxy = bundleIter.next();
                    if (proxy.type() == Proxy.Type.HTTP) {
                        String address = hostAndPort(proxy);
                        if (!address.startsWith("http://") && !address.startsWith("https://")) {
                            address = "http://" + address;
                        }
                        resultList.add("--HTTPS_PROXY=" + address);
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (JSONException e1) {
        } catch (URISyntaxException e2) {
        } catch (Exception e) {
            // The three specific catches above fall through to return the partial list. Any other
            // exception returns null, which getRexCommandArray checks for.
            return null;
        }

        result = resultList.toArray(result);
        return result;
    }

    // HTTP GET request
    public static String sendGet(String url) {
        try {
            URL obj = new URL(url);
            // NO_PROXY makes loopback requests to the local server go direct, even when a
            // system-wide proxy is configured.
            HttpURLConnection con = (HttpURLConnection) obj.openConnection(Proxy.NO_PROXY);
    
            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            ResourceExplorerPlugin.logger.info("REX Sending 'GET' request to URL : " + url);

            int responseCode = con.getResponseCode();
            ResourceExplorerPlugin.logger.info("REX " + System.currentTimeMillis() + " Utilities::sendGet Response Code from local server: " + responseCode);

            // Only HTTP 200 yields a body, and every other status code is reported as null.
            // Callers cannot tell a non-200 status from a failed connection.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return null;
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // Lines are joined without separators, which is harmless for the JSON status reply
            // that pollServerState parses.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (Exception e) {
            // Any failure, including connection refused while the server is still starting,
            // becomes null so that polling callers can simply retry.
            return null;
        }
    }
}
