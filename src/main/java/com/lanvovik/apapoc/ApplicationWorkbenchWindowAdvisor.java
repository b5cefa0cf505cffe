/*
 * Configures each workbench window at three points in its life. Before the window opens it fixes
 * the initial size and the visible bars and writes two settings to the workbench-wide preference
 * store. After it opens, the plug-in's data is loaded only while the plug-in's apaDataLoaded flag
 * is false. Before the shell closes, any open report text or report options views are hidden and
 * the Reports view is activated, so only those two view kinds are closed before the layout is
 * saved.
 */
package com.lanvovik.apapoc;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}
	
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(980, 700));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowProgressIndicator(true);
		// This store is shared by the whole workbench, so the setting affects every window, not
		// only this one.
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, false);
		configurer.setShowPerspectiveBar(true);
		// Dock the perspective bar in the top left corner
		IPreferenceStore apiStore = PlatformUI.getPreferenceStore();
		apiStore.setValue(IWorkbenchPreferenceConstants.DOCK_PERSPECTIVE_BAR, IWorkbenchPreferenceConstants.TOP_LEFT);
	}

	public void postWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		
		configurer.getActionBarConfigurer().getStatusLineManager(); //this gets and initializes the IStatusLineManager
		// Loading runs only while the flag is false, so a second window does not load the data
		// again.
		if (! ApaPocPlugin.getDefault().apaDataLoaded){
			ApaPocPlugin.getDefault().loadApaData();
		}
	}
	
	@Override
	public boolean preWindowShellClose(){
		IWorkbenchWindow iw =getWindowConfigurer().getWindow();  
		IWorkbenchPage ip=iw.getActivePage();
		// Counts down from the last reference because hiding a view can shorten the array that
		// getViewReferences returns; the lower indices still to be visited stay valid. Ids are
		// lower-cased and matched by suffix, so "APAPoC.ReportTextView" matches "reporttextview".
		// An exception for one view is caught and the loop moves on to the next.
		for (int i = (ip.getViewReferences().length -1); i >= 0 ; i--) {
			try {
				String vid = ip.getViewReferences()[i].getId().toLowerCase();
				if ( vid.endsWith("reporttextview") ){
						ip.hideView(ip.getViewReferences()[i]);
				} else if ( vid.endsWith("reportoptionsview") ){
					ip.hideView(ip.getViewReferences()[i]);
			    }
				
			}
			catch (Exception e1) {
			}		
		}	ip.activate(ip.findView("APAPoC.ReportsView"));
		
		return super.preWindowShellClose();
	}
	
}
