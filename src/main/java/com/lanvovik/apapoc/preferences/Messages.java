/*
 * Looks up the preference pages' texts in this package's messages bundle, which is loaded once
 * when the class is initialized.
 */
package com.lanvovik.apapoc.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.lanvovik.apapoc.preferences.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A key the bundle lacks returns "!key!", so the gap shows on screen instead of
			// throwing.
			return '!' + key + '!';
		}
	}
}
