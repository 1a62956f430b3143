package com.ti.dvt.resource.explorer.tests;

import com.ti.dvt.internal.resource.explorer.ResourceExplorerPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The stand-in install tree that the workbench runs with, and the resource servers started from it.
 */
class Servers {

	static final File TIREX = new File(URI.create(System.getProperty("osgi.install.area")).resolve("../tirex/"));
	static final File CORE = new File(TIREX, "ti-rex-core");
	static final File PAGES = new File(CORE, "public/plugin");

	/** The resource server processes on this machine: node processes given a myHttpPort. */
	static List<ProcessHandle> running() {
		return ProcessHandle.allProcesses()
				.filter(h -> h.info().commandLine().orElse("").contains("--myHttpPort="))
				.collect(Collectors.toList());
	}

	static String commandLine(ProcessHandle process) {
		return process.info().commandLine().orElse("");
	}

	/** Kills the servers from outside, and waits until the plug-in's monitor has seen it. */
	static void kill() {
		running().forEach(ProcessHandle::destroyForcibly);
		UI.waitFor(() -> running().isEmpty() && ResourceExplorerPlugin.monitor_server_thread == null, 15000);
		ResourceExplorerPlugin.server_process = null;
	}

	/** Waits until the plug-in's server process runs and reports ready. */
	static boolean ready() {
		return UI.waitFor(() -> ResourceExplorerPlugin.server_process != null && ResourceExplorerPlugin.server_process.isAlive()
				&& "ready".equals(ResourceExplorerPlugin.server_state), 30000);
	}

	/** Waits until the editor's browser shows a URL that ends so. */
	static boolean showing(String end) {
		return UI.waitFor(() -> url().endsWith(end), 15000);
	}

	static String url() {
		return ResourceExplorerPlugin.ti_browser == null ? "" : ResourceExplorerPlugin.ti_browser.getUrl();
	}

	/** Replaces the server launcher with a shell script until the returned job is run. */
	static Runnable launcher(String script) throws IOException {
		File launcher = new File(TIREX, "tirex-node");
		byte[] original = Files.readAllBytes(launcher.toPath());
		Files.write(launcher.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
		return () -> {
			try {
				Files.write(launcher.toPath(), original);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		};
	}
}
