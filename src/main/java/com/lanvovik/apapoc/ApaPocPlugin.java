/*
 * Activator for the plug-in. On start it sets up log4j and reads the report-options XML into a
 * DOM. It fills preference defaults and resets the per-session values, and when the workbench runs
 * it picks local or remote data and queues a connect on the UI thread. Views then call the
 * getXxx(monitor) methods, which, only when a session exists, fetch host data and build the
 * StcModel and ObservationsModel trees, keeping id-keyed parallel lookup lists beside them. The
 * static shared instance is set in start and cleared in stop, and much of this code reaches the
 * plug-in through getDefault(), so it must be set before the XML load and version formatting run.
 */
package com.lanvovik.apapoc;

import com.lanvovik.apapoc.data.HostProperties;
import com.lanvovik.apapoc.data.ObservationsList;
import com.lanvovik.apapoc.data.StcList;
import com.lanvovik.apapoc.data.StcProperties;
import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.ApaSession;
import com.lanvovik.apapoc.internal.Constants;
import com.lanvovik.apapoc.internal.Utilities;
import com.lanvovik.apapoc.models.ObservationsModel;
import com.lanvovik.apapoc.models.ReportsModel;
import com.lanvovik.apapoc.models.StcModel;
import com.lanvovik.apapoc.preferences.ReportDownloadPreferenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The activator class controls the plug-in life cycle
 */
public class ApaPocPlugin extends AbstractUIPlugin
{

	// The plug-in ID
	public static final String PLUGIN_ID = "APAPoC"; //$NON-NLS-1$

	// The shared instance
	private static ApaPocPlugin 	plugin;

	/**
	 * log4j logger for the runtime class; configureLog4j hands it to rollLogFile, which climbs
	 * from it to the first logger that has appenders.
	 */
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Fully qualified class name, used only as a prefix in the error messages logged below.
	 */
	private String thisClassName = this.getClass().getName();
	
	// Name of Report Controls XML file.
	public String apaXmlFileName = "apa.xml"; 

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Begin Preference Names
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final String P_SHOWSTCLIST = "showStcList";			// Boolean
	/**
	 * Preference keys into this plug-in's store; the trailing comment gives the stored type.
	 * P_APASOURCE ends up holding "local" or "remote": setApaPreferences writes "remote", then
	 * loadApaData decides between the two.
	 */
	public static final String P_APASOURCE = "apaSource";	 			// String
	public static final String P_CPUPORT = "cpuPortPreference";	 		// String
	public static final String P_HOSTADDRESS = "hostAddress";			// String
	public static final String P_CONNECTIONID = "connectionId";			// String
	public static final String P_CONNECTSTC = "connectStc";				// String
	public static final String P_SORTSEQ = "sortSeq";					// String
	public static final String P_CONFIRMDELETE = "confirmDelete";		// Boolean
	public static final String P_CODEPAGE = "codePage";					// String
	public static final String P_SAVEZOSDATASPACE = "saveZosDataspace";	// Boolean
	public static final String P_AUTOUPDATES = "autoUpdates";			// Boolean
	public static final String P_LOGLEVEL = "logLevel";					// String
	public static final String P_APACONNECTED = "apaConnected";			// Boolean
	public static final String P_CONNECTIONPSW = "connectionPsw";		// String
	public static final String P_FILTERJOBNAME = "filterJobname";		// String
	public static final String P_FILTEROWNEDBY = "filterOwnedby";		// String
	public static final String P_ACTIVELINK = "activeLink";				// String
	public static final String P_FOCUSREPORT = "focusReport";			// String
	public static final String P_FINDTEXT = "findText";					// String
	public static final String P_VIEWNAME = "viewName";					// String
	public static final String P_OBSREPORTS = "obsReports";				// String
	public static final String P_REPORTSVIEWSEL = "reportsViewSel";		// String
	public static final String P_STCVIEWSEL = "stcViewSel";				// String
	public static final String P_EXPANDREPORT = "expandReport";			// String
	public static final String P_INITDETAIL = "initDetail";				// String
	public static final String P_SAVEREPORTPATH = "saveReportPath";		// String
	public static final String P_HIDECONNECT = "hideConnect";			// Boolean
	public static final String P_STCREFRESH = "stcRefresh";				// Boolean
	/**
	 * Defaults to formatted_apaGUI_versionfixpack, so formatVersion has to run before
	 * setApaPreferences or the default would be the empty string the field starts with.
	 */
	public static final String P_DLGUI = "dlGui";						// String
	/**
	 * Starting with -apaDoUpdates writes this key's default over it; in the local branch of
	 * loadApaData, updatePrefs then stores the unpunctuated version and fixpack string here.
	 */
	public static final String P_CHECKFORUPDATES = "checkForUpdates";	// String
	public static final String P_OBSLOADED = "obsLoaded";				// Boolean
	public static final String P_REPORTDETAIL = "reportDetail";			// String
	public static final String P_SPMDATASETS = "spmDatasets";			// String
	public static final String P_SPMSETTINGS = "spmSettings";			// String
	public static final String P_REPORTOBS = "reportObs";				// String
	public static final String P_EXCLUDEDRPTS = "excludedRpts";			// String
	public static final String P_NEWCONFIRM = "newConfirm";				// Boolean
	public static final String P_NEWCANCEL = "newCancel";				// Boolean	
	public static final String P_NEWWARNSUPPRESS = "newWarnSuppress";	// Boolean
	public static final String P_CICSTRANUCASE = "cicsTranUcase";		// Boolean
	public static final String P_STATUSLINEOPTS = "statusLineOpts";		// String
	public static final String P_LAUNCHXML = "launchXml";				// Boolean
	public static final String P_LAUNCHPDF = "launchPdf";				// Boolean

	public static final String P_SENDEREMAIL = "senderEmail";			// String
	public static final String P_SMTPADDRESS = "smtpAddress";			// String
	public static final String P_SMTPPORT = "smtpPort";					// String
	public static final String P_SMTPAUTH = "smtpAuth";					// Boolean
	public static final String P_SMTPACCOUNT = "smtpAccount";			// String
	public static final String P_SMTPPASSWORD = "smtpPassword";			// String
	public static final String P_SMTPSSL = "smtpSsl";					// Boolean

	public static final String P_MAILREPORTFORMAT = "mailReportFormat";	// String
	public static final String P_ATTACHSTICKYNOTES = "attachStickyNotes";	// Boolean

	public static final String P_REPORTSREFRESH = "reportsRefresh";		// Boolean
	public static final String P_CONFIRMNOTESDELETE = "confirmNotesDelete";	// Boolean
	/**
	 * Base folder for saved data; loadApaData looks for apaData/<connectStc>/<GETOBSLIST>.txt
	 * under it to decide whether local data can be used.
	 */
	public static final String P_APADATAPATH = "apaDataPath";			// String

	public static final String P_SSLCONNECTION = "sslConnection";		// Boolean
	public static final String P_SSLKEYSTORE = "sslKeystore";			// String
	public static final String P_SSLKEYSTOREPASS = "sslKeystorePass";	// String
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  End Preference Names
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////


