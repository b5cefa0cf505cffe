/*
 * Shows a logon dialog that collects a host address, port, SSL choice, user id and password, and
 * then logs on in a background job. The field values are seeded from the plugin preference store,
 * and okPressed validates them through the chk* methods. It copies the values into plain fields
 * and starts runLogonApaJob, which drives the shared plugin ApaSession through its steps: start
 * session, handshake, version check, START, SIGNON, host properties and STC list. When the job
 * ends, its done handler returns to the UI thread. There it saves preferences, then either shows
 * the error or moves on to STC selection or the update check before closing.
 */
package com.lanvovik.apapoc.dialogs;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaEncryptDecrypt;
import com.lanvovik.apapoc.internal.ApaSession;
import com.lanvovik.apapoc.internal.Constants;
import com.lanvovik.apapoc.models.StcModel;

import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The dialog stays open while the logon job runs and closes itself from the job's done handler or
 * from selectStc. The caller sees OK only after a successful logon followed by STC selection or an
 * update check.
 */
public class LogonDialog  extends Dialog {
	
	//--- create logger
	private Logger log = Logger.getLogger(this.getClass());

	//--- constants
	Constants constants = new Constants();
	
	//--- encrypt/decrypt
	ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt();

	//--- local variables
	Composite content;
	Group credentialcomp;
	Group logingroup;
	Group connectgroup;
	/**
	 * shell is the parent passed to the constructor, and message boxes and SelectStcDialog are
	 * parented to it. dialogshell is this dialog's own shell.
	 */
	Shell shell;
	Shell dialogshell;
	Button okButton;
	public Text connectionId;
	public Text connectionPsw;
	public Button savePsw;
	private Text cpuPort;
	private Text hostAddress;
	private Button sslConnection;
	/**
	 * Shared by chkComplete and the chk* methods: each check overwrites it with its result, and
	 * chkComplete shows it if it is non-empty.
	 */
	String errmsg="";
	
	//--- constants
	private static String HOSTADDRESS_LABEL = Messages.getString("LogonDialog.Label.HostAddress");
	private static String CPUPORT_LABEL = Messages.getString("LogonDialog.Label.HostPort");
	@SuppressWarnings("unused")
	private static String HIDECONNECT_LABEL = Messages.getString("LogonDialog.Label.HideConnect");
	private static String CONNECTIONID_LABEL = Messages.getString("LogonDialog.Label.Text.TsoId");
	private static String CONNECTIONPSW_LABEL  = Messages.getString("LogonDialog.Label.Text.TsoPassword");
	private static String SAVEPSW_LABEL  = Messages.getString("LogonDialog.Label.Text.SavePassword");
	/**
	 * okPressed fills these copies of the widget values so the background job never reads SWT
	 * widgets, which may only be touched on the UI thread.
	 */
	String shostAddress="";
	String scpuPort="";
	String decodedPsw="";
	boolean sslConnect = false;
	String sslTrustStore = "";
	String sslTrustStorePsw = "";
	/**
	 * Set true when OK passes validation and a logon job is started, and set false again by the
	 * job's done handler. While it is true, further OK presses are ignored, so two logon jobs
	 * cannot run at once.
	 */
	boolean buttonclicked=false;
	/**
	 * Holds the current logon job so cancelPressed can cancel it. cancelPressed sets it back to
	 * null, and runLogonApaJob replaces it on each start.
	 */
	Job jobLogon;
	
	//-- variables to hold zos listener version information
	String compatgui_version = "";
	/**
	 * These fields are filled by chkCOMPATGUI while the job runs. The done handler and
	 * chkUpdatesAvailable read them on the UI thread. They stay empty if the server's version
	 * strings could not be parsed.
	 */
	String compatgui_build = "";
	String dlgui_version = "";
	String dlgui_fixpack = "";
	String zOS_dlgui = "";

	//--- font size
	private Integer fontSize;
	private long fontDataHeight;
	
	//--- default shell size
	int shellw = 380;
	/**
	 * These are default pixel sizes, multiplied by setLargeFontSizes before the widgets are built.
	 * shellw feeds the content width hint and cpuPortw feeds the port field width.
	 */
	int shellh = 390;
	int shellx = 420;
	int shelly = 235;
    int shellhcw = 380;
    int shellhch = 200;
	int connectgroupw = 250;
    int hostAddressw  = 150;
    int cpuPortw  = 60;
	int connectionIdw = 80;
	int connectionPsww = 80;
	
	String OSenv = "";

	/**
	 * The parent shell is kept for later message boxes and child dialogs, which are opened after
	 * this dialog may already be closing.
	 */
	public LogonDialog(Shell parentShell) {
		super(parentShell);
		shell = parentShell;
	}

	//-------------------------------------------------------- configureShell  []>-
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		//--- set title
		newShell.setText(Messages.getString("LogonDialog.ShellTitle"));
		
		//--- set location
		newShell.setLocation(shellx, shelly);
		
