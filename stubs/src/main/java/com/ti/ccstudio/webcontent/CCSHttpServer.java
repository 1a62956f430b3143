/*
 * Stand-in for the host IDE's own local HTTP server (com.ti.ccstudio.webcontent), which no registry
 * serves: a loopback JDK HttpServer that runs while the system property "ccs.httpserver" is "on".
 */
package com.ti.ccstudio.webcontent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class CCSHttpServer {
	public static final String ENABLED_PROPERTY = "ccs.httpserver"; //$NON-NLS-1$

	private static HttpServer server;

	/** The server's port, 0 when it is not running. */
	public static synchronized int getPort() {
		boolean enabled = "on".equals(System.getProperty(ENABLED_PROPERTY));
		if (enabled && server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				return 0;
			}
			server.createContext("/", exchange -> {
				byte[] body = "CCS web content".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		} else if (!enabled && server != null) {
			server.stop(0);
			server = null;
		}
		return server == null ? 0 : server.getAddress().getPort();
	}
}