	public StcModel 		stcmodel = null;
	/**
	 * The observation tree last built by getObservationsModel(monitor); null before the first
	 * build and after a call made with no session.
	 */
	public ObservationsModel observationsmodel = null;
	/**
	 * Filled by getStcProperties(monitor), which sets it to null first, so a call without a
	 * session clears it.
	 */
	public StcProperties 	stcproperties = null;
	public HostProperties 	hostproperties = null;
	public ReportsModel 	reportsmodel = null;
	public Constants 		constants = new Constants();
	
	/**
	 * Its connectApa is invoked only from doConnect, on the display thread.
	 */
	private ApaConnect apaconnect = new ApaConnect();

	/**
	 * DOM of the report controls XML parsed at start; it stays null when loading or parsing fails
	 * and is passed to ReportDownloadPreferenceInitializer in setPrefs and updatePrefs.
	 */
	public Document reportsdoc;

	private static SimpleDateFormat yyyymmddhhmm = new SimpleDateFormat("yyyyMMdd HHmm");

	/**
	 * The pattern groups digits in threes and keeps at least one digit, so 1234567 formats as
	 * "1,234,567" and 0 as "0".
	 */
	private static DecimalFormat df = new DecimalFormat("##,##0");  // formatter for numbers with commas

	/**
	 * Number of rows fetched by the most recent createObservationsModel, shown with grouping by
	 * getTotalObservations.
	 */
	private int totalObservations = 0;

	public Utilities util = new Utilities();

	// these are used for local variables related to Remote connection processing
	public ApaSession 	session;
	public Job  		jobKeepAlive;	//job that monitors local session

	public int 			socket;  		// socket to localhost of connection to host
	public int 			firstTake;		// use made first contact with host
	
	// Lists and indexes into items in lists (StcModel, ObservationsModel, ReportsModel)
	public List<StcModel> 				tasks;
	/**
	 * Parallel to tasks: entry i is the lookup key of tasks.get(i). The root is keyed 0, system
	 * nodes by system name and task nodes by stc id. Because lookups use indexOf, the first entry
	 * with an equal key wins.
	 */
	public List           				taskId;
	public List<ObservationsModel> 		observations;
	/**
	 * Parallel to observations: entry i is the Integer key of observations.get(i), the root being
	 * 0. A normal node is keyed by its reqnum, and a node created for a missing link target is
	 * keyed by the reqlink value.
	 */
	public List           				observationId;
	public List<ReportsModel> 			reports;
	public List           				reportId;

	public String  activeStc = "";

	public String  activeSpxgname = "";
	public String  activeSystemname = "";
	
	public String  rptid = "";
	public String  rptname = "";
	
	public String pvmldir = "";

	public ObservationsModel 	selobs = null;

	public String tsoid = "";

	public String connaddr = "";
	public String connport = "";

	public String formatted_apaGUI_version = "";
	public String formatted_apaGUI_fixpack = "";
	public String formatted_apaGUI_versionfixpack = "";

	public boolean apaDataLoaded = false;


	public Integer expWarnDays = 255;


	/**
	 * Resolved against the bundle root by getApapocProperties.
	 */
	protected static final String APAPOC_PROPERTIES = "apa.properties";

	protected PropertyResourceBundle apapocProperties;
	
	
	/**
	 * Loads the bundle properties once and caches them. If the open fails, the IOException is
	 * dropped and null is returned; since the field stays null, the next call tries again.
	 */
	public PropertyResourceBundle getApapocProperties()
	{
		if (apapocProperties == null) {
			try
			{
				// The false argument turns off $nl$ substitution, so the file is read only from
				// the path as given.
				apapocProperties = new PropertyResourceBundle(FileLocator
					.openStream(getBundle(), new Path(APAPOC_PROPERTIES), false));
			} catch (IOException e)
			{
			}
		}
		return apapocProperties;
	}





	/**
	 * The constructor
	 */
	public ApaPocPlugin() {
		
	}
	
	/**
	 * Order matters: the framework start, then logging, then the shared instance, then the XML and
	 * properties, then command-line flags and version formatting, then preferences (which need the
	 * formatted version), and last the data load and connect.
	 */
	public void start(BundleContext bundleContext) throws Exception
	{

		// Runs first so getBundle, getStateLocation and getLog, all used below, have a started
		// bundle behind them.
		super.start(bundleContext);

		
		//--------------------------------------------------------------------
		// Configure log4j here
		//--------------------------------------------------------------------
		configureLog4j();

		
		String logstr = "***** APA/GUI Started *****";
		System.out.println(logstr);
		// Each startup line goes three ways: to the console, to the Eclipse error log through
		// logInfo, and to log4j.
		logInfo(logstr);
		log.info(logstr);
		
		// The shared instance is set here, after configureLog4j (which uses only instance methods)
		// and before loadReportOptionsXml and formatVersion, which both go through getDefault().
		plugin = this;

		loadReportOptionsXml();

		// Primes the cached bundle properties; the returned bundle is not used here.
		getApapocProperties();

		String[] args = Platform.getCommandLineArgs();

        for (int i = 0; i < args.length; i++) 
        {
            // The flag is matched case-insensitively. Writing the key's default, which
            // setApaPreferences defines as an empty string, replaces any stored version string so
            // the update check runs again.
            if (args[i].equalsIgnoreCase("-apaDoUpdates")) 
            {
        		getPreferenceStore().setValue(P_CHECKFORUPDATES, getPreferenceStore().getDefaultString(P_CHECKFORUPDATES));
            		//force the update check to run (set equal to default)
            }
    	}
		
		// %Plugin.version is looked up in the bundle's localization resources; formatVersion
		// splits the same string.
		logstr = "Version : " + Platform.getResourceString(ApaPocPlugin.getDefault().getBundle(), "%Plugin.version");
		System.out.println(logstr);
		logInfo(logstr);
		log.info(logstr);

		logstr = "Locale :  " + Platform.getNL();
		System.out.println(logstr);
		logInfo(logstr);
		log.info(logstr);

		// pad the version parts to match the checkForUpdates format
		formatVersion();

		//Set preference to not run in Background so that we automatically drop/clean up connection with SP (even if we didn't want to)
	
		//Initialize internal preferences and other preferences
		setApaPreferences();

		//Make sure we are not in Eclipse Help only (basekit) before we try and do apa loads
		try
		{
			// isWorkbenchRunning is false when only the help system is up, and then no data load
			// or connect happens. Any exception from loadApaData is swallowed so that start still
			// completes.
			if (PlatformUI.isWorkbenchRunning())
			{
				loadApaData();
			}
		} catch (Exception e)
		{
		}


	}
	
