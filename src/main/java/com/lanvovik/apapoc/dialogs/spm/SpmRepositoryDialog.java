/*
 * createDialogArea runs GETSPMLIST through the plugin's shared session while the dialog is built,
 * so the command runs each time the dialog opens. A nonzero return code shows the session's reason
 * in a label in place of the table. Otherwise each nonblank line becomes a row of name and
 * description. Only an OK button is offered.
 */
package com.lanvovik.apapoc.dialogs.spm;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.dialogs.Messages;
import com.lanvovik.apapoc.internal.ApaSession;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the SPM repository that the host holds for the active STC (GETSPMLIST: one entry a line,
 * name and description tab separated).
 */
public class SpmRepositoryDialog extends Dialog {

	public SpmRepositoryDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title text is followed directly by activeStc, with no separator added here.
		newShell.setText(Messages.getString("SpmRepositoryDialog.ShellTitle") + ApaPocPlugin.getDefault().activeStc);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		ApaSession session = ApaPocPlugin.getDefault().session;
		byte[] bRespBuffer = session.doCmdResp("GETSPMLIST " + ApaPocPlugin.getDefault().activeStc,
				ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		session.checkResponse();
		// checkResponse has just copied this command's result, so the reason shown belongs to
		// GETSPMLIST.
		if (session.getReturnCode() != 0) {
			Label label = new Label(content, SWT.WRAP);
			label.setText(Messages.getString("SpmRepositoryDialog.Label.Text.Failed") + session.getReason());
			return content;
		}
		Table table = new Table(content, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		table.setLayoutData(gd);
		new TableColumn(table, SWT.LEFT).setText(Messages.getString("SpmRepositoryDialog.Column.Name"));
		new TableColumn(table, SWT.LEFT).setText(Messages.getString("SpmRepositoryDialog.Column.Description"));
		// getText gives only the data after the headers; "\r?\n" splits both CRLF and LF endings.
		for (String line : ApaSession.getText(bRespBuffer).split("\r?\n")) {
			if (line.length() > 0) {
				// The limit of 2 keeps later tabs in the description: "A\tfirst\tsecond" gives "A"
				// and "first\tsecond". A line without a tab fills only the name column.
				new TableItem(table, SWT.NONE).setText(line.split("\t", 2));
			}
		}
		// Packing after the rows are added sizes each column to its widest cell.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return content;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is created, so the dialog has no Cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
