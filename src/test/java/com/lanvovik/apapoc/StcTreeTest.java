/*
 * Checks the STC tree view and the properties view of the active STC. Each test logs on to a fresh
 * HostStandIn with SST as startup STC and stops the host afterwards. The helpers read widgets on
 * the UI thread through Ui and turn them into plain strings: selection and bold in the tree,
 * property=value rows in the table. The asserts can then compare lists. select and contextMenu are
 * queued, not run, because the actions they start may open message boxes that the test thread must
 * close.
 */
package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.dialogs.spm.SpmRepositoryDialog;
import com.lanvovik.apapoc.views.StcTreeView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The STC tree and the properties of the active STC. */
class StcTreeTest {

	HostStandIn host;

	@BeforeEach
	void logon() throws Exception {
		host = new HostStandIn();
		Sessions.logon(host, "SST");
	}

	@AfterEach
	void stopHost() throws Exception {
		host.stop();
	}

	/**
	 * Also used by OfflineStartTest to clear the tree and read it back.
	 */
	static StcTreeView tree() {
		return Ui.ui(() -> (StcTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(StcTreeView.ID));
	}

	/** The STC items under the system, as "id" or "id (selected)" or "id (bold)". */
	static List<String> stcItems() {
		return Ui.ui(() -> {
			List<String> items = new ArrayList<>();
			// Item 0 is taken as the one system at the root; only its children are listed.
			TreeItem system = tree().tviewer.getTree().getItem(0);
			items.add(system.getText());
			for (TreeItem item : system.getItems()) {
				String text = item.getText();
				if (List.of(tree().tviewer.getTree().getSelection()).contains(item)) text += " (selected)";
				// Bold is read from the first font data of column 0; the default STC is the one
				// shown bold.
				if ((item.getFont(0).getFontData()[0].getStyle() & SWT.BOLD) != 0) text += " (bold)";
				items.add(text);
			}
			return items;
		});
	}

	/** The rows of the properties view as "property=value". */
	static List<String> properties() {
		return Ui.ui(() -> {
			List<String> rows = new ArrayList<>();
			for (Table table : Ui.widgets(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Table.class)) {
				// The properties table is told apart from other tables by its first column header,
				// "Property".
				if (table.getColumn(0).getText().equals("Property")) {
					for (TableItem item : table.getItems()) rows.add(item.getText(0) + "=" + item.getText(1));
				}
			}
			return rows;
		});
	}

	/** Selects the STC's item, as a click does. */
	static void select(String stcid) {
		Ui.async(() -> {
			for (TreeItem item : tree().tviewer.getTree().getItem(0).getItems()) {
				// Selecting through the viewer with the item's data makes the viewer fire its
				// selection listeners, as a click would.
				if (item.getText().equals(stcid)) tree().tviewer.setSelection(new StructuredSelection(item.getData()));
			}
		});
	}

	/** Runs an entry of the tree's context menu, as a right click and a choice do. */
	static void contextMenu(String text) {
		Ui.async(() -> {
			Menu menu = tree().tviewer.getTree().getMenu();
			// The Show event lets the menu's listeners fill it before its items are searched.
			menu.notifyListeners(SWT.Show, null);
			for (MenuItem item : menu.getItems()) {
				if (item.getText().equals(text)) item.notifyListeners(SWT.Selection, null);
			}
		});
	}

	@Test
	void treeShowsTheSystemWithItsStcsAndTheActiveOneWithItsProperties() {
		// several GETSTCLIST records: packed start dates and times, the version kept at 8 characters
		assertEquals(List.of("SYS1", "SST (selected) (bold)", "TST1", "TST2"), stcItems());
		// The version value keeps its padding to 8 characters, "2.400A" plus two spaces.
		assertEquals(List.of("DSN HLQ=BNPF.SST", "Job=FF#SST", "Started=2026-12-01 08:30:15", "Sysplex=PLEX1",
				"Version=2.400A  "), properties());
	}

	@Test
	void selectingAnotherStcMakesItActive() {
		select("TST1");
		Ui.waitFor("TST1 active", () -> ApaPocPlugin.getDefault().activeStc.equals("TST1"));
		Ui.settle();
		// Switching must send both CONNSTC and GETSTCPROPS for TST1 to the host.
		assertTrue(host.logged("CONNSTC TST1"));
		assertTrue(host.logged("GETSTCPROPS TST1"));
		// P_STCVIEWSEL keeps the STC last selected in the view.
		assertEquals("TST1", prefs().getString(ApaPocPlugin.P_STCVIEWSEL));
		assertEquals(List.of("DSN HLQ=AIF01", "Job=FF#TST1", "Started=2026-11-30 08:45:00", "Sysplex=PLEX1",
				"Version=2.400A  "), properties());
	}

	@Test
	void stcThatIsNotUpGivesItsMessage() throws Exception {
		// TST2's line, matched by "TST2" and a tab, is replaced with one ending in N where SST's
		// ends in Y. Selecting TST2 must then give the message and keep SST active.
		host.change("stcs.txt", "TST2\t", "TST2\t2.410B\tFF#TST2\t20261205\t12230000\tBNPF.TST2\tPLEX1\tN");
		select("TST2");
		assertEquals("The STC is not up.", Ui.closeMessage());
		Ui.settle();
		assertEquals("SST", ApaPocPlugin.getDefault().activeStc);
	}

	@Test
	void defaultStcIsStoredAndMarked() {
		select("TST1");
		Ui.waitFor("TST1 active", () -> ApaPocPlugin.getDefault().activeStc.equals("TST1"));
		Ui.settle();
		contextMenu("Set as default STC");
		assertEquals("The default STC is now TST1", Ui.closeMessage());
		assertEquals("TST1", prefs().getString(ApaPocPlugin.P_CONNECTSTC));
		// The bold mark moves with the default from SST to TST1.
		assertEquals(List.of("SYS1", "SST", "TST1 (selected) (bold)", "TST2"), stcItems());
	}

	@Test
	void spmListsTheRepositoryOfTheActiveStcWhenRemote() {
		contextMenu("SPM repository");
		SpmRepositoryDialog spm = Ui.window(SpmRepositoryDialog.class);
		List<String> rows = Ui.ui(() -> {
			List<String> texts = new ArrayList<>();
			for (TableItem item : Ui.widgets(spm.getShell(), Table.class).get(0).getItems()) {
				texts.add(item.getText(0) + " " + item.getText(1));
			}
			spm.close();
			return texts;
		});
		assertEquals(List.of("P01NLIN1 Statement line detail", "P01SW01 Switch set 1"), rows);

		// With the source local, the same menu entry must refuse with a message and open no
		// dialog.
		prefs().setValue(ApaPocPlugin.P_APASOURCE, "local");
		contextMenu("SPM repository");
		assertEquals("This needs a remote connection to the host.", Ui.closeMessage());
	}

	@Test
	void stcListThatFailsBeforeItsFirstEntryGivesNoModel() throws Exception {
		// a start date whose digits are no date: reading the list throws at the first record
		host.change("stcs.txt", "SST\t", "SST\t2.400A\tFF#SST\t2026abcd\t08301500\tBNPF.SST\tPLEX1\tY");
		// A failure at the first record makes getStcModel return null.
		assertNull(Ui.ui(() -> ApaPocPlugin.getDefault().getStcModel(new NullProgressMonitor())));
	}

	@Test
	void lostConnectionSwitchesToLocal() throws Exception {
		// Stopping the host before the selection makes the switch's request fail, which must turn
		// the client local and keep SST active.
		host.stop();
		select("TST1");
		assertEquals("The connection to the host was lost. The client now works locally; restart it to log on again.",
				Ui.closeMessage());
		Ui.settle();
		assertEquals("local", prefs().getString(ApaPocPlugin.P_APASOURCE));
		assertEquals("SST", ApaPocPlugin.getDefault().activeStc);
	}
}
