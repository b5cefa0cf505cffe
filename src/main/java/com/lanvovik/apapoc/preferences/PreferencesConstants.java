package com.lanvovik.apapoc.preferences;

/**
 * Names of the preferences kept by the preference pages.
 */
public class PreferencesConstants {

	public static final String P_EMAILADDRESSES = "emailAddresses";		// String, "|"-separated
}
