/*
 * Stand-in for the host IDE's directory service (com.ti.utility.filesystem), which no registry serves:
 * the folder for crash dumps, under the system's temporary folder.
 */
package com.ti.utility.filesystem;

import java.io.File;

public class DirectoryService {
	private static final DirectoryService INSTANCE = new DirectoryService();

	public static DirectoryService instance() {
		return INSTANCE;
	}

	/** An existing folder; it is made when missing. */
	public String getDumpFileDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "ccs-dumps");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
