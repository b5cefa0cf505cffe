package com.lanvovik.apapoc.internal;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.dialogs.LogonDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Makes the connection: remote through the logon dialog, local from the saved host answers.
 * Views listen to the apaConnected preference that a successful connection sets.
 */
public class ApaConnect {

	private int connectRc = 0;

	/**
	 * Runs on the UI thread. The active STC starts as the startup STC.
	 */
	public void connectApa() {
		ApaPocPlugin plugin = ApaPocPlugin.getDefault();
		IPreferenceStore store = plugin.getPreferenceStore();
		plugin.activeStc = store.getString(ApaPocPlugin.P_CONNECTSTC);
		if (store.getString(ApaPocPlugin.P_APASOURCE).equalsIgnoreCase("local")) {
			IProgressMonitor monitor = new NullProgressMonitor();
			plugin.session = new ApaSession();
			plugin.getHostProperties(monitor);
			plugin.getStcModel(monitor);
			store.setValue(ApaPocPlugin.P_APACONNECTED, true);
			return;
		}
		LogonDialog logon = new LogonDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		if (logon.open() == Window.OK) {
			// the logon may have chosen the startup STC
			plugin.activeStc = store.getString(ApaPocPlugin.P_CONNECTSTC);
			store.setValue(ApaPocPlugin.P_APACONNECTED, true);
		} else {
			setConnectLocal();
		}
	}

	/**
	 * Checks the session with the host; the result is left in getConnectRc().
	 */
	public void pingApa(IProgressMonitor monitor) {
		ApaSession session = ApaPocPlugin.getDefault().session;
		if (session == null) {
			connectRc = ApaSession.RC_CONNECTION_LOST;
			return;
		}
		session.doCmdResp("PING", ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_APASOURCE));
		session.checkResponse();
		connectRc = session.getReturnCode();
	}

	public int getConnectRc() {
		return connectRc;
	}

	/**
	 * Switches the source to local and clears apaConnected. The connection to the host ends, so
	 * that a logon still waiting for it stops.
	 */
	public void setConnectLocal() {
		if (ApaPocPlugin.getDefault().session != null) {
			ApaPocPlugin.getDefault().session.endSession();
		}
		IPreferenceStore store = ApaPocPlugin.getDefault().getPreferenceStore();
		store.setValue(ApaPocPlugin.P_APASOURCE, "local");
		store.setValue(ApaPocPlugin.P_APACONNECTED, false);
	}
}
