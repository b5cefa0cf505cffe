package com.lanvovik.apapoc.internal;

import java.text.SimpleDateFormat;

/**
 * Command names, font heights and formats shared by the client.
 */
public class Constants {

	// host commands
	public final String GETOBSLIST = "GETOBSLIST";
	public final String SHUTDOWN = "SHUTDOWN";

	// font heights in points; above FONT_NORMAL the dialogs scale up their sizes
	public final int FONT_NORMAL = 9;
	public final int FONT_LARGE = 10;

	public final SimpleDateFormat yyyymmddhhmmss = new SimpleDateFormat("yyyyMMddHHmmss");
}
