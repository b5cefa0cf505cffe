/*
 * Sets up the workbench as a whole: it hands each new window an ApplicationWorkbenchWindowAdvisor,
 * names the perspective for the first window, and turns on saving and restoring of window state
 * and the help button in dialogs.
 */
package com.lanvovik.apapoc;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies
 * the perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	@SuppressWarnings("unused")
	private Logger log = Logger.getLogger(getClass());

	private static final String PERSPECTIVE_ID = "APAPoC.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public void preStartup() {
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		
		// With save and restore on, a saved layout from the last session is reused, so the initial
		// perspective id applies only when none exists.
		configurer.setSaveAndRestore(true);	
		// Makes TrayDialog-based dialogs show their help button.
		TrayDialog.setDialogHelpAvailable(true);
	}

	
}