		//--- get and set font sizes if needed
		OSenv = System.getProperty("os.name").toLowerCase();
		// On Windows the real height of the shell font is used. Elsewhere FONT_LARGE is assumed,
		// so on those systems the dialog is scaled whenever FONT_LARGE exceeds FONT_NORMAL. JFace
		// calls configureShell before createDialogArea, so the scaled widths are in place before
		// any widget reads them.
		if (OSenv.startsWith("windows")) {
			fontSize = newShell.getFont().getFontData()[0].getHeight();
		}else {
			fontSize = constants.FONT_LARGE;
		}
		if (fontSize > constants.FONT_NORMAL) {setLargeFontSizes();}
	}
		
	//----------------------------------------------------- createDialogArea  []>-
	protected Control createDialogArea(Composite parent) {
		// The parent's layout is cast to GridLayout and widened to two columns. The groups and the
		// button composite added later each span both columns.
		dialogshell = parent.getShell();
		content = parent;
		((GridLayout)content.getLayout()).numColumns = 2;
		//--- create content for dialog shell
		GridData gd2 = new GridData(SWT.BEGINNING, SWT.FILL, true, true, 2, 1);
		// The content width is tied to the shell width minus a margin. For example, 380 gives 355,
		// and after 1.25 scaling 475 gives 450.
		gd2.widthHint = shellw-25;
		content.setLayoutData(gd2);

		//--- connect group
		connectgroup = new Group(content, SWT.NONE);
		connectgroup.setText(Messages.getString("LogonDialog.GroupLabel.ConnectionSettings"));
		connectgroup.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));
		connectgroup.setLayout(new GridLayout(3, false));

		//--- host address label
		Label hostAddressLabel = new Label(connectgroup, SWT.NONE);
		hostAddressLabel.setText(HOSTADDRESS_LABEL+": ");
		GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		hostAddressLabel.setLayoutData(gd);

		//--- host address
		hostAddress = new Text(connectgroup, SWT.BORDER);
		// Host, port, SSL flag and user id start from the preference store, which the done handler
		// updates after the first successful logon.
		hostAddress.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("hostAddress"));
		gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		hostAddress.setLayoutData(gd);
		hostAddress.addKeyListener(new KeyListener () {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		hostAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				hostAddress.setText(hostAddress.getText());
			}
		});
		
		//--- cpuport label
		Label cpuPortLabel = new Label(connectgroup, SWT.NONE);
		cpuPortLabel.setText(CPUPORT_LABEL+": ");
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		cpuPortLabel.setLayoutData(gd);
		
		//--- cpuport
		cpuPort = new Text(connectgroup, SWT.BORDER | SWT.SINGLE);
		cpuPort.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("cpuPortPreference"));
		// At most five characters, so any value that parses as an integer fits in an int. For
		// example, the largest is 99999.
		cpuPort.setTextLimit(5);
		cpuPort.addKeyListener(new KeyListener () {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		cpuPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				cpuPort.setText(cpuPort.getText());
			}
		});
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		gd.widthHint = this.cpuPortw;
		cpuPort.setLayoutData(gd);
		
		//--- secure connection
		sslConnection = new Button(connectgroup,  SWT.CHECK);
		sslConnection.setText(Messages.getString("LogonDialog.Checkbox.SslConnection"));
		// The SSL choice is only read when OK is pressed, where it becomes sslConnect for
		// ApaSession.setSsl.
		sslConnection.setSelection(ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("sslConnection"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.horizontalIndent = 5;
		sslConnection.setLayoutData(gd);
		sslConnection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}    
		});
		
		//--- credential group
		credentialcomp = new Group(content, SWT.NONE);
		credentialcomp.setText(Messages.getString("LogonDialog.GroupLabel.CredentialSettings"));
		credentialcomp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		credentialcomp.setLayout(new GridLayout(2, false));

		//--- tsoid label
		Label connectionIdLabel = new Label(credentialcomp, SWT.NONE);
		connectionIdLabel.setText(CONNECTIONID_LABEL+": ");
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		connectionIdLabel.setLayoutData(gd);
	
		//--- tsoid
		connectionId = new Text(credentialcomp, SWT.BORDER);
		connectionId.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId"));
		// The user id is limited to eight characters.
		connectionId.setTextLimit(8);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		connectionId.setLayoutData(gd);
		connectionId.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				connectionId.setText(connectionId.getText());
				// Save-password stays available when no user id is stored yet, or when the typed
				// id matches the stored one ignoring case and surrounding blanks. For example,
				// stored "USER1" and typed " user1 " match.
				if (ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId").length() <= 0 |
					connectionId.getText().trim().equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId"))) {
					savePsw.setEnabled(true);
				}else {
					// When a different id is typed, the stored password must not follow it. The
					// field is emptied, and saving is unchecked and disabled.
					connectionPsw.setText("");
				    savePsw.setSelection(false);
				    savePsw.setEnabled(false);
				}
			}
		});
		connectionId.addKeyListener(new KeyListener () {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		
		//--- tsopassword label
		Label connectionPswLabel = new Label(credentialcomp, SWT.NONE);
		connectionPswLabel.setText(CONNECTIONPSW_LABEL+": ");
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		connectionPswLabel.setLayoutData(gd);
		
		//--- tsopassword
		connectionPsw = new Text(credentialcomp, SWT.BORDER);
		// With a remembered id, the cursor starts in the password field.
		if (connectionId.getText().length() > 0) {
			connectionPsw.setFocus();
		}
		
		//--- decode preference stored password
		try {
			// A stored password is decrypted into the field. If decryption throws, the error is
			// logged and the field stays empty, so the user must type the password.
			if (ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionPsw").length() > 0) {
				connectionPsw.setText(ApaEncryptDecrypt.apaDecrypt(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionPsw")));
			}
		}catch(Exception ex) {
			String logstr = "createDialog: Error decoding password: "+ex;
			System.out.println("LogonDialog - "+logstr);
			log.error(logstr);
			ex.printStackTrace();
		}
		
		connectionPsw.setEchoChar('*');
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		connectionPsw.setLayoutData(gd);
		connectionPsw.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				connectionPsw.setText(connectionPsw.getText());
				// Same id rule as the user id field, plus a non-empty password. Leaving the field
				// empty always unchecks and disables saving.
				if ((ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId").length() <= 0 |
					 connectionId.getText().trim().equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId"))) 
					 & connectionPsw.getText().length() > 0){
					savePsw.setEnabled(true);
				}else {
					savePsw.setSelection(false);
					savePsw.setEnabled(false);
				}
			}
		});
		connectionPsw.addKeyListener(new KeyListener () {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				// The rule is applied again on every key release, so the checkbox follows the
				// password as it is typed and not only when focus leaves.
				if ((ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId").length() <= 0 |
						connectionId.getText().trim().equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId"))) 
						& connectionPsw.getText().length() > 0){
						savePsw.setEnabled(true);
					}else {
						savePsw.setSelection(false);
						savePsw.setEnabled(false);
					}
			}
		});
	
		//--- create spacer label
	    Label spacer2 = new Label(credentialcomp, SWT.NONE);
	    spacer2.setText("");
		gd2 = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		gd2.heightHint = 5;
	    spacer2.setLayoutData(gd2);
	    
		//--- save tsopassword
		savePsw = new Button(credentialcomp, SWT.CHECK);
		savePsw.setText(SAVEPSW_LABEL);
		// At start, the checkbox is checked only when a password is already stored and the shown
		// id equals the stored id ignoring case. Otherwise it is unchecked and disabled until the
		// listeners enable it.
		if (ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionPsw").length() > 0 &
			connectionId.getText().trim().equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId")) ) {
			savePsw.setSelection(true);
			savePsw.setEnabled(true);
		}else {
			savePsw.setSelection(false);
			savePsw.setEnabled(false);
		}
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		gd.horizontalIndent = 5;
		savePsw.setLayoutData(gd);

		// Lays out the new children without flushing cached sizes.
		content.layout(false);
		
		return parent;
	}

	//--------------------------------------------- createButtonsForButtonBar  []>-
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK and Cancel buttons go into a two-column composite inside content, placed
		// bottom-right under the groups, instead of into the bar parent passed in.
		Composite client = new Composite(content, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		
		GridData gd = new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 2, 1);
		client.setLayoutData(gd);
		client.setLayout(layout);
	
		okButton = createButton(client, IDialogConstants.OK_ID, Messages.getString("LogonDialog.Button.Text.Ok"), true);
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("LogonDialog.Button.Text.Cancel"), false);

		// A fresh button bar starts with no logon pending.
		buttonclicked=false;
		
		content.layout(false);
	}

	//----------------------------------------------------------- okPressed  []>-
    @Override
    public void okPressed() {
		//--- a press while the logon is pending is absorbed
		if (buttonclicked) {
			return;
		}else {
		    //--- check complete
	    	if (chkComplete()) {
		    	// Setting the flag here, before the job is created, blocks a second OK press
		    	// during the short time before the job exists.
		    	buttonclicked=true;
				// The host and port are upper-cased. The password is kept exactly as typed, and
				// the trimmed user id goes into the plugin's tsoid, where the job and later code
				// read it.
				shostAddress = hostAddress.getText().toUpperCase();
				scpuPort = cpuPort.getText().toUpperCase();
				decodedPsw = connectionPsw.getText();
				ApaPocPlugin.getDefault().tsoid = connectionId.getText().trim();
				
				//--- ssl connection variables
				sslConnect = sslConnection.getSelection();
				sslTrustStore = ApaPocPlugin.getDefault().getPreferenceStore().getString("sslKeystore");
				// The keystore passphrase is decrypted from preferences. If that throws, the
				// failure is logged and sslTrustStorePsw keeps its previous value, empty on a
				// first attempt, and the logon still runs.
				try {
					sslTrustStorePsw = 
							ApaEncryptDecrypt.apaDecrypt(
									ApaPocPlugin.getDefault().getPreferenceStore().getString("sslKeystorePass"));
				} catch (Exception ex) {
					String logstr = "okPressed: Error decoding keystore passphrase: "+ex;
					System.out.println("LogonDialog: "+logstr);
					log.error(logstr);
					ex.printStackTrace();
				}
							
				//--- run logon job
				runLogonApaJob();
			} //-- end if complete
		}
	}

	//-------------------------------------------------------- cancelPressed  []>-
    @Override
    public void cancelPressed() {
		//--- a press after the dialog was cancelled only resets the flag
		if (buttonclicked && jobLogon == null) {
			buttonclicked=false;
		}else {
			// Marks the dialog as cancelled, cancels any running logon job and closes. The done
			// handler still runs after the cancel, which is why it checks getShell for null.
			buttonclicked=true;
			setReturnCode(CANCEL);
			if (jobLogon != null) {
				jobLogon.cancel();
				jobLogon = null;
			}
			close();
			super.cancelPressed();
		}

	}
	
	//------------------------------------------------- setLargeFontSizes  []>-
	private void setLargeFontSizes() {
		// The multiplier is 1.25, or 1.4 when the font is larger than FONT_LARGE or fontDataHeight
		// is below -15. For example, with 1.25 shellw 380 becomes 475 and shellh 390 becomes 487,
		// since the cast truncates 487.5.
		double lgsize = 0;
		double sizemult = 1.25;
		if (fontSize > constants.FONT_LARGE |
			fontDataHeight < -15) {sizemult = 1.4;}
			
		//--- shell
		lgsize = shellw * sizemult;
		shellw = (int) lgsize;
		lgsize = shellh * sizemult;
		shellh = (int) lgsize;
		
		//--- shell host error
		lgsize = shellhcw * sizemult;
		shellhcw = (int) lgsize;
		lgsize = shellhch * sizemult;
		shellhch = (int) lgsize;

		//--- host group label
		lgsize = connectgroupw * sizemult;
		connectgroupw = (int) lgsize;
		lgsize = hostAddressw * sizemult;
		hostAddressw  = (int) lgsize;
		lgsize = cpuPortw * sizemult;
		cpuPortw  = (int) lgsize;

		//--- credential groups
		lgsize = connectionIdw * sizemult;
		connectionIdw = (int) lgsize;
		lgsize = connectionPsww * sizemult;
		connectionPsww = (int) lgsize;
	}

 //------------------------------------------------------------- chkComplete  []>-
	public boolean chkComplete() {
		//--- initialize
		boolean isComplete = true;
		// Clearing the message first matters: chkMandatory returns the current errmsg when its
		// value is present, so that result is empty only because of this reset.
		errmsg = "";
		
		//--- chk host name
		if (!chkHostAddress()) {
			// The checks run in order host, port, id, password and stop at the first failure, so
			// at most one message is shown per OK press.
			isComplete = false;
		} else if (!chkCpuPort()) {
			isComplete = false;
		} else if (!chkConnectionId()) {
			isComplete = false;
		} else if (!chkConnectionPsw()) {
			isComplete = false;
		} 
		
		//--- show message
		if (errmsg.length()>0){
			// One error box with the single failing check's message, and the dialog stays open for
			// correction.
			showMessage("error", 
					Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ZosLogon"), 
					errmsg);
		}
		
		return isComplete;
	}

	//-------------------------------------------------------------- chkHostAddress []>-
	private boolean chkHostAddress() {
		//--- initialize
		boolean isValid = true;
		
		//--- get host name
		String prophost = hostAddress.getText().trim();
		// The host is checked only for presence after trimming. Its form is not validated here.
		errmsg = chkMandatory ( prophost, HOSTADDRESS_LABEL);
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}

	//-------------------------------------------------------------- chkCpuPort  []>-
	private boolean chkCpuPort() {
		//--- initialize
		boolean isValid = true;
		
		//--- get property
		String cpuport = cpuPort.getText().trim();
		errmsg = chkMandatory ( cpuport, CPUPORT_LABEL);
		if (errmsg.length() <= 0) {
			// The numeric check runs only when the port is present, so an empty port gives the
			// mandatory message, not the not-numeric one.
			errmsg = chkInteger (cpuport, CPUPORT_LABEL);
		}
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}
 
	//---------------------------------------------------------- chkConnectionId  []>-
	private boolean chkConnectionId() {
		//--- initialize
		boolean isValid = true;
		
		//--- get property
		errmsg = chkMandatory ( connectionId.getText().trim(), CONNECTIONID_LABEL);
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}
	
	//--------------------------------------------------------- chkConnectionPsw  []>-
	private boolean chkConnectionPsw() {
		//--- initialize
		boolean isValid = true;
		
		//--- get property
		errmsg = chkMandatory ( connectionPsw.getText(), CONNECTIONPSW_LABEL);
		// Unlike the id and host, the password is not trimmed, so a password made only of spaces
		// counts as present.
		if (errmsg.length() > 0) {
			isValid = false;
		}
	
		return isValid;
	}

	//--------------------------------------------------------------- chkMandatory  []>-
	private String chkMandatory(String val, String varname) {
		// An empty value sets the shared errmsg to the mandatory text followed by the label.
		// Otherwise errmsg is returned as it stands.
		if (val.length() <= 0) {
		   errmsg = Messages.getString("LogonDialog.ErrorMessage.Mandatory")+varname;
		}
		return errmsg;
	}

	//-------------------------------------------------------------- chkInteger  []>-
	private String chkInteger(String val, String varname) {
		// This local errmsg hides the field, so this method only returns its message, and
		// chkCpuPort stores it.
		Integer ival = 0;
		String errmsg = "";
		//--- test numeric
		try{
			// Parsing is done in base 10. For example, "80a" or " 8" fails here and returns the
			// label followed by the not-numeric text.
			ival = (new Integer(val)).intValue();
		} catch( NumberFormatException e) { 
			errmsg = varname +Messages.getString("LogonDialog.chkInteger.NotNumeric");
			return errmsg;
		}			
		
		//--- chk low value
		if (ival <= 0) {
			// Zero and negatives are rejected. For example, "0" and "-1" give the too-small
			// message, while "8080" returns an empty string.
			errmsg = varname+Messages.getString("LogonDialog.chkInteger.ValueTooSmall");
		} else {
			return errmsg;
		}
		return errmsg;
	}

	//------------------------------------------------------------ showMessage []>-
	private void showMessage ( String msgtype, String title, String message ) {
	
		// The type match ignores case. Any type other than "error" shows an information box,
		// parented to the dialog's parent shell.
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(shell, title, message);
		}else {
			MessageDialog.openInformation(shell, title, message);
		}
	}

	//-------------------------------------------------------------------------------
	// Specify shell style bits
	//-------------------------------------------------------------------------------
	public int getShellStyle() {
		//--- system modal, resizable dialog with minimize and maximize
		return SWT.SYSTEM_MODAL | SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE;
	}

   //----------------------------------------------------------------- runLogonApaJob -
    public void runLogonApaJob( )  {

    	jobLogon = null;
    	// The job runs off the UI thread and reads only the copies filled by okPressed. Each step
    	// either reports progress or returns CANCEL_STATUS, which skips every later step.
    	jobLogon = new Job(Messages.getString("LogonDialog.Job.Title.ZosLogon")) {
   		    
    		int jobrc = 0;
    		
	        @Override
	        public IStatus run(IProgressMonitor monitor) {
	        	logMessage('D',"**********");
	        	logMessage('D',"runLogonApaJob:  Logging on to z/os started "+constants.yyyymmddhhmmss.format(new Date()));

				//--- initialize progress monitoring
	        	monitor.beginTask(Messages.getString("LogonDialog.Job.Monitor.ApaConnection"),100);

	        	//------------------------------------------------------ start APA session
	        	if (ApaPocPlugin.getDefault().session == null) {
	        		// The plugin's session is created once and reused by later logons.
	        		ApaPocPlugin.getDefault().session = new ApaSession();
				}
				monitor.subTask(Messages.getString("LogonDialog.Job.Monitor.StartApaSession"));
				// scpuPort has already passed chkInteger, so this parse gets a positive integer.
				int iPortNum = new Integer(scpuPort);
				logMessage('D',"runLogonApaJob:  SSL Connection: "+sslConnect);
				logMessage('D',"runLogonApaJob:  SSL Keystore:   "+sslTrustStore);
				logMessage('D',"runLogonApaJob:  SSL Passkey:    "+(sslTrustStorePsw.length() > 0 ? "********" : ""));
				// SSL settings must be applied before startSession opens the connection.
				ApaPocPlugin.getDefault().session.setSsl(sslConnect, sslTrustStore, sslTrustStorePsw);
				logMessage('D',"runLogonApaJob:  Start APA Session, "+shostAddress+", "+iPortNum);
				int rc = ApaPocPlugin.getDefault().session.startSession(shostAddress,iPortNum);
				ApaPocPlugin.getDefault().session.checkResponse();
		    	// Failure is read from the session's return code after checkResponse, not from rc.
		    	if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
		    		return Status.CANCEL_STATUS;
				}else{
					monitor.worked(20);
                    // On success, the plugin records the connected host and port and sets
                    // firstTake to 1.
                    ApaPocPlugin.getDefault().firstTake = 1;
					ApaPocPlugin.getDefault().connaddr = shostAddress;
					ApaPocPlugin.getDefault().connport = scpuPort;
				}

	        	//------------------------------------------------------ send apagui version to server
				String command;
				logMessage('I',"runLogonApaJob:  Sending z/OS Listener version: "+ApaPocPlugin.getDefault().formatted_apaGUI_version+","+ApaPocPlugin.getDefault().formatted_apaGUI_fixpack);
				// The handshake sends the client's formatted version and fixpack, separated by a
				// comma, after the word HANDSHAKE. Only an rc above 1000 stops the job at this
				// step.
				command = "HANDSHAKE" + " "+ApaPocPlugin.getDefault().formatted_apaGUI_version+","+ApaPocPlugin.getDefault().formatted_apaGUI_fixpack;
				logMessage('D',"runLogonApaJob:  Running SENDHANDSHAKE: "+command);
				rc = ApaPocPlugin.getDefault().session.sendSystemMessage(command,'A');

				//--- on unexpected condition
		    	ApaPocPlugin.getDefault().session.checkResponse();
	    		if (rc > 1000) {
	    			return Status.CANCEL_STATUS;
	    		}

	    		//--- perform compatgui server release restrictions
				chkCOMPATGUI();
				
				//--- test session response after the version check
				ApaPocPlugin.getDefault().session.checkResponse();
		    	// This check runs after chkCOMPATGUI, whose outcome may be recorded on the session
		    	// as RC_HOST_NEWER.
		    	if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
		    		return Status.CANCEL_STATUS;
				}else{
					monitor.worked(10);
				}
				
		    	//-------------------------------------------------------- start zos subtask
				//--- start ws_fe_serversubtask task
				command = "START 0001,WS_FE_ServerSubTask"+","+ApaPocPlugin.getDefault().tsoid+","+decodedPsw;
				// The printed and logged text stops at the last comma of the command. The password
				// is appended after a comma, following the user id.
				System.out.println( "Running "+command.substring(0, command.lastIndexOf(",")));
				logMessage('D',"runLogonApaJob:  Running START: "+command.substring(0, command.lastIndexOf(",")));
				
				rc = ApaPocPlugin.getDefault().session.sendSystemMessage(command,'E');
				
				//--- stop on system message failure
				if (rc == ApaSession.RC_SYSTEM_MESSAGE_FAILED) {
			    		// A failed send stops the job at once, before any response is checked.
			    		return Status.CANCEL_STATUS;
				}

				//--- test session response
		    	ApaPocPlugin.getDefault().session.checkResponse();
		    	if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
		    		return Status.CANCEL_STATUS;
				}else{
					monitor.worked(10);
				}
				
				//-------------------------------------------------------- register userid
				//--- register user and source
				monitor.subTask(Messages.getString("LogonDialog.Job.Monitor.GetActiveStc"));
				command = "SIGNON" + " " +ApaPocPlugin.getDefault().tsoid;
				logMessage('D',"runLogonApaJob:  Running SIGNON: "+command);
				// SIGNON is sent with the user id, along with the apaSource preference. Any
				// positive return code after the response check stops the job.
				ApaPocPlugin.getDefault().session.doCmdResp(command, ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
				ApaPocPlugin.getDefault().session.checkResponse();
				rc = ApaPocPlugin.getDefault().session.getReturnCode();
			
				monitor.worked(20);
			
				//--- test return code
				if (rc > 0) {
					return Status.CANCEL_STATUS;
				}
				
				//-------------------------------------------------------- chk Host system level
				monitor.subTask(Messages.getString("LogonDialog.Job.SubTask.GetHostProperties"));
				// The host properties and STC model are fetched through the plugin. Their outcome
				// is read from getDoCmdRespRc rather than getReturnCode.
				ApaPocPlugin.getDefault().getHostProperties(monitor);
				
				//--- check for response
		    	rc = ApaPocPlugin.getDefault().session.getDoCmdRespRc();
		    	if (rc > 0) {
		    		return Status.CANCEL_STATUS;
		    	}else {
					monitor.worked(10);
		    	}
		    	monitor.subTask("");

		    	//-------------------------------------------------------- populate stc selection values
		    	ApaPocPlugin.getDefault().getStcModel(monitor);
		
		    	//--- check for response
		    	rc = ApaPocPlugin.getDefault().session.getDoCmdRespRc();
		    	// A positive rc from the STC fetch ends the job before the success log.
		    	if (rc > 0) {
		    		return Status.CANCEL_STATUS;
		    	}else {
					monitor.worked(20);
		    	}
	        	
		    	//-------------------------------------------------------- end normal
				logMessage('D',"runLogonApaJob:  Successful logon to z/os  TSO ID:"+ApaPocPlugin.getDefault().tsoid+"  IP:"+ApaPocPlugin.getDefault().getPreferenceStore().getString("hostAddress")+" PORT:"+ApaPocPlugin.getDefault().getPreferenceStore().getString("cpuPortPreference") );
	            // The success log shows the host and port from preferences. On a first logon those
	            // are saved only later, in the done handler.
	            return Status.OK_STATUS;
	        }

    	};
        // The done handler runs for success, failure and cancel alike. The dialog's next step is
        // decided by the session return code, not by the job result.
        jobLogon.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if(event.getResult().isOK()) {
                    System.out.println("Logon Job completed successfully");
                  } else {
                    System.out.println("Logon Job cancelled");
                  }
                // Widgets and preferences are handled in asyncExec because done is called on the
                // job's worker thread, and SWT widgets may only be used on the UI thread.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        //--- reset button flags
                    	buttonclicked=false;
                    	//--- a cancelled logon has closed the dialog: nothing is left to show
                    	if (getShell() == null) return;

                    	//--- test session completion
                    	if ( ApaPocPlugin.getDefault().session.getReturnCode() == 0) {         
                           	//--- save connection info
                    		if (ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId").length() <= 0) {
                    		   // Host, port and id are written only when no id is stored yet, so a
                    		   // later logon with different values does not overwrite them.
                    		   ApaPocPlugin.getDefault().getPreferenceStore().setValue("hostAddress", shostAddress);
                    		   ApaPocPlugin.getDefault().getPreferenceStore().setValue("cpuPortPreference" , scpuPort);
                    		   ApaPocPlugin.getDefault().getPreferenceStore().setValue("connectionId", connectionId.getText().trim());
                    		}
                    		// A checked box stores the encrypted password. If encryption throws,
                    		// the failure is logged and the previously stored value stays.
                    		if (savePsw.getSelection()) {
	                    		try {
	                    		   String encodedPsw = new String(ApaEncryptDecrypt.apaEncrypt(connectionPsw.getText()));
	                    		   ApaPocPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", encodedPsw);
	                    		}catch (Exception ex) {
	                				logMessage('E',"runLogonApaJob: Error encoding password - "+ex);
	            					ex.printStackTrace();
	                    		}
                    		}else {
                               	// An unchecked box clears the stored password only when the
                               	// logged-on id is the stored one, so another id cannot clear it.
                               	if (connectionId.getText().trim().equalsIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId"))) {
	                    		    ApaPocPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", "");
                               	}
                            }
                    		
                    		// Without a saved STC, selectStc asks for one. Otherwise the update
                    		// check runs and the dialog closes with OK.
                    		if (ApaPocPlugin.getDefault().getPreferenceStore().getString("connectStc").length() <= 0) {
                    			selectStc();
                    		}else {
                    			chkUpdatesAvailable();
                    	        setReturnCode(LogonDialog.OK);
                                close();
                    		}
                    	}else {
                    		logMessage('E',"runLogonApaJob:  error RC - "+ApaPocPlugin.getDefault().session.getReason());
                    		// The session's reason text is the message shown, after it is logged
                    		// at error level.
                    		String message = ApaPocPlugin.getDefault().session.getReason();
                    		// RC_HOST_NEWER is set by chkCOMPATGUI when the server's COMPATGUI level
                    		// is newer than this client. Only then does the reason text get its
                    		// "<version>" placeholder filled in.
                    		if (ApaPocPlugin.getDefault().session.doCmdResp_rc == ApaSession.RC_HOST_NEWER) {
                    			//--- insert the z/OS compatible version into the message
                				String version  = stripChar( compatgui_version.substring(0,3), '0');
                				String release  = stripChar( compatgui_version.substring(3,6), '0');
                				String modlevel = stripChar( compatgui_version.substring(6,9), '0');
                				String fixpack  = stripChar( compatgui_build.substring(0,5), '0');
            					String formatted_version = String.format("%s.%s.%s.%s",version,release,modlevel,fixpack);
            					message = message.replace("<version>", formatted_version);
                    		}
                     		showMessage("error", 
                                        Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ConnectionFailed"), 
                    				    message);
                    		// After an error the dialog stays open with the cursor in the password
                    		// field, and the flag reset above lets OK start a new attempt.
                    		connectionPsw.setFocus();
                    	}
                         
                    }
                });
              }
            });
        // The workspace-root rule keeps this job from running at the same time as other jobs
        // holding a conflicting workspace rule.
        jobLogon.setRule(ResourcesPlugin.getWorkspace().getRoot());
	    jobLogon.schedule();
    } // end runLogonApaJob
    
    //-------------------------------------------------------------- selectStc  []>-
	public boolean selectStc() {
		//--- initialize
		boolean isValid = true;
		// This local errmsg hides the field, so validation messages are untouched.
		String errmsg = "";
		
		//--- if no stcs then show an error
		StcModel stc = ApaPocPlugin.getDefault().getStcModel();
		// With no STC model, the error is shown and this dialog stays open.
		if (stc == null) {
			errmsg = Messages.getString("LogonDialog.chkStcList.NoStcs");
			logMessage('E',"selectStc:  "+ errmsg);
			showMessage("error", 
					Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ConnectionFailed"), 
					errmsg);
		}else {
			// The STC choice is opened on the parent shell, and this dialog then closes with OK.
			// Both branches return true.
			SelectStcDialog dialog = new SelectStcDialog(shell.getShell());
			dialog.open();
	        setReturnCode(LogonDialog.OK);
			close();
			
		}
 	    return isValid;			
	}

	/**
	 * Called from the job thread right after the handshake. It reads COMPATGUI and DLGUI from the
	 * session, keeps their parts in fields, and compares them with the client's formatted version
	 * and fixpack.
	 */
	public void chkCOMPATGUI() {
		try {
			//--- parse retured version information
			String compatgui = ApaPocPlugin.getDefault().session.COMPATGUI.substring(1, ApaPocPlugin.getDefault().session.COMPATGUI.length()-1);
			// The first and last characters of COMPATGUI are dropped, then the rest is split on
			// commas. The first token is the version and the second is the build.
			StringTokenizer st = new StringTokenizer(compatgui,",");
			compatgui_version = st.nextToken();
			compatgui_build = st.nextToken();
			String zOS_compatgui = compatgui_version+"."+compatgui_build;

			//--- parse retured version information
			String dlgui = ApaPocPlugin.getDefault().session.DLGUI.substring(1, ApaPocPlugin.getDefault().session.DLGUI.length()-1);
			st = new StringTokenizer(dlgui,",");
			dlgui_version = st.nextToken();
			dlgui_fixpack = st.nextToken();
			// Both combined strings take the form version.part, the same form as
			// formatted_apaGUI_versionfixpack, so they can be compared as strings.
			zOS_dlgui = dlgui_version+"."+dlgui_fixpack;

			//--- perform gui version checking
			if (zOS_compatgui.compareToIgnoreCase(ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack) == 0 ) {
				logMessage('D',"chkCOMPATGUI:  "
						+ "zOS COMPATGUI ("+zOS_compatgui+") = APAGUI ("+ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack+")  :  versions match"
						);
				return;
			}else if (zOS_compatgui.compareToIgnoreCase(ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack) < 0 ) {
				// compareToIgnoreCase compares character by character, not numerically. An older
				// server level is only logged: at error level when DLGUI is also older than the
				// client, and otherwise at debug.
				if (zOS_dlgui.compareToIgnoreCase(ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack) < 0) {
					logMessage('E',"chkCOMPATGUI:  "
							+ "zOS COMPATGUI ("+zOS_compatgui+") AND DLGUI ("+zOS_dlgui+") < APAGUI ("+ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  "
							+ "APAGUI is newer version than z/OS. " 
							);
				}else {
					logMessage('D',"chkCOMPATGUI:  "
						+ "zOS COMPATGUI ("+zOS_compatgui+") < APAGUI ("+ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  "
						+ "COMPATGUI is older version ... compatible release, download is not required"
						);
				}
			}else if (zOS_compatgui.compareToIgnoreCase(ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack) > 0 ) {
				// Recording RC_HOST_NEWER here does not stop the job by itself. The logon's done
				// handler reads it to build the error message.
				ApaPocPlugin.getDefault().session.doCmdResp_rc = ApaSession.RC_HOST_NEWER;
				logMessage('E',"chkCOMPATGUI:  "
						+ "zOS COMPATGUI ("+zOS_compatgui+") > APAGUI ("+ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  "
						+ "1008 - COMPATGUI is newer version ... ERROR, unsupported APA/GUI Release, download new product"
						);
			}
		}catch(Exception e) {
			//--- version information could not be parsed
		}
		
		// Any exception, such as a missing token or a value too short to trim, is swallowed. The
		// fields keep what was parsed up to that point, and no return code is set.
		return;
	}

	
	//------------------------------------------------- chkUpdatesAvailable  []>-
	public void chkUpdatesAvailable() {
		// The update check runs only when the autoUpdates preference is on.
		if (!ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("autoUpdates")) {
			return;
		}
		//--- check for updates
		if (zOS_dlgui.compareToIgnoreCase(ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack) > 0 ) {
			// DLGUI is compared with the client's level as a string. If chkCOMPATGUI left
			// zOS_dlgui empty, the empty string compares lower and no dialog appears.
			logMessage('D',"checkUpdatesAvailable:  "
					+ "DLGUI ("+zOS_dlgui+") > APAGUI ("+ApaPocPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  "
					+ "DLGUI is newer version ... INFO, APA/GUI updates available."
					);
			//--- do not show the dialog when this dlgui level is the stored one
			if (zOS_dlgui.compareToIgnoreCase(ApaPocPlugin.getDefault().getPreferenceStore().getString("dlGui")) == 0 ) {
				// A dlGui preference equal to the server's DLGUI level means this level is already
				// known, so no dialog is shown.
				return;
			}
            // The updates dialog is parented to the active workbench window's shell, not to this
            // dialog, which is about to close.
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			UpdatesAvailableDialog dialog = new UpdatesAvailableDialog(shell.getShell(), dlgui_version, dlgui_fixpack);
			dialog.open();
		}
		return;
	}
    
    //------------------------------------------------------------- logMessage []>-
    private void logMessage( char loglevel, String logstr) {
    	// Every message is echoed to standard output before it is logged.
    	System.out.println("LogonDialog - "+logstr);
		switch(loglevel) {
		
        // Message at DEBUG level
		case 'D' :  
		// 'D' and any unknown level both log at debug.
		default :
        	 log.debug(logstr);
        	 break;

        // Message at INFO level
		case 'I' : 
        	log.info(logstr);
        	break;
        	
        // Message at WARNING level
		case 'W' : 
        	log.warn(logstr);
        	break;

        // Message at ERROR level
		case 'E' : 
        	log.error(logstr);
        	break;

		}
    	
    }
    
	//-----------------------------------------------------------  stripChar  []>-
	public String stripChar(String val, char stripchar) {
		String strippedval = "";

		//--- if not found return the original string
		if (val.indexOf(stripchar) < 0) {return val;}

		//--- loop through characters
		for (int i = 0; i < val.length(); i++) {
			// The result is the text from the first character that differs from stripchar. Only
			// leading occurrences are removed. For example, with '0', "003" gives "3" and "120"
			// stays "120". A string without stripchar, including an empty one, is returned earlier
			// unchanged.
			if ( val.charAt(i) != stripchar ) {
				strippedval = val.substring(i,val.length());	
				break;
			}
		}

		//--- if all characters are the strip character keep the last one
		if (strippedval.length() <= 0) {
			// For example, "000" would otherwise become empty, but here it keeps its last "0".
			strippedval = val.substring( val.length()-1 );
		}
		return strippedval;
	}
    
} // end of class
