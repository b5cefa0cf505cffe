/*
 * Checks what the plug-in's start leaves behind. It is ordered to run first, while the window's
 * start still waits at the logon dialog that loadApaData opens with no connection preferences.
 * Cancelling that logon turns the source from remote to local. The test then checks default
 * preferences, the version strings, the log file, the menu bar, the window title and About text,
 * and that the STC tree view is open.
 */
package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovik.apapoc.dialogs.LogonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.AboutDialog;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The plug-in's start and the workbench window; first, while the window's start waits at the logon. */
@Order(1)
class StartTest {

	@Test
	void startSetsPreferencesVersionLogAndWindow() {
		// the window's start runs loadApaData, which queues the connection: with no connection
		// preferences yet, the logon dialog
		LogonDialog logon = Ui.window(LogonDialog.class);
		assertEquals("remote", prefs().getString(ApaPocPlugin.P_APASOURCE));
		Ui.async(logon::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
		assertEquals("local", prefs().getString(ApaPocPlugin.P_APASOURCE));

		ApaPocPlugin plugin = ApaPocPlugin.getDefault();
		// The default of P_DLGUI joins the version and fix pack read into the plug-in with a dot.
		assertEquals("001000000", plugin.formatted_apaGUI_version);
		assertEquals("00000", plugin.formatted_apaGUI_fixpack);
		assertEquals("001000000.00000", prefs().getDefaultString(ApaPocPlugin.P_DLGUI));
		assertEquals("reqnum", prefs().getString(ApaPocPlugin.P_SORTSEQ));
		assertEquals("IBM1047", prefs().getString(ApaPocPlugin.P_CODEPAGE));
		// The data path defaults to the workspace location.
		assertEquals(Platform.getLocation().toFile(), new File(prefs().getString(ApaPocPlugin.P_APADATAPATH)));
		assertNotNull(plugin.reportsdoc);
		// The log file sits in the workspace location and must have been written to by the start.
		assertTrue(new File(Platform.getLocation().toFile(), "apapoc.log").length() > 0);

		List<String> menus = Ui.ui(() -> {
			List<String> texts = new ArrayList<>();
			for (MenuItem item : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
				texts.add(item.getText());
			}
			return texts;
		});
		// Menu texts keep their "&" mnemonic marks.
		assertEquals(List.of("&File", "&Window", "&Help"), menus);
		// the product names the window, and its About box shows the name and the version
		assertEquals("APAPoC", Ui.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText()));
		Ui.menu("&Help", "&About");
		AboutDialog about = Ui.window(AboutDialog.class);
		String aboutText = Ui.ui(() -> Ui.widgets(about.getShell(), StyledText.class).get(0).getText());
		// The About dialog is closed before the assert, so a failure does not leave it open over
		// later tests.
		Ui.run(about::close);
		// The version comes from the bundle's %Plugin.version resource string.
		assertEquals("APAPoC\nVersion " + Platform.getResourceString(plugin.getBundle(), "%Plugin.version"), aboutText);
		IWorkbenchPage page = Ui.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		assertTrue(Ui.ui(() -> page.findView("APAPoC.StcTreeView") != null));
	}
}
