/*
 * Shows the STC list in an Eclipse view as a one-column tree and keeps the plugin's active STC in
 * step with what the user selects. Data is loaded by background jobs that call the plugin
 * singleton to fill host properties, the STC model and STC properties. Each job's done listener
 * then posts the viewer update to the UI thread with asyncExec. Selecting a non-system row stores
 * its id in newapaStc and chains three jobs: runStcPing, then runChangeStcJob, then
 * runStcPropertiesJob. Each step is decided by return codes kept in apaconnect and in the plugin's
 * session object. A preference listener on the "APAPoC" instance node reloads the tree on connect
 * and refresh events.
 */
package com.lanvovik.apapoc.views;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.ConnectContribution;
import com.lanvovik.apapoc.dialogs.spm.SpmRepositoryDialog;
import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.Constants;
import com.lanvovik.apapoc.models.StcModel;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This class provides STC tree view
 */

public class StcTreeView extends ViewPart {

	/**
	 * View id; the same string is looked up with findView when the tree view is brought to the
	 * top.
	 */
	public static final String ID = "APAPoC.StcTreeView";

	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Holds the result of the last ping: runStcPing's job writes it on a worker thread, and its
	 * done callback reads getConnectRc on the UI thread.
	 */
	ApaConnect apaconnect = new ApaConnect();
	Constants constants = new Constants();
	
	/**
	 * Created in createPartControl; the preference listener and every job callback dereference it
	 * without a null check.
	 */
	public TreeViewer tviewer;
	private DrillDownAdapter drillDownAdapter;
	private Action action1;
	private Action action2;
	private Action doubleClickAction; // only reads the selection
	/**
	 * Read when runChangeStcJob actually runs and again in its done callback, not captured at
	 * scheduling time. A later selection therefore changes the value both of them see.
	 */
	private String newapaStc = ""; // task to activate on STC selection
	private Action defaultStcAction;
	private Action spmAction;

