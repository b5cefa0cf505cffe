/*
 * Opens the connection and email-address preference pages in the workbench's preference dialog and
 * works them as a user would. The tests type text, click check boxes and buttons, and press OK or
 * Restore Defaults, then read the preference store. Every widget lookup runs on the UI thread
 * through Ui, and buttons are found by their labels. Each test puts back what it stored, so later
 * tests do not find SSL switched on or a saved password.
 */
package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.internal.ApaEncryptDecrypt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** The preference pages, opened in the workbench's preference dialog. */
class PreferencePagesTest {

	static PreferenceDialog open(String pageId) {
		// Opening is queued because the dialog is modal and would block the caller; Ui.window then
		// waits for it to show.
		Ui.async(() -> PreferencesUtil.createPreferenceDialogOn(null, pageId, null, null).open());
		return Ui.window(PreferenceDialog.class);
	}

	static PreferencePage page(PreferenceDialog dialog) {
		return Ui.ui(() -> (PreferencePage) dialog.getSelectedPage());
	}

	static List<Text> texts(PreferencePage page) {
		return Ui.ui(() -> Ui.widgets((Composite) page.getControl(), Text.class));
	}

	static Button button(PreferencePage page, String text) {
		return Ui.ui(() -> {
			// The page's parent is searched so that dialog buttons such as Restore Defaults are
			// found as well as the page's own. The "&" mnemonic marks are dropped so labels
			// compare as shown, and null comes back when no label matches.
			for (Button button : Ui.widgets((Composite) page.getControl().getParent(), Button.class)) {
				if (button.getText().replace("&", "").equals(text)) return button;
			}
			return null;
		});
	}

	@Test
	void connectionsPageShowsChecksAndStoresTheSettings() throws Exception {
		HostStandIn host = new HostStandIn();
		try {
			// The logon fills the connection preferences and the STC list; the host is stopped
			// right away, and the page still lists the STCs afterwards.
			Sessions.logon(host, "SST");
		} finally {
			host.stop();
		}
		// Stored encrypted as a logon stores it; the page must show it decrypted as "secret1".
		prefs().setValue(ApaPocPlugin.P_CONNECTIONPSW, new String(ApaEncryptDecrypt.apaEncrypt("secret1")));
		PreferenceDialog dialog = open("APAPoC.preferences.ConnectionsPreferencePage");
		PreferencePage page = page(dialog);
		// host, port, keystore, keystore passphrase, id, password, startup STC
		List<Text> fields = texts(page);
		List<String> shown = Ui.ui(() -> {
			List<String> texts = new ArrayList<>();
			for (Text field : fields) texts.add(field.getText());
			return texts;
		});
		assertEquals(List.of("localhost", String.valueOf(host.port), "", "", "USER1", "secret1", "SST"), shown);
		Combo stcs = Ui.ui(() -> Ui.widgets((Composite) page.getControl(), Combo.class).get(0));
		assertEquals(List.of("SST", "TST1", "TST2"), Ui.ui(() -> List.of(stcs.getItems())));

		// Each typed value makes the page check again: "23x" is not numeric and "0" is not
		// positive.
		Ui.type(fields.get(1), "23x");
		assertFalse(Ui.ui(page::isValid));
		assertEquals("Port must be numeric.", Ui.ui(page::getErrorMessage));
		Ui.type(fields.get(1), "0");
		assertEquals("Port must be greater than zero.", Ui.ui(page::getErrorMessage));
		// Spaces around the port are accepted, and the value is stored trimmed as "2424".
		Ui.type(fields.get(1), " 2424 ");
		assertTrue(Ui.ui(page::isValid));

		// The first button on the page is the SSL check box; the keystore fields stay read-only
		// until it is checked.
		Button ssl = Ui.ui(() -> Ui.widgets((Composite) page.getControl(), Button.class).get(0));
		assertFalse(Ui.ui(() -> fields.get(2).getEditable()));
		Ui.click(ssl);
		assertTrue(Ui.ui(() -> fields.get(2).getEditable() && fields.get(3).getEditable()));
		Ui.type(fields.get(2), "/tmp/host.p12");
		Ui.type(fields.get(3), "changeit");

		Ui.run(() -> {
			stcs.select(2);
			// select alone sends no event, so Selection is sent by hand; the listener then copies
			// the item into the startup STC field, index 6.
			stcs.notifyListeners(SWT.Selection, null);
		});
		assertEquals("TST2", Ui.ui(() -> fields.get(6).getText()));
		// Typed in lower case, the startup STC is stored upper-cased as TST1.
		Ui.type(fields.get(6), "tst1");
		Ui.pressOk(dialog);
		Ui.waitClosed(PreferenceDialog.class);

		assertEquals("2424", prefs().getString(ApaPocPlugin.P_CPUPORT));
		assertEquals("TST1", prefs().getString(ApaPocPlugin.P_CONNECTSTC));
		assertTrue(prefs().getBoolean(ApaPocPlugin.P_SSLCONNECTION));
		assertEquals("/tmp/host.p12", prefs().getString(ApaPocPlugin.P_SSLKEYSTORE));
		// Both the keystore passphrase and the logon password must be stored encrypted, not as
		// typed.
		assertFalse(prefs().getString(ApaPocPlugin.P_SSLKEYSTOREPASS).contains("changeit"));
		assertEquals("changeit", ApaEncryptDecrypt.apaDecrypt(prefs().getString(ApaPocPlugin.P_SSLKEYSTOREPASS)));
		assertEquals("secret1", ApaEncryptDecrypt.apaDecrypt(prefs().getString(ApaPocPlugin.P_CONNECTIONPSW)));

		PreferenceDialog again = open("APAPoC.preferences.ConnectionsPreferencePage");
		PreferencePage defaults = page(again);
		// Restore Defaults must empty every text field on the page.
		Ui.click(button(defaults, "Restore Defaults"));
		List<Text> reset = texts(defaults);
		for (int i = 0; i < reset.size(); i++) assertEquals("", Ui.ui(reset.get(i)::getText), "field " + i);
		Ui.run(again::close);
		// SSL and the password are reset by hand because the reopened dialog was closed without
		// OK.
		prefs().setValue(ApaPocPlugin.P_SSLCONNECTION, false);
		prefs().setValue(ApaPocPlugin.P_CONNECTIONPSW, "");
	}

