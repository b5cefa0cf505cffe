package com.lanvovik.apapoc;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The test application (fragment.xml): runs the tests while the application's workbench runs,
 * the workbench on this thread as Application does, the tests on another thread that reaches the
 * UI through the display.
 */
public class PluginTestSession implements IApplication {

	/** Set by EquinoxBridgeTest before the application starts. */
	public static Runnable tests;

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				new Thread(() -> {
					try {
						tests.run();
					} finally {
						display.asyncExec(() -> {
							// leave the client local, so that the plug-in's stop sends nothing
							if (ApaPocPlugin.getDefault() != null) {
								ApaPocPlugin.getDefault().getPreferenceStore().setValue(ApaPocPlugin.P_APASOURCE, "local");
							}
							// closed as the user closes it, which saves the layout
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().close();
						});
					}
				}).start();
			}
		});
		display.dispose();
		return EXIT_OK;
	}

	public void stop() {
	}
}
