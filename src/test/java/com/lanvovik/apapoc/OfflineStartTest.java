/*
 * Checks that a remote session's saved answers let the client start with no host. One remote logon
 * saves those answers, and the host is then stopped. loadApaData is then run again with the tree
 * cleared, and the client must come up local with the same STC list and observation tree.
 */
package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** With the answers a session saved, the client starts local with no host running. */
class OfflineStartTest {

	@Test
	void startWorksLocallyFromTheSavedAnswers() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			Sessions.logon(host, "SST");
			// Fetching the observation tree here makes the observation list part of what the
			// session saves.
			ApaPocPlugin.getDefault().getObservationsModel(new NullProgressMonitor());
		} finally {
			host.stop();
		}

		prefs().setValue(ApaPocPlugin.P_APACONNECTED, false);
		// Clearing the tree's input makes sure the list checked below comes from the local load.
		Ui.run(() -> StcTreeTest.tree().tviewer.setInput(null));
		Ui.async(ApaPocPlugin.getDefault()::loadApaData);
		Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		Ui.settle();

		assertEquals("local", prefs().getString(ApaPocPlugin.P_APASOURCE));
		assertEquals("Local", LogonTest.statusLine());
		assertEquals(List.of("SYS1", "SST (selected) (bold)", "TST1", "TST2"), StcTreeTest.stcItems());
		assertEquals(2, ApaPocPlugin.getDefault().getObservationsModel(new NullProgressMonitor()).child.size());
	}
}
