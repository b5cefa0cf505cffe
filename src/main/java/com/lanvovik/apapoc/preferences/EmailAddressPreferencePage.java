package com.lanvovik.apapoc.preferences;

import com.lanvovik.apapoc.dialogs.EmailAddressList;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog.
 * <p>
 * The e-mail address list shown on this page is
 * edited, saved and restored by {@link EmailAddressList}.
 */

public class EmailAddressPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage {

	private Log log = LogFactory.getLog(this.getClass());
	PreferencesConstants pconstants = new PreferencesConstants();

	EmailAddressList addr;

	Shell shell;

	/**
	 * The pipe is wrapped in a character class so it is matched literally rather than as regex
	 * alternation; splitting "a|b" on delimiterPattern gives "a" and "b".
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	public boolean updComplete = false;

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		shell = getShell();
		Composite content1 = new Composite(parent, SWT.NONE);
		final GridLayout layout1 = new GridLayout(2, false);
		content1.setLayout(layout1);
		final GridData gd3 =
			new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		content1.setLayoutData(gd3);
		PlatformUI
			.getWorkbench()
			.getHelpSystem()
			.setHelp(content1, "APAPoC.preferences_EmailAddressContext");			
		// EmailAddressList builds the widgets and holds the list. This page only forwards the
		// defaults and save actions to it.
		addr = new EmailAddressList(shell);
		addr.createContents(content1);
		return parent;
	}

	public void init(IWorkbench workbench) {
	}

	protected void performDefaults() {
		addr.restoreDefaults();
	}

	/**
	 * The address list is saved before the base class completes OK; Apply saves it the same way.
	 */
	@Override
	public boolean performOk() {
		updatePrefs();
		return super.performOk();
	}

	public void performApply() {
		updatePrefs();
	}

	private void updatePrefs() {
		addr.saveAddressList();
	}

	private void showMessage(String title, String message) {
		MessageDialog.openInformation(shell, title, message);
	}
}
