/*
 * Downloads formatted observation reports from the remote server and stores them as tab-separated
 * line files under the workspace, one full file and one collapsed file per report section.
 * getObsReports starts a ping job, and that job's completion handler on the UI thread starts
 * runGetObsReports. That job handles each request entry with initObsReports, buildControlCards,
 * parseRemoteReports and setObsReports, in that order, because they pass cookie, rptid, cazctl,
 * obs and other state to each other through instance fields. parseRemoteReports sends a
 * GETOBSREPORTS command carrying the control cards and maps the response file; parseReports,
 * getReport and formatRawData then turn each tagged line into plain text plus a styling string.
 * Server sessions are identified by cookies from a token list, which getCookie, getDsns and
 * runCloseObsReports reuse or close, and runDeleteObsReports removes stored report files.
 */
package com.lanvovik.apapoc.data;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.ApaSession;
import com.lanvovik.apapoc.internal.Constants;
import com.lanvovik.apapoc.models.ObservationsModel;
import com.lanvovik.apapoc.models.ReportsModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Get the requested observations Reports
 * <p>
 *
 */

public class ObservationReports {
	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
	StcProperties stcproperties;
	TokensList tokenslist = new TokensList();

	/**
	 * Read-only memory mapping of the last GETOBSREPORTS response file. parseRemoteReports sets
	 * it; parseReports, getReport and byteBufToString read it. It is set back to null once the
	 * response has been parsed.
	 */
	ByteBuffer bbRespBuffer;
	byte[] bRespBuffer;
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Control cards for the next GETOBSREPORTS command, each ending in a carriage return.
	 * cazctlcnt counts them; buildControlCards resets both, and parseRemoteReports sends both
	 * together.
	 */
	private String cazctl = "";
	private Integer cazctlcnt = 0;

	/**
	 * Observation for the entry being handled. initObsReports sets it from the plugin's
	 * observation list; the file paths, the INPUTDSN card and the command fields read its reqnum,
	 * dsname, ownedby and validateSystem.
	 */
	@SuppressWarnings("rawtypes")
	public ObservationsModel obs;
	/**
	 * Download entries are comma-separated strings that initObsReports splits. runDeleteObsReports
	 * parses each whole entry as an integer, so there every entry must be a bare request number.
	 */
	public List<String> reqnums;
	PrintStream sysout = null;
	Writer outPVML = null;
	Writer outPVML0 = null;
	/**
	 * Charset name that fromDBCS uses to decode [D] hex text. The constructor reads it from the
	 * message bundle, together with cazctlLang and doubleByteCodePage.
	 */
	String internationalCodePage = "";
	String doubleByteCodePage = "false";
	String cazctlLang = "";
	/**
	 * Start of the report header inside the mapped response, just past the two protocol header
	 * lengths. parseRemoteReports sets it and parseReports reads it.
	 */
	int zosOffset = 0;
	/**
	 * True while getReport handles a report whose id starts with 'F'. In that case formatRawData
	 * and getReport apply extra rules for lines starting with "[HW]> " and for '>' indentation.
	 */
	boolean db2Report = false;
	/**
	 * Marks nesting in report text: getReport derives a line's level from the column of this
	 * character, and the constructor replaces it in double-byte mode.
	 */
	char rightArrow = '\u2192'; // Unicode arrow character
	
	/**
	 * Maps each graphic character inside an [H+] run to the box-drawing character shown in its
	 * place. getGraphicCode returns row 0's blank for any character not listed, and the last row
	 * maps PLUSMINUS to whatever rightArrow holds when the array is built.
	 */
	char[][] graphicChars = { { ' ', ' ' }, { 'E', '\u250C' },
            { 'N', '\u2510' },
            { 'D', '\u2514' },
            { 'M', '\u2518' },
            { '\u00d7', '\u2502' },
            { 's', '\u2500' },
            { 'F', '\u251C' },
            { 'P', '\u252C' },
            { 'O', '\u2524' },
            { 'G', '\u2534' },
            { 'L', '\u253C' }, 
            { 'l', '\u2580' },
            { 'm', '\u2584' },
            { 'j', '\u258C' },
            { PLUSMINUS, rightArrow },
           };
	
	/**
	 * Horizontal line that getGraphicCode returns for 's' in double-byte mode, instead of the
	 * graphicChars entry.
	 */
	char dbcsHline = '-';
	
	   
	/**
	 * These four characters are cleaned out of each finished line at the end of formatRawData:
	 * INPLUSMINUS becomes PLUSMINUS, and BADCHAR and LOWVALUES both become blanks.
	 */
	private static final char PLUSMINUS = '\u00b1'; 
	private static final char INPLUSMINUS = '\u00f1';
	private static final char BADCHAR = '\u00ac';
	private static final char LOWVALUES = 0x00;

	/**
	 * Plain text of the last line that formatRawData built. getReport empties it before each call
	 * and writes a line only if it is non-empty afterwards.
	 */
	private String sPVML = new String();
	private String sStylingString = new String();
	/**
	 * Styling written to the report files: comma-separated runs of
	 * start|len|foreground|background|underline|bold|activelink, each followed by a comma.
	 * sStylingString holds the same runs with its trailing comma removed.
	 */
	private String sStylingStringPrint = new String();
	/**
	 * True from an [S] line until the next [/S] line. While it holds, toXML builds a header
	 * element instead of a section1 element.
	 */
	boolean pvmlHeader = false;
	/**
	 * Text of the last [I-...] tag seen outside a sort header. getReport joins it with an
	 * eight-digit hex offset to form the pointer column of every line it writes.
	 */
	String iTag = "";
	/**
	 * True only while parseReports handles the first section block; getReport computes pointer
	 * offsets with a different formula for that block.
	 */
	boolean section1 = true;
	/**
	 * Value read at header offset 16 of the response. getReport adds it into the hex pointer
	 * offsets.
	 */
	int SectBlkDSPO = 0;
	/**
	 * True when the entry has a detail-offset field. It selects the -detailbase file names and the
	 * reportDetail preference instead of obsReports.
	 */
	boolean detailReport = false;
	String rpttyp = "";
	String lcmdopt = "";
	/**
	 * An entry whose fourth field equals either of these first two line commands gets SETIVAR
	 * cards built from the spmSettings preference.
	 */
	final String LCMD_SPM = "P";
	final String LCMD_SPMJAVA = "++";
	final String LCMD_MODULE = "M";
	/**
	 * File name used for report blocks whose title starts with P01 or P03. It is the entry's
	 * report id when the entry has a fourth field, otherwise empty.
	 */
	String spmrptid = "";
	/**
	 * Cookie value meaning no server session is open yet. With this cookie, buildControlCards adds
	 * the observation's own INPUTDSN card, and getCookie and getDsns return it to ask for a new
	 * session.
	 */
	String cookieDefault = "00000000";
	/**
	 * Request number and cookie of the last token entry runCloseObsReports looked at.
	 */
	String closereqnum = "";
	String closereqcookie = "";
	/**
	 * Number of token entries at which getCookie closes the oldest session before a new one is
	 * opened. It stays 1 unless the session reports a positive value.
	 */
	int maxCookies = 1;
	/**
	 * Added to run starts in the two styling strings. formatRawData sets both to zero before it
	 * builds any run of a line.
	 */
	int blobOffset = 0;
	String saveActiveLink = "";	
	String prevActiveLink = "";	
	String outString = "";
	String outStringPrint = "";	
	String pi = "1";
	String prevPI = "1";
	int printBlobOffset = 0;
	boolean blankLine = false;
	/**
	 * Byte length of the full report file before the current line is written. It is written as
	 * that line's offset column and used as the target of active links.
	 */
	long recordOffset = 0;
	Long lRecordOffset = null;
	/**
	 * True between [S] and [/S] lines. Inside that range, [I-] tags link to recordOffset and
	 * getReport marks written lines with PI S.
	 */
	boolean sTagOn = false;	
	boolean firstTime = true;
	String errmsg = "";
	/**
	 * When non-empty, these DSNs add TAGGED INPUTDSN cards, limit generic SECTION cards to section
	 * X, and make initObsReports compare them against the persisted list through getDsns.
	 */
	public List<String> cicsmassdsns = new ArrayList<String>();
	/**
	 * When non-empty, these DSNs add TAGGED INPUTDSN cards, limit generic SECTION cards to section
	 * V, and make the whole observation be closed before and after each download.
	 */
	public List<String> variancedsns = new ArrayList<String>();
	/**
	 * Splits on a literal '|'; buildIVars uses it to cut the spmSettings preference into entries.
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	/**
	 * Per-entry state that initObsReports fills and the later steps of the runGetObsReports loop
	 * read. reqcnt and curreq only feed the progress text.
	 */
	int reqcnt = 0;
	int curreq = 0;
	String[] reqarr;
	String rptid = "";
	int reqnum = 0;
	String sreqnum = "";
	String detailoffset = "";
	String cookie = "";
	String rptcat = "";
	
	

	/**
	 * Reads the plugin's STC properties and the code page, language and double-byte flag from the
	 * message bundle. The double-byte flag decides which arrow the report levels and graphics use.
	 */
	public ObservationReports() {
		stcproperties = ApaPocPlugin.getDefault().getStcProperties();
		internationalCodePage = Messages.getString("ObservationReports.CodePage");
		cazctlLang = Messages.getString("ObservationReports.CazctlLang");
		doubleByteCodePage = Messages.getString("ObservationReports.DoubleByte");
		// In double-byte mode the arrow is replaced and the PLUSMINUS row of graphicChars is
		// rewritten to match, so getGraphicCode and the level computation in getReport both use
		// the new arrow.
		if (doubleByteCodePage.equalsIgnoreCase("true")) {
			rightArrow = '\u25ba';
			for (int i = 0; i < graphicChars.length; i++) {
				if (graphicChars[i][0] == PLUSMINUS) {
					graphicChars[i][1] = rightArrow;
				}
			}
		} 
		
		// A session limit of zero or below leaves maxCookies at 1.
		if (ApaPocPlugin.getDefault().session.maxCookies > 0) {
			maxCookies = ApaPocPlugin.getDefault().session.maxCookies;
		}
	}

