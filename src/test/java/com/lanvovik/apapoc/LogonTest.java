/*
 * Drives the logon dialog against one HostStandIn started for the whole class, then checks what a
 * logon leaves in the preference store, the active STC and the status line. Each test first resets
 * the connection preferences through Sessions.remote or Sessions.logon. It opens the dialog
 * through Ui and waits on preferences such as P_APACONNECTED, not on fixed delays. The shared host
 * and the plug-in's preference store outlive each test. So tests that change status line options,
 * the saved password, the host's property files or SSL put them back at the end or in finally
 * blocks.
 */
package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.dialogs.LogonDialog;
import com.lanvovik.apapoc.dialogs.SelectStcDialog;
import com.lanvovik.apapoc.dialogs.UpdatesAvailableDialog;
import com.lanvovik.apapoc.internal.ApaEncryptDecrypt;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logging on, with the status line. */
class LogonTest {

	/**
	 * Shared by every test in the class; the TLS test starts its own host so that this one keeps
	 * serving plain connections.
	 */
	static HostStandIn host;

	@BeforeAll
	static void startHost() throws Exception {
		host = new HostStandIn();
	}

	@AfterAll
	static void stopHost() throws Exception {
		host.stop();
	}

	/**
	 * The dialog's Text widgets, read on the UI thread in widget-tree order; the tests index them
	 * as host address, port, id and password (0 to 3).
	 */
	static List<Text> fields(LogonDialog logon) {
		return Ui.ui(() -> Ui.widgets(logon.getShell(), Text.class));
	}

	/** The connection item of the status line, filled again as the workbench does when parts activate. */
	static String statusLine() {
		return Ui.ui(() -> {
			IViewPart tree = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("APAPoC.StcTreeView");
			// update(true) makes the manager refill its items now, so the connection label
			// reflects the current state without waiting for a part to activate.
			tree.getViewSite().getActionBars().getStatusLineManager().update(true);
			for (CLabel label : Ui.widgets(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)) {
				// The CLabel has no id, so the connection item is found by its text prefix; null
				// comes back when no such label is shown.
				if (label.getText().startsWith("Remote") || label.getText().startsWith("Local")) return label.getText();
			}
			return null;
		});
	}

	@Test
	void firstLogonStoresTheConnectionAndTheChosenStartupStc() throws Exception {
		// An empty startup STC makes the test expect the logon to ask for one through
		// SelectStcDialog.
		Sessions.remote(host, "");
		// Clearing the id and host address makes this a first logon, so every field is typed by
		// hand below.
		prefs().setValue(ApaPocPlugin.P_CONNECTIONID, "");
		prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, "");
		LogonDialog logon = Sessions.openLogon();
		List<Text> fields = fields(logon);
		Ui.run(() -> {
			fields.get(0).setText("localhost");
			fields.get(1).setText(String.valueOf(host.port));
			fields.get(2).setText("USER1");
			fields.get(3).setText("secret1");
		});
		// okPressed is queued, not run, so the test thread stays free to answer the
		// SelectStcDialog it opens.
		Ui.async(logon::okPressed);

		SelectStcDialog select = Ui.window(SelectStcDialog.class);
		Ui.run(() -> {
			Combo stcs = Ui.widgets(select.getShell(), Combo.class).get(0);
			assertEquals(List.of("SST", "TST1", "TST2"), List.of(stcs.getItems()));
			// Index 1 of SST, TST1, TST2 is TST1, which the asserts below expect as startup and
			// active STC.
			stcs.select(1);
		});
		Ui.pressOk(select);
		Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		// settle lets the queued UI work run out, so the views and status line have followed the
		// connection before they are read.
		Ui.settle();

