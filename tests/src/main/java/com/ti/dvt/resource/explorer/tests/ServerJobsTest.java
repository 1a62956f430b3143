/*
 * Exercises the plug-in's resource server against real node processes. It covers the start from
 * plug-in start and from the open command, the pages the browser shows while the server starts,
 * fails or is killed, and the retry job. It also covers the port kept across a stop, proxy flags
 * on the command line, and the dialog that asks to end stray servers. The tests share the
 * plug-in's static fields and the machine's processes, so most first reach a known state through
 * Servers.kill, serverRunning or closeEditors. Server starts that raise the dialog run on
 * background threads while the test thread answers the dialog by reflection.
 */
package com.ti.dvt.resource.explorer.tests;

import static org.junit.Assert.*;

import com.ti.ccstudio.webcontent.CCSHttpServer;
import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.dvt.internal.resource.explorer.editors.ResourceExplorerPage;
import com.ti.dvt.resource.explorer.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ServerJobsTest {

	@Before
	public void noDialogAnswered() {
		// Clears the dialog and the answer left by an earlier test, so that dialog() waits for a
		// new one instead of finding the old instance.
		ResourceExplorerPlugin.kill_warning_dg = null;
		ResourceExplorerPlugin.kill_warning_dg_selection = -1;
	}

	static ResourceExplorerPage open() {
		return (ResourceExplorerPage) OpenCommandTest.open();
	}

	static void closeEditors() {
		UI.sync(() -> UI.page().closeAllEditors(false));
	}

	static void serverRunning() {
		// Reuses the plug-in's server while its process is alive; otherwise it clears any leftover
		// servers and starts one, then waits up to 30 seconds for the ready state.
		if (ResourceExplorerPlugin.server_process == null || !ResourceExplorerPlugin.server_process.isAlive()) {
			Servers.kill();
			Utilities.startServer("test");
		}
		assertTrue(Servers.ready());
	}

	/**
	 * Starts that raise the dialog are run here so the test thread stays free to press its
	 * buttons.
	 */
	static Thread inBackground(Runnable job) {
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	/** The dialog that asks to end other servers, once it shows. */
	static MessageDialog dialog() {
		// Both the field and its shell must exist before a button is pressed; the assert fails
		// after 20 seconds without them.
		assertTrue(UI.waitFor(() -> ResourceExplorerPlugin.kill_warning_dg != null
				&& UI.sync(() -> ResourceExplorerPlugin.kill_warning_dg.getShell() != null), 20000));
		return ResourceExplorerPlugin.kill_warning_dg;
	}

	/** Presses a button of that dialog, once it shows. */
	static void answer(int button) throws Exception {
		MessageDialog dialog = dialog();
		// buttonPressed is protected in MessageDialog, so it is called by reflection on the UI
		// thread; the tests treat index 0 as Yes and 1 as No.
		Method pressed = MessageDialog.class.getDeclaredMethod("buttonPressed", int.class);
		pressed.setAccessible(true);
		UI.sync(() -> pressed.invoke(dialog, button));
	}

	/** Starts the server beside a stray, answers Yes, and sees the stray end and the new server get ready. */
	static void startsBesideAndOnYesEnds(Process stray) throws Exception {
		Thread start = inBackground(() -> Utilities.startServer("test"));
		answer(0);
		// The stray must end within 10 seconds of the Yes, and only then is the start thread given
		// up to a minute to finish.
		assertTrue(stray.waitFor(10, TimeUnit.SECONDS));
		start.join(60000);
		assertTrue(Servers.ready());
	}

	/**
	 * Starts the server beside a stray and gives the dialog the reply: the start ends, starting
	 * nothing, and the editor closes.
	 */
	static void startsNothingAfter(Callable<?> reply) throws Exception {
		Thread start = inBackground(() -> Utilities.startServer("test"));
		reply.call();
		// The start must end within 10 seconds of the reply and the editor must close within 5,
		// with no server process left recorded.
		start.join(10000);
		assertFalse(start.isAlive());
		assertTrue(UI.waitFor(() -> UI.sync(() -> UI.page().getEditorReferences().length) == 0, 5000));
		assertNull(ResourceExplorerPlugin.server_process);
	}

	/** A server left over from elsewhere: a node process given a myHttpPort. */
	static Process stray() throws Exception {
		return stray(new File(Servers.TIREX, "tirex-node").getPath());
	}

	static Process stray(String node) throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so the
		// stray can take that port as its myHttpPort.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process stray = new ProcessBuilder(node, "app.js", "-", "-",
				"config/app_localserver.json", "--myHttpPort=" + port).directory(Servers.CORE).start();
		// Waits until the process reports an executable ending in node, which also matches
		// tirex-node, so the stray is running before the test goes on.
		assertTrue(UI.waitFor(() -> stray.info().command().orElse("").endsWith("node"), 10000));
		return stray;
	}

	static Job retryJob(ResourceExplorerPage page) {
		try {
			// The retry job is private to the page, so it is read by reflection; a missing field
			// is rethrown unchecked.
			Field retry = ResourceExplorerPage.class.getDeclaredField("retryJob");
			retry.setAccessible(true);
			return (Job) retry.get(page);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void pluginStartLaunchesTheServerAndTheOpenCommandNoSecond() throws Exception {
		// Editors are closed and servers killed before the bundle restarts, so any server
		// afterwards comes from plug-in start; exactly one server and no dialog show that open
		// started no second one.
		closeEditors();
		Servers.kill();
		Bundle bundle = Platform.getBundle(ResourceExplorerPlugin.PLUGIN_ID);
		bundle.stop();
		bundle.start();
		assertTrue(ResourceExplorerPlugin.just_started_plugin);
		open();
		assertTrue(Servers.ready());
		assertEquals(1, Servers.running().size());
		assertNull(ResourceExplorerPlugin.kill_warning_dg);
	}

	@Test
	public void openShowsTheStartingPageThenTheServersRootPage() throws Exception {
		closeEditors();
		Servers.kill();
		// The launcher waits two seconds before it runs node, which keeps the starting page on
		// show long enough to be seen before the server's root page.
		Runnable restore = Servers.launcher("sleep 2; exec node \"$@\"");
		try {
			open();
			assertTrue(Servers.showing("serverstarting.html"));
			assertTrue(Servers.showing(":" + ResourceExplorerPlugin.browser_port + "/"));
		} finally {
			restore.run();
		}
	}

	@Test
	public void openShowsTheLoadingPageWhenTheScanFindsNewPackages() throws Exception {
		serverRunning();
		closeEditors();
		// A package folder with a name that changes on every run gives the scan something added,
		// so open should go to the loading page; the folder is deleted afterwards either way.
		File added = new File(Servers.CORE, "packages/sdk_" + System.nanoTime());
		assertTrue(added.mkdirs());
		try {
			open();
			assertTrue(Servers.showing(":" + ResourceExplorerPlugin.browser_port + "/loading"));
		} finally {
			added.delete();
		}
	}

	@Test
	public void retryRefreshStopsOnceThePageCallsJavaCancelRetry() throws Exception {
		serverRunning();
		ResourceExplorerPage page = open();
		String root = "http://localhost:" + ResourceExplorerPlugin.browser_port + "/";
		// With the server's root URL the retry job must be idle within 4 seconds; with a local
		// file page it must still be sleeping two seconds later, and it is cancelled so it does
		// not outlive the test.
		UI.sync(() -> { page.setLateURL(root); return null; });
		assertTrue(UI.waitFor(() -> retryJob(page).getState() == Job.NONE, 4000));
		String starting = new File(Servers.PAGES, "serverstarting.html").toURI().toString();
		UI.sync(() -> { page.setLateURL(starting); return null; });
		Thread.sleep(2000);
		assertEquals(Job.SLEEPING, retryJob(page).getState());
		retryJob(page).cancel();
	}

	@Test
	public void serverKilledFromOutsideShowsTheErrorPageAndTheNextOpenStartsAFreshOne() {
		serverRunning();
		open();
		// The killed server's pid must differ from the pid of the server that the next open
		// starts, which shows a new process.
		long killed = ResourceExplorerPlugin.server_process.pid();
		Servers.kill();
		assertTrue(Servers.showing("serverdidnotstart.html"));
		open();
		assertTrue(Servers.ready());
		assertNotEquals(killed, ResourceExplorerPlugin.server_process.pid());
	}

	@Test
	public void serverThatNeverGetsReadyIsGivenUp() throws Exception {
		closeEditors();
		Servers.kill();
		// This launcher keeps node alive for five minutes and never runs the server, so the test
		// waits up to 90 seconds for the plug-in to drop the process, show the error page and
		// leave no server running.
		Runnable restore = Servers.launcher("exec node -e 'setTimeout(() => {}, 300000)' -- \"$@\"");
		try {
			open();
			assertTrue(Servers.showing("serverstarting.html"));
			assertTrue(UI.waitFor(() -> ResourceExplorerPlugin.server_process != null, 10000));
			assertTrue(UI.waitFor(() -> ResourceExplorerPlugin.server_process == null, 90000));
			assertTrue(Servers.showing("serverdidnotstart.html"));
			assertTrue(UI.waitFor(() -> Servers.running().isEmpty(), 5000));
		} finally {
			restore.run();
		}
	}

	@Test
	public void stopEndsTheServerAndTheNextStartOffersItsPort() throws Exception {
		Servers.kill();
		String port;
		// With the port in use, the server gets another one, which the plug-in keeps.
		try (ServerSocket taken = new ServerSocket(Integer.parseInt(ResourceExplorerPlugin.browser_port))) {
			Utilities.startServer("test");
			port = ResourceExplorerPlugin.browser_port;
		}
		// The server started above is the only one running, since kill stopped the rest.
		ProcessHandle server = Servers.running().get(0);
		closeEditors();
		Bundle bundle = Platform.getBundle(ResourceExplorerPlugin.PLUGIN_ID);
		bundle.stop();
		assertTrue(UI.waitFor(() -> !server.isAlive(), 5000));
		// The port is read back from the state file written at stop; browser_port is then set to a
		// different value, so a start that offers the saved port can only have taken it from that
		// file.
		Properties state = new Properties();
		try (FileInputStream in = new FileInputStream(
				Platform.getStateLocation(bundle).append("rex_state.xml").toFile())) {
			state.loadFromXML(in);
		}
		assertEquals(port, state.getProperty(ResourceExplorerPlugin.PROP_BROWSER_PORT));
		ResourceExplorerPlugin.browser_port = "55432";
		bundle.start();
		assertTrue(Servers.ready());
		assertTrue(Servers.commandLine(Servers.running().get(0)).contains("--myHttpPort=" + port));
	}

	@Test
	public void strayServerIsKilledOnYesAndANewOneStarts() throws Exception {
		Servers.kill();
		Process stray = stray();
		startsBesideAndOnYesEnds(stray);
	}

	@Test
	public void strayServerKeptOnNoClosesTheEditor() throws Exception {
		// Opening first gives an editor that the No must close.
		open();
		Servers.kill();
		Process stray = stray();
		try {
			startsNothingAfter(() -> { answer(1); return null; });
			assertTrue(stray.isAlive());
		} finally {
			// The stray is forced down and awaited even when an assert fails, so later tests start
			// with no leftover server.
			stray.destroyForcibly().waitFor();
		}
		// With the stray gone, the earlier "No" holds back no later start.
		Utilities.startServer("test");
		assertTrue(Servers.ready());
	}

	@Test
	public void strayServerDialogClosedWithoutAnAnswerCountsAsNo() throws Exception {
		serverRunning();
		open();
		Servers.kill();
		Process stray = stray();
		try {
			startsNothingAfter(() -> {
				MessageDialog dialog = dialog();
				// Closing the dialog's shell presses no button, and this must act as No.
				return UI.sync(() -> { dialog.getShell().close(); return null; });
			});
			assertTrue(stray.isAlive());
		} finally {
			stray.destroyForcibly().waitFor();
		}
	}

	@Test
	public void strayServerRunByTheBundledTirexNodeIsKilledOnYes() throws Exception {
		Servers.kill();
		// The IDE's bundled runtime is a node binary named tirex-node, and so is its process.
		Path bundled = Files.createTempDirectory("tirex").resolve("tirex-node");
		// Resolves node through the shell's PATH and links tirex-node to it, so the stray is
		// started by an executable named tirex-node.
		Process which = new ProcessBuilder("sh", "-c", "command -v node").start();
		Files.createSymbolicLink(bundled, Paths.get(new String(which.getInputStream().readAllBytes()).trim()));
		Process stray = stray(bundled.toString());
		startsBesideAndOnYesEnds(stray);
	}

	@Test
	public void withoutTheIdePortNoServerStartsAndTheEditorOpensOnTheStartingPage() throws Exception {
		closeEditors();
		Servers.kill();
		// With the property off, CCSHttpServer reports port 0; after two seconds no server may be
		// running or recorded, and the finally turns the property back on for later tests.
		System.setProperty(CCSHttpServer.ENABLED_PROPERTY, "off");
		try {
			open();
			assertTrue(Servers.showing("serverstarting.html"));
			Thread.sleep(2000);
			assertTrue(Servers.running().isEmpty());
			assertNull(ResourceExplorerPlugin.server_process);
		} finally {
			System.setProperty(CCSHttpServer.ENABLED_PROPERTY, "on");
		}
	}

	@Test
	public void proxySettingsReachTheServersCommandLine() throws Exception {
		File config = new File(Servers.CORE, "config/app_localserver.json");
		byte[] original = Files.readAllBytes(config.toPath());
		// Gives the config a non-empty remoteBundleZips value; with that value and the proxy
		// properties set, both proxy flags must appear, and once both are restored no _PROXY= flag
		// may appear.
		Files.writeString(config.toPath(), new String(original).replace("\"remoteBundleZips\": \"\"",
				"\"remoteBundleZips\": \"https://bundles.example.com/zips\""));
		String[] settings = { "http.proxyHost", "localhost", "http.proxyPort", "3128", "https.proxyHost", "localhost",
				"https.proxyPort", "3129" };
		// The settings are name and value pairs, so the loop steps by two.
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		try {
			Servers.kill();
			Utilities.startServer("test");
			String line = Servers.commandLine(Servers.running().get(0));
			assertTrue(line, line.contains("--HTTP_PROXY=http://localhost:3128"));
			assertTrue(line, line.contains("--HTTPS_PROXY=http://localhost:3129"));
		} finally {
			for (int i = 0; i < settings.length; i += 2) {
				System.clearProperty(settings[i]);
			}
			Files.write(config.toPath(), original);
		}
		Servers.kill();
		Utilities.startServer("test");
		assertFalse(Servers.commandLine(Servers.running().get(0)).contains("_PROXY="));
	}

	@Test
	public void psRowsThatGiveAMyHttpPortAreKilledByTheirPidColumn() throws Exception {
		Process server = new ProcessBuilder("sleep", "60").start();
		Process other = new ProcessBuilder("sleep", "60").start();
		try {
			// The printf makes fake ps output: a header, then rows of UID, PID, PPID and command,
			// of which only the server's row gives a myHttpPort, so only that pid must end.
			String ps = "printf '%s\\n' '" + String.format("%5s %6s %6s %s", "UID", "PID", "PPID", "CMD") + "' '"
					+ String.format("%5s %6d %6d %s", "501", server.pid(), 1, "node app.js --myHttpPort=1") + "' '"
					+ String.format("%5s %6d %6d %s", "501", other.pid(), 1, "node other.js") + "'";
			cleanUpAfter(ps);
			assertTrue(server.waitFor(5, TimeUnit.SECONDS));
			assertTrue(other.isAlive());
		} finally {
			server.destroyForcibly();
			other.destroyForcibly();
		}
	}

	@Test
	public void psRowsOfSevenDigitPidsKillThatPidAndNoOther() throws Exception {
		// With pid_max at 4194304, ps prints PID 7 wide; 9000000 and more is no process's PID.
		Process bystander = new ProcessBuilder("sleep", "60").start();
		try {
			String ps = "printf '%s\\n' '" + String.format("%5s %7s %7s %s", "UID", "PID", "PPID", "CMD") + "' '"
					+ String.format("%5s 9%06d %7d %s", "501", bystander.pid(), 1, "node app.js --myHttpPort=1") + "'";
			cleanUpAfter(ps);
			assertFalse(bystander.waitFor(2, TimeUnit.SECONDS));
		} finally {
			bystander.destroyForcibly();
		}
	}

	/** Runs the Linux and Mac cleanup on what the given ps command prints, and answers Yes. */
	static void cleanUpAfter(String ps) throws Exception {
		// killDanglingServers__NonWin is private and takes the ps command to run; it runs on its
		// own thread because it raises the dialog, which is answered Yes here.
		Method kill = Utilities.class.getDeclaredMethod("killDanglingServers__NonWin", String.class);
		kill.setAccessible(true);
		Thread cleanup = inBackground(() -> {
			try {
				kill.invoke(null, ps);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		answer(0);
		cleanup.join(10000);
	}

	@Test
	public void needsPackageScanOnlyForANonEmptyAddedArray() {
		ResourceExplorerPage page = open();
		// Only an object whose added array is non-empty counts; a bare array, a missing or empty
		// added array and cut-off JSON all give false.
		assertTrue(page.needsPackageScan("{\"added\": [\"sdk\"], \"modified\": []}"));
		assertFalse(page.needsPackageScan("[\"sdk\"]"));
		assertFalse(page.needsPackageScan("{\"modified\": [\"sdk\"]}"));
		assertFalse(page.needsPackageScan("{\"added\": []}"));
		assertFalse(page.needsPackageScan("{\"added\": [\"sdk\""));
	}

	@Test
	public void proxyConfigOfAMissingFileIsEmpty() throws Exception {
		Method config = Utilities.class.getDeclaredMethod("getProxyConfig", String.class);
		config.setAccessible(true);
		// getProxyConfig on a path that does not exist must return an empty array rather than
		// throw.
		assertArrayEquals(new String[0], (String[]) config.invoke(null, new File(Servers.CORE, "missing.json").getPath()));
	}
}
