package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.dialogs.LogonDialog;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/** When remote, the plug-in's stop sends SHUTDOWN and ends the session. */
class StopTest {

	static Bundle bundle() {
		return FrameworkUtil.getBundle(ApaPocPlugin.class);
	}

	/**
	 * Starts the plug-in again inside the running workbench: it connects anew, without connection
	 * preferences through the logon dialog, cancelled here.
	 */
	static void startAgain() throws BundleException {
		bundle().start();
		LogonDialog logon = Ui.window(LogonDialog.class);
		Ui.async(logon::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
	}

	@Test
	void stopSendsShutdownToTheHost() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			Sessions.logon(host, "SST");
			prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, "");
			bundle().stop();
			assertTrue(host.logged("SHUTDOWN from USER1, session ended"));
			startAgain();
		} finally {
			host.stop();
		}
	}

	@Test
	void stopWithoutASessionStillStopsThePlugIn() throws Exception {
		// remote, as the plug-in's start leaves it, and never connected
		ApaPocPlugin.getDefault().session = null;
		prefs().setValue(ApaPocPlugin.P_APASOURCE, "remote");
		prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, "");
		bundle().stop();
		assertNull(ApaPocPlugin.getDefault());
		startAgain();
	}
}