		// The typed "localhost" is stored upper-cased as LOCALHOST, while port and id keep their
		// typed form.
		assertEquals("LOCALHOST", prefs().getString(ApaPocPlugin.P_HOSTADDRESS));
		assertEquals(String.valueOf(host.port), prefs().getString(ApaPocPlugin.P_CPUPORT));
		assertEquals("USER1", prefs().getString(ApaPocPlugin.P_CONNECTIONID));
		assertEquals("TST1", prefs().getString(ApaPocPlugin.P_CONNECTSTC));
		assertEquals("TST1", ApaPocPlugin.getDefault().activeStc);
		assertEquals("remote", prefs().getString(ApaPocPlugin.P_APASOURCE));
		assertEquals("Remote (USER1)", statusLine());
	}

	@Test
	void statusLineSkipsAnOptionWithoutAValue() {
		// Options are split at commas and each is "name|flag": connectionId carries one and shows
		// as "(USER1)", hostAddress carries none and is left out, so the line stays "Remote
		// (USER1)".
		prefs().setValue(ApaPocPlugin.P_STATUSLINEOPTS, "connectionId|true,hostAddress");
		try {
			Sessions.logon(host, "SST");
			assertEquals("Remote (USER1)", statusLine());
		} finally {
			// Reset in finally so that a failing assert does not leave this option string to later
			// tests.
			prefs().setToDefault(ApaPocPlugin.P_STATUSLINEOPTS);
		}
	}

	@Test
	void savedPasswordIsEncryptedAndPrefillsTheNextLogon() throws Exception {
		Sessions.remote(host, "SST");
		LogonDialog logon = Sessions.openLogon();
		// typing the password enables the box for the stored id
		Ui.type(logon.connectionPsw, "secret1");
		Ui.click(logon.savePsw);
		Ui.async(logon::okPressed);
		Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		Ui.settle();
		String stored = prefs().getString(ApaPocPlugin.P_CONNECTIONPSW);
		// The stored value must not hold the plain password, yet ApaEncryptDecrypt must turn it
		// back into it.
		assertFalse(stored.contains("secret1"));
		assertEquals("secret1", ApaEncryptDecrypt.apaDecrypt(stored));

		// The source is set to remote again before reopening, as Sessions.remote does before each
		// logon.
		prefs().setValue(ApaPocPlugin.P_APASOURCE, "remote");
		LogonDialog next = Sessions.openLogon();
		assertEquals("secret1", Ui.ui(() -> next.connectionPsw.getText()));
		assertTrue(Ui.ui(() -> next.savePsw.getSelection()));
		Ui.async(next::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
		// Cleared so that later logons in this run start without a saved password.
		prefs().setValue(ApaPocPlugin.P_CONNECTIONPSW, "");
	}

	@Test
	void fieldsAreCheckedBeforeConnecting() {
		Sessions.remote(host, "SST");
		LogonDialog logon = Sessions.openLogon();
		List<Text> fields = fields(logon);
		// Each row is host, port, id, password and the expected message; each breaks one field, so
		// the message names that one check.
		String[][] cases = {
				{ "", "2323", "USER1", "pw", "Please provide: Host address" },
				{ "localhost", "", "USER1", "pw", "Please provide: Port" },
				{ "localhost", "23x", "USER1", "pw", "Port must be numeric." },
				{ "localhost", "0", "USER1", "pw", "Port must be greater than zero." },
				{ "localhost", "2323", "", "pw", "Please provide: TSO id" },
				{ "localhost", "2323", "USER1", "", "Please provide: Password" } };
		for (String[] values : cases) {
			Ui.run(() -> {
				for (int i = 0; i < 4; i++) fields.get(i).setText(values[i]);
			});
			Ui.async(logon::okPressed);
			// closeMessage closes the message box and returns its text; the logon dialog must
			// still be open, because the next row reuses it.
			assertEquals(values[4], Ui.closeMessage());
			assertNotNull(Ui.find(LogonDialog.class));
		}
		Ui.async(logon::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
	}

	@Test
	void cancelStopsAPendingLogonAndLeavesTheClientLocal() throws Exception {
		// A loopback socket with a backlog of 1 that accepts but never reads or writes, so the
		// logon stays pending until cancel.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Sessions.remote(host, "SST");
			prefs().setValue(ApaPocPlugin.P_CPUPORT, String.valueOf(silent.getLocalPort()));
			LogonDialog logon = Sessions.openLogon();
			Ui.run(() -> logon.connectionPsw.setText("secret1"));
			Ui.async(logon::okPressed);
			// a host that takes the connection and never answers
			try (Socket accepted = silent.accept()) {
				// Cancelling only after accept returns makes sure the client has connected and is
				// waiting for an answer, not still connecting.
				Ui.async(logon::cancelPressed);
				Ui.waitClosed(LogonDialog.class);
				Ui.settle();
			}
		}
		// A cancelled logon must leave the client local and unconnected, and the status line must
		// say so.
		assertEquals("local", prefs().getString(ApaPocPlugin.P_APASOURCE));
		assertFalse(prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		assertEquals("Local", statusLine());
	}

	@Test
	void refusalsShowTheReasonAndKeepTheDialogOpen() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket right away yields a port nothing listens on, so
		// the connect below fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Sessions.remote(host, "SST");
		LogonDialog logon = Sessions.openLogon();
		List<Text> fields = fields(logon);

		// The host refuses "wrong" as the password of USER1.
		Ui.run(() -> logon.connectionPsw.setText("wrong"));
		Ui.async(logon::okPressed);
		assertTrue(Ui.closeMessage().contains("Logon refused: id USER1 or its password is not valid"));

		Ui.run(() -> {
			fields.get(1).setText(String.valueOf(closedPort));
			logon.connectionPsw.setText("secret1");
		});
		Ui.async(logon::okPressed);
		// The message names the host in its stored, upper-cased form.
		assertTrue(Ui.closeMessage().contains("Connection to LOCALHOST:" + closedPort + " failed"));

		// The host's compatibility line is changed so that it refuses the client's level. It is
		// put back right after the message is read and before the asserts, so a failure still
		// leaves the host as other tests expect.
		host.change("host.properties", "COMPATGUI", "COMPATGUI=(001000001,00000)");
		Ui.run(() -> fields.get(1).setText(String.valueOf(host.port)));
		Ui.async(logon::okPressed);
		String message = Ui.closeMessage();
		host.change("host.properties", "COMPATGUI", "COMPATGUI=(001000000,00000)");
		assertTrue(message.startsWith("1008"), message);
		assertTrue(message.contains(" 1.0.1.0 "), message);

		// After all three refusals the dialog is still open and nothing is connected.
		assertNotNull(Ui.find(LogonDialog.class));
		assertFalse(prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
		Ui.async(logon::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
	}

	@Test
	void newerDownloadLevelIsOfferedOnce() throws Exception {
		// A download level above the client's makes the host offer an update at logon.
		host.change("host.properties", "DLGUI", "DLGUI=(001000002,00003)");
		try {
			// logonAsync rather than logon, because the updates dialog has to be answered before
			// the connection completes.
			Sessions.logonAsync(host, "SST");
			UpdatesAvailableDialog updates = Ui.window(UpdatesAvailableDialog.class);
			assertTrue(Ui.text(updates).contains("1.0.2.3"));
			Ui.pressOk(updates);
			Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
			Ui.settle();
			// The accepted level is kept in the host's padded form, while the dialog showed the
			// dotted form 1.0.2.3.
			assertEquals("001000002.00003", prefs().getString(ApaPocPlugin.P_DLGUI));

			Sessions.logon(host, "SST");
			// With the stored level equal to the host's, a second logon must not offer the update
			// again.
			assertNull(Ui.find(UpdatesAvailableDialog.class));
		} finally {
			// Both the host's line and P_DLGUI go back to their defaults even if an assert failed.
			host.change("host.properties", "DLGUI", "DLGUI=(001000000,00000)");
			prefs().setToDefault(ApaPocPlugin.P_DLGUI);
		}
	}

	@Test
	void sslLogonTrustsTheKeystore() throws Exception {
		// keytool from the running JDK writes a self-signed RSA key pair for CN=localhost, so the
		// name matches the host the client connects to.
		File keystore = new File(Files.createTempDirectory(HostStandIn.target(), "tls").toFile(), "host.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-dname", "CN=localhost",
				"-alias", "host").inheritIO().start();
		// Exit code 0 means the keystore was written; checking it here keeps a keytool failure
		// from showing up later as a vaguer TLS error.
		assertEquals(0, keytool.waitFor());
		HostStandIn tlsHost = new HostStandIn(keystore.getPath(), "changeit");
		try {
			Sessions.remote(tlsHost, "SST");
			prefs().setValue(ApaPocPlugin.P_SSLCONNECTION, true);
			prefs().setValue(ApaPocPlugin.P_SSLKEYSTORE, keystore.getPath());
			// The keystore passphrase is stored encrypted, as the preferences page stores it.
			prefs().setValue(ApaPocPlugin.P_SSLKEYSTOREPASS, new String(ApaEncryptDecrypt.apaEncrypt("changeit")));
			LogonDialog logon = Sessions.openLogon();
			Ui.run(() -> logon.connectionPsw.setText("secret1"));
			Ui.async(logon::okPressed);
			Ui.waitFor("connected", () -> prefs().getBoolean(ApaPocPlugin.P_APACONNECTED));
			Ui.settle();
			// A GETSTCLIST in the host's log shows that the session got through the TLS handshake
			// and the logon to its first request.
			assertTrue(tlsHost.logged("GETSTCLIST"));
		} finally {
			// SSL is switched off and the TLS host stopped even on failure, so later tests connect
			// in plain text to the shared host.
			prefs().setValue(ApaPocPlugin.P_SSLCONNECTION, false);
			tlsHost.stop();
		}
	}
}
