/*
 * Holds the localized UI strings for the resource explorer. When the class first loads, NLS fills
 * each public static String field from the messages bundle, matching each key to the field of the
 * same name.
 */
package com.ti.dvt.internal.resource.explorer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name that NLS resolves to messages.properties, and its locale variants, in this
	 * package.
	 */
	private static final String BUNDLE_NAME = "com.ti.dvt.internal.resource.explorer.messages"; //$NON-NLS-1$

	public static String ResourceExplorerTitle;
	public static String ConfigurationDialog_Title;
	public static String ConfigurationDialog_Description;
	public static String ConfigurationDialog_BrowseDir_Message;
	public static String ConfigurationDialog_AddButton;
	public static String ConfigurationDialog_RemoveButton;
	public static String InitialFilterText;
	public static String FilterText_Description;
	public static String PackagesCombo_Label;
	public static String PackagesCombo_Description;
	public static String PackageAddButton_Label;
	public static String PackageAddButton_Description;
	public static String DevicesCombo_Label;
	public static String DevicesCombo_Description;
	public static String TopicsCombo_Label;
	public static String TopicsCombo_Description;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class is only a holder of static fields and is never instantiated.
	 */
	private Messages() {
	}
}