	/**
	 * Events for "apaConnected" act only when that flag is true. Any other key takes the refresh
	 * branch, which acts only while "stcRefresh" is true.
	 */
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (event.getKey().equals("apaConnected")) {
				if (ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
					// The preference event can arrive on a non-UI thread, so viewer work is posted
					// to the display thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							tviewer.setInput(ApaPocPlugin.getDefault().getStcModel());
							tviewer.getTree().getColumn(0).pack();
							// Programmatic selection fires the viewer's selection listener, so
							// this also starts a ping for the active STC.
							setDefaultSelected();
						}
					});
				}
			} 
			else {	// stc refresh event
				if (ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("stcRefresh")) {
					// Reloads the model in the background; the refresh job below applies it to the
					// tree afterwards.
					runStcJob();
					runRefreshViewerJob();
				}
			}
		}
	};
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		//preferences listener
		IEclipsePreferences preferencesI = new InstanceScope().getNode("APAPoC");
		// Registered before the part control exists and removed again in dispose with the same
		// listener instance.
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
		super.init(site);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		
		tviewer =new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL );
		tviewer.getTree().setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
		TreeColumn column = new TreeColumn(tviewer.getTree(), SWT.NONE);
		column.setWidth(200);
		// The initial width of 200 is only a starting value; pack() later sizes the column to its
		// content.
		column.setText(Messages.getString("StcTreeView.StcColumn.StcId"));		
		
		// Publishing the viewer as selection provider lets other workbench parts receive the
		// selected StcModel.
		getViewSite().setSelectionProvider(tviewer);	
		drillDownAdapter = new DrillDownAdapter(tviewer);
		// Level 2 creates the root items and their direct children, which is the level
		// setDefaultSelected searches.
		tviewer.setAutoExpandLevel(2);
		// Hash lookup maps elements to items through equals and hashCode, so StcModel instances
		// must keep those consistent while they are shown.
		tviewer.setUseHashlookup(true);
		tviewer.setContentProvider(new StcTreeViewContentProvider());
		tviewer.setLabelProvider(new StcTreeViewLabelProvider());		
		
		//track selection change to change active STC for commands
		tviewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				try {
				    // An empty selection gives null here and the following dereference throws, so
				    // clearing the selection is ignored through the empty catch.
				    Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
				    String selstc = ((StcModel) obj).stcid;
				    String selsys = ((StcModel) obj).systemname;
				    //select on STC only
				    if (!selstc.equals(selsys)){ 
				    	newapaStc = ((StcModel) obj).stcid;
				    	runStcPing();	//switch STC activity after stc connection test
				    }
				}catch (Exception e){		
    			
				} 
			}
		});
		//start STC list download job
		runStcJob();
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();

        // Add the connection contribution to the status line
        IActionBars actionBars = this.getViewSite().getActionBars();
        IStatusLineManager sLM = actionBars.getStatusLineManager();
        
        // The connection indicator is put in front of END_GROUP in the status line, and
        // update(true) forces the line to redraw.
        ConnectContribution contribItem1 = new ConnectContribution("1");
        sLM.prependToGroup("END_GROUP", contribItem1);
        sLM.update(true);
	}

	/**
	 * Makes this view the active part in the active workbench window's page.
	 */
	private void activateStcView(){
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.activate(this);
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// With remove-all-when-shown set, the menu is emptied and rebuilt by fillContextMenu on
		// each opening, so its entries always reflect the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tviewer.getControl());
		tviewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other plug-ins add items at the "additions"
		// separator.
		getSite().registerContextMenu(menuMgr, tviewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	/**
	 * The default-STC and SPM actions appear only when the first selected element is a non-system
	 * row. Navigation actions appear for any selection, including an empty one.
	 */
	private void fillContextMenu(IMenuManager manager) {
		ISelection selection = tviewer.getSelection();
	    Object obj = ((IStructuredSelection) selection).getFirstElement();
	    if (obj != null) {
	    String selstc = ((StcModel) obj).stcid;
	    String selsys = ((StcModel) obj).systemname;
	    if (!selstc.equals(selsys)){
			manager.add(defaultStcAction); //allow default STC selection on selected STC
			manager.add(new Separator());
			manager.add(spmAction);
	    }
	    }
		manager.add(new Separator());
		
		drillDownAdapter.addNavigationActions(manager);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
	}

	private void makeActions() {
		// Only reachable from the context menu, which offers it only for a non-null non-system
		// row, so obj is an StcModel here.
		defaultStcAction = new Action() {
		public void run() {
	    	ISelection selection = tviewer.getSelection();
		    Object obj = ((IStructuredSelection) selection).getFirstElement();
		    //update the default connect STC
		    ApaPocPlugin.getDefault().getPreferenceStore().setValue("connectStc",((StcModel) obj).stcid);
		    // Refresh re-queries the label provider for every element so the changed default can
		    // be reflected in the labels.
		    tviewer.refresh();
		    showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.StcDefaultSet") +((StcModel) obj).stcid);
		}
    };
    defaultStcAction.setText(Messages.getString("StcTreeView.Action.DefaultStc"));
    defaultStcAction.setToolTipText(Messages.getString("StcTreeView.Tooltip.DefaultStc"));
		
    doubleClickAction = new Action() {
      public void run() {
        ISelection selection = tviewer.getSelection();
        Object obj = ((IStructuredSelection) selection).getFirstElement();
      }
    };
    
	spmAction = new Action() {
		public void run() {
			// The check is lexicographic and ignores case. "local" compared with "remote" gives
			// 'l'(108) minus 'r'(114) = -6, so a local source gets the message. Any value sorting
			// at or after "remote" opens the dialog.
			if (ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote")<0){
				showMessage(Messages.getString("ObservationsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
			}
			else{ 
				// The dialog is parented to the tree's shell so it is modal to this workbench
				// window.
				SpmRepositoryDialog spm = new SpmRepositoryDialog(tviewer.getControl().getShell()); 
				spm.open();
				spm = null;
			}
		}
	};
    spmAction.setText(Messages.getString("StcTreeView.Action.SPM"));
    spmAction.setToolTipText(Messages.getString("StcTreeView.Tooltip.SPM"));
    spmAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC",
		 "icons/eview16/history_view.gif"));
	
}

	private void hookDoubleClickAction() {
		tviewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Delegates to doubleClickAction so the double-click behaviour lives with the
				// other actions built in makeActions.
				doubleClickAction.run();
			}
		});
	}
	/**
	 * Opens a blocking dialog, so it must run on the UI thread; job callbacks call it only from
	 * inside asyncExec runnables.
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(
			tviewer.getControl().getShell(),
			Messages.getString("StcTreeView.View.Title"),
			message);
	}
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Focus is passed to the tree control so keyboard navigation works as soon as the view is
		// activated.
		tviewer.getControl().setFocus();
	}
	
	/**
	 * Cleanup
	 * Hide the STC properties view when this view is disposed
	 */
	@Override
	public void dispose() {
	    //remove preference change listener
		IEclipsePreferences preferencesI = new InstanceScope().getNode("APAPoC");
		// A fresh lookup of the same instance node is enough, since removal matches the listener
		// object.
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);
		
		try {
			// Any exception from finding or hiding the properties view, such as when the page is
			// already closing, is swallowed so super.dispose still runs.
			getSite().getPage().hideView(getSite().getPage().findView("APAPoC.StcPropertiesView"));
	    } catch (Exception e) {
	    	
	    } 
		super.dispose();
	}
	
	//sleep in milliseconds 
	public void mysleep(Integer waitTime) {
		try {
			System.out.println("Waiting " + waitTime.toString() );
			Thread.sleep(waitTime);
		} 
		catch (Throwable t) {
			System.out.println("Wait time interrupted");
		}
	}	
	
	/**
	 * Only the children of the first root item are searched, matching item text against the
	 * plugin's activeStc without regard to case. For example, root "SYS1" with children "STC1" and
	 * "STC2" and activeStc "stc2" selects the second child. With no match, or an empty tree, the
	 * selection is left unchanged.
	 */
	private void setDefaultSelected(){
		//select the active STC in the STC tree
	    TreeItem[] stcitems = tviewer.getTree().getItems();
	    if (stcitems.length>0){
	    	TreeItem[] stcitem = stcitems[0].getItems();    
		    for (int i=0; i< stcitem.length; i++){
		    	if (stcitem[i].getText().equalsIgnoreCase(ApaPocPlugin.getDefault().activeStc)){
		    		// Selecting by the item's data element makes the viewer fire the selection
		    		// listener, which starts a ping and STC change for that element.
		    		tviewer.setSelection(new StructuredSelection(stcitem[i].getData()));	
		    		return;
		    	}
		    }
	    }
	}

	/**
	 * Loads host properties, then the STC model, then STC properties, in that order, reporting 20
	 * of 100 progress units. It returns OK whatever the downloads report, so its done callback
	 * always sets the tree input.
	 */
	private void runStcJob() {
    	Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcList")) { //$NON-NLS-1$
            @Override
            public IStatus run(IProgressMonitor monitor) {
            	String logstr = "runStcJob:  Started STC download";
              	System.out.println("StcTreeView " + logstr);
              	log.debug(logstr);
				monitor.beginTask("Long running thing...", 100);
				monitor.subTask("I'm doing something here " + 0);
				monitor.worked(0);
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetHostProperties"));
				ApaPocPlugin.getDefault().getHostProperties(monitor);
				
				monitor.worked(10);
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcModel"));
				ApaPocPlugin.getDefault().getStcModel(monitor);
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcProperties"));
				ApaPocPlugin.getDefault().getStcProperties(monitor);
				monitor.worked(10);
				
	            monitor.done();
	            logstr = "runStcJob:  Completed STC download";
              	System.out.println("StcTreeView " + logstr);
              	log.debug(logstr);
	            return Status.OK_STATUS;
            }
        };
        
        	job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (event.getResult().isOK())
                        System.out.println("Job completed successfully");
                    else
                        System.out.println("Job did not complete successfully");
                    // Viewer and page calls must happen on the UI thread, so the results are
                    // applied through asyncExec after the job ends.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                    		tviewer.setInput(ApaPocPlugin.getDefault().getStcModel());
                    		setDefaultSelected();
                    		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    		try {
                    			// Opens the properties and observations views. A failure to open
                    			// either one is logged, and the tree update above is kept.
                    			page.showView("APAPoC.StcPropertiesView");
                    			getSite().getPage().showView("APAPoC.ObservationsView");
                    		}  catch (Throwable t) {
                    			String logstr = "runStcJob:  showView exception.  " + t;
                              	System.out.println("StcTreeView " + logstr);
                              	log.error(logstr);
                    		}
                    			
                        }
                    });
                }
            });
            // All jobs in this view use the workspace root rule, so none of them run at the same
            // time as each other or as other jobs holding that rule.
            job.setRule(ResourcesPlugin.getWorkspace().getRoot());
            job.schedule();
    }
    
	 /**
	  * For a source sorting at or after "remote", pings the remote connection and returns CANCEL
	  * when getConnectRc is non-zero. Any other source returns OK without pinging. The done
	  * callback decides on getConnectRc, not on the job status.
	  */
	 public void runStcPing() {
	    	Job job0 = new Job(Messages.getString("StcTreeView.Job.Title.Ping")) { 
	 		public IStatus run(IProgressMonitor monitor) {
            	if (ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote")>=0){	// remote
	 				monitor.beginTask(Messages.getString("StcTreeView.Job.Task.Ping"), 100);
	 				// Ping and setup remote APA connection here
	 				apaconnect.pingApa(monitor);
	 				monitor.done();
	            	if (apaconnect.getConnectRc() !=0)
	            		return Status.CANCEL_STATUS;
            	}
            	return Status.OK_STATUS;
	 		}
	 	};

	 	job0.addJobChangeListener(new JobChangeAdapter() {
	 		public void done(IJobChangeEvent event) {
	 			if (event.getResult().isOK())
	 				System.out.println("Job completed successfully");
	 			else
	 				System.out.println("Job did not complete successfully");
	 			
	 			Display.getDefault().asyncExec(new Runnable() {
	 				public void run() {	
	 					System.out.println("STC ping rc is " + apaconnect.getConnectRc());
	 					// Only an exact "local", ignoring case, skips the rc check. Any other
	 					// value relies on getConnectRc, which the job refreshes only for
	 					// remote-sorting sources.
	 					if (ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local")==0){	// local
	 						runChangeStcJob();
	 					}
	 					else
	 						if (apaconnect.getConnectRc() ==0){	
	 							runChangeStcJob();
	 						}
	 						else{
	 							showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.RemoteConnectionLost") +
	 								Messages.getString("StcTreeView.MessageDialog.InfoMessage.ReConnect"));
	 							// After a failed ping the connection falls back to local; no STC
	 							// change job is started.
	 							apaconnect.setConnectLocal();	// could not connect switch to local
	 						}
	 				}
	 			});

	 		}
	 	});
	 	job0.setRule(ResourcesPlugin.getWorkspace().getRoot());
	 	job0.schedule();
	 }
  
    
    
    /**
     * For remote sources, sends "CONNSTC " plus the pending id, e.g. newapaStc "STC2" gives
     * "CONNSTC STC2". It then reloads host properties and the STC model. The job stops with CANCEL
     * at the first step whose session return code is non-zero.
     */
    private void runChangeStcJob() {

    	Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcList")) { //$NON-NLS-1$

            @Override
            public IStatus run(IProgressMonitor monitor) {
            	String logstr = "runChangeStcJob:  Started STC download";
              	System.out.println("StcTreeView " + logstr);
              	log.debug(logstr);
				monitor.beginTask("Long running thing...", 100);
				monitor.subTask("I'm doing something here " + 0);
				monitor.worked(0);
				
				// Remote: switch STC unit with the CONNSTC command
                if (ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote")>=0){  
					String cmd = "CONNSTC" + " " + newapaStc;
        			System.out.println("running " + cmd);
					ApaPocPlugin.getDefault().session.doCmdResp(cmd,
							ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
					// checkResponse updates the session's return code and reason, which the job
					// and its done callback read next.
					ApaPocPlugin.getDefault().session.checkResponse();
					if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
		            	return Status.CANCEL_STATUS;
					}
                }
                
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetHostProperties"));
				ApaPocPlugin.getDefault().getHostProperties(monitor);
				// For local sources no command was sent, so this is the first return code the job
				// inspects.
				if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
	            	return Status.CANCEL_STATUS;
				}
				monitor.worked(10);
				
				//refresh structure
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcModel"));
				ApaPocPlugin.getDefault().getStcModel(monitor);
				
				if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
	            	return Status.CANCEL_STATUS;
				}
				monitor.done();
	            logstr = "runChangeStcJob:  Completed STC download";
              	System.out.println("StcTreeView " + logstr);
              	log.debug(logstr);
	            return Status.OK_STATUS;
            }
        };
        	job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (event.getResult().isOK())
                        System.out.println("Job completed successfully");
                    else
                        System.out.println("Job did not complete successfully");
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                        	
                			// The callback re-reads the session return code rather than the job
                			// result, so the outcome of whichever session call ran last decides
                			// this branch.
                			if (ApaPocPlugin.getDefault().session.getReturnCode() == 0) {
                				// taskId and tasks are looked up by the same index, so the two
                				// lists must stay aligned. indexOf is exact and case-sensitive, so
                				// an id not in taskId yields the "STC not up" message.
                				int taskIndex = ApaPocPlugin.getDefault().taskId.indexOf(newapaStc);
                        		StcModel obj = taskIndex >= 0 ? ApaPocPlugin.getDefault().tasks.get(taskIndex) : null;
                        		if (obj!= null){ // check for valid STC
                        			// ignore the system entry
                        			if (!newapaStc.equalsIgnoreCase(ApaPocPlugin.getDefault().hostproperties.sSystemName)){
			        				    ApaPocPlugin.getDefault().activeStc = obj.stcid;
			        				    ApaPocPlugin.getDefault().activeSpxgname = obj.spxgname;
			        				    // activeStc and activeSpxgname are set before the
			        				    // properties job runs, so that download works on the newly
			        				    // chosen STC.
			        				    runStcPropertiesJob();	// get properties for selected STC, asynch display when complete
			        				    ApaPocPlugin.getDefault().getPreferenceStore().setValue("stcViewSel", obj.stcid);
	                        		}
                        		}
                        		else
                        		{
                        			showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.StcNotUp"));
                        		}
                			}
                			else{
                				// RC not good
                				// reselect the active STC unless old and new are both the default connect STC
                		    	String logstr;
                				// The selection is restored unless both the old active STC and the
                				// requested one equal connectStc. Example: activeStc "A",
                				// connectStc "A", newapaStc "B" fails the first test and passes
                				// the second, so the tree reselects "A".
                				if (!ApaPocPlugin.getDefault().activeStc.equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectStc"))){
                					// Reselecting fires the selection listener again, which pings
                					// and tries to switch back to the active STC.
                					setDefaultSelected();
                				}
                				else
                					if (!newapaStc.equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectStc"))){
                						setDefaultSelected();
                				}
                						
		                    	showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.JobFailedDownloadingObservations") +
		                    			ApaPocPlugin.getDefault().session.getReason());
		                    	logstr = "runChangeStcJob:  Job failed, RC -  " + ApaPocPlugin.getDefault().session.getReason();	
		                      	System.out.println("StcTreeView " + logstr);
		                      	log.error(logstr);
                			}
                        }
                    });
                }
            });
            job.setRule(ResourcesPlugin.getWorkspace().getRoot());
            job.schedule();
    }
  
    /**
     * Downloads properties for the active STC. On success it brings the tree and then the
     * observations view to the top of their stacks, in that order. On failure it shows the
     * session's reason.
     */
    private void runStcPropertiesJob() {

    	Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcProperties")) {

            @Override
            public IStatus run(IProgressMonitor monitor) {
        		System.out.println("started stc properties download");
				monitor.worked(0);
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcProperties"));
				ApaPocPlugin.getDefault().getStcProperties(monitor);
				if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
	            	return Status.CANCEL_STATUS;
				}
				monitor.worked(10);
				monitor.done();
	            System.out.println("completed stc download");
	            return Status.OK_STATUS;
            }
        };
        	job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (event.getResult().isOK())
                        System.out.println("Job completed successfully");
                    else
                        System.out.println("Job did not complete successfully");
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                			// As in the change job, the decision reads the shared session return
                			// code, not the job's returned status.
                			if (ApaPocPlugin.getDefault().session.getReturnCode() == 0) {
                				getSite().getPage().bringToTop(getSite().getPage().findView("APAPoC.StcTreeView"));
			                    getSite().getPage().bringToTop(getSite().getPage().findView("APAPoC.ObservationsView"));
                			}
                			else{
		                    	showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.JobFailedDownloadingStcProp") +
		                    			ApaPocPlugin.getDefault().session.getReason());
		                    	String logstr = "runStcPropertiesJob:  Job failed, RC -  " + ApaPocPlugin.getDefault().session.getReason();
		                      	System.out.println("StcTreeView " + logstr);
		                      	log.error(logstr);
                			}
                        }
                    });
                }
            });
            job.setRule(ResourcesPlugin.getWorkspace().getRoot());
            job.schedule();
    }
    
    /**
     * The job body does nothing, so all the work is in its done callback. Because it shares the
     * workspace root rule, it cannot run while runStcJob holds that rule.
     */
    private void runRefreshViewerJob() {
    	Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcProperties")) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
	            return Status.OK_STATUS;
            }
        };
        	job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (event.getResult().isOK())
                        System.out.println("Job completed successfully");
                    else
                        System.out.println("Job did not complete successfully");
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            // A null model leaves the tree as it was and leaves "stcRefresh" set.
                            if (ApaPocPlugin.getDefault().getStcModel() != null){
	                        	tviewer.setInput(ApaPocPlugin.getDefault().getStcModel());
	                    		tviewer.getTree().getColumn(0).pack();
	                    		setDefaultSelected();
	                    		tviewer.refresh(); 
	            				getSite().getPage().bringToTop(getSite().getPage().findView("APAPoC.StcTreeView"));
	        				    getSite().getPage().bringToTop(getSite().getPage().findView("APAPoC.ObservationsView"));
	        				    // Clearing the flag ends the refresh cycle that the preference
	        				    // listener starts when "stcRefresh" is true.
	        				    ApaPocPlugin.getDefault().getPreferenceStore().setValue("stcRefresh", false);
                            }
                        }
                    });
                }
            });
            job.setRule(ResourcesPlugin.getWorkspace().getRoot());
            job.schedule();
    }
    
}
