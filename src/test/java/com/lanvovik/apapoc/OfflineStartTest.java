package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvovik.apapoc.dialogs.LogonDialog;
import com.lanvovik.apapoc.views.StcTreeView;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Job 8: with the answers a session saved, the client starts local with no host running. */
class OfflineStartTest {

	@Test
	void startWorksLocallyFromTheSavedAnswers() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			Sessions.logon(host, "SST");
			ApaPocPlugin.getDefault().getObservationsModel(new NullProgressMonitor());
		} finally {
			host.stop();
		}

		prefs().setValue(ApaPocPlugin.P_APACONNECTED, false);
		Ui.run(() -> ((StcTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(StcTreeView.ID)).tviewer.setInput(null));
		Ui.async(ApaPocPlugin.getDefault()::loadApaData);
		Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		Ui.settle();

		assertNull(Ui.find(LogonDialog.class));
		assertEquals("local", prefs().getString(ApaPocPlugin.P_APASOURCE));
		assertEquals("Local", LogonTest.statusLine());
		assertEquals("SYS1 SST TST1 TST2", Ui.ui(() -> {
			TreeItem system = ((StcTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(StcTreeView.ID)).tviewer.getTree().getItem(0);
			StringBuilder text = new StringBuilder(system.getText());
			for (TreeItem item : system.getItems()) text.append(' ').append(item.getText());
			return text.toString();
		}));
		assertEquals(2, ApaPocPlugin.getDefault().getObservationsModel(new NullProgressMonitor()).child.size());
	}
}
