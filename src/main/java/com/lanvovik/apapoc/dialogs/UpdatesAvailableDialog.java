package com.lanvovik.apapoc.dialogs;

import com.lanvovik.apapoc.ApaPocPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells that the host offers a newer client level. OK acknowledges it: the level is stored as
 * dlGui, so the logon does not offer it again.
 */
public class UpdatesAvailableDialog extends Dialog {

	private String version;
	private String fixpack;

	/**
	 * @param version the level as VVVRRRMMM
	 * @param fixpack the fix pack as 00FFF
	 */
	public UpdatesAvailableDialog(Shell parentShell, String version, String fixpack) {
		super(parentShell);
		this.version = version;
		this.fixpack = fixpack;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("UpdatesAvailableDialog.ShellTitle"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		Label label = new Label(content, SWT.WRAP);
		label.setText(Messages.getString("UpdatesAvailableDialog.Label.Text.Available")
				+ Integer.parseInt(version.substring(0, 3)) + "." + Integer.parseInt(version.substring(3, 6)) + "."
				+ Integer.parseInt(version.substring(6, 9)) + "." + Integer.parseInt(fixpack));
		return content;
	}

	@Override
	protected void okPressed() {
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(ApaPocPlugin.P_DLGUI, version + "." + fixpack);
		super.okPressed();
	}
}
