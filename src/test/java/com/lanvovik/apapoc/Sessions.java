package com.lanvovik.apapoc;

import com.lanvovik.apapoc.dialogs.LogonDialog;
import com.lanvovik.apapoc.internal.ApaConnect;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Connects the client the way the program does, through ApaConnect.connectApa.
 */
public class Sessions {

	public static IPreferenceStore prefs() {
		return ApaPocPlugin.getDefault().getPreferenceStore();
	}

	/** Sets the connection preferences, and the source remote as loadApaData does with no saved data. */
	public static void remote(HostStandIn host, String connectStc) {
		prefs().setValue(ApaPocPlugin.P_APASOURCE, "remote");
		prefs().setValue(ApaPocPlugin.P_APACONNECTED, false);
		prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, "localhost");
		prefs().setValue(ApaPocPlugin.P_CPUPORT, String.valueOf(host.port));
		prefs().setValue(ApaPocPlugin.P_CONNECTIONID, "USER1");
		prefs().setValue(ApaPocPlugin.P_CONNECTIONPSW, "");
		prefs().setValue(ApaPocPlugin.P_SSLCONNECTION, false);
		prefs().setValue(ApaPocPlugin.P_SSLKEYSTORE, "");
		prefs().setValue(ApaPocPlugin.P_SSLKEYSTOREPASS, "");
		prefs().setValue(ApaPocPlugin.P_CONNECTSTC, connectStc);
	}

	/** Opens the logon dialog as the program does at startup. */
	public static LogonDialog openLogon() {
		Ui.async(() -> new ApaConnect().connectApa());
		return Ui.window(LogonDialog.class);
	}

	/** Presses OK in the logon dialog for USER1, with connectStc as startup STC. */
	public static void logonAsync(HostStandIn host, String connectStc) {
		remote(host, connectStc);
		LogonDialog logon = openLogon();
		Ui.run(() -> logon.connectionPsw.setText("secret1"));
		Ui.async(logon::okPressed);
	}

	/** Logs USER1 on to the stand-in and waits until the views have followed. */
	public static void logon(HostStandIn host, String connectStc) {
		logonAsync(host, connectStc);
		Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		Ui.settle();
	}
}