	@Test
	void emailAddressesAreAddedRemovedSavedAndRestored() {
		PreferenceDialog dialog = open("APAPoC.preferences.EmailAddressPreferencePage");
		PreferencePage page = page(dialog);
		Text address = texts(page).get(0);
		Ui.type(address, "a@example.com");
		Ui.click(button(page, "Add"));
		Ui.type(address, "b@example.com");
		Ui.click(button(page, "Add"));
		Ui.type(address, "c@example.com");
		// Three addresses are added and the first is removed, so the store holds the other two
		// joined by "|" in list order.
		Ui.click(button(page, "Add"));
		org.eclipse.swt.widgets.List list = Ui.ui(() -> Ui.widgets((Composite) page.getControl(), org.eclipse.swt.widgets.List.class).get(0));
		Ui.run(() -> list.select(0));
		Ui.click(button(page, "Remove"));
		Ui.pressOk(dialog);
		Ui.waitClosed(PreferenceDialog.class);
		assertEquals("b@example.com|c@example.com", prefs().getString("emailAddresses"));

		PreferenceDialog again = open("APAPoC.preferences.EmailAddressPreferencePage");
		PreferencePage reopened = page(again);
		org.eclipse.swt.widgets.List shown = Ui.ui(() -> Ui.widgets((Composite) reopened.getControl(), org.eclipse.swt.widgets.List.class).get(0));
		// Reopening the page must rebuild the list from the stored string.
		assertEquals(List.of("b@example.com", "c@example.com"), Ui.ui(() -> List.of(shown.getItems())));
		Ui.click(button(reopened, "Restore Defaults"));
		assertEquals(0, (int) Ui.ui(shown::getItemCount));
		Ui.pressOk(again);
		Ui.waitClosed(PreferenceDialog.class);
		// Restore Defaults empties the list, and OK then stores an empty string.
		assertEquals("", prefs().getString("emailAddresses"));
	}
}
