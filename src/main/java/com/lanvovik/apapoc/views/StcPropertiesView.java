/*
 * An Eclipse view that shows a two-column property and value table for the STC whose id matches
 * the plugin's activeStc. The constructor registers a preference listener on the "APAPoC" instance
 * node, and dispose removes it. A change to "stcViewSel", or "apaConnected" becoming true, queues
 * updateView on the UI thread. updateView clears the table and rebuilds five rows from the
 * plugin's StcModel tree. createPartControl builds the columns, fills the table once and adds a
 * ConnectContribution to the status line.
 */
package com.lanvovik.apapoc.views;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.ConnectContribution;
import com.lanvovik.apapoc.models.StcModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

public class StcPropertiesView extends ViewPart {
	
	public static final String ID = "APAPoC.StcPropertiesView"; //$NON-NLS-1$
	
	private Logger log = Logger.getLogger(this.getClass());
	
	SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
	/**
	 * The pattern is a dashed date followed directly by hours, minutes, seconds and two fraction
	 * digits, with no separator. Both formats are used only inside updateView, which always runs
	 * on the UI thread, so the non-thread-safe SimpleDateFormat instances are not shared across
	 * threads.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-ddHHmmssSS");

	private Table table;

	/**
	 * Preference events can arrive on any thread, so each branch hands the refresh to
	 * Display.asyncExec, because SWT widgets may only be touched on the UI thread.
	 */
	private final IPreferenceChangeListener preferenceChangeListener = new IPreferenceChangeListener() {
	
		public void preferenceChange(PreferenceChangeEvent event) {
			if (event.getKey().equals("stcViewSel")) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							updateView();
						}
					});
			}  else if(event.getKey().equals("apaConnected")) {
				// The connection state is read from the plugin preference store, not from the
				// event's new value. A disconnect therefore leaves the table as it was.
				if (ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")){
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							updateView();
						}
					});
					
				}
			}
			
		}

	};
	
	public StcPropertiesView() {
		// The listener stays attached to this node for the view's lifetime and is detached in
		// dispose.
		IEclipsePreferences preferencesI = new InstanceScope().getNode("APAPoC");              
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);              
	}

	public void createPartControl(Composite parent) {

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

		table = new Table(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(gd);

		TableColumn column =  new TableColumn(table, SWT.LEFT);
		column.setWidth(75);
		column.setToolTipText(Messages.getString("StcPropertiesView.PropertiesColumn.Tooltip.Property"));
		column.setText(Messages.getString("StcPropertiesView.PropertiesColumn.Property"));
		
		column = new TableColumn(table, SWT.LEFT);
		column.setWidth(175);
		column.setToolTipText(Messages.getString("StcPropertiesView.PropertiesColumn.Tooltip.Value"));
		column.setText(Messages.getString("StcPropertiesView.PropertiesColumn.Value"));

		table.setRedraw(true);
		// The loop starts at 1, so only the value column is packed to its content; the property
		// column keeps its fixed width of 75.
		for(int i=1; i< table.getColumnCount(); i++){
			table.getColumn(i).pack();
		}
		updateView();
		
		
		
		IStatusLineManager statusLine = this.getViewSite().getActionBars().getStatusLineManager();
		statusLine.prependToGroup("END_GROUP", new ConnectContribution("1"));
		statusLine.update(true);
		
	}
	
	@Override
	public void setFocus() {
		
	}

	@Override
	public void dispose() {
		
		// This must be the same node as in the constructor. Otherwise the listener stays
		// registered after close and keeps queuing refreshes against this view.
		IEclipsePreferences preferencesI = new InstanceScope().getNode("APAPoC");  
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);  
		
		super.dispose();
	}
	
	private void updateView() {
		
		// A refresh queued just before the view was closed finds the table disposed.
		if (table.isDisposed()) return;
		// Redraw is suspended while rows are removed and re-added to avoid flicker; it is turned
		// back on after the rebuild.
		table.setRedraw(false);
		table.removeAll();
		
		String logstr = "updateView: StcProperties Active Stc " + ApaPocPlugin.getDefault().activeStc;
		System.out.println("StcPropertiesView "+logstr);
		log.debug(logstr);
		
		StcModel stc = ApaPocPlugin.getDefault().getStcModel();
		if (stc != null) {	
			// The STC entries are taken from the children of the model's first child. An empty
			// children list makes get(0) throw.
			StcModel stcitems = stc.getChildren().get(0);
			for (int i = 0; i < stcitems.getChildren().size(); i++) {
				StcModel stcitem = stcitems.getChildren().get(i);
				
				// Show the properties of the active STC only
				if (stcitem.stcid.equalsIgnoreCase(ApaPocPlugin.getDefault().activeStc)) {
					
					TableItem tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.DSNHLQ"));
					tableItem.setText(1, stcitem.dsnhlq);
					
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Job"));
					tableItem.setText(1, stcitem.jobname);
					
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Started"));
					try {
						// If parsing fails, the error is logged and the Started row keeps an empty
						// value cell; the Sysplex and Version rows are still added.
						Date reqdate = dtfmt.parse(stcitem.dtstart+stcitem.tmstart);
						// The stored date string is shown unchanged, followed by the parsed time
						// reformatted as HH:mm:ss. This drops the fraction digits.
						tableItem.setText(1, stcitem.dtstart+" "+hhmmss.format(reqdate));
					} catch(Exception e) {
						logstr = "updateView: dtstart "+stcitem.dtstart+stcitem.tmstart+"  parse exception: "+e;
						System.out.println("StcPropertiesView "+logstr);
						log.error(logstr);

					}
					
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Sysplex"));
					tableItem.setText(1, stcitem.spxgname);
					
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Version"));
					tableItem.setText(1, stcitem.version);
	
					
				}
			}
		}
		
		table.setRedraw(true);
		// Packing again after the rows are rebuilt fits the value column to the longest new value.
		for(int i=1; i< table.getColumnCount(); i++){
			table.getColumn(i).pack();
		}
	}

}
