package com.lanvovik.apapoc.dialogs;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.models.StcModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the startup STC from the STC model; OK stores it as connectStc.
 */
public class SelectStcDialog extends Dialog {

	private Combo stclist;

	public SelectStcDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("SelectStcDialog.ShellTitle"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		Label label = new Label(content, SWT.NONE);
		label.setText(Messages.getString("SelectStcDialog.Label.Text.StartupStc"));
		stclist = new Combo(content, SWT.READ_ONLY);
		// the STCs are the children of the first system, as in the preferences and the properties view
		StcModel stcitems = ApaPocPlugin.getDefault().getStcModel().getChildren().get(0);
		for (StcModel stcitem : stcitems.getChildren()) {
			stclist.add(stcitem.stcid);
		}
		stclist.select(0);
		return content;
	}

	@Override
	protected void okPressed() {
		ApaPocPlugin.getDefault().getPreferenceStore().setValue(ApaPocPlugin.P_CONNECTSTC, stclist.getText());
		super.okPressed();
	}
}
