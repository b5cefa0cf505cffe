package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.dialogs.LogonDialog;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Job 11: when remote, the plug-in's stop sends SHUTDOWN and ends the session. */
class StopTest {

	@Test
	void stopSendsShutdownToTheHost() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			Sessions.logon(host, "SST");
			// started again below inside the running workbench, the plug-in connects anew:
			// without connection preferences, through the logon dialog, cancelled here
			prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, "");
			Bundle bundle = FrameworkUtil.getBundle(ApaPocPlugin.class);
			bundle.stop();
			assertTrue(host.logged("SHUTDOWN from USER1, session ended"));
			bundle.start();
			LogonDialog logon = Ui.window(LogonDialog.class);
			Ui.async(logon::cancelPressed);
			Ui.waitClosed(LogonDialog.class);
			Ui.settle();
		} finally {
			host.stop();
		}
	}
}
