/*
 * Builds a list of XML file paths from the tirex.xmlPaths system property, splitting it on
 * semicolons and resolving each relative entry against the platform install directory.
 */
package com.ti.dvt.internal.resource.explorer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class ConfigINIContentProvider {
	private List<IPath> xmlPaths = new ArrayList<IPath>();

	public ConfigINIContentProvider() {
		String xmlPathsProperty = System.getProperty(ResourceExplorerPlugin.TIREX_XML_PATHS_PROP);
		if (xmlPathsProperty != null) {
			IPath installPath = new Path(Platform.getInstallLocation().getURL().getPath());
			StringTokenizer st = new StringTokenizer(xmlPathsProperty);
			while (st.hasMoreTokens()) {
				// Passing ";" here makes semicolons the only delimiters from now on, so "a;b"
				// yields "a" then "b". The first hasMoreTokens call still uses the default
				// whitespace delimiters.
				String path = st.nextToken(";");
				IPath xmlPath = new Path(path);
				if (!xmlPath.isAbsolute()) {
					// A relative entry such as "xml/a.xml" with install path /opt/ccs/ becomes
					// /opt/ccs/xml/a.xml.
					xmlPath = installPath.append(xmlPath);
				}
				xmlPaths.add(xmlPath);
			}
		}
	}
}
