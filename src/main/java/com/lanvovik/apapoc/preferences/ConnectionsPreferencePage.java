/*
 * Builds the connection preference page and keeps its widgets in step with the plug-in's
 * preference store. createContents lays out three groups: connection settings, credentials, and
 * repository options. It fills each field from the store, passing the two stored passwords through
 * ApaEncryptDecrypt.apaDecrypt. Key releases and focus changes call chkComplete, which sets the
 * page's valid flag and error message. OK and Apply call updatePrefs, which writes every field
 * back, encrypting both passwords with apaEncrypt. The SSL checkbox controls whether the keystore
 * fields are editable, and the startup STC text field and the active STC combo update each other.
 */
package com.lanvovik.apapoc.preferences;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaEncryptDecrypt;
import com.lanvovik.apapoc.models.StcModel;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class ConnectionsPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Receives the decrypt and encrypt failures, which are also printed to standard output with a
	 * stack trace.
	 */
	private Logger log = Logger.getLogger(this.getClass());

	ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt();

	/**
	 * STC model tree taken from the plug-in in createContents. When it is null, the combo gets no
	 * items and focus loss on connectStc skips the combo match.
	 */
	StcModel stc;
	/**
	 * Owner shell for the keystore FileDialog. It is set in createContents, so getKeystoreFile
	 * depends on that method having run first.
	 */
	Shell shell;

	private Text cpuPort;
	private Text connectionId;
	private Text connectionPsw;
	private Text hostAddress;
	private Text connectStc;
	/**
	 * Read-only list of STC ids. Picking an item copies it into connectStc, and leaving connectStc
	 * selects the item with the same id.
	 */
	private Combo stclist;

	private Button sslConnection;
	private Button getKeystoreButton;
	private Text sslKeystore;
	private Text sslKeystorePass;

	/**
	 * These labels are resolved once, when the class loads. They also serve as field names in
	 * validation messages; CPUPORT_LABEL is passed to chkInteger, for example.
	 */
	private static String HOSTADDRESS_LABEL = Messages.getString("ConnectionsPreferencePage.Label.HostAddress"); //$NON-NLS-1$
	private static String CPUPORT_LABEL = Messages.getString("ConnectionsPreferencePage.Label.HostPort"); //$NON-NLS-1$
	private static String CONNECTIONID_LABEL = Messages.getString("ConnectionsPreferencePage.Label.TsoId"); //$NON-NLS-1$
	private static String CONNECTIONPSW_LABEL = Messages.getString("ConnectionsPreferencePage.Label.TsoPassword"); //$NON-NLS-1$
	private static String CONNECTSTC_LABEL = Messages.getString("ConnectionsPreferencePage.Label.StartupStc"); //$NON-NLS-1$
	private static String STCLIST_LABEL = Messages.getString("ConnectionsPreferencePage.Label.ActiveStcList"); //$NON-NLS-1$

	private static String SSL_KEYSTORE_PASS_LABEL = Messages.getString("ConnectionsPreferencePage.Label.SslKeystorePass"); //$NON-NLS-1$
	private static String SSL_KEYSTORE_LABEL = Messages.getString("ConnectionsPreferencePage.Label.SslKeystore"); //$NON-NLS-1$

	/**
	 * Create the contents of the preference page
	 */
	protected Control createContents(Composite parent) {
		// The page starts invalid so that OK stays disabled until chkComplete, run at the end of
		// this method, has checked the loaded values.
		this.setValid(false);
		this.shell = parent.getShell();
		// The STC model is read only here, so the combo lists the STCs that existed when the page
		// was created.
		stc = ApaPocPlugin.getDefault().getStcModel();

		Composite connectionsComp =
			new Composite(parent, SWT.NONE);
		PlatformUI
			.getWorkbench()
			.getHelpSystem()
			.setHelp(
				connectionsComp,
				"APAPoC.preferences_NetworkContext"); //$NON-NLS-1$

		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.grabExcessHorizontalSpace = true;
		connectionsComp.setLayoutData(gd1);
		GridLayout layout1 = new GridLayout();
		layout1.marginHeight = 0;
		layout1.marginWidth = 0;
		connectionsComp.setLayout(layout1);

		Composite settingsGroup =
			new Group(connectionsComp, SWT.NONE);
		((Group) settingsGroup).setText(Messages.getString("ConnectionsPreferencePage.GroupLabel.ConnectionSettings")); //$NON-NLS-1$
		settingsGroup.setLayoutData(
			new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Each group is a four-column grid: a label, then widgets spanning the remaining three
		// columns. The keystore row splits those three as text (1) and button (2).
		settingsGroup.setLayout(new GridLayout(4, false));

		//preference: hostAddress
		Label hostAddressLabel = new Label(settingsGroup, SWT.NONE);
		hostAddressLabel.setText(HOSTADDRESS_LABEL + ": "); //$NON-NLS-1$
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		hostAddress = new Text(settingsGroup, SWT.BORDER);
		hostAddress.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("hostAddress")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		hostAddress.setLayoutData(gd);
		// Validation runs on every key release, so the error message and the OK button follow the
		// user's typing.
		hostAddress.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
		});

		//preference: cpuPortPreference
		Label cpuPortLabel = new Label(settingsGroup, SWT.NONE);
		cpuPortLabel.setText(CPUPORT_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		cpuPort = new Text(settingsGroup, SWT.BORDER);
		cpuPort.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("cpuPortPreference")); //$NON-NLS-1$
		// Five characters at most. chkCpuPort then accepts only a positive integer: "0" or "-1"
		// gives ValueTooSmall, "8a" gives NotNumeric, and an empty field is not checked.
		cpuPort.setTextLimit(5);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.widthHint = 60;
		cpuPort.setLayoutData(gd);
		cpuPort.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
		});

		//preference: sslConnection
		sslConnection = new Button(settingsGroup, SWT.CHECK);
		sslConnection.setText(Messages.getString("ConnectionsPreferencePage.Checkbox.SslConnection")); //$NON-NLS-1$
		// Only the checkbox state is loaded here. Keystore editability is applied near the end of
		// createContents, because sslKeystore and sslKeystorePass do not exist yet at this point.
		sslConnection.setSelection(ApaPocPlugin.getDefault().getPreferenceStore().getBoolean("sslConnection")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 4, 1);
		sslConnection.setLayoutData(gd);
		// Only editability changes. Text already in the keystore fields is kept and is still saved
		// by updatePrefs when SSL is unchecked.
		sslConnection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (sslConnection.getSelection()) {
					sslKeystore.setEditable(true);
					sslKeystorePass.setEditable(true);
				} else {
					sslKeystore.setEditable(false);
					sslKeystorePass.setEditable(false);
				}
			}
		});

		//preference: sslKeystore
		Label keystoreFileLabel = new Label(settingsGroup, SWT.NONE);
		keystoreFileLabel.setText(SSL_KEYSTORE_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystoreFileLabel.setLayoutData(gd);
		sslKeystore = new Text(settingsGroup, SWT.BORDER);
		sslKeystore.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("sslKeystore")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		sslKeystore.setLayoutData(gd);
		getKeystoreButton = new Button(settingsGroup, SWT.PUSH);
		getKeystoreButton.setText(Messages.getString("ConnectionsPreferencePage.Button.GetKeystore")); //$NON-NLS-1$
		GridData gdb = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		getKeystoreButton.setLayoutData(gdb);
		getKeystoreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The browse button does nothing unless SSL is checked.
				if (sslConnection.getSelection()) {
					// null when the file dialog was cancelled
					String keystoreFile = getKeystoreFile();
					if (keystoreFile != null) {
						sslKeystore.setText(keystoreFile);
					}
				}
			}
		});

		//preference: sslKeystorePass
		Label keystorePassLabel = new Label(settingsGroup, SWT.NONE);
		keystorePassLabel.setText(SSL_KEYSTORE_PASS_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystorePassLabel.setLayoutData(gd);
		sslKeystorePass =
			new Text(settingsGroup, SWT.BORDER);
		// The stored passphrase is decrypted before display. If apaDecrypt throws, the field stays
		// empty, the error is reported, and the page is still built.
		try {
			sslKeystorePass.setText(
				ApaEncryptDecrypt.apaDecrypt(
					ApaPocPlugin
						.getDefault()
						.getPreferenceStore()
						.getString("sslKeystorePass"))); //$NON-NLS-1$
		} catch (Exception ex) {
			String logstr =
				"createContents: Error decoding keystore passphrase: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();
		}
		// The mask affects only the display. getText still returns the plain passphrase, which
		// updatePrefs encrypts.
		sslKeystorePass.setEchoChar('*');
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		sslKeystorePass.setLayoutData(gd);
		/*
		 * CREDENTIALS GROUP
		 */
		Composite credentialsGroup =
			new Group(connectionsComp, SWT.NONE);
		((Group) credentialsGroup).setText(Messages.getString("ConnectionsPreferencePage.GroupLabel.CredentialSettings")); //$NON-NLS-1$
		credentialsGroup.setLayoutData(
			new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		credentialsGroup.setLayout(new GridLayout(4, false));

		//preference: connectionId
		Label connectionIdLabel = new Label(credentialsGroup, SWT.NONE);
		connectionIdLabel.setText(CONNECTIONID_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		connectionId =
			new Text(credentialsGroup, SWT.BORDER);
		connectionId.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectionId")); //$NON-NLS-1$
		// The ID is limited to eight characters as it is typed.
		connectionId.setTextLimit(8);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		connectionId.setLayoutData(gd);
		connectionId.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				chkComplete();
				connectionId.setText(connectionId.getText());
			}
		});

		connectionId.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
		});

		//preference: connectionPsw
		Label connectionPswLabel = new Label(credentialsGroup, SWT.NONE);
		connectionPswLabel.setText(CONNECTIONPSW_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		connectionPsw =
			new Text(credentialsGroup, SWT.BORDER);
		try {
			// Decryption runs only when a stored password exists; an empty stored value leaves the
			// field blank without calling apaDecrypt.
			if (ApaPocPlugin
				.getDefault()
				.getPreferenceStore()
				.getString("connectionPsw")
				.length()
				> 0) {
				connectionPsw.setText(
					ApaEncryptDecrypt.apaDecrypt(
						ApaPocPlugin
							.getDefault()
							.getPreferenceStore()
							.getString("connectionPsw"))); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			String logstr =
				"createContents: Error decoding password: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();
		}
		connectionPsw.setEchoChar('*');
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		connectionPsw.setLayoutData(gd);
		connectionPsw.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				chkComplete();
				connectionPsw.setText(connectionPsw.getText());
			}
		});

		connectionPsw.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
		});

		/*
		 * REPOSITORY OPTIONS GROUP
		 */
		Composite repositoryGroup =
			new Group(connectionsComp, SWT.NONE);
		((Group) repositoryGroup).setText(Messages.getString("ConnectionsPreferencePage.GroupLabel.RepositoryOptions")); //$NON-NLS-1$
		repositoryGroup.setLayoutData(
			new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		repositoryGroup.setLayout(new GridLayout(4, false));

		//preference: connectStc
		Label connectStcLabel = new Label(repositoryGroup, SWT.NONE);
		connectStcLabel.setText(CONNECTSTC_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		connectStc = new Text(repositoryGroup, SWT.BORDER);
		connectStc.setText(ApaPocPlugin.getDefault().getPreferenceStore().getString("connectStc")); //$NON-NLS-1$
		// The STC id is limited to four characters.
		connectStc.setTextLimit(4);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = 60;
		connectStc.setLayoutData(gd);
		connectStc.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				chkComplete();
				// The text is uppercased before matching, and the comparison with combo items is
				// case-sensitive. For example, "ab12" becomes "AB12" and selects the item "AB12".
				// When nothing matches, the combo keeps its previous selection.
				connectStc.setText(connectStc.getText().toUpperCase());
				if (stc != null) {
					for (int i = 0; i < stclist.getItems().length; i++) {
						if (stclist
							.getItem(i)
							.equals(connectStc.getText())) {
							stclist.select(i);
							break;
						}
					}
				}
			}
		});

		connectStc.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
		});

		//preference: stclist
		Label activeStcsLabel = new Label(repositoryGroup, SWT.NONE);
		activeStcsLabel.setText(STCLIST_LABEL + ": "); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 30;
		activeStcsLabel.setLayoutData(gd);
		stclist = new Combo(repositoryGroup, SWT.READ_ONLY);
		if (stc != null) {
			// Only the model's first child is read. Its children supply the combo items in order,
			// so combo index i is child index i. An item is preselected when its id equals the
			// connectStc text as loaded; if several match, the last one stays selected.
			StcModel stcitems = stc.getChildren().get(0);
			for (int i = 0; i < stcitems.getChildren().size(); i++) {
				StcModel stcitem =
					stcitems.getChildren().get(i);
				stclist.add(stcitem.stcid);
				if (stcitem.stcid.equals(connectStc.getText())) {
					stclist.select(i);
				}
			}
		}
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		stclist.setLayoutData(gd);
		stclist.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The combo is read-only, so connectStc only ever receives an id from the list
				// through this path.
				connectStc.setText(stclist.getText());
			}
		});

		// Applies the stored SSL state once both keystore fields exist, matching what the checkbox
		// listener does on later clicks.
		if (this.sslConnection.getSelection()) {
			sslKeystore.setEditable(true);
			sslKeystorePass.setEditable(true);
		} else {
			sslKeystore.setEditable(false);
			sslKeystorePass.setEditable(false);
		}

		// An initial check makes the page's validity reflect the loaded values before the user
		// edits anything.
		chkComplete();
		return connectionsComp;
	}

	public void init(IWorkbench workbench) {
		// Binds the page's own store to the plug-in store. The rest of this class reads and writes
		// through ApaPocPlugin.getDefault() directly.
		setPreferenceStore(ApaPocPlugin.getDefault().getPreferenceStore());
	}

	protected void performDefaults() {
		// Only the widgets are reset here. The preference store keeps its values until OK or Apply
		// calls updatePrefs.
		hostAddress.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("hostAddress")); //$NON-NLS-1$
		cpuPort.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("cpuPortPreference")); //$NON-NLS-1$
		connectionId.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("connectionId")); //$NON-NLS-1$
		connectionPsw.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("connectionPsw")); //$NON-NLS-1$
		connectStc.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("connectStc")); //$NON-NLS-1$

		sslConnection.setSelection(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultBoolean("sslConnection")); //$NON-NLS-1$
		// setSelection fires no selection event; the checkbox's listener sets the keystore fields.
		sslConnection.notifyListeners(SWT.Selection, new Event());
		sslKeystore.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("sslKeystore")); //$NON-NLS-1$
		sslKeystorePass.setText(ApaPocPlugin.getDefault().getPreferenceStore().getDefaultString("sslKeystorePass")); //$NON-NLS-1$	
	}

	@Override
	public boolean performOk() {
		// Values are written before super.performOk runs, so the store is updated by the time the
		// dialog closes.
		updatePrefs();
		return super.performOk();
	}

	/**
	 * Overriding performApply means Apply saves through updatePrefs alone and does not go through
	 * performOk.
	 */
	public void performApply() {
		updatePrefs();
	}

	/**
	 * Text values are trimmed before saving, but the two passwords are saved as typed. connectStc
	 * is also uppercased so that the stored id matches the combo's form. If an encryption step
	 * throws, that key keeps its previous stored value and the remaining keys are still written.
	 */
	private void updatePrefs() {
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"hostAddress", hostAddress.getText().trim()); //$NON-NLS-1$
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"cpuPortPreference", cpuPort.getText().trim()); //$NON-NLS-1$
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"connectionId", connectionId.getText().trim()); //$NON-NLS-1$
		try {
			// The result of apaEncrypt is wrapped in a String because setValue stores strings.
			String encodedPsw =
				new String(
					ApaEncryptDecrypt.apaEncrypt(connectionPsw.getText()));
			ApaPocPlugin.getDefault().getPreferenceStore().setValue(
				"connectionPsw", encodedPsw);
		} catch (Exception ex) {
			String logstr =
				"updatePrefs: Error encoding password: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();
		}
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"connectStc", connectStc.getText().trim().toUpperCase()); //$NON-NLS-1$

		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"sslConnection", sslConnection.getSelection()); //$NON-NLS-1$
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(
			"sslKeystore", sslKeystore.getText().trim()); //$NON-NLS-1$
		try {
			String encodedKeystore =
				new String(
					ApaEncryptDecrypt.apaEncrypt(
						sslKeystorePass.getText()));
			ApaPocPlugin.getDefault().getPreferenceStore().setValue(
				"sslKeystorePass",
				encodedKeystore); //$NON-NLS-1$
		} catch (Exception ex) {
			String logstr =
				"updatePrefs: Error encoding keystore passphrase: "
					+ ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();
		}

	}

	/**
	 * The checks run in order and stop at the first failure, because of the else-if chain. Each
	 * check clears the error message first, so only the failing check's message stays shown. For
	 * example, a port of "abc" makes chkCpuPort set "<port label><NotNumeric>", and the page stays
	 * invalid. The page becomes valid only when all four checks pass.
	 */
	public boolean chkComplete() {
		boolean isComplete = true;
		this.setValid(false);
		this.setErrorMessage(null);

		if (!chkHostAddress())
			isComplete = false;
		else if (!chkCpuPort())
			isComplete = false;
		else if (!chkConnectionId())
			isComplete = false;
		else if (!chkConnectStc())
			isComplete = false;
		if (isComplete)
			this.setValid(true);

		return isComplete;
	}

	private boolean chkHostAddress() {
		boolean isValid = true;
		this.setErrorMessage(null);
		String errmsg = ""; //$NON-NLS-1$

		if (errmsg.length() > 0) {
			this.setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}
	private boolean chkCpuPort() {
		boolean isValid = true;
		this.setErrorMessage(null);
		String errmsg = ""; //$NON-NLS-1$
		String cpuport = cpuPort.getText().trim();

		// The numeric check runs only when the port field is non-empty, so a blank port passes.
		if ((errmsg.length() <= 0) & (cpuport.length() > 0)) {
			errmsg = chkInteger(cpuport, CPUPORT_LABEL);
		}
		if (errmsg.length() > 0) {
			this.setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	private boolean chkConnectionId() {
		boolean isValid = true;
		this.setErrorMessage(null);
		String errmsg = ""; //$NON-NLS-1$

		if (errmsg.length() > 0) {
			this.setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	private boolean chkConnectStc() {
		boolean isValid = true;
		this.setErrorMessage(null);
		String errmsg = ""; //$NON-NLS-1$

		if (errmsg.length() > 0) {
			this.setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Returns the PleaseProvide message followed by the field name when the value is empty, and ""
	 * otherwise.
	 */
	private String chkMandatory(String val, String varname) {
		String errmsg = ""; //$NON-NLS-1$
		if (val.length() <= 0) {
			errmsg =
				Messages.getString(
					"ConnectionsPreferencePage.chkMandatory.PleaseProvide") //$NON-NLS-1$
					+ varname;
		}
		return errmsg;
	}

	/**
	 * Parses the value with the Integer constructor. Text that is not an integer, or is out of int
	 * range, returns the field name followed by NotNumeric. A value of 0 or below returns the name
	 * followed by ValueTooSmall, and any positive integer returns "". For example, "-5" gives
	 * "<label><ValueTooSmall>" and "23" gives "".
	 */
	private String chkInteger(String val, String varname) {
		Integer ival = 0;
		String errmsg = ""; //$NON-NLS-1$
		try {
			ival = new Integer(val);
		} catch (NumberFormatException e) {
			errmsg =
				varname
					+ Messages.getString(
						"ConnectionsPreferencePage.chkInteger.NotNumeric"); //$NON-NLS-1$
			return errmsg;
		}
		if (ival <= 0) {
			errmsg =
				varname
					+ Messages.getString(
						"ConnectionsPreferencePage.chkInteger.ValueTooSmall"); //$NON-NLS-1$
			return errmsg;
		}
		return errmsg;
	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled. When the field already names
	 * an existing file, the dialog opens on that file in its folder.
	 */
	private String getKeystoreFile() {
		String filename = ""; //$NON-NLS-1$
		FileDialog dialog = null;
		dialog = new FileDialog(shell, SWT.OPEN);
		// One filter that matches every file name.
		dialog.setFilterNames(new String[] { "All Files (*.*)" }); //$NON-NLS-1$
		dialog.setFilterExtensions(new String[] { "*.*" }); //$NON-NLS-1$
		File file = new File(this.sslKeystore.getText());

		if (file.exists()) {
			dialog.setFileName(file.getName());
			// getAbsoluteFile is used so that a bare file name resolved against the working
			// directory still has a parent folder to open the dialog in.
			dialog.setFilterPath(file.getAbsoluteFile().getParent());
		}
		dialog.setText(
			Messages.getString(
				"ConnectionsPreferencePage.Dialog.Text.GetKeystoreFile")); //$NON-NLS-1$
		// open blocks until the user chooses a file or cancels, and it returns null on cancel,
		// which the button's listener checks.
		filename = dialog.open();
		dialog = null;
		return filename;
	}
}
