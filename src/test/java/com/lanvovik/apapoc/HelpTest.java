/*
 * Checks that help content is reachable in two ways. It reads the page named by the Help.Home
 * message directly from its bundle and keeps its title, then starts the help web server through
 * reflection and fetches the same page over HTTP, expecting status 200 and that title. Finally it
 * opens Help > Search from the menu and hides the view that opens.
 */
package com.lanvovik.apapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The Help menu: the platform's help system is in the runtime. */
class HelpTest {

	@Test
	void helpServesItsHomePageAndSearchOpensTheHelpView() throws Exception {
		// the help web application serves the page that Help.Home names: /<bundle>/<path>
		String[] named = Messages.getString("Help.Home").split("/", 3);
		String title;
		// named[0] is the empty text before the leading '/', so named[1] is the bundle and
		// named[2] the entry path; "/b/p/x.html" splits into "", "b", "p/x.html".
		try (InputStream file = Platform.getBundle(named[1]).getEntry(named[2]).openStream()) {
			String text = new String(file.readAllBytes(), StandardCharsets.UTF_8);
			// The substring keeps "<title>" and drops "</title>", so the served page must contain
			// the opening tag followed by the same title text.
			title = text.substring(text.indexOf("<title>"), text.indexOf("</title>"));
		}
		Bundle base = Platform.getBundle("org.eclipse.help.base");
		// The help server classes are internal, so they are reached by reflection through the
		// org.eclipse.help.base bundle's loader.
		assertTrue((Boolean) base.loadClass("org.eclipse.help.internal.base.BaseHelpSystem").getMethod("ensureWebappRunning").invoke(null));
		Class<?> webapp = base.loadClass("org.eclipse.help.internal.server.WebappManager");
		URL home = new URL("http://" + webapp.getMethod("getHost").invoke(null) + ":" + webapp.getMethod("getPort").invoke(null)
				+ "/help/topic" + Messages.getString("Help.Home"));
		HttpURLConnection connection = (HttpURLConnection) home.openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream page = connection.getInputStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(title), title);
		}

		// Help > Search opens the help view
		Ui.menu("&Help", "&Search");
		// Waits because the menu action opens the view asynchronously.
		Ui.waitFor("help view", () -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("org.eclipse.help.ui.HelpView") != null);
		// Hides the view so that later tests start without it open.
		Ui.run(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.hideView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.help.ui.HelpView")));
	}
}