	/**
	 * Builds the log4j setup in two layers: the bundle's log4j.properties supplies defaults, and a
	 * copy in the plug-in state location, if present, overrides them key by key. The merged keys
	 * are passed to PropertyConfigurator. If that outer step throws, BasicConfigurator is used
	 * instead. In both cases the existing log file is rolled afterwards.
	 */
	public void configureLog4j() {
		
		// Publishes the workspace path as a system property, which log4j substitutes for
		// ${workspace_loc} in property values such as a log file path.
		System.setProperty("workspace_loc",Platform.getLocation().toPortableString());

		// Used only as a two-level map: setDefault holds the bundle values and load holds the
		// overrides, and getString returns the override when there is one and the default
		// otherwise.
		PreferenceStore preferences = new PreferenceStore();
		try {
			try {
				// If the resource is missing, getResource returns null and openStream throws; the
				// inner catch logs it, and configuration goes on with whatever keys were gathered,
				// possibly none.
				URL url = getBundle().getResource("log4j.properties");

				Properties properties = new Properties();
				try (InputStream stream = url.openStream()) {
					properties.load(stream);
				}
				for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
					String key = (String)iter.next();
					preferences.setDefault(key,(String)properties.get(key));
				}
				
				// An override file the user placed in the plug-in state area; keys it names
				// replace the bundle values, and other keys keep them.
				File logFile = getStateLocation().append("log4j.properties").toFile();
				if (logFile.exists())
					try (FileInputStream stream = new FileInputStream(logFile)) {
						preferences.load(stream);
					}
			} catch (Exception e) {
				logInfo(thisClassName + ":" + "configureLogging, getproperties " +
				" Exception");
				logException(e);
			}
			Properties properties = new Properties();
			// preferenceNames covers both the bundle defaults and the loaded overrides, so each
			// key appears once with its winning value.
			for (int i = 0, size = preferences.preferenceNames().length; i < size; i++) {
				String key = preferences.preferenceNames()[i];
				properties.put(key,preferences.getString(key));
			}
			// initialize log4j
			PropertyConfigurator.configure(properties);
		} catch (Exception e) {
			// set the level of logging.
			BasicConfigurator.configure();
			// After falling back to basic console configuration, the failure is still recorded in
			// the Eclipse error log.
			logInfo(thisClassName + ":" + "configureLog4j, configure Log4j "+
			" Exception");
			logException(e);
		}
		// Rolls the existing log file once log4j is configured, so each start writes to a fresh file.
		rollLogFile(log);
	}
	
	
	

	private void formatVersion() {

		// pad the version parts to match the checkForUpdates format
		String temp_version[] = Platform.getResourceString(ApaPocPlugin.getDefault().getBundle(), "%Plugin.version").split("[.]");
        String formatted_version = util.padString(temp_version[0],"0",3);
        String formatted_release = util.padString(temp_version[1],"0",3);
        String formatted_modlevel = util.padString(temp_version[2],"0",3);
        // setApaPreferences uses versionfixpack as the P_DLGUI default, and updatePrefs joins
        // version and fixpack with no dot.
        formatted_apaGUI_version = formatted_version + formatted_release + formatted_modlevel;
        formatted_apaGUI_fixpack = "00"+util.padString(temp_version[3],"0",3);
        formatted_apaGUI_versionfixpack = formatted_apaGUI_version+"."+formatted_apaGUI_fixpack;

	}



	/**
	 * Two kinds of step appear here. setDefault, with a fill-if-empty check for some keys, keeps
	 * what the user chose across restarts, while a plain setValue resets session state on every
	 * start. Keys set only by setDefault keep any stored user value.
	 */
	private void setApaPreferences() {

		// Turns background running off both in the workbench's own store and in its instance-scope
		// node, so both places hold false.
		PlatformUI.getPreferenceStore().putValue("RUN_IN_BACKGROUND", "false");   // higher position pref-store
		IEclipsePreferences preferencesI = new InstanceScope().getNode("org.eclipse.ui.workbench");
		preferencesI.putBoolean("RUN_IN_BACKGROUND", false);

		try
		{
			// Only when the workbench is not running, as in a help-only launch, is the help home
			// page set, from the Messages bundle.
			if (!PlatformUI.isWorkbenchRunning())
			{
				IEclipsePreferences preferencesHelp = new InstanceScope().getNode("org.eclipse.help.base/");
				preferencesHelp.put("help_home", Messages.getString("Help.Home"));
			}
		} catch (Exception e)
		{
		}
		
		
		IPreferenceStore preferenceStore = getPreferenceStore();

		
		//set default preferences for TREEVIEWER
		preferenceStore.setDefault(P_CONFIRMDELETE, true);						// Default Confirm Observation delete
		preferenceStore.setDefault(P_SORTSEQ, "reqnum");						// Default Observations List order
		// Needed because a stored empty string would otherwise win over the default; writing the
		// default back means getString no longer returns "" for this key. The same check recurs
		// for several keys below.
		if (preferenceStore.getString(P_SORTSEQ).length() <= 0)
		{
			preferenceStore.setValue(P_SORTSEQ, preferenceStore.getDefaultString(P_SORTSEQ));
		}

		preferenceStore.setDefault(P_EXPANDREPORT, "C");						// Default Parent Expansion=Observation Expansion
		if (preferenceStore.getString(P_EXPANDREPORT).length() <= 0)
		{
			preferenceStore.setValue(P_EXPANDREPORT, preferenceStore.getDefaultString(P_EXPANDREPORT));
		}
		
		
		preferenceStore.setDefault(P_SHOWSTCLIST, false);
		preferenceStore.setDefault(P_HOSTADDRESS, "");							// Default Host Address
		preferenceStore.setDefault(P_CPUPORT, "");								// Default CPU Port for Connection
		if (preferenceStore.getString(P_HOSTADDRESS).length() <= 0)
		{
			preferenceStore.setValue(P_HOSTADDRESS, preferenceStore.getDefaultString(P_HOSTADDRESS));		// Default Host Address
		}
		if (preferenceStore.getString(P_CPUPORT).length() <= 0)
		{
			preferenceStore.setValue(P_CPUPORT, preferenceStore.getDefaultString(P_CPUPORT));				// Default CPU Port for Connection
		}
		preferenceStore.setDefault(P_CONNECTIONID, "");							// Default Connection User ID
		preferenceStore.setDefault(P_CONNECTIONPSW, "");						// Default Connection User Password
		preferenceStore.setDefault(P_CONNECTSTC, "");
		preferenceStore.setDefault(P_HIDECONNECT, false);
		preferenceStore.setDefault(P_STCREFRESH, false);						// Refresh SP list after Auto Connection
		preferenceStore.setDefault(P_CODEPAGE, "IBM1047");
		if (preferenceStore.getString(P_CODEPAGE).length() <= 0)
		{
			preferenceStore.setValue(P_CODEPAGE, preferenceStore.getDefaultString(P_CODEPAGE));				// Default CodePage
		}
		preferenceStore.setDefault(P_SAVEZOSDATASPACE, false);					// Save zOS Dataspace checkbox on Connection dialog
		preferenceStore.setDefault(P_AUTOUPDATES, true);
		preferenceStore.setDefault(P_DLGUI, formatted_apaGUI_versionfixpack);	// last download level
		if (preferenceStore.getString(P_DLGUI).length() <= 0)
		{
			preferenceStore.setValue(P_DLGUI, preferenceStore.getDefaultString(P_DLGUI));
		}
		// Provisional value; when the workbench runs, loadApaData sets this to "local" or "remote"
		// again.
		preferenceStore.setValue(P_APASOURCE, "remote");  						// Use Mock APA Data or Remote APA Enterprise
		// Starts every session as not connected; the connection code that sets it true is not in
		// this class.
		preferenceStore.setValue(P_APACONNECTED, false);  						// Is Connection to APA made  (standalone)		
		preferenceStore.setValue(P_FILTERJOBNAME, "*");  						// Job Name filter for Observations Display List
		preferenceStore.setValue(P_FILTEROWNEDBY, "*");							// Owned By filter for Observations Display List
		preferenceStore.setValue(P_ACTIVELINK, "");								// active link of the .../reports display
		preferenceStore.setValue(P_FOCUSREPORT, "");							// report to display first in the .../reports display (Create comes from Summary Page)
		preferenceStore.setValue(P_FINDTEXT, "");								// find text entered in the .../reports display
		preferenceStore.setValue(P_VIEWNAME, "");								// view name selected in the .../reports dialog
		preferenceStore.setValue(P_OBSREPORTS, "");								// save incase Create=Sticky Note inside .../reports display
		preferenceStore.setValue(P_REPORTSVIEWSEL, "");							// which ViewName to select in .../reports dialog (Create comes from .../reports display)
		preferenceStore.setValue(P_STCVIEWSEL, "");
		preferenceStore.setValue(P_INITDETAIL, "");								// int of the reports file to initiate the .../reports display
		// Reset to a fixed path each start, so the last download folder is not kept between
		// sessions.
		preferenceStore.setValue(P_SAVEREPORTPATH, "c:\\");						// Remember last report download path
		preferenceStore.setValue(P_STCREFRESH, false);
		preferenceStore.setValue(P_REPORTDETAIL, "");							//Reports (all) for an Observation
		preferenceStore.setDefault(P_CHECKFORUPDATES, "");
		if (preferenceStore.getString(P_CHECKFORUPDATES).length() <= 0)
		{
			preferenceStore.setValue(P_CHECKFORUPDATES, preferenceStore.getDefaultString(P_CHECKFORUPDATES));
		}
		preferenceStore.setDefault(P_OBSLOADED, false);
		// Both the default and the current value are false, so each session starts with
		// observations marked not loaded.
		preferenceStore.setValue(P_OBSLOADED, false);
		preferenceStore.setValue(P_REPORTOBS, "");								// Observation for an Descriptor
		preferenceStore.setDefault(P_LOGLEVEL, "info");
		if (preferenceStore.getString(P_LOGLEVEL).length() <= 0)
		{
			preferenceStore.setValue(P_LOGLEVEL, preferenceStore.getDefaultString(P_LOGLEVEL));
		}

		preferenceStore.setDefault(P_SPMSETTINGS, "P01NLIN1,P,F,4,2|P01SW01,P,C,1, |P01SW02,P,C,1, |P01SW03,P,C,1,/|P01SW04,P,C,1, |P01SW05,P,C,1, |P01SW06,P,C,1, "); 	//init string
		if (preferenceStore.getString(P_SPMSETTINGS).length() <= 0)
		{
			preferenceStore.setValue(P_SPMSETTINGS, preferenceStore.getDefaultString(P_SPMSETTINGS));
		}

		preferenceStore.setDefault(P_NEWCONFIRM, false);
		preferenceStore.setDefault(P_NEWCANCEL, true);
		preferenceStore.setDefault(P_NEWWARNSUPPRESS, false);

		preferenceStore.setDefault(P_CICSTRANUCASE, true);
		
		// Default is a comma-separated list of name|boolean pairs, the names being connectionId,
		// hostAddress and cpuPort; empty stored values are replaced with it like the keys above.
		preferenceStore.setDefault(P_STATUSLINEOPTS, "connectionId|true,hostAddress|false,cpuPort|false");
		if (preferenceStore.getString(P_STATUSLINEOPTS).length() <= 0)
		{
			preferenceStore.setValue(P_STATUSLINEOPTS, preferenceStore.getDefaultString(P_STATUSLINEOPTS));
		}

		preferenceStore.setDefault(P_LAUNCHXML, true);
		
		preferenceStore.setDefault(P_LAUNCHPDF, true);
		
		
		preferenceStore.setDefault(P_SENDEREMAIL, "");
		preferenceStore.setDefault(P_SMTPADDRESS, "");
		preferenceStore.setDefault(P_SMTPPORT, "25");
		preferenceStore.setDefault(P_SMTPSSL, false);
		preferenceStore.setDefault(P_SMTPAUTH, false);
		preferenceStore.setDefault(P_SMTPACCOUNT, "");
		preferenceStore.setDefault(P_SMTPPASSWORD, "");
		
		preferenceStore.setDefault(P_MAILREPORTFORMAT, "attach");
		preferenceStore.setDefault(P_ATTACHSTICKYNOTES, false);
		preferenceStore.setDefault(P_REPORTSREFRESH,false);
		
		preferenceStore.setDefault(P_CONFIRMNOTESDELETE, true);
		// For a boolean key getString returns "true" or "false", so this branch runs only when an
		// empty string was stored explicitly; the reset uses the boolean default.
		if (preferenceStore.getString(P_CONFIRMNOTESDELETE).length() <= 0)
		{
			preferenceStore.setValue(P_CONFIRMNOTESDELETE, preferenceStore.getDefaultBoolean(P_CONFIRMNOTESDELETE));
		}

		// new File(workspace, separator) yields the workspace folder itself as an absolute path.
		preferenceStore.setDefault(P_APADATAPATH, (new File(Platform.getLocation().toFile(), File.separator)).getAbsolutePath());		// default to the workspace location
		preferenceStore.setValue(P_APADATAPATH, (new File(Platform.getLocation().toFile(), File.separator)).getAbsolutePath());		// always reset to the workspace location
		
		preferenceStore.setDefault(P_SSLCONNECTION, false);
		preferenceStore.setDefault(P_SSLKEYSTORE, "");
		preferenceStore.setDefault(P_SSLKEYSTOREPASS, "");
	}
	
	/**
	 * Finds the report controls XML first under the locale-specific $nl$ path and then under plain
	 * xml/. It converts the bundle URL to a file URL and parses it into reportsdoc. If neither
	 * lookup finds the file, toFileURL(null) throws, and, like any other failure here, that is
	 * logged and leaves reportsdoc null.
	 */
	private void loadReportOptionsXml()
	{
		// Cleared first so that a failed reload leaves null rather than an older document.
		reportsdoc = null;
		
		try
		{
			// Step 1: create a DocumentBuilderFactory and configure it
			DocumentBuilderFactory dbf =
		        DocumentBuilderFactory.newInstance();
			
			// Supplies the current locale (for example "en_US") as the value FileLocator uses for
			// $nl$ in the path below.
			Map <String, String> map = new HashMap<String, String>(1);
			map.put("$nl$", Platform.getNL());
			
			Path path = new Path("$nl$/xml/"+apaXmlFileName);

			URL url = FileLocator.find(
					ApaPocPlugin.getDefault().getBundle(), path, map );
			if (url == null){
				url = FileLocator.find(ApaPocPlugin.getDefault().getBundle(), new Path("xml/"+apaXmlFileName), null );
			}
			// A bundle-internal URL has no usable file path, so it is turned into a file: URL
			// (FileLocator may extract the entry to a cache) before new File reads its path.
			URL fileURL = FileLocator.toFileURL(url);
			File file = new File(fileURL.getFile());

			// Step 2: get a DocumentBuilder
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Step 3: parse input file
			reportsdoc = 
		          db.parse(file);
			
		}
		catch (Exception ex)
		{
			System.out.println(thisClassName + ":" + "loadReportOptionsXml " +
					" Exception: " + ex);
			logInfo(thisClassName + ":" + "loadReportOptionsXml " +
			" Exception");
			logException(ex);

		}
				

	}

	/**
	 * SHUTDOWN goes out before the session is ended, because it needs the open session. With no
	 * session, as when the client never connected, there is nothing to send or end.
	 */
	public void stop(BundleContext context) throws Exception
	{
		// if remote (not local), send SHUTDOWN to gracefully bring APAHost down
		if (session != null && ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_APASOURCE).compareToIgnoreCase("remote") >= 0) {	
			// This line goes only to the console, not to the Eclipse or log4j logs.
			String logstr = "stop:   Running SHUTDOWN";
			System.out.println(logstr);
			// The current source value is sent as the command argument alongside SHUTDOWN.
			session.doCmdResp(constants.SHUTDOWN, ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_APASOURCE));
		}
		
		// end the local socket to the MT running in the VM that connects to the remote apaHOST
		try
		{
			// With no session this call throws a NullPointerException, which is swallowed so that
			// stopping goes on.
			session.endSession();
		} catch (Exception e)
		{
		}

		String logstr = "***** APA/GUI Stopped *****";
		System.out.println(logstr);
		logInfo(logstr);
		log.info(logstr);


		try
		{
			// The shared instance is cleared before the framework stop, so getDefault() returns
			// null from here on.
			plugin = null;
			super.stop(context);
		} catch (Exception e)
		{
		}


	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ApaPocPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Returns the ID of this plug-in
	 * @return Returns the ID of this plug-in
	 */
	public static String getPluginId()
	{
		// Taken from the bundle's manifest, while getImageDescriptor uses the PLUGIN_ID constant.
		return getDefault().getBundle().getSymbolicName();
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns the cached tree without fetching; null until getStcModel(monitor) has built one with
	 * a session.
	 */
	public StcModel getStcModel() {
		return stcmodel;
	}
	
	
	/**
	 * Throws away the cached tree and rebuilds it only when a session exists; otherwise it returns
	 * and keeps null.
	 */
	public StcModel getStcModel(final IProgressMonitor monitor) {

					stcmodel = null;
					if (ApaPocPlugin.getDefault().session != null)
					{		
						stcmodel = createStcModel(monitor);
					}

		return stcmodel;
	}
	
	/**
	 * Turns the fetched stc rows into a two-level tree: root, one node per system name, then one
	 * node per task under its system. Rows (SYSA,S1), (SYSB,S2), (SYSA,S3) give root→SYSA[S1,S3],
	 * SYSB[S2], tasks = [root,SYSA,S1,SYSB,S2,S3] and taskId = [0,"SYSA","S1","SYSB","S2","S3"].
	 * The lists in StcList are read by the same index i, so they must be of equal length.
	 */
	private StcModel createStcModel(IProgressMonitor monitor)
	{

		int i=0;
		StcList stc = new StcList();

		// Collect the File name for this object
		try {
			// Fills the parallel lists of StcList in place; a partial fill before an exception
			// leaves those lists as they were at that point.
			stc.getStcList(monitor);
			// An exception while fetching is only logged, and the build then continues with
			// whatever the list holds.
		} catch (Exception ex) {
			System.out.println("ApaPocPlugin - createStcModel exception: "+ex);
			log.error("createStcModel exception: "+ex);
		}
		// Returns null when the list is empty, also when fetching threw before the first entry.
		if (stc.listStcid.size() <= 0) return null;
        
		StcModel root,mother,tmp,parent;
        root = new StcModel(0,"","","","","","","","", null);
        root.counter = 0;

         // maintain a list of columns (tasks) and a lookup list
        tasks = Collections.synchronizedList( new ArrayList<StcModel>() );
        taskId = new ArrayList();
        tasks.add(root);
        taskId.add(0);

    	// The progress monitor is advanced by 10 units per row, so the caller's total work should
    	// allow rows × 10.
    	int workedval = 10;
			System.out.println("ApaPocPlugin - createStcModel: stc list size is  " + stc.listStcid.size());
			log.debug(stc.listStcid.size()+"");
	    	for ( i=0; i < stc.listStcid.size();  i++) {
	            parent = root;
	            // The row index becomes the first constructor argument of both the system node and
	            // the task node.
	            final int cnt = i;
	            // one parent node per system, created on first sight
	            int locIdx = taskId.indexOf(stc.listSystemname.get(i));
	            if (locIdx < 0) {
	                // The system node gets the system name in the slot that task nodes fill with
	                // the stc id, and takes its other fields from the first row seen for that
	                // system.
	                mother = new StcModel(cnt,
                		stc.listSystemname.get(i),
                		stc.listJobname.get(i),
                		stc.listSpxgname.get(i),
                		stc.listSystemname.get(i),
                		stc.listVersion.get(i),
	                stc.listDtstart.get(i),
	                stc.listTmstart.get(i),
	                stc.listDsnhlq.get(i),
	                parent);
	                parent.child.add(mother);
	                tasks.add(mother);
	                taskId.add(stc.listSystemname.get(i));
	            }
	            // One lookup serves both cases, a system node just created and one made by an
	            // earlier row.
	            parent = tasks.get(taskId.indexOf(stc.listSystemname.get(i)));

	            tmp = new StcModel(cnt,
                		stc.listStcid.get(i),
                		stc.listJobname.get(i),
                		stc.listSpxgname.get(i),
                		stc.listSystemname.get(i),
                		stc.listVersion.get(i),
	                stc.listDtstart.get(i),
	                stc.listTmstart.get(i),
	                stc.listDsnhlq.get(i),
	                parent);
	            parent.child.add(tmp);
	            tasks.add(tmp);
                taskId.add(stc.listStcid.get(i));

	            // The monitor is used for every row, so callers must pass a non-null monitor
	            // whenever the list is non-empty.
	            monitor.worked(workedval);
	        }
	        return root;
	 }
	
	
	
	/**
	 * Returns the cached tree without fetching anything.
	 */
	public ObservationsModel getObservationsModel() {
		return observationsmodel;
	}
	/**
	 * Builds only when a session exists and it is not the case that the source is local with no
	 * saved observation list. Local with the file present builds, local without it skips, and
	 * remote builds. Because & does not short-circuit, chkFile is called whenever a session
	 * exists, even for remote.
	 */
	public ObservationsModel getObservationsModel(final IProgressMonitor monitor) {

				observationsmodel = null;
				// skip when using local data and no saved observation list exists
				if (ApaPocPlugin.getDefault().session != null &&
					!(ApaPocPlugin.getDefault().getPreferenceStore().getString(ApaPocPlugin.P_APASOURCE).compareToIgnoreCase("local") == 0 & !ApaPocPlugin.getDefault().session.chkFile(constants.GETOBSLIST))
						)
				{
					observationsmodel = createObservationsModel(monitor);
				}

		return observationsmodel;
	}
	/**
	 * Turns the fetched observation rows into a tree. Rows with reqlink 0 hang under root; a row
	 * with reqlink > 0 goes under the node keyed by reqlink, which is created from the current row
	 * if missing. A reqnum already present updates that node in place. Rows
	 * (5,0),(7,5),(9,8),(8,0): 5 under root, 7 under 5, a node keyed 8 built from row 9's data
	 * under root with 9 beneath it, then row 8 overwrites that node's fields.
	 */
	private ObservationsModel createObservationsModel(IProgressMonitor monitor)
	{
		ObservationsList obs = new ObservationsList();
		try
		{
			obs.getObservationsList(monitor);
		} catch (Exception e)
		{
			System.out.println("ApaPocPlugin - createObservationsModel exception: "+e);
			log.error("createObservationsModel exception: "+e);
		}
		// The count is that of the rows the tree below is built from.
		totalObservations = obs.listReqnum.size();
		
        ObservationsModel root,mother,tmp,parent;
        // The root only anchors the tree; all of its data arguments are zero, empty, null or
        // false.
        root = new ObservationsModel(0, 0,"","","","",null,0,null,"",0,"","",0,0,null,null,null,null,false,false,false,false,false,false,false,false,false,false,false,false,0,null,null,null,null,null,null,0,0,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,false,null,null,null,null,null,null);
        root.counter = 0;

         // maintain a list of columns (tasks) and a lookup list
        observations = Collections.synchronizedList( new ArrayList<ObservationsModel>() );
        observationId = new ArrayList();
        observations.add(root);
        observationId.add(0);

		System.out.println("ApaPocPlugin - createObservationsModel: observations list size is  " + obs.listReqnum.size());
		log.debug("createObservationsModel: observations list size is  " + obs.listReqnum.size());

	    	for ( int i=0; i < obs.listReqnum.size();  i++) {
	            parent = root;
	            final int cnt = i;

	            // reqnum is the node's lookup key; the Integer wrappers make indexOf compare by
	            // value against the Integer keys in observationId.
	            Integer reqnum = new Integer(obs.listReqnum.get(i));
	            // reqlink = 0		top-level observation
	            // reqlink > 0		child of the linked observation
	            Integer reqlink = new Integer(obs.listReqlink.get(i));
	            // Passed to both constructors and to setSamplesDone.
	            Integer samplesDone = new Integer(obs.listSamplesDone.get(i));
	            
	            if (reqlink > 0)
	            {
	            	parent = root;
	            	// A link target not seen yet, whether it comes later in the rows or never,
	            	// gets a node created now so that this row has a parent.
	            	int locIdx = observationId.indexOf(reqlink);
	            	if (locIdx < 0) 
	            	{
	            		try
		            	{
		            		// The node is made from this row's own fields (its reqnum included)
		            		// but keyed by reqlink; it holds those values until a row whose reqnum
		            		// equals this key updates it through the update path below.
		            		mother = new ObservationsModel(reqnum, 
			            			reqlink, 
			        	            obs.listVariant.get(i),
			        	            obs.listOwnedBy.get(i),
			        	            obs.listDescription.get(i),
			        	            obs.listJobName.get(i),
			        	            obs.listReqDate.get(i),
			        	            samplesDone,
			        	            obs.listStatusCode.get(i),
			        	            obs.listDsname.get(i),
			        	            obs.listSamples.get(i),
			    	                obs.listASID.get(i),
			    	                obs.listSystem.get(i),
			    	                obs.listInterval.get(i),
			    	                obs.listDuration.get(i),
			    	                obs.listSessionStart.get(i), 
			    	                obs.listSessionEnd.get(i),
			    	                obs.listSessionDuration.get(i), 
			    	                obs.listSessionDeleteDate.get(i),
			    	                obs.listCICS.get(i),
			    	                obs.listCICSI.get(i),
			    	                obs.listIMS.get(i),
			    	                obs.listIMSI.get(i),    					                
			    	                obs.listDB2.get(i),
			    	                obs.listDB2I.get(i),
			    	                obs.listDB2V.get(i),
			    	                obs.listCDB2.get(i),				                
			    	                obs.listMQSERIES.get(i),
			    	                obs.listJAVA.get(i),
			    	                obs.listNATURAL.get(i),
			    	                obs.listADABAS.get(i),
							        cnt,
							        obs.listThresSettings.get(i),
							        obs.listStepsSched.get(i),
							        obs.listStepNum.get(i),
							        obs.listStatusLong.get(i),
							        obs.listStatusShort.get(i),
							        obs.listDeleteFlag.get(i),
							        obs.listReasonCode.get(i),
							        obs.listR02Samples.get(i),
							        obs.listSessionDateTime.get(i),
							        obs.listStepName.get(i),
							        obs.listProcStep.get(i),
							        obs.listProgName.get(i),
							        obs.listSelectMstep.get(i),
							        obs.listItemsSched.get(i),
							        obs.listR02Description.get(i),
							        obs.listFlags3Type.get(i),
							        obs.listStepInfo.get(i),
							        obs.listSchedInfo.get(i),
							        obs.listValidateSystem.get(i),
							        obs.listSSPRType.get(i),
							        obs.listSSPRSubsys.get(i),
							        obs.listSSPRSchema.get(i),
							        obs.listSSPRName.get(i),
							        obs.listTriggers.get(i),
							        obs.listTriggeredBy.get(i),
							        obs.listRepeatTimes.get(i),
							        obs.listRepeatBeforeDate.get(i),
							        obs.listImported.get(i),
			        	            obs.listIMSId.get(i),
			        	            obs.listIMSTranCode.get(i),
			        	            obs.listIMSTxnCode.get(i),
			        	            obs.listIMSProgName.get(i),
			        	            obs.listIMSUserId.get(i),
			        	            parent);
		            
			                // The node is added under root, since parent was just reset to root.
			                parent.child.add(mother);
			                observations.add(mother);
			                observationId.add(reqlink);
		            	}
		            	catch (Exception ex) 
		            	{
		        			System.out.println("ApaPocPlugin - createObservationsModel, add mother observation reqnum is "+reqnum + " reqlink is "+reqlink + " exception: "+ex);
		        			log.error("createObservationsModel, add mother observation reqnum is "+reqnum + " reqlink is "+reqlink + " exception: "+ex);
		        			// On failure the link is dropped, so the lookup below finds the root
		        			// (key 0) and the row is attached as a top-level observation with
		        			// reqlink 0.
		        			reqlink = 0;
		        		}
	            	}
	            	// Finds the link target, whether it existed before or was just created.
	            	parent = observations.get(observationId.indexOf(reqlink));
	            }

	            // A reqnum already present means either a node that an earlier row built for a
	            // missing link target, or a repeated row; either case goes to the update path.
	            int locReq = observationId.indexOf(reqnum);
	            try
	            {
		            if (locReq < 0)
		            {
		            	tmp = new ObservationsModel(reqnum,
		            			reqlink, 
		        	            obs.listVariant.get(i),
		        	            obs.listOwnedBy.get(i),
		        	            obs.listDescription.get(i),
		        	            obs.listJobName.get(i),
		        	            obs.listReqDate.get(i),
		        	            samplesDone,
		        	            obs.listStatusCode.get(i),
		        	            obs.listDsname.get(i),
		        	            obs.listSamples.get(i),
		    	                obs.listASID.get(i),
		    	                obs.listSystem.get(i),
		    	                obs.listInterval.get(i),
		    	                obs.listDuration.get(i),
		    	                obs.listSessionStart.get(i), 
		    	                obs.listSessionEnd.get(i),
		    	                obs.listSessionDuration.get(i), 
		    	                obs.listSessionDeleteDate.get(i),
		    	                obs.listCICS.get(i),
		    	                obs.listCICSI.get(i),
		    	                obs.listIMS.get(i),
		    	                obs.listIMSI.get(i),    					                
		    	                obs.listDB2.get(i),
		    	                obs.listDB2I.get(i),
		    	                obs.listDB2V.get(i),
		    	                obs.listCDB2.get(i),				                
		    	                obs.listMQSERIES.get(i),
		    	                obs.listJAVA.get(i),
		    	                obs.listNATURAL.get(i),
		    	                obs.listADABAS.get(i),
						        cnt,
						        obs.listThresSettings.get(i),
						        obs.listStepsSched.get(i),
						        obs.listStepNum.get(i),
						        obs.listStatusLong.get(i),
						        obs.listStatusShort.get(i),
						        obs.listDeleteFlag.get(i),
						        obs.listReasonCode.get(i),
						        obs.listR02Samples.get(i),
						        obs.listSessionDateTime.get(i),
						        obs.listStepName.get(i),
						        obs.listProcStep.get(i),
						        obs.listProgName.get(i),
						        obs.listSelectMstep.get(i),
						        obs.listItemsSched.get(i),
						        obs.listR02Description.get(i),
						        obs.listFlags3Type.get(i),
						        obs.listStepInfo.get(i),
						        obs.listSchedInfo.get(i),
						        obs.listValidateSystem.get(i),
						        obs.listSSPRType.get(i),
						        obs.listSSPRSubsys.get(i),
						        obs.listSSPRSchema.get(i),
						        obs.listSSPRName.get(i),
						        obs.listTriggers.get(i),
						        obs.listTriggeredBy.get(i),
						        obs.listRepeatTimes.get(i),
						        obs.listRepeatBeforeDate.get(i),
						        obs.listImported.get(i),
		        	            obs.listIMSId.get(i),
		        	            obs.listIMSTranCode.get(i),
		        	            obs.listIMSTxnCode.get(i),
		        	            obs.listIMSProgName.get(i),
		        	            obs.listIMSUserId.get(i),
		        	            parent);
		            
		                parent.child.add(tmp);
		                observations.add(tmp);
		                // The key equals reqnum, keeping observationId in step with observations.
		                observationId.add(new Integer(obs.listReqnum.get(i)));
		            }
		            else 
		            {
		                // the observation exists already, so refresh its properties with the new upload
		            	ObservationsModel model = observations.get(observationId.indexOf(reqnum));
		            	// Only the fields change: the node keeps its place in the tree even when
		            	// the new reqlink differs from the parent it was attached under.
		            	model.setReqnum(reqnum);
		            	model.setReqlink(reqlink);
		                model.setVariant(obs.listVariant.get(i));
		                model.setOwnedby(obs.listOwnedBy.get(i));
		                model.setDescription(obs.listDescription.get(i));
		                model.setJobname(obs.listJobName.get(i));
		                model.setReqdate(obs.listReqDate.get(i));
		                model.setSamplesDone(samplesDone);
			            model.setStatusCode(obs.listStatusCode.get(i));
			            model.setDsname(obs.listDsname.get(i));
			            model.setSamples(obs.listSamples.get(i));
		                model.setAsid(obs.listASID.get(i));
		                model.setSystem(obs.listSystem.get(i));
		                model.setInterval(obs.listInterval.get(i));
		                model.setDuration(obs.listDuration.get(i));
		                model.setSessionStart(obs.listSessionStart.get(i));
		                model.setSessionDuration(obs.listSessionDuration.get(i));
		                model.setSessionEnd(obs.listSessionEnd.get(i));
		                model.setSessionDeleteDate(obs.listSessionDeleteDate.get(i));
		                model.setCicsExtractor(obs.listCICS.get(i));
		                model.setCicsiExtractor(obs.listCICSI.get(i));
		                model.setImsExtractor(obs.listIMS.get(i));
		                model.setImsiExtractor(obs.listIMSI.get(i));
		                model.setDb2Extractor(obs.listDB2.get(i));
		                model.setDb2iExtractor(obs.listDB2I.get(i));
		                model.setDb2vExtractor(obs.listDB2V.get(i));
		                model.setMqseriesExtractor(obs.listMQSERIES.get(i));
		                model.setJavaExtractor(obs.listJAVA.get(i));
		                model.setNaturalExtractor(obs.listNATURAL.get(i));
		                model.setAdabasExtractor(obs.listADABAS.get(i));
		                model.setThresSettings(obs.listThresSettings.get(i));
		                model.setStepNum(obs.listStepNum.get(i));
		                model.setStepName(obs.listStepName.get(i));
		                model.setProcStep(obs.listProcStep.get(i));
		                model.setProgName(obs.listProgName.get(i));
		                model.setStepsSched(obs.listStepsSched.get(i));
		                model.setItemsSched(obs.listItemsSched.get(i));
		                model.setStatusLong(obs.listStatusLong.get(i));	            
		                model.setStatusShort(obs.listStatusShort.get(i));
		                model.setDeleteFlag(obs.listDeleteFlag.get(i));
		                model.setReasonCode(obs.listReasonCode.get(i));
		                model.setR02Samples(obs.listR02Samples.get(i));
		                model.setSessionDateTime(obs.listSessionDateTime.get(i));
		                model.setR02Description(obs.listR02Description.get(i));
		                model.setFlags3Type(obs.listFlags3Type.get(i));
		                model.setStepInfo(obs.listStepInfo.get(i));
		                model.setSchedInfo(obs.listSchedInfo.get(i));
		                model.setValidateSystem(obs.listValidateSystem.get(i));
				        model.setDb2Type(obs.listSSPRType.get(i));
				        model.setDb2Subsystem(obs.listSSPRSubsys.get(i));
				        model.setDb2Schema(obs.listSSPRSchema.get(i));
				        model.setDb2Name(obs.listSSPRName.get(i));
				        model.setTriggers(obs.listTriggers.get(i));
				        model.setTriggeredBy(obs.listTriggeredBy.get(i));
				        model.setRepeatTimes(obs.listRepeatTimes.get(i));
				        model.setImportedObservation(obs.listImported.get(i));
				        model.setRepeatBeforeDate(obs.listRepeatBeforeDate.get(i));
				        model.setImsSubsystemId(obs.listIMSId.get(i));
				        model.setImsTranCode(obs.listIMSTranCode.get(i));
				        model.setImsTxnCode(obs.listIMSTxnCode.get(i));
				        model.setImsProgramName(obs.listIMSProgName.get(i));
				        model.setImsUserId(obs.listIMSUserId.get(i));
		            }
	            } catch (Exception ex) 
        		{
        			// A failure for one row is logged and the loop moves on to the next row.
        			System.out.println("ApaPocPlugin - createObservationsModel, add observation reqnum is "+reqnum + " reqlink is "+reqlink+ " exception: "+ex);
        			log.error("createObservationsModel, add observation reqnum is "+reqnum + " reqlink is "+reqlink + " exception: "+ex);
        		}
	        }
	        // Unlike createStcModel, this returns the root even when no rows were fetched.
	        return root;
	 }
	
	
	/**
	 * Returns the cached host properties without fetching.
	 */
	public HostProperties getHostProperties() {
				
		return hostproperties;
	}
	
	/**
	 * Clears the cache and fetches only with a session. The object is stored before the fetch
	 * runs, so if the fetch throws, the object it was filling is still stored and returned.
	 */
	public HostProperties getHostProperties(final IProgressMonitor monitor) {
		
				//Get the Properties for this Host Connection
		try {
			hostproperties = null;
			if (session != null)
			{
				hostproperties = new HostProperties();
				hostproperties.getHostProperties(monitor);
			}
		} catch (Exception ex) {
			System.out.println("ApaPocPlugin - getHostProperties exception: "+ex);
			log.error("getHostProperties exception: "+ex);
       }
		
		return hostproperties;
	}

	/**
	 * Returns the cached stc properties without fetching.
	 */
	public StcProperties getStcProperties() {
		
		return stcproperties;
	}

	/**
	 * Follows the same pattern as getHostProperties: null without a session, and the object being
	 * filled is kept if its fetch throws.
	 */
	public StcProperties getStcProperties(IProgressMonitor monitor) {
		try {
			stcproperties = null;
			if (ApaPocPlugin.getDefault().session != null)
			{
				stcproperties = new StcProperties();
				stcproperties.getStcProperties(monitor);
			}
		} catch (Exception ex) {
			System.out.println("ApaPocPlugin - getStcProperties exception: "+ex);
			log.error("getStcProperties exception: "+ex);
       }
		
		return stcproperties;
	}

	


	public ReportsModel getReportsModel() {
		return reportsmodel;
	}
	/**
	 * Reports are not built here; other code supplies the model through this setter.
	 */
	public void setReportsModel(ReportsModel reportsmodel) {
		this.reportsmodel = reportsmodel;
	}
	
	
	/**
	 * Formats the last row count with grouping, so 12345 becomes "12,345".
	 */
	public String getTotalObservations() {
		return df.format(totalObservations);
	}

	 
	/**
	 * Put an Exception into the plugin error log
	 * @param e
	 */
	public void logException(Exception e) {
		// Some exceptions carry no message, and toString then gives at least the class name for
		// the log entry.
		String msg = e.getMessage();
		if (msg == null) {
			msg = e.toString();
		}
		// Log the exception and all its trace
		getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 0, msg, e)); //$NON-NLS-1$
	}
	 
	/**
	 * Writes an INFO entry with no exception to the plug-in's Eclipse log.
	 */
	public void logInfo(String msg) {
		getLog().log(new Status(IStatus.INFO, PLUGIN_ID, 0, msg, null)); //$NON-NLS-1$
	}

	/**
	 * Walks up from the given logger to the first ancestor with appenders, which is where output
	 * goes. On that logger, each RollingFileAppender whose file holds data is rolled over. An
	 * appender with a 10 KB file rolls, and one with an empty file is left as is. If no logger up
	 * the chain has appenders, it returns without rolling.
	 */
	public void rollLogFile(org.apache.log4j.Logger logger) {
		while ((logger != null)
			&& (!logger.getAllAppenders().hasMoreElements()))
			logger = (org.apache.log4j.Logger) logger.getParent();
		if (logger == null) return;
		for (Enumeration e2 = logger.getAllAppenders(); e2.hasMoreElements();) {
			org.apache.log4j.Appender appender = (org.apache.log4j.Appender) e2.nextElement();
			if (appender instanceof org.apache.log4j.RollingFileAppender) {
				org.apache.log4j.RollingFileAppender rfa = (org.apache.log4j.RollingFileAppender)appender;
				File logFile = new File(rfa.getFile());
				if (logFile.length() > 0)
					rfa.rollOver();
			}
		}
	}



	
	/**
	 * Chooses the data source and connects. The source starts as "local"; it becomes "remote" when
	 * any connection preference is empty (report-option defaults from the XML are applied first)
	 * or when no saved observation list exists. In the local case updatePrefs runs with its errors
	 * swallowed. The connect is queued on the UI thread.
	 */
	public void loadApaData()
	{
		
		// check to see if we have a previous set of local data to use before asking to make a remote connection.
		System.gc();
		System.runFinalization();

		// Start from local; the checks below can only change it to remote.
		getPreferenceStore().setValue(P_APASOURCE, "local");
		
		// if no connection info exists
		if (getPreferenceStore().getString(P_HOSTADDRESS).length() <= 0 |
			getPreferenceStore().getString(P_CPUPORT).length() <= 0 |
			getPreferenceStore().getString(P_CONNECTIONID).length() <= 0 |
			getPreferenceStore().getString(P_CONNECTSTC).length() <= 0 
			)
		{
			setPrefs();

			// use the remote source
			getPreferenceStore().setValue(P_APASOURCE, "remote");
		}
		else
		{
			// With data path "/ws" and connectStc "STC1" this is
			// /ws/apaData/STC1/<GETOBSLIST>.txt.
			File apaDataFile = new File(ApaPocPlugin.getDefault().getPreferenceStore().getString(P_APADATAPATH), "apaData"+ File.separator + ApaPocPlugin.getDefault().getPreferenceStore().getString(P_CONNECTSTC) + File.separator + constants.GETOBSLIST + ".txt");
			if (!apaDataFile.exists()) getPreferenceStore().setValue(P_APASOURCE, "remote");
			
			try
			{
				updatePrefs();
			} catch (Exception e)
			{
			}
			
		}
		
		doConnect();

		// Set as soon as the connect is queued, before connectApa has run on the display thread.
		apaDataLoaded = true;	

	}
	


	/**
	 * Applies the report-option defaults read from the XML. Each entry must be key:value: the
	 * value is cut at the first colon after the key, and an entry with no colon makes the index 1
	 * access throw.
	 */
	private void setPrefs() {
		ReportDownloadPreferenceInitializer downloadinit = new ReportDownloadPreferenceInitializer();
		String [] optionprefs = downloadinit.getPreferenceDefaults(reportsdoc);
        for (int i=0;i < optionprefs.length; i++)
        {
        	String[] optionpref = optionprefs[i].split(":");
        	getPreferenceStore().setValue(optionpref[0], optionpref[1]);
        }
        // not sure if this is needed - hopefully garbage collection will get it (could have also put in download initialize code)
        downloadinit = null;
	}
	/**
	 * Runs the new-report check against the XML, then stores the version and fixpack joined
	 * without a dot (for "100200300" and "00400", "10020030000400") as the checked-for-updates
	 * level.
	 */
	private void updatePrefs() {
		String versionbuild = formatted_apaGUI_version+formatted_apaGUI_fixpack;
		String logstr;

        logstr = "preStartup:  Check for Updates";
		System.out.println("ApaPocPlugin - " + logstr);
		log.info(logstr);
		

		ReportDownloadPreferenceInitializer rptinit = new ReportDownloadPreferenceInitializer();
		rptinit.checkNewReport(reportsdoc);

		getPreferenceStore().setValue(P_CHECKFORUPDATES, versionbuild);  //newly downloaded is the latest
	}
	
	
	
	/**
	 * asyncExec queues the runnable on the display thread and returns at once, so connectApa runs
	 * after start or loadApaData has returned.
	 */
	private void doConnect() {
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				apaconnect.connectApa();
			}
		});
	}
}
