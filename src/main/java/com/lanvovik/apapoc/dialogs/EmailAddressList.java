/*
 * createContents builds the widgets and fills the list from the stored preference. Add and Remove
 * change only the list widget; nothing reaches the store until saveAddressList joins the items.
 * restoreDefaults reloads the store's default into the list. All three need createContents to have
 * run first, since they use addressList.
 */
package com.lanvovik.apapoc.dialogs;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.preferences.PreferencesConstants;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The e-mail address list: a field with Add, the list with Remove. The addresses are kept
 * "|"-separated in one preference.
 */
public class EmailAddressList {

	Shell shell;
	private Text address;
	private List addressList;

	public EmailAddressList(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Builds the widgets in parent, which has a two-column grid layout.
	 */
	public void createContents(Composite parent) {
		address = new Text(parent, SWT.BORDER);
		address.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button addButton = new Button(parent, SWT.PUSH);
		addButton.setText(Messages.getString("EmailAddressList.Button.Text.Add"));
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Input is trimmed and blank input is ignored. Duplicates are not checked, so the
				// same address can appear twice.
				if (address.getText().trim().length() > 0) {
					addressList.add(address.getText().trim());
					address.setText("");
				}
			}
		});

		addressList = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 150;
		addressList.setLayoutData(gd);
		Button removeButton = new Button(parent, SWT.PUSH);
		removeButton.setText(Messages.getString("EmailAddressList.Button.Text.Remove"));
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The result is -1 when nothing is selected; SWT.SINGLE allows at most one
				// selection.
				if (addressList.getSelectionIndex() >= 0) {
					addressList.remove(addressList.getSelectionIndex());
				}
			}
		});

		// This must come after both widgets exist, because setAddresses fills addressList.
		setAddresses(getStore().getString(PreferencesConstants.P_EMAILADDRESSES));
	}

	public void restoreDefaults() {
		setAddresses(getStore().getDefaultString(PreferencesConstants.P_EMAILADDRESSES));
	}

	public void saveAddressList() {
		// For example, the items a@x and b@y are saved as "a@x|b@y", and an empty list saves "".
		getStore().setValue(PreferencesConstants.P_EMAILADDRESSES, String.join("|", addressList.getItems()));
	}

	private void setAddresses(String addresses) {
		addressList.removeAll();
		// The pattern is "[|]" because split takes a regex, where a bare | would match the empty
		// string. Empty pieces, from "" or "a||b", are skipped.
		for (String item : addresses.split("[|]")) {
			if (item.length() > 0) addressList.add(item);
		}
	}

	private IPreferenceStore getStore() {
		return ApaPocPlugin.getDefault().getPreferenceStore();
	}
}
