package com.lanvovik.apapoc;

import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.Constants;
import com.lanvovik.apapoc.internal.Utilities;

import org.apache.log4j.Logger;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	@SuppressWarnings("unused")
	private Logger log = Logger.getLogger(getClass());
	private IPageLayout factory;
	private Utilities util = new Utilities();
	private Constants constants = new Constants();
	private ApaConnect apaconnect = new ApaConnect();
	boolean initialSetup = false;

	public Perspective() {
		super();
	}

	/**
	 * Builds the layout used when the perspective has no saved state.
	 */
	public void createInitialLayout(IPageLayout factory) {
		this.factory = factory;
		
		addViews();
		addNewWizardShortcuts();
		addPerspectiveShortcuts();
		addViewShortcuts();
	}

	private void addPerspectiveShortcuts() {
		//Add ResourcePerspective shortcut
		factory.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
	}

	private void addViews() {
		
		//Hide the editor area
		factory.setEditorAreaVisible(false);
		
		// The ratio is the share of the space taken by the left or top part, clipped to 0.05–0.95.
		// Here the Observations view takes 95% at the top.
		factory.addView("APAPoC.ObservationsView", IPageLayout.TOP, 0.95f, factory.getEditorArea());
		// Each reference id must already be placed, so the order of these calls matters.
		factory.addView("APAPoC.StcTreeView", IPageLayout.LEFT, 0.18f, "APAPoC.ObservationsView");
		// Placeholders reserve a position for a view that is opened later, such as the report
		// views.
		factory.addPlaceholder("APAPoC.StcPropertiesView", IPageLayout.BOTTOM, 0.6f, "APAPoC.StcTreeView" );
		IFolderLayout bottom = factory.createFolder("bottom", IPageLayout.BOTTOM, 0.4f,"APAPoC.ObservationsView");
		bottom.addView("APAPoC.ObservationView");
		bottom.addView("APAPoC.ReportsView");
		factory.addPlaceholder("APAPoC.ReportTextView", IPageLayout.RIGHT, 0.27f, "APAPoC.ReportsView");
		factory.addPlaceholder("APAPoC.ReportOptionsView", IPageLayout.BOTTOM, 0.9f, "APAPoC.ReportsView");
		
		factory.addPlaceholder("APAPoC.ObservationsSearchView", IPageLayout.RIGHT, 0.78f, "APAPoC.ObservationsView");
		
		// The Observations view cannot be closed. The Reports view cannot be moved, and the close
		// handler activates it by this id. A view this version does not declare has no layout.
		if (factory.getViewLayout("APAPoC.ObservationsView") != null)
			factory.getViewLayout("APAPoC.ObservationsView").setCloseable(false);
		if (factory.getViewLayout("APAPoC.ReportsView") != null)
			factory.getViewLayout("APAPoC.ReportsView").setMoveable(false);	
	}

	private void addNewWizardShortcuts() {
	}


	private void addViewShortcuts() {
		factory.addShowViewShortcut("APAPoC.StcTreeView");
		factory.addShowViewShortcut("APAPoC.ReportsView");
		factory.addShowViewShortcut("APAPoC.ObservationView");
	}
}