	/**
	 * Starts the download only when the apaSource preference sorts at or after "remote" ignoring
	 * case, so "remote" qualifies and "local" does not. Otherwise it shows an information dialog
	 * through showMessage, so it must be called on the UI thread.
	 */
	@SuppressWarnings("rawtypes")
	public void getObsReports(List reqnums) {
		this.reqnums = reqnums;

		// If connecting remotely, ping APA
		if (ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource")
				.compareToIgnoreCase("remote") >= 0) {
			runPingObsReports();
		} else {
			showMessage("info",
					Messages.getString("ObservationReports.MessageDialog.InfoTitle.DownloadReports"),
					Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionReqd"));
			return;
		}
	}
	
	/**
	 * Builds cards in a fixed order: variance INPUTDSN cards, the observation's own INPUTDSN only
	 * for the default cookie, CICS INPUTDSN cards, SECTION cards, then for a detail offset
	 * optional SETIVAR cards and a SECTDETL card, and last a CONVERT card. detailoffset has the
	 * form itag;dspoffset, so T1;00001A2B gives ITAG=T1 DSPOFF=00001A2B; text is required after
	 * the semicolon.
	 */
	private void buildControlCards(final String rptid, final String detailoffset, final String cookie) {
		String itag = "";
		String dspoffset = "";
		// Both are instance fields shared with the other builders, so they are cleared before each
		// request's cards are built.
		cazctlcnt = 0;
		cazctl = "";

		if (detailoffset.length() > 0) {
			String[] offsetArr = detailoffset.split(";");
			itag = offsetArr[0];
			dspoffset = offsetArr[1];
		}
		
		//If VARIANCES section is present, add varianceDsn input DSNs
		if (variancedsns.size() > 0) {
			for (int i = 0 ; i < variancedsns.size(); i++)
			{
				cazctl += "PROFILE 01 INPUTDSN=" + variancedsns.get(i) + " TYPE=TAGGED\r";
				cazctlcnt++;
			}
		}
		
		//If this is initial processing, add obsDsn input DSN
		if (cookie.equals(cookieDefault)) {
			cazctl += "PROFILE 01 INPUTDSN=" + obs.dsname + "\r";
			cazctlcnt++;
		}
		
		//If CICS reports, add refreshed DSNs
		if (cicsmassdsns.size() > 0) {
			for (int i = 0 ; i < cicsmassdsns.size(); i++)
			{
				cazctl += "PROFILE 01 INPUTDSN=" + cicsmassdsns.get(i) + " TYPE=TAGGED\r";
				cazctlcnt++;
			}
		}
		
		// With a report id only that report's cards are built, from its ReportsModel; without one,
		// every report element in the reports document is considered.
		if (rptid.length() > 0) {
			buildModelReportCards(rptid);
		} else {
			buildReportCards();
		}
		
		if (itag.length() > 0) {
			if (itag.length() > 0) { 
				// SETIVAR cards are added only for the P and ++ line commands, and they must come
				// before the SECTDETL card.
				if (lcmdopt.equals(LCMD_SPM) | lcmdopt.equals(LCMD_SPMJAVA)) {
					buildIVars();
				}
				cazctl += "SECTDETL ITAG=" + itag + " DSPOFF=" + dspoffset;
		        if (lcmdopt.length() > 0) {
		        	cazctl += " LCMD=" + lcmdopt;
		        }
				cazctl += " " + "\r";
				cazctlcnt++;
			}
		}

		// The CONVERT card always ends the list and is counted like the others.
		cazctl += "CONVERT Format=PVML DDNAME=$ LANG=" + cazctlLang + " " + "\r";
		cazctlcnt++;
	}
	
	/**
	 * Splits spmSettings on '|' with limit -1, so trailing empty entries stay. Entry 0 goes on the
	 * SETIVAR card and each later entry becomes a " VAR=(...)" continuation card. For example "A|B
	 * C|P01SW03=Y" gives "SETIVAR VAR=(A) ", " VAR=(B''C) ", " VAR=(P01SW03=Y) " and "
	 * VAR=(P03SW03=Y) ", four cards in all.
	 */
	private void buildIVars() {
		String ivar = " VAR=("; 
		String spmSetting = "";
		String spmDwarfSetting = "";
		
		String[] spmSettings = delimiterPattern.split(ApaPocPlugin.getDefault().getPreferenceStore().getString("spmSettings"), -1);
		cazctl += "SETIVAR" + ivar + spmSettings[0] + ")" + " " + "\r";
		cazctlcnt++;
		
		for(int i = 1; i < spmSettings.length; i++){
			//Blanks in preference strings are replaced by doubled quotes
			spmSetting = spmSettings[i].replace(" ", "''");
			cazctl += ivar + spmSetting + ")" + " " + "\r";
			cazctlcnt++;
			
			// A setting that mentions P01SW03, P01SW04 or P01SW06 gets a second card with P01SW
			// changed to P03SW. parseReports likewise treats P01 and P03 blocks the same way.
			boolean spmDwarfCriteria = spmSetting.indexOf("P01SW03") >= 0;
			spmDwarfCriteria |= spmSetting.indexOf("P01SW04") >= 0;
			spmDwarfCriteria |= spmSetting.indexOf("P01SW06") >= 0;
			if (spmDwarfCriteria) {
				spmDwarfSetting = spmSetting.replace("P01SW", "P03SW");
				cazctl += ivar + spmDwarfSetting + ")" + " " + "\r";
				cazctlcnt++;
			}
		}
	}
	
	/**
	 * Walks every "report" element in the plugin's reports document. Each one gets SECTION cards
	 * according to the variance and CICS rules, and its options are always stored to a file.
	 */
	private void buildReportCards () {
		String section = "";
		NodeList reportNodes = ApaPocPlugin.getDefault().reportsdoc.getElementsByTagName("report");
		for (int ii = 0; ii < reportNodes.getLength(); ii++) {
			Node reportNode = reportNodes.item(ii);
			String nodeName = reportNode.getNodeName();
			// The section id comes from the parent's id attribute. A parent without one leaves
			// section as it was for the previous report, or empty for the first.
			NamedNodeMap atrs = reportNode.getParentNode().getAttributes();
			for (int jj = 0; jj < atrs.getLength(); jj++) {
				if (((Attr) atrs.item(jj)).getNodeName().equals("id")) {
					section = ((Attr) atrs.item(jj)).getNodeValue();
					break;
				}
			}
			
			if (nodeName.equals("report")) {
				atrs = reportNode.getAttributes();
				// The report id is taken as the value of the element's first attribute.
				String rptid = ((Attr) atrs.item(0)).getNodeValue();
				// When variance or CICS DSNs exist, only V-section reports (for variances) and
				// X-section reports (for CICS) get cards. Otherwise every report except those in
				// sections V and X gets cards.
				if ((variancedsns.size() > 0 | cicsmassdsns.size() > 0)) {
					if (variancedsns.size() > 0 & section.equalsIgnoreCase("V")) {
						buildOptionsCards(rptid);
					} else if (cicsmassdsns.size() > 0 & section.equalsIgnoreCase("X")) {
						buildOptionsCards(rptid);
					} 
				} else if (!(section.equalsIgnoreCase("V") | section.equalsIgnoreCase("X"))) {
					buildOptionsCards(rptid);
				}
				
				//Store option values in properties
				persistReportOptions(rptid, "properties");
			}
		}	
	}
	
	/**
	 * Options come from the preference named by the report id, split on commas. The first card
	 * starts with "SECTION rptid" and the rest start with eleven blanks, which align under the
	 * options when the id has three characters. An empty preference gives the single card "SECTION
	 * rptid ".
	 */
	private void buildOptionsCards(String rptid){
		String blanksection = "           ";
		String rptsection = "SECTION " + rptid;
		String[] options = null;
		
		if (ApaPocPlugin.getDefault().getPreferenceStore().getString(rptid).length() > 0) {
			options = ApaPocPlugin.getDefault().getPreferenceStore().getString(rptid).split(",");
			for (int i = 0 ; i < options.length ; i++)
			{
				// For example, R01 with the preference "A,B" gives "SECTION R01 A" and then eleven
				// blanks followed by " B".
				cazctl += rptsection + " " + options[i] + "\r";
				cazctlcnt++;
				rptsection = blanksection;
			}
		} else {
			cazctl += rptsection + " " + "\r";
			cazctlcnt++;
		}
	}

	/**
	 * Same layout as buildOptionsCards, but the options come from the report model's optionprefs.
	 * An empty element still produces a card that starts with "SECTION rptid" and does not switch
	 * later cards to blanks.
	 */
	private void buildModelReportCards(String rptid){
		// The report id must be in the plugin's reportId list; indexOf gives -1 otherwise and get
		// fails.
		ReportsModel report = ApaPocPlugin.getDefault().reports.get(ApaPocPlugin.getDefault().reportId.indexOf(rptid));
		String blanksection = "           ";
		String rptsection = "SECTION " + rptid;
		String[] options = null;
		options = report.optionprefs.split(",");
		for (int i = 0 ; i < options.length ; i++)
		{
			if (options[i].length() > 0) {
				cazctl += rptsection + " " + options[i] + "\r";
				cazctlcnt++;
				rptsection = blanksection;
			} else {
				cazctl += rptsection + " " + "\r";
				cazctlcnt++;
			}
		}
	}
	
	/**
	 * Overwrites apaReports/<stc>/<reqnum>/<locale>/<rptid>-options.txt in UTF-8 with the report's
	 * option string. With src "model" the string comes from its ReportsModel; any other src takes
	 * it from the preference store. An I/O failure is logged and no exception is thrown to the
	 * caller.
	 */
	private void persistReportOptions(String rptid, String src) {
		String logstr = "";
		String optionsFName = "";
		String rptoptions = "";
		Writer outOptions = null;
		File optionsFile = null;

		try {
			optionsFName = 
				"apaReports" + File.separator
					+ ApaPocPlugin.getDefault().activeStc + File.separator
					+ obs.reqnum + File.separator
					+	Platform.getNL() + File.separator
					+ rptid + "-options.txt";
			// The path is resolved under the workspace location, and mkdirs creates the request
			// and locale folders the first time.
			optionsFile = new File(Platform.getLocation().toFile(), optionsFName);
			optionsFile.getParentFile().mkdirs(); // Create any missing parent directories
			outOptions = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(optionsFile), "UTF-8"));
			
			if (src.equals("model")) {
				ReportsModel report = ApaPocPlugin.getDefault().reports.get(ApaPocPlugin.getDefault().reportId.indexOf(rptid));
				rptoptions = report.optionprefs;
				if (rptoptions.length() > 0) {
					rptoptions = rptoptions.substring(0, rptoptions.length());
				}
				report = null;
			} else {
				rptoptions = ApaPocPlugin.getDefault().getPreferenceStore().getString(rptid);
			}
			
			outOptions.write(rptoptions);
			outOptions.flush();
			outOptions.close();
			optionsFile = null;
		} catch (UnsupportedEncodingException eUE) {
		} catch (IOException eIO) {
			logstr = "persistReportOptions: " + "Exception persisting z/OS dataspace " + optionsFName
					+ ". " + eIO;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		}
	}
		
	// Ping to make sure remote server is up
	public void runPingObsReports() {
		// Job that pings the server and then loads the detail of the first entry's request number.
		// It returns CANCEL when the ping return code is non-zero, when the session return code
		// after the detail load is non-zero, or when that load throws.
		Job job0 = new Job(Messages.getString("ObservationReports.Job.Title.PingApa")) {
			public IStatus run(IProgressMonitor monitor) {
				System.out.println("Ping GetObsReports");
				monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Ping"), 100);
				apaconnect.pingApa(monitor);
				if (apaconnect.getConnectRc() != 0) {
					return Status.CANCEL_STATUS;
				}
				// The first field of the first entry must parse as an integer; only that request
				// is checked here, even when several entries follow.
				String[] reqarr = reqnums.get(0).split(",");
				int reqnum = new Integer(reqarr[0]).intValue();
				try {
					ObservationDetail obsdetail = new ObservationDetail();
					obsdetail.getObservationDetail(reqnum, monitor);
					if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
						return Status.CANCEL_STATUS;
					}
				} catch (Exception ex) {
					System.out.println("ObservationReports Ping runObservationDetail Exception: " + ex);
					return Status.CANCEL_STATUS;
				}

				monitor.done();
				return Status.OK_STATUS;
			}
		};

		// Runs when the ping job ends and moves the decision to the UI thread.
		job0.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) System.out
					.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");

				// asyncExec is used because done is called on the job's thread, while dialogs and
				// the next job's start belong on the UI thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						System.out.println("Request ping rc is " + apaconnect.getConnectRc());
						// A session error is checked before the connection code, so a failed
						// detail load shows its reason even if the ping itself succeeded.
						if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
							showMessage("info",
									Messages.getString("ObservationReports.MessageDialog.InfoTitle.ReportsDownload"),
									Messages.getString("ObservationReports.MessageDialog.ErrorMessage.DownloadFailed") 
									+ ApaPocPlugin.getDefault().session.getReason());
							return;
						} else if (apaconnect.getConnectRc() == 0) {
							runGetObsReports();
						} else {
							showMessage("info",
									Messages.getString("ObservationReports.MessageDialog.InfoTitle.Zos")
									+ ApaPocPlugin.getDefault().getApapocProperties().getString("productName")
									+ Messages.getString("ObservationReports.MessageDialog.InfoTitle.ConnectionLost"),
								Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionLost") 
								+ Messages.getString("ObservationReports.Messaging.ReConnect"));
							// After a lost connection the client is switched back to local mode,
							// and no download starts.
							apaconnect.setConnectLocal();
							return;
						}
					}
				});
			}
		});
		// The workspace-root rule keeps this job from running while another job holds a
		// conflicting workspace rule.
		job0.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job0.schedule();
	}

	// ---------------------------------------------------------------------------

	public void runGetObsReports() {
		// Job that downloads every entry in reqnums in order. The first entry whose session return
		// code is non-zero stops the loop: it is recorded in the matching preference, its session
		// is closed, and the job returns CANCEL.
		Job downloadJob = new Job(
				Messages.getString("ObservationReports.Job.Title.DownloadingReports")) {
			public IStatus run(IProgressMonitor monitor) {
				// Shared fields are reset because the same object can run several downloads.
				reqcnt = reqnums.size();
				curreq = 0;
				rptid = "";
				reqnum = 0;
				sreqnum = "";
			    detailoffset = "";
				
			    // The four steps must run in this order: initObsReports sets rptid, detailoffset
			    // and cookie for buildControlCards, and parseRemoteReports sends what those steps
			    // prepared.
			    for (int i = 0; i < reqcnt; i++) {
					initObsReports(monitor, i);
					buildControlCards(rptid, detailoffset, cookie);
					parseRemoteReports(monitor, sreqnum);
					// Any non-zero session code, including 13, -98 and -99 from
					// parseRemoteReports, ends the whole job here.
					if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
						setName("");
						if (rptid.length() > 0) {
							ApaPocPlugin.getDefault().getPreferenceStore().setValue("reportDetail", reqnums.get(i));
						} else {
							ApaPocPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(i));
						}
						
						// Make sure session RC and Reason are not reset
						int rc = ApaPocPlugin.getDefault().session.getReturnCode();
						String rsn = ApaPocPlugin.getDefault().session.getReason();
						runCloseObsReports(sreqnum, monitor);
						ApaPocPlugin.getDefault().session.returnCode = rc;
						ApaPocPlugin.getDefault().session.reason = rsn;
						return Status.CANCEL_STATUS;
					}
					// Runs only after a successful parse, so reports are flagged available only
					// for requests that came back without errors.
					setObsReports(monitor, i);

					// Each entry gets its own beginTask of 100 units in initObsReports, so one
					// worked(100) completes it.
					monitor.worked(100);
					if (monitor.isCanceled()) {
						setName("");
						return Status.CANCEL_STATUS;
					}
			    }
				monitor.done();
				setName("");
				return Status.OK_STATUS;
			}
		};
		
		// When the job ends, the session return code decides which dialog, if any, is shown.
		downloadJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) ;
				
				// syncExec waits for the dialog work on the UI thread before this listener
				// returns.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// Codes 0 and -98 show no dialog here. -99 reports a closed connection and
						// switches to local mode, 13 names the request with a check-the-server
						// message, and any other code shows a generic failure with the session
						// reason.
						if (!(ApaPocPlugin.getDefault().session.getReturnCode() == 0
								| ApaPocPlugin.getDefault().session.getReturnCode() == -98)) {
							// APA RUN SERVICE disconnected 
							if (ApaPocPlugin.getDefault().session.getReturnCode() == -99) {
								showMessage("info",
										Messages.getString("ObservationReports.MessageDialog.InfoTitle.DownloadReports"),
										Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionClosed") 
										+ Messages.getString("ObservationReports.Messaging.ReConnect"));
								apaconnect.setConnectLocal();
							} else if (ApaPocPlugin.getDefault().session.getReturnCode() == 13) {
								showMessage("error",
										Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DownloadReports"),
										Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDownloadFor")
										+ obs.reqnum 
										+ Messages.getString("ObservationReports.MessageDialog.ErrorMessage.FailedCheckApa") 
										+ ApaPocPlugin.getDefault().session.getReason());
							} else {
								showMessage("error",
										Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DownloadReports"),
										Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDownloadFor2")
										+ obs.reqnum + Messages.getString("ObservationReports.MessageDialog.ErrorMessage.Failed") 
										+ ApaPocPlugin.getDefault().session.getReason());
							}
							return;
						}
					}
				});
			}
		});

		// The workspace-root rule serializes this job with other workspace jobs. setUser(true)
		// lets the platform show its progress to the user, and SHORT priority schedules it ahead
		// of longer background jobs.
		downloadJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
		downloadJob.setUser(true);
		downloadJob.setPriority(Job.SHORT);
		downloadJob.schedule();
	}
	
	/**
	 * Fills the per-entry fields from entry obsidx, looks up the observation, and chooses the
	 * session cookie. Closing the whole observation first clears its sessions, so the following
	 * getCookie call returns the default cookie when no other token matches.
	 */
	@SuppressWarnings("rawtypes")
	private void initObsReports (IProgressMonitor monitor, int obsidx) {
		curreq++;
		// The entry format is "reqnum[,rptid[,detailoffset[,lcmd]]]". detailoffset, detailReport,
		// lcmdopt and spmrptid are reset for each entry and assigned only when their field is
		// present, so nothing carries over from an earlier entry.
		reqarr = reqnums.get(obsidx).split(",");
		// The first field must parse as an integer.
		reqnum = new Integer(reqarr[0]).intValue();
		sreqnum = reqarr[0];

		rptid = "";
	    if (reqarr.length > 1) {
	    	rptid = reqarr[1];
	    }
	    
	    detailoffset = "";
	    detailReport = false;
	    if (reqarr.length > 2) {
	    	detailoffset = reqarr[2];
	    	detailReport = true;
	    }
	    
	    lcmdopt = "";
	    spmrptid = "";
	    if (reqarr.length > 3) {
	    	lcmdopt = reqarr[3];
	    	spmrptid = rptid;
	    }
	    
	    // The preference is cleared now; setObsReports or the failure path in runGetObsReports
	    // sets it again to the entry.
	    if (detailReport) {
	    	ApaPocPlugin.getDefault().getPreferenceStore().setValue("reportDetail", "");
	    } else {
	    	ApaPocPlugin.getDefault().getPreferenceStore().setValue("obsReports", "");
	    }
		
		// reqnum is boxed to an Integer for indexOf. A request missing from observationId gives -1
		// and get fails.
		obs = ApaPocPlugin.getDefault().observations.get(ApaPocPlugin.getDefault().observationId.indexOf(reqnum));
		monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Downloading")
				+ curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + reqcnt 
				+ Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + sreqnum + " ...", 100);
		
		//If detail or VARIANCES section is present, first close entire observation to initialize all cookies
	    if ((rptid.length() > 0 & !detailReport) | variancedsns.size() > 0) {
	    	runCloseObsReports(sreqnum, monitor);
	    }
	    
		// The request number is formatted with decfmt2 so it can match the request field of a
		// token entry in getCookie.
		cookie = getCookie(constants.decfmt2.format(obs.reqnum), monitor);
		rptcat = "";
		if (rptid.length() > 0) {
			rptcat = rptid.substring(0, 1);
		}
		// Reports of category X, or any CICS DSNs, may swap the cookie for the default one when
		// the persisted DSN list differs.
		if (rptcat.equalsIgnoreCase("X") | cicsmassdsns.size() > 0) {
			 cookie = getDsns(cookie, sreqnum, monitor);
		}
	}
	
	/**
	 * Runs after a successful parse. It stores the options or the CICS DSNs, marks the observation
	 * as having reports, and puts the entry into the preference that matches its type.
	 */
	private void setObsReports (IProgressMonitor monitor, int obsidx){
		if (rptid.length() > 0) {
			persistReportOptions(rptid, "model");
		} else if (cicsmassdsns.size() > 0){
			//If we created new cookie for CICS reports, persist new DSNs
			persistDsns();
		}
		// Reports are marked available only after all section files for this request were written.
		obs.setReportsAvail(true);
		if (detailoffset.length() > 0) {
			ApaPocPlugin.getDefault().getPreferenceStore().setValue("reportDetail", reqnums.get(obsidx));
		} else {
			ApaPocPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(obsidx));
		};
		
		//If processing standard observation report and VARIANCES section is present, close entire observation
		//to initialize all cookies for future Observation or detail report requests
	    if (variancedsns.size() > 0) {
	    	runCloseObsReports(sreqnum, monitor);
	    }
	}

	/**
	 * Sends GETOBSREPORTS and, when the session code is zero, maps the response file and parses
	 * it. On a non-zero code it returns early without touching bbRespBuffer or any file, so the
	 * caller sees only the session code.
	 */
	@SuppressWarnings("rawtypes")
	private void parseRemoteReports(IProgressMonitor monitor, String sreqnum) {
		String logstr = "";
		monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.Step1of3"));
		String systemName = obs.validateSystem;
		
		boolean secureImport = stcproperties.PABENT_FLAGS3_SecImp;
		boolean importedObservation = obs.importedObservation; 
		// An imported observation uses the active system name unless the secure-import flag is
		// set, in which case it keeps the observation's validateSystem.
		if (importedObservation & !secureImport) {
			systemName = ApaPocPlugin.getDefault().activeSystemname;
		}
		
		String[] commandarr = new String[1];
		// The command has the form "GETOBSREPORTS cookie,owner,system,stc,reqnum,,,count,|cards|".
		// For example, cookie 00000000 and three cards give "GETOBSREPORTS
		// 00000000,...,1234,,,3,|...|".
		commandarr[0] = "GETOBSREPORTS" + " " + cookie + ","  + obs.ownedby + "," + systemName + ","
				+ ApaPocPlugin.getDefault().activeStc + "," + sreqnum + ",," 
				+ "," + cazctlcnt + "," + '|' + cazctl + '|';
		
		logstr = "parseRemoteReports: " + " Running " + commandarr[0] + "   "
		+ "SOCKET : " + ApaPocPlugin.getDefault().socket;
		System.out.println("ObservationReports - " + logstr);
		log.debug(logstr);

		// The monitor is attached only while the command runs, so the session can report progress
		// on it, and it is detached before the response is checked.
		ApaPocPlugin.getDefault().session.monitor = monitor;
		ApaPocPlugin.getDefault().session.runGetObsReports(commandarr[0]);
		ApaPocPlugin.getDefault().session.monitor = null;
		ApaPocPlugin.getDefault().session.checkResponse();
		
		// Codes 13, -98 and -99 all return here just like any other non-zero code;
		// runGetObsReports reads them afterward.
		if (ApaPocPlugin.getDefault().session.getReturnCode() == 13) {
			return;
		}
		if ((ApaPocPlugin.getDefault().session.getReturnCode() == -98) | (ApaPocPlugin.getDefault().session.getReturnCode() == -99)) { // zOS disconnected or RUN SERVICE failure
			return;
		}
		if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
			return;
		}
		
		// Any mapping left from an earlier request has its position and limit reset before it is
		// replaced.
		if (bbRespBuffer != null) {
			bbRespBuffer.clear();
		}
		
		FileChannel fc = null;
		// The session leaves the raw response in apaData/<stc>/GETOBSREPORTS.txt under the
		// workspace, and the whole file is mapped read-only.
		String qualifiedFName = Platform.getLocation() + File.separator + "apaData" + File.separator + ApaPocPlugin.getDefault().activeStc
				+ File.separator + "GETOBSREPORTS" + ".txt";
    	try {
			fc = (new FileInputStream(new File(qualifiedFName))).getChannel();
			bbRespBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		} catch (OutOfMemoryError oem) {
			logstr = "parseRemoteReports: " + "parseRemoteReport out of memory exception mapping file " + qualifiedFName + " error: " + oem;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		} catch (Exception fileException) {
		}
		// The report header begins after both protocol header lengths defined by ApaSession.
		int offset = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
		zosOffset = offset;
		
		// With the saveZosDataspace preference, a copy of the raw response is kept next to the
		// report files as <reqnum>-zosDataspace.txt.
		if (ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace")) {
			String dataspaceFName = "apaReports"
					+ File.separator + ApaPocPlugin.getDefault().activeStc + File.separator
					+ obs.reqnum + File.separator
					+  obs.reqnum + "-zosDataspace.txt";

			persistDataspace(dataspaceFName);
		}

		try {
			// Closing the channel does not invalidate the mapping, so parseReports can still read
			// bbRespBuffer afterward.
			fc.close();
			fc = null;
		} catch (Exception eIO) {
			logstr = "parseRemoteReports: " + "Exception closing file " + qualifiedFName + ". " + eIO;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		}
		
		try {
			// Parse failures, including running out of memory, are logged and not thrown, so the
			// request still counts as successful unless the session code says otherwise.
			parseReports(monitor);
		} catch (OutOfMemoryError oem) {
			logstr = "parseRemoteReports: " + "parseRemoteReport out of memory exception in parseReports. " + oem;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		} catch (Exception ex) {
			logstr = "parseRemoteReports: " + "parseRemoteReport exception in parseReports. " + ex;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		} 

		// A mapped buffer releases its mapping only when it is collected, so the reference is
		// dropped and a collection is requested before the next request maps the file again.
		bbRespBuffer = null;
		System.gc();
		System.runFinalization();
	}

	/**
	 * Copies the raw response file to fullFName under the workspace. I/O failures are logged and
	 * do not reach the caller.
	 */
	private void persistDataspace(String fullFName) {
		try {
			File filefrom = new File(Platform.getLocation().toFile(), "apaData" + File.separator + ApaPocPlugin.getDefault().activeStc
				+ File.separator + "GETOBSREPORTS" + ".txt");
			FileChannel srcChannel = new FileInputStream(filefrom).getChannel();
					 
			File fileto = new File(Platform.getLocation().toFile(), fullFName);
			fileto.getParentFile().mkdirs();
			FileChannel dstChannel = new FileOutputStream(fileto).getChannel();
					 
	        // Each transferTo call moves at most 67,076,096 bytes (64 MiB minus 32 KiB). The loop
	        // advances by the count actually moved, because one call may move fewer bytes than
	        // asked.
	        int maxCount = (64 * 1024 * 1024) - (32 * 1024);
	        long size = srcChannel.size();
	        long position = 0;
	        while (position < size) {
	            position += srcChannel.transferTo(position, maxCount, dstChannel);
	        }
					 
			srcChannel.close();
			dstChannel.close();
		} catch (IOException eIO) {
			String logstr = "persistDataspace: " + "Exception persisting z/OS dataspace " + fullFName
					+ ". " + eIO;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		}
	}

	/**
	 * Reads the header at zosOffset: the block count at +8, the block length at +12 and
	 * SectBlkDSPO at +16. Section blocks start at +20 and the line blob follows them. For example,
	 * offset 40 with 3 blocks of 108 bytes gives headerOffset 60 and blobStart 60 + 324 = 384.
	 */
	private void parseReports(IProgressMonitor monitor) throws OutOfMemoryError{
		int offset = zosOffset;
		int headerOffset = offset + 16 + 4;
				
		int NumSectBlk = bbRespBuffer.getInt(offset + 8);
		int SectBlkLen = bbRespBuffer.getInt(offset + 12);
		SectBlkDSPO = bbRespBuffer.getInt(offset + 16);
		int blobStart = headerOffset + NumSectBlk * SectBlkLen;
		
		int sectBlkOffset = 0;
		int sbkFirstLine = 0;
		int sbkLastLine = 0;
		String rawData = "";
		String reportName = "";
		String reportTitle = "";
		
		String logstr = "";
		
		// Each observation's report starts again with its first section.
		section1 = true;
		int monincr = 10;
		// pctincr is the block count divided by 10. With 25 blocks it is 2, so worked(5) follows
		// every second block; with fewer than 10 blocks it is 0 and worked(5) follows every block.
		int pctincr = Math.abs(NumSectBlk/monincr);
		int moncnt = 0;

		for (int i = 1; i <= NumSectBlk; i++) {
			sbkFirstLine = bbRespBuffer.getInt(headerOffset + sectBlkOffset);
			sbkLastLine = bbRespBuffer.getInt(headerOffset + sectBlkOffset + 4);
			// Each block holds its first-line offset at +0, its last-line offset at +4 and a
			// 100-byte title at +8.
			rawData = byteBufToString(headerOffset + sectBlkOffset + 8, 100, 'E');
			
			//Determine if this is a SPM report mapped to SPMMAP iVar
			reportName = rawData.substring(0, 3);
			// P01 and P03 blocks are written under spmrptid, which is empty when the entry had no
			// fourth field.
			if (reportName.equalsIgnoreCase("P01") | reportName.equalsIgnoreCase("P03")) {
				reportName = spmrptid;
			}
			
			//Strip trailing blanks from the title
			reportTitle = rawData.substring(0, 100).trim();
			
			// A title containing [D] is replaced by its decoded form, which then also appears in
			// the progress text.
			int dTagStart = rawData.indexOf("["+'D'+"]");
			if (dTagStart >= 0) {
				reportTitle = parseDBCS(rawData);
			}
			
			logstr = "parseReports: " + " " + rawData.trim() + " ... " + sbkFirstLine + " - " + sbkLastLine;
			System.out.println("ObservationReports - " + logstr);
			log.debug(logstr);
			
			monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.Step3of3") + i 
					+ Messages.getString("ObservationReports.Job.Monitor.Step3of3Of") + NumSectBlk + " "
					+ reportTitle);
			monitor.worked(0);
			// A block whose first-line offset is 0 produces no report files.
			if (sbkFirstLine > 0) {
				getReport(reportName, blobStart, sbkFirstLine);
				System.gc();
			}
			// Only the first block of each report uses the section-1 offset formulas in getReport.
			section1 = false;
			// Blocks are fixed-length, so the next block starts SectBlkLen bytes further on.
			sectBlkOffset += SectBlkLen;
			
			//Increment progress bar
			moncnt++;
			if (moncnt >= pctincr) {
				monitor.worked(5);
				moncnt = 0;
			}
		}
	}
	
	/**
	 * Follows the linked page-text lines of one report from blobStart + sbkFirstLine. It writes
	 * every line with text to the full -base file and every level-0 line to the collapsed -base0
	 * file, both in UTF-8. Each output line holds the expand mark, level, PI, text length + 1,
	 * styling, text, byte offset in its own file and the pointer.
	 */
	private void getReport(String reportId, int blobStart, int sbkFirstLine) { 
		String expandCollapse = "-";
		
		String rptsuffix = "-base";
		if (detailReport) {
			rptsuffix = "-detailbase";
		}
		// Detail requests write -detailbase files so that the plain observation files of the same
		// report are kept.
		File reportFile = new File(Platform.getLocation().toFile(),
				"apaReports" + File.separator + ApaPocPlugin.getDefault().activeStc
				+ File.separator + obs.reqnum + File.separator
				+  Platform.getNL() + File.separator
				+ reportId + rptsuffix + ".txt");
		
		reportFile.getParentFile().mkdirs(); // Will create any missing parent directories
		
		try {
			outPVML = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(reportFile), "UTF-8"));
		} catch (UnsupportedEncodingException eUE) {
		} catch (IOException eIO) {
		}
		
		rptsuffix = "-base0";
		if (detailReport) {
			rptsuffix = "-detailbase0";
		}
		File reportFile0 = new File(Platform.getLocation().toFile(),
				"apaReports" + File.separator + ApaPocPlugin.getDefault().activeStc
				+ File.separator + obs.reqnum + File.separator
				+  Platform.getNL() + File.separator
				+ reportId + rptsuffix + ".txt");
		try {
			outPVML0 = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(reportFile0), "UTF-8"));
		} catch (UnsupportedEncodingException eUE) {
		} catch (IOException eIO) {
		}
		
		try {
		// activeOffset and recordOffset are byte offsets of the next line's start in the collapsed
		// and full files, and both start at 0 for each report.
		long activeOffset = 0;
		recordOffset = 0;

		// sbkFirstLine is relative to blobStart. Each line record holds the next line's offset at
		// +4 and the text length at +10, and its text starts at +12.
		int reportStart = blobStart + sbkFirstLine;
		int pgTxtHeader = 12;
		int dataStart = reportStart + pgTxtHeader;

		String plusplusOffset = null;
		String plusplusPointer = null;
		saveActiveLink = "";
		prevActiveLink = "";
		int level;
		int saveLevel = 0;
		pi = "0";
		prevPI = "0";
		blankLine = false;
		
		//First page text
		int count = 1;
		
		short lineLength = bbRespBuffer.getShort(reportStart + 10);
		String dataLine = byteBufToString(dataStart, lineLength, 'E');
		String strLineLength = String.format("%04d", lineLength);

		sPVML = "";
		// Report ids starting with 'F' turn on the db2Report rules for this report only.
		if (reportId.charAt(0) == 'F'){
			db2Report = true;
		} else {
			db2Report = false;
		}
		
		// Tabs and line breaks become blanks so that the text cannot split the tab-separated,
		// newline-ended output line.
		dataLine = dataLine.replaceAll("[\\t\\r\\n]", " ");
    	formatRawData(dataLine);
		dataLine = null;
		
		level = 0;
		
		// formatRawData leaves sPVML empty for [S] and [/S] lines and for lines without text, and
		// such lines are not written.
		boolean reportCriteria = (sPVML.length() > 0);
    	// The first block's pointer uses reportStart + SectBlkDSPO; later blocks subtract
    	// sbkFirstLine. For example, reportStart 500 with SectBlkDSPO 0x1000 gives hex 11F4,
    	// padded to 000011F4.
    	if (section1){
    		plusplusOffset = Integer.toHexString(reportStart + SectBlkDSPO).toUpperCase();
    	} else {
    		plusplusOffset = Integer.toHexString(reportStart + SectBlkDSPO - sbkFirstLine).toUpperCase();
    	}
    	plusplusOffset = padString(plusplusOffset, 8, '0', true);
    	plusplusPointer = iTag + ";" + plusplusOffset;
    	
		if (reportCriteria){
			try {
				// The level is half the arrow's column, rounded toward zero. An arrow at column 4
				// gives (4+1)/2 = 2; no arrow gives (-1+1)/2 = 0.
				level = (sPVML.indexOf(rightArrow)+1) / 2;
				// Lines under the same active link share the level saved when that link first
				// appeared; a new link saves the new level.
				if (saveActiveLink.equals(prevActiveLink)){
					level = saveLevel;
				} else {
					prevActiveLink = saveActiveLink;
					saveLevel = level;
				}
				//DB2
				if (db2Report & pi.charAt(0) == 'A') {
					if (sPVML.indexOf(rightArrow) == -1){
						level = (sPVML.indexOf('>') + 1) / 2;
					}
				}
				
				expandCollapse = "-";

				// Write the line to the full report file and, at level 0, to the collapsed report file
				outString = "\t" + level + "\t" + pi + "\t" + (sPVML.length() + 1) + "\t" + sStylingStringPrint + "\t" + sPVML;			
				// The full file gets '-' and the offset of this line in the full file. The
				// collapsed file gets '+' and the offset in its own file.
				outPVML.write(expandCollapse + outString + "\t" + recordOffset + "\t" + plusplusPointer + '\n');
				outPVML.flush();

				if (level == 0) {
					expandCollapse = "+";
					outPVML0.write(expandCollapse + outString  + "\t" + activeOffset + "\t" + plusplusPointer + '\n');
					outPVML0.flush();
				} 

				count++;
				// File lengths after the flush are the start offsets of the next line in each
				// file.
				recordOffset = reportFile.length();
				activeOffset = reportFile0.length();
				outString = null;
			} catch (Exception eIO) { // Catch exception if any
			}
		}
			
		// Get rest of page text
		int pgt_next = bbRespBuffer.getInt(reportStart + 4);
		// The text length of the next record is read before the loop, and the loop ends when a
		// record's next offset is 0.
		lineLength = bbRespBuffer.getShort(blobStart + pgt_next + 10);
		while (pgt_next > 0) {
			dataLine = byteBufToString(blobStart + pgt_next + 12, lineLength,
					'E');
			sPVML = "";
			// Blank the second line of S02 and D04 reports
			if (reportId.equals("S02") | reportId.equals("D04")){
				if (count == 2){
					dataLine = " ";
				}
			} 
			
			// A newline character (code 10) inside the text is shown as '.', before the other tabs
			// and carriage returns become blanks.
			int iPipe = dataLine.indexOf(10);
			if (iPipe >= 0) {
				dataLine = dataLine.replace('\n', '.');
			}

			dataLine = dataLine.replaceAll("[\\t\\r\\n]", " ");
	    	formatRawData(dataLine);
	    	dataLine = null;
	    	
			// Offsets for later lines: the first block uses the record offset itself; later blocks
			// use pgt_next - sbkFirstLine + SectBlkDSPO.
			reportCriteria = sPVML.length() > 0;
			if (reportCriteria) {
				if (section1){
					plusplusOffset = Integer.toHexString(pgt_next).toUpperCase();
		    	} else {
		    		plusplusOffset = Integer.toHexString(pgt_next - sbkFirstLine + SectBlkDSPO).toUpperCase();
		    	}
	    		plusplusOffset = padString(plusplusOffset, 8, '0', true);
			    plusplusPointer = iTag + ";" + plusplusOffset;
	        	
				try {	
					level = (sPVML.indexOf(rightArrow)+1) / 2;
					if (saveActiveLink.equals(prevActiveLink)){
						level = saveLevel;
					} else {
						prevActiveLink = saveActiveLink;
						saveLevel = level;
					}

					//DB2
					if (db2Report & pi.charAt(0) == 'A'){
						if (sPVML.indexOf(rightArrow) == -1){
							level = (sPVML.indexOf('>') + 1) / 2;
							if (blankLine & level == 0) {
								level = saveLevel;
							}
						}
					}
					
					//Lines inside a sort header get PI S
					if (sTagOn) {
						pi = "S";
					}
					
					// A level-0 line that formatRawData marked as a blank line after an active
					// line is placed at level 1.
					if (blankLine & level == 0) {
						level = 1;
					}
					
					if (reportId.equals("C09")){
						//C09 lines with an arrow are active links at level 1
						if (sPVML.indexOf(rightArrow) != -1){
							level = 1;
							pi = "A";							
						}
					}
										
					if (reportId.equals("J03") & sPVML.contains("Note:")){
						level = 0;
						pi = "A";
					}
					
					blankLine = false;
					// prevPI is saved so formatRawData can recognize a blank line that follows an
					// active line.
					prevPI = pi;
					
					// Write the line to the full report file and, at level 0, to the collapsed report file
					outString = "\t" + level + "\t" + pi + "\t" + (sPVML.length() + 1) + "\t" + sStylingStringPrint + "\t" + sPVML;			
					expandCollapse = "-";
					outPVML.write(expandCollapse + outString + "\t" + recordOffset + "\t" + plusplusPointer + '\n');
				    outPVML.flush();
				
					if (level == 0) {
						expandCollapse = "+";
						outPVML0.write(expandCollapse + outString  + "\t" + activeOffset + "\t" + plusplusPointer + '\n');
						outPVML0.flush();
					} 
					count++;
				} catch (Exception eIO) { // Catch exception if any
				}
			    // Offsets move only when a line was written, because empty lines change neither
			    // file.
			    activeOffset = reportFile0.length();
			    recordOffset = reportFile.length();
				outString = null;
			}
			sPVML = null;
			
			// The next record's text length is read ahead; when pgt_next becomes 0 this reads at
			// blobStart + 10 and the loop then ends.
			pgt_next = bbRespBuffer.getInt(blobStart + pgt_next + 4);
			lineLength = bbRespBuffer.getShort(blobStart + pgt_next + 10);
		}
		} finally {
		// Both writers are closed also when a line could not be decoded or formatted.
		try {
			outPVML.close();
			outPVML0.close();
		} catch (Exception eIO) { // Catch exception if any
		}
		}
	}

	/**
	 * Turns one tagged line into plain text in sPVML and styling runs in both styling strings.
	 * Tags starting with a digit are dropped; each remaining [H..] or [I..] tag is removed, and
	 * the text up to the next tag gets one run. [S] and [/S] lines return 0 before sPVML is set.
	 * Other lines return 1 inside a sort header and 2 otherwise.
	 */
	private int formatRawData(String pvmlInput) {
		StringBuffer stylingStringBuffer = new StringBuffer();
		StringBuffer stylingStringBufferPrint = new StringBuffer();
		boolean skipIt = false;
		boolean graphicStringFound = false;
		String rawGraphicString = "";
		String formattedGraphicString = "";
		String tempDataLine = pvmlInput.trim(); // preserve pvmlInput value in
												// forced header situations
		String lineFormat = "";
		String tag = "";
		int retCode = 0;
		pi = "0";

		// indexOf must be above 0, so a "[/I " at the very start of the line is left unchanged.
		if (pvmlInput.indexOf("[/I ") > 0) {
			 pvmlInput = pvmlInput.replace("[/I ", "[/I]");
		}

		// In db2Report mode a Seqno header line has its [/H] tags turned into red highlight tags.
		if (db2Report & pvmlInput.indexOf("[/H] Seqno [HW]") > 0){
			 pvmlInput = pvmlInput.replace("[/H] Seqno ", "[HR] Seqno ");
			 pvmlInput = pvmlInput.replace("[/H])", "[HR])");
		}		
		
		// [S] opens a sort header: later [I-] links use recordOffset, and getReport marks lines
		// with PI S.
		if (pvmlInput.indexOf("[S]") > -1){
			sTagOn = true;
			skipIt = true;
			pvmlHeader = true;
			pi = "S";
		}

		if (firstTime){
			if (!sTagOn) {
				blobOffset = 0;
				firstTime = false;				
			} else {
				firstTime = false;				
			}
		}
		
		// [/S] closes the sort header and the line itself is not written.
		if (pvmlInput.indexOf("[/S]") > -1){
			pvmlHeader = false;
			sTagOn = false;
			pi = "";
			skipIt = true;
			printBlobOffset = printBlobOffset + blobOffset;
			blobOffset = 0;
		}

		printBlobOffset = 0;
		blobOffset = 0;
		
		// The return comes before sPVML is set, so it stays empty and getReport skips the line.
		if (skipIt){ 
			skipIt = false;
			return 0;
		}
		
		// Decode double-byte [D] sections
		int dTagStart = pvmlInput.indexOf("["+'D'+"]");
		// [D]...[/D] hex runs are decoded before the tags are scanned, so positions in the styling
		// runs refer to the decoded text.
		if (dTagStart >= 0) {
			pvmlInput = parseDBCS(pvmlInput);
		}

		StringBuffer pvml = new StringBuffer(pvmlInput);
		pvml.trimToSize();

		// Pad an empty [K] line, then add the end of line marker [/H]
		if (pvmlInput.equals("[K]")) {
			pvml.append(" ");
		}
		// Every run is measured from the end of one tag to the start of the next, so the added
		// [/H] gives the last run a closing position.
		pvml.append("[/H]");

		int startPosition = 0;
		int stringLength = 0;
		int openTag = pvml.indexOf("[", 0);
		int closeTag = pvml.indexOf("]", openTag) + 1;
		String setHAttribute = "";
		String tempAttribute = "";
		String saveAttribute = "";
		String activeLink = "";
		String saveColor = "foreground=bl";
		boolean iTagFound = false;

		// Remove tags that start with a digit
		while (openTag != -1) {
			// The check happens before the next search, so a deletion that shifts text is handled
			// by searching again from openTag + 1.
			char tagVal = pvml.charAt(openTag + 1);
			if (tagVal >= '0' && tagVal <= '9') {
				// Remove the PVML tag
				pvml.delete(openTag, closeTag);
			}
			openTag = pvml.indexOf("[", openTag + 1); // more tags?
			closeTag = pvml.indexOf("]", openTag + 1) + 1;
		}

		// Now go through valid PVML tags
		openTag = pvml.indexOf("[", 0);
		closeTag = pvml.indexOf("]", openTag) + 1;
		// The line is searched from index 0 on every pass, because each processed tag is deleted
		// and the first tag left is always the next one.
		while (openTag != -1) {
			tag = pvml.substring(openTag + 1, closeTag - 1);

			char tagVal = pvml.charAt(openTag + 1);
			if (pvml.charAt(openTag + 1) == '/') {
				tagVal = pvml.charAt(openTag + 2);
			}

			boolean printOn = false;
			setHAttribute = "";
			tempAttribute = "";
			String setPipe = "|";
			iTagFound = false;
			
			switch (tagVal) {
			// Only opening H tags set styles; a closing [/H] just ends graphics mode. For example
			// [HR] sets tempAttribute to "|foreground=r" and saveColor to "foreground=r", which
			// later uncolored runs inherit.
			case 'H':
				if (pvml.charAt(openTag + 1) != '/') {
					for (int i = 1; i < tag.length(); i++) {
						// multiTag is set from the tag length for each attribute character and
						// decides whether the attribute is appended with a separator or replaces
						// tempAttribute.
						int multiTag = tag.length();
						char tagAttribute = tag.charAt(i);
						printOn = true;
						setHAttribute = "";
						switch (tagAttribute) {
						case 'W': // white foreground
							setHAttribute = "foreground=bl";
							saveColor = setHAttribute;
							break;
						case 'R': // red
							setHAttribute = "foreground=r";
							saveColor = setHAttribute;
							break;
						case 'G': // green
							setHAttribute = "foreground=g";
							saveColor = setHAttribute;
							break;
						case 'Y':
							setHAttribute = "foreground=y";
							saveColor = setHAttribute;
							break;
						case 'B':
							setHAttribute = "foreground=b";
							saveColor = setHAttribute;
							break;
						case 'P':
							setHAttribute = "foreground=p";
							saveColor = setHAttribute;
							break;
						case 'T':
							setHAttribute = "foreground=t";
							saveColor = setHAttribute;
							break;
						case 'I': // Inverse
							tempAttribute = tempAttribute.replace("fore", "back");
							multiTag--;
							setPipe = "";
							break;
						case 'X': //Inverse
							tempAttribute = tempAttribute.replace("fore", "back");
							multiTag--;
							setPipe = "";
							break;
						// '+' starts a graphic run: its characters are mapped through
						// graphicChars, and a saved default colour "bl" is changed to "gr".
						case '+':
							if (saveColor.contains("=bl")) {
								saveColor = saveColor.replace("=bl", "=gr");
							}
							graphicStringFound = true;
							multiTag--;
							setPipe = "";
							break;
						case 'U':
							setHAttribute = "underline=true";
							break;
						}
						if (multiTag > 1) {
							tempAttribute += setPipe + setHAttribute;
							multiTag--;
						} else {
							tempAttribute = setHAttribute;
						}
					}
				} else {
					graphicStringFound = false;
				}
				break;
			case 'I':
				iTagFound = true;
				if (pvml.charAt(openTag + 1) != '/') {
					// [I.xyz] is an internal link: "E" plus the last three characters of its text,
					// so [I.ABC123] gives activelink E123. The text must have at least three
					// characters.
					if (pvml.charAt(openTag + 2) == '.') { // internal link
						activeLink = pvml.substring(openTag + 3, closeTag - 1);
						activeLink = "E" + activeLink.substring(activeLink.length()-3);
						saveActiveLink = activeLink;
						tempAttribute = tempAttribute + "|foreground=t|underline=true" + "|activelink=" + activeLink;
						printOn = true;
					}
					// [I-text] outside a sort header records text as iTag. Text containing SORT
					// links to "S" + text; any other text links to the current recordOffset and
					// marks the line active with PI A.
					if (pvml.charAt(openTag + 2) == '-') {
						if (sTagOn) {
							lRecordOffset = recordOffset;
							activeLink = lRecordOffset.toString();
						} else {
							activeLink = pvml.substring(openTag + 3, closeTag - 1);
							iTag = activeLink;
							if (activeLink.toUpperCase().contains("SORT")) {
								activeLink = "S" + activeLink;
							} else {
								lRecordOffset = recordOffset;
								activeLink = lRecordOffset.toString();
								pi = "A";
							}
						}
						tempAttribute = tempAttribute + "|activelink=" + activeLink;
						saveActiveLink = activeLink;
						printOn = true;
					}
				}
				break;
			}

			pvml.delete(openTag, closeTag);
			// Because closeTag - openTag equals the tag length + 2, startPosition becomes openTag
			// + 1, the 1-based start of the text after the removed tag.
			startPosition = closeTag - tag.length() - 1;
			
			// Keep a blank where an [I] tag was
			if (iTagFound) {
				// An [I] tag leaves a blank in its place, so the text run starts one character
				// later.
				pvml.insert(openTag, ' ');
				startPosition = closeTag - tag.length();
				iTagFound = false;
			}
			
			//Set up pointers to next tag
			openTag = pvml.indexOf("[", 0);
			closeTag = pvml.indexOf("]", openTag) + 1;

			// The run length is the distance from the run's 0-based start to the next tag. After
			// the last tag, openTag is -1, the length is negative and no run is written.
			stringLength = openTag - startPosition + 1;

			// Graphic mapping keeps the run length, so styling positions stay valid, and a "bl"
			// colour in the run becomes "gr".
			if (graphicStringFound) {
				rawGraphicString = pvml.substring(startPosition - 1, (startPosition + stringLength - 1));
				formattedGraphicString = printGraphics(rawGraphicString);
				pvml.replace(startPosition - 1, (startPosition + stringLength - 1), formattedGraphicString);
				if (tempAttribute.indexOf("bl") >= 0) {
					tempAttribute = tempAttribute.replace("bl", "gr");
				}
				graphicStringFound = false;
			}

			lineFormat = new String();
			
			//DB2
			if (db2Report & tempDataLine.startsWith("[HW]> ", 0)) {
				lRecordOffset = recordOffset;
				activeLink = lRecordOffset.toString();
				pi = "A";
				if (pvmlInput.equals(" ")) {
					blankLine = true;
				}
			} 
			
			// A blank line right after an active line also becomes active and sets blankLine for
			// getReport's level rules.
			if (prevPI.equals("A") & pvmlInput.equals(" ")) {
				blankLine = true;
				lRecordOffset = recordOffset;
				activeLink = lRecordOffset.toString();
				pi = "A";
			} 
			
			//========================================
			// Screen Line
			//========================================
			if (printOn) {
				if (saveAttribute.length() > 0) {
					tempAttribute += saveAttribute;
				}
				
				if (tempAttribute.length() == 0) {
					tempAttribute = saveAttribute;
				}
				startPosition = startPosition - 1 + blobOffset;
				
				// A run without a foreground or background entry at index 1 or later gets the last
				// colour that was set, which starts as "foreground=bl".
				if (tempAttribute.indexOf("ground") < 1) {
					tempAttribute += "|" + saveColor;
				}
				
				// Write data and formats to the StringBuffer
				if (stringLength > 0) {
					// Example: "[HR]abc" becomes "abc[/H]" and then "abc"; the run is
					// start=0|len=3|foreground=r, compressed to "0|3|r||||", so sStylingString is
					// "0|3|r||||" and sStylingStringPrint keeps the trailing comma.
					lineFormat = "start=" + startPosition + "|len=" + (stringLength) +  tempAttribute;					 
					if (activeLink.length() > 0) {
						lineFormat += "|activelink=" + activeLink;
					} 
					lineFormat = makePositional(lineFormat); // Compress format
					stylingStringBuffer = stylingStringBuffer.append(lineFormat);
					stylingStringBuffer = stylingStringBuffer.append(",");
					
					// The print run adds printBlobOffset, and the screen run already holds
					// blobOffset in startPosition.
					startPosition = startPosition + printBlobOffset;
					
					//Write to the print StringBuffer
					lineFormat = "start=" + startPosition + "|len=" + (stringLength) +  tempAttribute;
					
					if (activeLink.length() > 0) {
						lineFormat += "|activelink=" + activeLink;
					} 
					// A link is attached only to the first run written after it was set.
					activeLink = "";
					
					lineFormat = makePositional(lineFormat); // Compress format
										
					stylingStringBufferPrint = stylingStringBufferPrint.append(lineFormat);
					stylingStringBufferPrint = stylingStringBufferPrint.append(",");
				}
					
				saveAttribute = "";
			}
		}
		
		// Increment the offset for the next line
		blobOffset = pvml.length() + blobOffset + 1;

		//End line
		sPVML = pvml.toString();
		// These replacements keep the length of the text, so the run positions computed above
		// still match.
		sPVML = sPVML.replace(INPLUSMINUS, PLUSMINUS);
		sPVML = sPVML.replace(BADCHAR,' '); 
		sPVML = sPVML.replace(LOWVALUES,' '); 
		
		sStylingString = stylingStringBuffer.toString();
		sStylingStringPrint = stylingStringBufferPrint.toString();
		
		// Remove last comma from pvml that occurs if after the last
		// addition the lineFormat is set to null
		int stylingLength = sStylingString.length();
		int lastStylingcomma = sStylingString.lastIndexOf(",") + 1;
		if (lastStylingcomma == stylingLength & stylingLength > 0)
			sStylingString = sStylingString.substring(0, lastStylingcomma - 1);
		
		// The screen string is never empty; it is a single blank when there are no runs.
		if (sStylingString.length() == 0) {
			sStylingString += " ";
		}
		
		// Return the retCode signal that there is an embedded sort or paging
		if (sTagOn) {
			retCode = 1;
		} else {
			retCode = 2;
		}

		return retCode;
	}

	/**
	 * Maps each character of an [H+] run through getGraphicCode, so the result has the same length
	 * as the input.
	 */
	private String printGraphics(String graphicString) {
		StringBuffer graphicStringBuffer = new StringBuffer();
		for (int i = 0; i < graphicString.length(); i++) {
			char graphicCharacter = graphicString.charAt(i);
			graphicStringBuffer.append(getGraphicCode(graphicCharacter));
		}
		
		return graphicStringBuffer.toString();
	}

	/**
	 * In double-byte mode 's' becomes dbcsHline. Other characters are looked up in graphicChars,
	 * and any character not found becomes the blank from row 0.
	 */
	private char getGraphicCode(char pvmlchar) {
		//Check if this is a DBCS hline; if so, plug in DBCS hline
		//s represents a PVML horizontal line
		if ((pvmlchar == 's' & doubleByteCodePage.equalsIgnoreCase("true"))) {
			return dbcsHline;
		}
		
		for (int i = 0; i < graphicChars.length; i++) {
			if (graphicChars[i][0] == pvmlchar){
				return graphicChars[i][1];
			}
		}
		return graphicChars[0][1];
	}

	/**
	 * Replaces each [D]hex[/D] pair with its decoded text framed by one blank on each side, for
	 * example "ab[D]..[/D]c" becomes "ab " + decoded + " c". The loop needs both indexes above 0,
	 * so a [D] at index 0 is left undecoded.
	 */
	private String parseDBCS(String dbcsInput) {
		StringBuffer dbcsString = new StringBuffer(dbcsInput);
		
		int dTagStart = dbcsString.indexOf("["+'D'+"]");
		if (dTagStart >= 0) {
			int dTagEnd = dbcsString.indexOf("[/"+'D'+"]");
			String rawDBCSString = "";
			String formattedDBCSString = "";

			while (((dTagStart > 0) & (dTagEnd > 0))) {
				rawDBCSString = dbcsString.substring(dTagStart+3, dTagEnd);
				int i = rawDBCSString.length()/4;
				formattedDBCSString = " " + fromDBCS(rawDBCSString) + " ";
				// The deleted range includes the four characters of the closing [/D].
				dbcsString.delete(dTagStart, dTagEnd+4);
				dbcsString.insert(dTagStart, formattedDBCSString);
				dTagStart = dbcsString.indexOf("["+'D'+"]");
				dTagEnd = dbcsString.indexOf("[/"+'D'+"]");
			}
		}
		return dbcsString.toString();
	}

	private String fromDBCS(String dbcsString) {
		// The hex digits are framed by the bytes 0E and 0F before decoding. Because 0E has its
		// high bit clear, BigInteger.toByteArray returns exactly these bytes, with no extra sign
		// byte and no leading byte dropped.
		String internationalString = "0E" + dbcsString + "0F";
		byte[] internationalBytes = new BigInteger(internationalString, 16).toByteArray();
	    ByteBuffer dbcsBuffer = ByteBuffer.wrap(internationalBytes);
	    
	    String decodedString = null;
	    try {
	      // Decoding uses the code page from the message bundle. A failure is printed and null is
	      // returned, and that null ends up in the text as "null".
	      Charset charset = Charset.forName(internationalCodePage);
	      CharsetDecoder decoder = charset.newDecoder();
	      CharBuffer decodedBuffer = decoder.decode(dbcsBuffer);
	      decodedString  = decodedBuffer.toString();
	    } catch (Exception e) {
	      System.out.println(e.toString());
	    }
	    return decodedString;
	}

	/**
	 * Builds a self-closing XML element from a report line: the name is taken from columns 1+level
	 * to 10+level and the value from columns 34 to 39. Lines with one character or less give an
	 * empty string, and in a sort header the result is a header element holding only rawPVML.
	 */
	private String toXML(String pvmlString, String activeLink, String rawPVML) {
		String xmlString = "";
		String pvmlValue = "";
		String pvmlName = "";
		
		// Without an arrow the level is -1, so the name comes from columns 0 to 8.
		int level = pvmlString.indexOf(rightArrow);
		if (level > 0) {
			System.out.println("Found indent " + level);
		}
		if (pvmlString.length() > 1) {
			if (pvmlString.length() > 10) {
				pvmlName = pvmlString.substring(1 + level, 10 + level).trim();
			} else {
				pvmlName = " ";
			}
			if (pvmlString.length() > 34) {
				pvmlValue = pvmlString.substring(34, 39).trim();
			} else {
				pvmlValue = " ";
			}
			xmlString = "id=" + '"' + "I"+activeLink + '"'+ " " 
					+ "pvmlName=" + '"' + pvmlName + '"' + " "
					+ "pvmlValue=" + '"' + pvmlValue + '"' + " "
					+ "pvmlText=" + '"' + rawPVML + '"';
			xmlString = "<section1 " + xmlString + "/>";
		}
		if (pvmlHeader) {
			xmlString = "id=\"header\" pvmlText=" + '"' + rawPVML+ '"';
			xmlString = "<header " + xmlString + "/>";
		}

		return xmlString;
	}

	@SuppressWarnings("unused")
	private String getIndexValues(String pvmlString, String activeLink, String rawPVML) {
		String xmlString = "";
		String pvmlValue = "";
		String pvmlName = "";
		
		int level = pvmlString.indexOf(rightArrow);
		if (level > 0) {
			System.out.println("Found indent " + level);
		}

		if (pvmlString.length() > 1) {
			if (pvmlString.length() > 10) {
				pvmlName = pvmlString.substring(1 + level, 10 + level).trim();
			} else {
				pvmlName = " ";
			}
			if (pvmlString.length() > 34) {
				pvmlValue = pvmlString.substring(34, 39).trim();
			} else {
				pvmlValue = " ";
			}
			xmlString = "id=" + '"' + "I"+activeLink + '"'+ " " 
					+ "pvmlName=" + '"' + pvmlName + '"' + " "
					+ "pvmlValue=" + '"' + pvmlValue + '"' + " "
					+ "pvmlText=" + '"' + rawPVML + '"';
			xmlString = "<section1 " + xmlString + "/>";
		}
		if (pvmlHeader) {
			xmlString = "id=\"header\" pvmlText=" + '"' + rawPVML+ '"';
			xmlString = "<header " + xmlString + "/>";
		}

		return activeLink;
	}

	// Compress the format string to shorten it from formats,start=n,len=n to
	// just formats.
	// Define all possible formats in the order to be encountered, no matter how
	// many.
	private String makePositional(String longFormat) {
		// Missing start or len values default to "0", other missing values to empty, and labels
		// the method does not know are ignored. For example
		// "start=5|len=3|foreground=t|underline=true|activelink=E123" gives "5|3|t||true||E123".
		StringBuffer shortFormat = new StringBuffer();
		String[] styleElement = null;
		String[] pvmlAttribute = null;
		String stylelabel = null;
		String styleDelimiter = "[|]";
		Pattern delimiterPattern = Pattern.compile(styleDelimiter);
		String equalsDelimiter = "[=]";
		Pattern equalsPattern = Pattern.compile(equalsDelimiter);

		String start = "0";
		String length = "0";
		String foreground = "";
		String background = "";
		String underline = "";
		String bold = "";
		String activeLink = "";

		styleElement = delimiterPattern.split(longFormat);
		for (int j = 0; j < styleElement.length; j++) {
			pvmlAttribute = equalsPattern.split(styleElement[j]);
			stylelabel = pvmlAttribute[0];

			if (stylelabel.equalsIgnoreCase("start")) {
				start = pvmlAttribute[1];
			}
			if (stylelabel.equalsIgnoreCase("len")) {
				length = pvmlAttribute[1];
			}
			if (stylelabel.equalsIgnoreCase("foreground")) {
				foreground = pvmlAttribute[1];
			}
			if (stylelabel.equalsIgnoreCase("background")) {
				background = pvmlAttribute[1];
				// Background b and p are written as lb and lp.
				if (background.equals("b")) {
					background = "lb";
				}
				if (background.equals("p")) {
					background = "lp";
				}
			}
			if (stylelabel.equalsIgnoreCase("underline")) {
				underline = pvmlAttribute[1];
			}
			if (stylelabel.equalsIgnoreCase("bold")) {
				bold = pvmlAttribute[1];
			}
			if (stylelabel.equalsIgnoreCase("activelink")) {
				activeLink = pvmlAttribute[1];
			}
		}

		shortFormat.append(start);
		shortFormat.append("|");
		shortFormat.append(length);
		shortFormat.append("|");
		shortFormat.append(foreground);
		shortFormat.append("|");
		shortFormat.append(background);
		shortFormat.append("|");
		shortFormat.append(underline);
		shortFormat.append("|");
		shortFormat.append(bold);
		shortFormat.append("|");
		shortFormat.append(activeLink);

		return shortFormat.toString();
	}

	/**
	 * Display.getCurrent is null off the UI thread, so this must be called on the UI thread.
	 */
	private void showMessage(String msgtype, String title, String message) {
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message);
		} else {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
		}
	}

	/**
	 * Copies length bytes starting at offset from the mapped response and decodes them with the
	 * codePage preference charset. A decoding failure is printed and an empty string is returned.
	 */
	private String byteBufToString(int offset, int length, char codepage) {
		byte[] ba = new byte[length];
		ByteBuffer miniBuffer = ByteBuffer.wrap(ba);
		String sValue = new String();

		for (int j = 0; j < length; j++) {
			ba[j] = bbRespBuffer.get(offset + j);
		}
		
		Charset charset = Charset.forName(ApaPocPlugin.getDefault().getPreferenceStore().getString("codePage"));
		CharsetDecoder decoder = charset.newDecoder();
		CharBuffer cbuf = null;
		try {
			cbuf = decoder.decode(miniBuffer);
			sValue = cbuf.toString();
		} catch (Exception ex) {
			System.out.println("codepage error: " + ex);
		}

		return sValue;
	}
	
	/**
	 * Deletes the stored report files of each request in reqnums, marks the observation as having
	 * no reports, and records each request in the obsReports preference. Each entry must be a bare
	 * request number.
	 */
	public void runDeleteObsReports() {
		ApaPocPlugin.getDefault().getPreferenceStore().setValue("obsReports", "");

		// Add to an Eclipse Job instance for reportId async processing
		Job deleteJob = new Job(Messages.getString("ObservationReports.Job.Title.DeletingReports")) {
			public IStatus run(IProgressMonitor monitor) {
				int reqcnt = reqnums.size();
				int curreq = 0;
				int reqnum = 0;
				for (int i = 0; i < reqcnt; i++) {
					curreq++;
					// The whole entry must parse as an integer here, unlike download entries.
					reqnum = new Integer(reqnums.get(i)).intValue();
					monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Deleting")
							+ curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + reqcnt +
							Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + reqnums.get(i) + " ...", 100);
					
					try {
						File dir = new File(Platform.getLocation().toFile(),
								"apaReports" + File.separator
								+ ApaPocPlugin.getDefault().activeStc + File.separator
								+ reqnums.get(i) + File.separator
								+ Platform.getNL() + File.separator);
				    	// Only the files of the current locale's folder are deleted, and then the
				    	// folder itself. A missing folder gives null and is skipped.
				    	File[] files = dir.listFiles();        
	 
				    	if (files!=null) {
				    		//Delete report files
	    					for(int ii=0; ii<files.length; ii++) {
	    						files[ii].delete();     
	    					}
    						dir.delete();
				    	}
					} catch (Exception eFile) {
						System.out.println(eFile.toString());
					}
					
					// A request that is not in the observation list is only cleaned on disk.
					if (ApaPocPlugin.getDefault().observationId.indexOf(reqnum) >= 0) {
						obs = ApaPocPlugin.getDefault().observations
								.get(ApaPocPlugin.getDefault().observationId.indexOf(reqnum));
						obs.setReportsAvail(false);
					}

					// The preference is set after each request, so every deletion can be seen one
					// by one.
					ApaPocPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(i));
					
					monitor.worked(100);
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
				}
				monitor.done();
				return Status.OK_STATUS;
			}
		};

		deleteJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					;
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// An error dialog appears unless the session code is 0 or -99. The code
						// checked is whatever the session holds when the job ends, since no server
						// command runs here.
						if (!(ApaPocPlugin.getDefault().session.getReturnCode() == 0
								| ApaPocPlugin.getDefault().session.getReturnCode() == -99)) {
							showMessage("error",
									Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DeleteReports"),
									Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDeleteFor")
									+ obs.reqnum + Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDeleteFailed")
									+ ApaPocPlugin.getDefault().session.getReason());
							String logstr = "runDeleteObsReports" + ": Reports Delete for "
									+ obs.reqnum + " failed.  "
									+ ApaPocPlugin.getDefault().session.getReason();
							System.out.println("ObservationReports - " + logstr);
							log.debug(logstr);
							return;
						}
					}
				});
			}
		});

		deleteJob.schedule();
	}
	
	/**
	 * Utility to pad a String.
	 * 
	 * @param s
	 *            the input String
	 * @param n
	 *            the length to which the string should be padded
	 * @param c
	 *            the padding char
	 * @param paddingLeft
	 *            the flag whether to pad left (true) or pad right (false)
	 * @return String the padded String (or the String itself when it was longer
	 *         or equal to n chars)
	 */
	public static String padString(String s, int n, char c, boolean paddingLeft) {
		// For example padString("11F4", 8, '0', true) returns "000011F4". A string that is already
		// 8 characters or longer comes back unchanged, and an over-long one is not cut.
		int add = n - s.length();
		if (add <= 0) {
			return s;
		}
		StringBuffer str = new StringBuffer(s);
		char[] ch = new char[add];
		Arrays.fill(ch, c);
		if (paddingLeft) {
			str.insert(0, ch);
		} else {
			str.append(ch);
		}
		return str.toString();
	}
	
	/**
	 * Token entries are ';'-separated, with the STC in field 1, the request number in field 2 and
	 * the cookie in field 3. The first entry matching the active STC and reqnum gives the cookie;
	 * otherwise the default cookie is returned. If the token list cannot be read, the list stays
	 * empty and the default is returned.
	 */
	private String getCookie(String reqnum, IProgressMonitor monitor){
		String logstr = "";
		List<String> tokens = new ArrayList<String>();
		String[] cookieArr = null;
		String cookie = "";
		
		try {
			tokenslist.getTokensList(monitor);
			tokens = tokenslist.tokensList;
		} catch (Exception ex) {
			logstr = "getCookie Exception: " + ex;
			System.out.println("ObservationReports - " + logstr);
			log.error(logstr);
		}
		
		for (int i = 0; i < tokens.size(); i++) {
			cookieArr = tokens.get(i).split(";");
			if (cookieArr[1].equals(ApaPocPlugin.getDefault().activeStc) & cookieArr[2].equals(reqnum)) {
				cookie = cookieArr[3];
				return cookie;
			}
		}
		
		//Close the oldest observation report session to free up a cookie
		if (tokens.size() == maxCookies) {
			// Only the first token entry is closed, and only when the count equals maxCookies
			// exactly. With maxCookies 1 and one token for another request, that session is closed
			// first.
			cookieArr = tokens.get(0).split(";");
			runCloseObsReports(cookieArr[2], monitor);
		}
		
		return cookieDefault;
	}
	
	/**
	 * With "*" every token's session is closed. Otherwise only the first entry for sreqnum is
	 * closed, and the loop stops there. The command is sent only while the apaConnected preference
	 * is true, and the first error code stops the method, leaving that code in the session.
	 */
	public void runCloseObsReports(String sreqnum, IProgressMonitor monitor) {
		List<String> tokens = new ArrayList<String>();
		String[] cookieArr = null;
		String[] commandarr = null;
		String logstr = "";
		String reqnum = sreqnum;
		closereqnum = "";
		int curreq = 0;
		logstr = "runCloseObsReports: " + " Start ";
		System.out.println("ObservationReports - " + logstr);
		log.debug(logstr);
		
		try {
			tokenslist.getTokensList(monitor);
			tokens = tokenslist.tokensList;
		} catch (Exception ex) {
			logstr = "runCloseObsReports Exception: " + ex;
			System.out.println("ObservationReports - " + logstr);
			log.error(logstr);
			return;
		}
		
		for (int i = 0; i < tokens.size(); i++) {
			curreq++;
			cookieArr = tokens.get(i).split(";");
			closereqnum = cookieArr[2];
			closereqcookie = cookieArr[3];
			// The comparison is by string, so sreqnum must be formatted the same way as the
			// token's request field.
			if (reqnum.equals("*") | reqnum.equals(closereqnum)) {
				monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.Closing")
						+ curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + tokens.size() +
						Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + closereqnum + " ...");
				if (ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
					commandarr = new String[1];
					commandarr[0] = "CLOSEOBSREPORTS" + " " + closereqcookie;
					logstr = "runCloseObsReports: " + " Running " + commandarr[0] + " for reqnum " + closereqnum + ", cookie " + closereqcookie;
					System.out.println("ObservationReports - " + logstr);
					log.debug(logstr);
					
					ApaPocPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource") );

					// A command code between 1 and 999 is logged and stops the close. Codes of
					// 1000 or more fall through to checkResponse, which sets the final code.
					if (ApaPocPlugin.getDefault().session.getReturnCode() < 1000) {
						if (ApaPocPlugin.getDefault().session.getReturnCode() == 0) {
							//Proceed with successful close report command
						} else {
							logstr = "runCloseObsReports: " + " error RC - " + ApaPocPlugin.getDefault().session.getReturnCode();
							System.out.println("ObservationReports - " + logstr);
							log.error(logstr);
							return;
						}
					}
					
					ApaPocPlugin.getDefault().session.checkResponse();

					if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
						logstr = "runCloseObsReports: " + " error RC - " + ApaPocPlugin.getDefault().session.getReturnCode();
						System.out.println("ObservationReports - " + logstr);
						log.error(logstr);
						return;
					}
				}
				// For a single request only one session is closed, even if more than one token
				// names it.
				if (reqnum.equals(closereqnum)) {
					break;
				}
			}
		}
	}
	
	/**
	 * Writes cicsmassdsns to cicsmassdsns.txt as List.toString without the brackets, for example
	 * "A.B, C.D". getDsns reads it back by splitting on commas and trimming each entry. An empty
	 * list writes an empty file.
	 */
	private void persistDsns() {
		String logstr = "";
		String dsnsFName = "";
		String dsns = "";
		Writer outDsns = null;
		File dsnsFile = null;

		try {
			dsnsFName = 
				"apaReports" + File.separator
					+ ApaPocPlugin.getDefault().activeStc + File.separator
					+ obs.reqnum + File.separator
					+	Platform.getNL() + File.separator
					+ "cicsmassdsns" + ".txt";
			dsnsFile = new File(Platform.getLocation().toFile(), dsnsFName);
			dsnsFile.getParentFile().mkdirs(); // Create any missing parent directories
			outDsns = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(dsnsFile), "UTF-8"));
						
			if (cicsmassdsns.size() > 0) {
				dsns = cicsmassdsns.toString();
				dsns = dsns.replace("[", "");
				dsns = dsns.replace("]", "");
			}
			
			outDsns.write(dsns);
			outDsns.flush();
			outDsns.close();
			dsnsFile = null;
		} catch (UnsupportedEncodingException eUE) {
		} catch (IOException eIO) {
			logstr = "persistDsns: " + "Exception persisting Dsns " + dsnsFName
					+ ". " + eIO;
			System.out.println("ObservationReports " + logstr);
			log.error(logstr);
		}
	}
	
	/**
	 * Compares the persisted CICS DSNs with cicsmassdsns and returns the cookie to use. An empty
	 * current list takes the persisted list when the cookie is the default. A non-empty list that
	 * differs from the file, while a session is open, closes that session and returns the default
	 * cookie so new INPUTDSN cards are built.
	 */
	private String getDsns(String cookie, String sreqnum, IProgressMonitor monitor) {
		List<String> dsnslist = new ArrayList<String>();
		String dsns = "";
		String[] dsnsarr = null;
		
		//Read persisted CICS DSNs and compare to cicsmassdsns array
		String dsnsFName =
				"apaReports" + File.separator
					+ ApaPocPlugin.getDefault().activeStc + File.separator
					+ obs.reqnum + File.separator
					+	Platform.getNL() + File.separator
					+ "cicsmassdsns" + ".txt";
		File dsnsFile = new File(Platform.getLocation().toFile(), dsnsFName);
		// Only the first line of the file is read; without a file the persisted list stays empty.
		if (dsnsFile.exists()) {
			BufferedReader rddsns = null;
			try {
				rddsns = new BufferedReader(new InputStreamReader(
						new FileInputStream(dsnsFile.getAbsolutePath()), "UTF-8"));
						
				dsns = rddsns.readLine();
				if (dsns.length() > 0) {
					dsnsarr = dsns.split(",");
					for (int i = 0; i < dsnsarr.length; i++) {
						// Persisted list separates entries with ", "
						dsnslist.add(dsnsarr[i].trim());
					}
				}
				rddsns.close();
				dsnsFile = null;
			} catch (IOException eIO) {
			}
		}

		//If user selects CICS report prior to clicking Observation, initialize dsnslist with stored DSNs
		if (cicsmassdsns.size() <= 0) {
			//CICS reports selected before Observation; default to persisted DSNs
			if (cookie.equals(cookieDefault)) {
				// cicsmassdsns now refers to the list read from the file, so buildControlCards
				// adds INPUTDSN cards for those DSNs.
				cicsmassdsns = dsnslist;
			}
		} else if (!dsnslist.equals(cicsmassdsns) & !cookie.equals(cookieDefault)) {
			//Close CICS session to use refreshed DSNs
			runCloseObsReports(sreqnum, monitor);
			// With the default cookie, buildControlCards also adds the observation's own INPUTDSN
			// card for the new session.
			cookie = cookieDefault;
		}
		return cookie;
	}
}
