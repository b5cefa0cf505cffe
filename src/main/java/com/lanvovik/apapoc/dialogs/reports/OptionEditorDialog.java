/*
 * Edits one entry of a comma-separated "id=value" report option string in a modal JFace dialog.
 * The public fields options, optionslabels, optid, optval and rptid, and the static doc, must be
 * set before open(), because configureShell reads them. configureShell finds the entry's position
 * and label, and reads the option's definition from the report XML. That tells createDialogArea
 * whether to build a checkbox, a combo or a text field. Widget listeners keep optval current, and
 * OK or a navigation jump writes it back into options. The arrows and their drop-down menus close
 * the dialog with return code 3, after putting the chosen entry into nextoptid and nextoptval.
 */
package com.lanvovik.apapoc.dialogs.reports;

import com.lanvovik.apapoc.dialogs.Messages;
import com.lanvovik.apapoc.internal.Constants;

import java.util.regex.Pattern;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OptionEditorDialog extends Dialog {
	
    /**
     * Supplies the font size thresholds that configureShell and setLargeFontSizes compare against
     * on Windows.
     */
    Constants constants = new Constants();

	Composite content;
	Shell shell;
	// checkbox variables
	Composite checkboxgroup;

	// combo variables

	Composite combogroup;
	// text variables

	Composite textgroup;

	public Text findText;

	public Button optionCheck;

	public Button upRadio;

	public Button downRadio;
	public Combo optionCombo;

	public Text optionText;
	public Button okButton;

	Button nextButton;

	public String finddir = "down";
	boolean initialSetup = false;
	/**
	 * Built by splitting options on commas. "a=1,b=2," gives two entries because split drops
	 * trailing empty strings, and an empty options string gives one empty entry that every loop
	 * skips.
	 */
	public String[] optionsarr = null;
	/**
	 * After OK or navigation this holds the rewritten list, with a comma after every non-empty
	 * entry.
	 */
	public String options = "";
	/**
	 * Static, so every instance reads the same report XML; it must be set before the shell is
	 * configured, since getReportOptionDefault dereferences it.
	 */
	public static Document doc;
	public String rptid = "";
	/**
	 * optval is the current value of this option; every widget listener updates it, and
	 * updateOptionPreferences copies it into options.
	 */
	public String optid = "";
	public String optval = "";
	/**
	 * Filled by doNextOption from the target entry, and readable once the dialog closes with
	 * return code 3.
	 */
	public String nextoptid = "";
	public String nextoptval = "";
	/**
	 * Set only by the two arrow actions; a pick from a drop-down menu leaves it unchanged.
	 */
	public String navaction = "";
	/**
	 * Index of optid in optionsarr; it stays 0 when no entry matches, which disables the back
	 * arrow.
	 */
	private int optidx = 0;
	/**
	 * dfltval is the value marked default="1", and dfltlabelval is its label; the combo restore
	 * button finds the item by that label text.
	 */
	private String dfltval = "";
	private String dfltlabelval = "";
	private String opttype = ""; 	// combo, checkbox, text //
	private String optdatatype = ""; 	// int, long, pct ... used to validate input of text options //
	private int opttextlimit = 0;   // used to limit length of text numeric option input //
	private String optdecpos = "";   // required number of decimal positions for pct options //
	private String optminval = "";   // lower bound for pct options //
	private String optmaxval = "";   // upper bound for pct options //
	/**
	 * Comma-joined values and labels of the option's choices, in the same order, so index i of one
	 * pairs with index i of the other.
	 */
	private String optvalues = "";
	private String optlabels = "";
	private Action backwardAction;
	private Action forwardAction;
	ToolBarManager toolBarMgr;
	String errmsg = "";
	public String[] optionslabelsarr = null;
	public String optionslabels = "";
	public String optionlabel = "";
	private int optlabelidx = 0;
	private String optlabel = "";
	
	/**
	 * The pipe sits in a character class because a bare | is regex alternation of two empty
	 * patterns and would split between every character.
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	
	private Integer fontSize;
	private long fontDataHeight;
	
	
	// shell sizing
	int shellw = 255;
	/**
	 * Base shell width and height; setLargeFontSizes scales both for large Windows fonts.
	 */
	int shellh = 200;
	String OSenv = "";
	
	public OptionEditorDialog(Shell parentShell) {
		super(parentShell);
		shell = parentShell;
	}

	/**
	 * JFace calls this while creating the shell, before createDialogArea, so all parsing and XML
	 * lookup happens here: createDialogArea needs opttype, and the toolbar needs both actions to
	 * exist already.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		// The font is checked only on Windows; elsewhere fontSize stays null and the sizes are not
		// scaled.
		OSenv = System.getProperty("os.name").toLowerCase();
		if( OSenv.startsWith( "windows" ) )
		{
		   fontSize = newShell.getFont().getFontData()[0].getHeight();
		   if( fontSize > constants.FONT_NORMAL )
		   {
			 setLargeFontSizes();
		   }

		}
		
		newShell.setText( Messages.getString("OptionEditorDialog.Title") );

		optionsarr = options.split(",");
		optionslabelsarr = optionslabels.split(",");

		getOptionPreferenceIndex();
		
	    // Empty when optid has no entry in optionslabels.
	    optionlabel = getOptionLabelIndex( optid );
		
		getOptionPreferenceIndex();
		// Fills opttype, the datatype, the limits, the defaults and the choice lists from doc for
		// this rptid and optid.
		getReportOptionDefault();
		
		// backward action //
		backwardAction = new Action("Back", Action.AS_DROP_DOWN_MENU)
		{
			// optidx - 1 stays in range because the action is disabled when optidx is 0.
			public void run() {
				navaction = "backward";
				doNextOption( optidx - 1 );
			}
		};
		backwardAction.setText(Messages.getString("OptionEditorDialog.Action.Text.Back")); //$NON-NLS-1$
		backwardAction.setToolTipText(Messages.getString("OptionEditorDialog.Action.ToolTip.Back")); //$NON-NLS-1$
		backwardAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC", "icons/elcl16/nav_backward.gif")); //$NON-NLS-1$
		backwardAction.setDisabledImageDescriptor( AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC", "icons/dlcl16/nav_backward.gif")); //$NON-NLS-1$
		backwardAction.setEnabled(true);
		// disable backward arrow at 1st option //
		if (optidx == 0) backwardAction.setEnabled(false);
		// The drop-down lists every earlier option, so the user can jump to it directly.
		backwardAction.setMenuCreator(backwardMenuCreator);		

		// forward action //
		forwardAction = new Action() {
			public void run() {
				navaction =  "forward";
				// Disabled at the last index, so with three entries and optidx 2, index 3 is never
				// requested.
				doNextOption( optidx + 1 );
			}
		};
		forwardAction.setText(Messages.getString("OptionEditorDialog.Action.Text.Forward")); //$NON-NLS-1$
		forwardAction.setToolTipText(Messages.getString("OptionEditorDialog.Action.ToolTip.Forward")); //$NON-NLS-1$
		forwardAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC", "icons/elcl16/nav_forward.gif")); //$NON-NLS-1$
		forwardAction.setDisabledImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC", "icons/dlcl16/nav_forward.gif")); //$NON-NLS-1$
		forwardAction.setEnabled(true);
		// disable forward arrow at last option //
		if (optidx == optionsarr.length - 1) forwardAction.setEnabled(false);
		forwardAction.setMenuCreator( forwardMenuCreator );
	}



	/**
	 * Scales by 1.25, or by 1.40 above FONT_LARGE, and the int cast truncates: 255 × 1.25 = 318.75
	 * gives width 318 and 200 × 1.25 gives 250, while 1.40 gives 357 and 280.
	 */
	private void setLargeFontSizes()
	{
	  double lgsize = 0.0;
	  double sizemult = 1.25;
	  
	  // different font size multipliers //
	  if( fontSize > constants.FONT_LARGE || fontDataHeight < -15L )
		  sizemult = 1.40;
	  lgsize = shellw * sizemult;
	  shellw = (int) lgsize;

	  lgsize = shellh * sizemult;
	  shellh = (int) lgsize;
	}

	/**
	 * One column stacks the toolbar, the option group and the button row; an opttype other than
	 * the three known ones leaves no option widget.
	 */
	protected Control createDialogArea(Composite parent) {
		content = parent;
		((GridLayout) content.getLayout()).numColumns = 1;
		GridData contentData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		content.setLayoutData(contentData);
		ToolBar toolBar = new ToolBar(content, SWT.HORIZONTAL);
		toolBarMgr = new ToolBarManager(toolBar);
		toolBarMgr.add(backwardAction);
		toolBarMgr.add(forwardAction);
		// update(true) forces the toolbar to create its items from both actions now.
		toolBarMgr.update(true);
		GridData toolBarData = new GridData(SWT.RIGHT,
				SWT.BEGINNING, true, false, 1, 1);
		toolBar.setLayoutData(toolBarData);
		
		if (opttype.equalsIgnoreCase("checkbox")) createCheckbox();
		else if (opttype.equalsIgnoreCase("combo"))   createCombo();
		else if (opttype.equalsIgnoreCase("text"))    createText();
			
		return parent;
	}

	/**
	 * OK and Cancel go into a right-aligned composite inside content rather than into parent. This
	 * relies on content being set already, which holds because JFace builds the dialog area before
	 * the button bar.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		
		Composite client = new Composite(content, SWT.FILL);
		GridLayout layout = new GridLayout(2, false);
		GridData gd = new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1);
		client.setLayoutData(gd);
		client.setLayout(layout);
		
		createButton(client, IDialogConstants.OK_ID,
				Messages.getString("OptionEditorDialog.Button.Text.Ok"), false); //$NON-NLS-1$
		createButton(client, IDialogConstants.CANCEL_ID,
				Messages.getString("OptionEditorDialog.Button.Text.Cancel"), false); //$NON-NLS-1$
	}

	/**
	 * optval is written back into options first, so the caller reads the edited string after
	 * return code OK.
	 */
	public void okPressed() {
		updateOptionPreferences();
		setReturnCode(OK);
		close();
		super.okPressed();
	}

	/**
	 * options is not rewritten, so it still holds the string it had when the dialog opened.
	 */
	public void cancelPressed() {
		setReturnCode(CANCEL);
		close();
		super.cancelPressed();
	}

	/**
	 * The box is checked when optval is "Y" in any case, and the listener stores "Y" or "N".
	 */
	private void createCheckbox() {
		checkboxgroup = new Group(content, SWT.NONE);
		((Group) checkboxgroup)
				.setText( "" ); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		checkboxgroup.setLayoutData(gd);
		checkboxgroup.setLayout(new GridLayout(2, false));
		
		// In the two-column grid, a 50-pixel spacer precedes the checkbox on the first row and the
		// restore button on the second.
		Label spacer1 = new Label(checkboxgroup, SWT.NONE);
		spacer1.setText(" ");
		GridData spacerData = new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false, 1, 1);
		spacerData.widthHint = 50;
		spacer1.setLayoutData(spacerData);
		
		optionCheck = new Button(checkboxgroup, SWT.CHECK);
		optionCheck.setText( optionlabel );
		optionCheck.setSelection(optval.equalsIgnoreCase("Y")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false, 1, 1);
		
		gd.horizontalIndent = 10;
		gd.heightHint = 30;
		optionCheck.setLayoutData(gd);
		
		optionCheck.addSelectionListener(new SelectionAdapter() {	
			public void widgetSelected(SelectionEvent e) {
				optval = optionCheck.getSelection() ? "Y" : "N";
			}
		});
		
		Label spacer = new Label(checkboxgroup, SWT.NONE);
		spacer.setText(" ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false, 1, 1);
		spacerData.widthHint = 50;
		spacer.setLayoutData(spacerData);  
		Button defaultsButton = new Button(checkboxgroup, SWT.PUSH);
		defaultsButton
				.setText( Messages.getString("OptionEditorDialog.Checkbox.Button.Text.RestoreDefault")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING,
				SWT.CENTER, true, false, 1, 1);
		defaultsButton.setLayoutData(gd);
		defaultsButton.addSelectionListener(new SelectionAdapter() {
			// optval takes dfltval verbatim, so a default other than "Y" or "N" is kept as it is
			// while the box shows unchecked.
			public void widgetSelected(SelectionEvent e) {  		
			    optionCheck.setSelection(dfltval.equalsIgnoreCase("Y"));
				checkboxgroup.layout(false);
				optval = dfltval;
			}
		});
	}

	/**
	 * Each label is shown, and its value is stored as widget data keyed by the label text. With
	 * optvalues "A,D" and optlabels "Asc,Desc", picking "Desc" sets optval to "D".
	 */
	private void createCombo() {
		
		combogroup = new Group(content, SWT.NONE);
		((Group) combogroup)
				.setText( "" ); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		combogroup.setLayoutData(gd);
		combogroup.setLayout(new GridLayout(2, false));
		
		Label comboLabel = new Label(combogroup, SWT.NONE);
		comboLabel.setText( optionlabel + " : " );
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false);
		gd.horizontalIndent = 10;
		gd.minimumWidth = 50;
		comboLabel.setLayoutData(gd);

		optionCombo = new Combo(combogroup, SWT.READ_ONLY);
		String[] valuesarr = optvalues.split(",");
		String[] labelsarr = optlabels.split(",");
		// labelsarr needs at least as many entries as valuesarr. The item whose value equals
		// optval is preselected, and none is when nothing matches. Duplicate labels share one data
		// key, so the last value wins.
		for (int i=0;i < valuesarr.length;i++) {
			optionCombo.add(labelsarr[i]);
			optionCombo.setData(labelsarr[i],valuesarr[i]);
			if (valuesarr[i].equals(optval)) optionCombo.select(i);
		}
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false, 1, 1);
		gd.heightHint = 30;
		optionCombo.setLayoutData(gd);
		optionCombo.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				optval = (String) optionCombo.getData(optionCombo.getText());
			}
		});

		// default combo button //
		Label spacer = new Label(combogroup, SWT.NONE);
		spacer.setText(" ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false);
		spacer.setLayoutData(gd);
		Button defaultsButton = new Button(combogroup, SWT.PUSH);
		defaultsButton
				.setText( Messages.getString("OptionEditorDialog.Combo.Button.Text.RestoreDefault")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false, 1, 1);
		defaultsButton.setLayoutData(gd);
		defaultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every item whose label equals dfltlabelval is selected in turn, so the last
				// match stays selected; optval is set from dfltval, not read back from the combo.
				for (int i = 0;i < optionCombo.getItemCount(); i++) {
					if ( optionCombo.getItem( i ).equals( dfltlabelval )) {
						optionCombo.select( i );
					}
				}
				combogroup.layout(false);
				optval = dfltval;
			}
		});
	}

	private void createText() {
		
		textgroup = new Group(content, SWT.NONE);
		((Group) textgroup)
				.setText("" ); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		textgroup.setLayoutData(gd);
		textgroup.setLayout(new GridLayout(2, false));
		
		Label textLabel = new Label(textgroup, SWT.NONE);
		textLabel.setText( optionlabel + " : " );
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false);
		gd.horizontalIndent = 10;
		textLabel.setLayoutData(gd);

		optionText = new Text(textgroup, SWT.BORDER);
		optionText.setText( optval );
		if ( opttextlimit > 0) optionText.setTextLimit( opttextlimit );
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1 );
		gd.widthHint = 50;
		optionText.setLayoutData( gd );

		// Every edit is taken at once, so a toolbar arrow that does not take focus keeps it.
		optionText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {
				optval = optionText.getText();
			}
		});
		// Validation runs only when focus leaves. It shows an error dialog but keeps optval as
		// typed and blocks neither OK nor navigation.
		optionText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				optval = optionText.getText();
				
				errmsg = "";
				if (optdatatype.equalsIgnoreCase("int")) 	   errmsg = chkInteger(optval, optid);
				else if (optdatatype.equalsIgnoreCase("long")) errmsg = chkLong(optval, optid);
				else if (optdatatype.equalsIgnoreCase("pct"))  errmsg = chkPercent(optval, optid, optdecpos);
				if (errmsg.length() > 0) {
					showMessage( "error", Messages.getString("OptionEditorDialog.MessageDialog.Title.EditError"), errmsg);
				}
			}
		});
		// default text button //
		Label spacer = new Label(textgroup, SWT.NONE);
		spacer.setText(" ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false);
		spacer.setLayoutData(gd);
		Button defaultsButton = new Button(textgroup, SWT.PUSH);
		defaultsButton
				.setText( Messages.getString("OptionEditorDialog.Textbox.Button.Text.RestoreDefault")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false, 1, 1);
		defaultsButton.setLayoutData(gd);
		defaultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// setText fires the modify listener, which already sets optval, so the assignment
				// below repeats that value.
				optionText.setText( dfltval );
				textgroup.layout(false);
				optval = dfltval;
			}
		});
	}

	/**
	 * The id is the text before the first "=", so a non-empty entry without "=" makes substring
	 * throw. The first matching index wins.
	 */
	private void getOptionPreferenceIndex(){
		String option = "";
		for (int i = 0; i < optionsarr.length; i++) {
				if (optionsarr[i].length() > 0) {
					option = optionsarr[i].substring(0,optionsarr[i].indexOf("="));
					if (option.equals(optid)) {
						optidx = i;
						return;
					}
				}
		}
	}
	
	/**
	 * A limit of -1 keeps an empty label, so "a|" gives ["a",""]. The first entry whose id matches
	 * wins, and the result is "" when none does. A matching entry must contain a pipe.
	 */
	private String getOptionLabelIndex( String option ){
		
		String optionlabel = "";
		
		for (int i = 0; i < optionslabelsarr.length; i++) {
				// option label arr format =  optid|optlabel //
				String[] optionslabel = delimiterPattern.split(optionslabelsarr[i],-1);
				if (optionslabel[0].equals(option)) {
					optionlabel = optionslabel[1];
					break;
				}
		}
	    
		return optionlabel;

	}

	/**
	 * get option defaults for current report
	 */
	private void getReportOptionDefault() {
		NodeList reports = doc.getElementsByTagName("report");
		for (int index = 0; index < reports.getLength(); index++) {
			Node item = reports.item(index);
			String nodeName = item.getNodeName();
			if (nodeName.equals("report")) {
				NamedNodeMap atrs = item.getAttributes();
				if (rptid.equals(((Attr) atrs.item(0)).getNodeValue())) {
					getReportOption(item);
				}
			}
		}
	}

	/**
	 * if report id = current report id, get report option section
	 * 
	 * @param node -
	 *            current node (report node)
	 */
	private void getReportOption(Node node) {
		String option = "";
		NodeList childNodes = node.getChildNodes();
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node item = childNodes.item(index);
			String nodeName = item.getNodeName();
			if (nodeName.equals("reportOption")) {
				NamedNodeMap atrs = item.getAttributes();
				for (int attrIndex = 0; attrIndex < atrs.getLength();	attrIndex++) {
					if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("type") )
						opttype = ((Attr) atrs.item(attrIndex)).getNodeValue();
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("datatype") )
						optdatatype = ((Attr) atrs.item(attrIndex)).getNodeValue();
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("decpos") )
						optdecpos = ((Attr) atrs.item(attrIndex)).getNodeValue();
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("textlimit") )
						opttextlimit = new Integer(((Attr) atrs.item(attrIndex)).getNodeValue());
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("minval") )
						optminval = ((Attr) atrs.item(attrIndex)).getNodeValue();
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("maxval") )
						optmaxval = ((Attr) atrs.item(attrIndex)).getNodeValue();
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("label") )
						dfltval = getOptionValue(item);
					else if ( ((Attr) atrs.item(attrIndex)).getNodeName().equals("value") )
						option = ((Attr) atrs.item(attrIndex)).getNodeValue();
				}
			}
			// Runs for every child, text nodes included, against the last value attribute seen.
			if (option.equals(optid)) {
				return;
			}
		}
	}

	/**
	 * @param node - report option node
	 * @return default value for option
	 */
	private String getOptionValue(Node node) {
		String val = "";
		String labelval = "";
		String dfltval = "";
		dfltlabelval = "";
		NodeList childNodes = node.getChildNodes();
		optvalues = "";
		optlabels = "";
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node item = childNodes.item(index);
			String nodeName = item.getNodeName();
			if (nodeName.equals("optionValue")) {
				NamedNodeMap atrs = item.getAttributes();
				Node valatr = atrs.getNamedItem("value");
				Node labelatr = atrs.getNamedItem("label");
				Node dfltatr = atrs.getNamedItem("default");
				Node sorthdrpi = atrs.getNamedItem("sorthdrpi");	
				val = valatr.getNodeValue();
				labelval =  labelatr.getNodeValue();
				if (labelval.length() <= 0) labelval = val; 
				if ( sorthdrpi != null ) {
					if ( sorthdrpi.getNodeValue().length() <= 0 ) {
						// don't process option values for sortheaders with no pi //
						val = "";
						labelval = "";
					}
				}
				if (val.length() > 0) {
					optvalues = optvalues + val + ",";
					optlabels = optlabels + labelval + ",";
				}
				if (dfltatr.getNodeValue().equals("1")) {
					dfltval = val;
					dfltlabelval = labelval;
				}
			}
		}
		// Removes the trailing comma left by the loop.
		optvalues = optvalues.substring(0,optvalues.length()-1);
		optlabels = optlabels.substring(0,optlabels.length()-1);

		return dfltval;
	}
	
	/**
	 * Rebuilds options from optionsarr, replacing only the entry whose id is optid and dropping
	 * empty entries. "a=1,b=2" with optid "b" and optval "5" gives "a=1,b=5,". optionsarr itself
	 * is left unchanged.
	 */
	private void updateOptionPreferences() {
		String optionprefs = "";
		String option = "";
		for (int i = 0; i < optionsarr.length; i++) {
				if (optionsarr[i].length() > 0) {
					option = optionsarr[i].substring(0,optionsarr[i].indexOf("="));
					if (optid.equals(option)) {
					  optionprefs = optionprefs + option + "=" + optval;
					}
					else optionprefs = optionprefs + optionsarr[i];

					optionprefs = optionprefs + ",";
				}
		}
		options = optionprefs;
	}
	
	// create backward menu /
	private IMenuCreator backwardMenuCreator = new IMenuCreator() {
		private Menu menu;

		public Menu getMenu(Menu parent) {
			return menu;
		}

		public Menu getMenu(Control parent) {
			String option = "";
			int sidx, eidx;
			if (menu != null) menu.dispose();
			menu = new Menu(parent);
			  		// all options before the current one //
			  		sidx = 0;
			  		eidx = optidx;
				for (int i = sidx; i < eidx; i++) {
					if (optionsarr[i].length() > 0){
					    option = optionsarr[i].substring( 0, optionsarr[i].indexOf("=") );
						final MenuItem item = new MenuItem(menu, SWT.CHECK);
						item.setText( getOptionLabelIndex( option ) );
						item.setData( i );
						item.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								doNextOption( new Integer( e.widget.getData().toString() ) );
							}
						});
					}
				}

			return menu;
		}

		public void dispose() {
		}
	};

	// create forward menu /
	private IMenuCreator forwardMenuCreator = new IMenuCreator() {
		private Menu menu;

		public Menu getMenu(Menu parent) {
			return menu;
		}

		// Lists indexes from optidx + 1 to the last entry, so the menu is empty when the current
		// option is last.
		public Menu getMenu(Control parent) {
			String option = "";
			int sidx, eidx;
			if (menu != null) menu.dispose();
			menu = new Menu(parent);
			  		// all options after the current one //
		  		    sidx = optidx + 1;
		  		    eidx = optionsarr.length - 1;
			for (int i = sidx; i <= eidx; i++) {
				if (optionsarr[i].length() > 0){
				    option = optionsarr[i].substring( 0, optionsarr[i].indexOf("=") );
					final MenuItem item = new MenuItem(menu, SWT.CHECK);
					item.setText( getOptionLabelIndex( option ) );
					item.setData( i );
					item.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							doNextOption( new Integer( e.widget.getData().toString() ) );
						}
					});
				}
			}

			return menu;
		}
		
		public void dispose() {
		}
	};
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public void widgetSelected(SelectionEvent e) {
	}
	
	/**
	 * "" and "abc" get the numeric message, and so does a value beyond the int range, because new
	 * Integer throws for it. "0" and "-3" get the greater-than-zero message, and "12" passes.
	 */
	private String chkInteger(String val, String varname) {
		Integer ival = 0;
		String errmsg = "";
		try {
			ival = new Integer(val);
		}
		catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.MustBeNumeric"); //$NON-NLS-1$
			return errmsg;
		}
		if (ival <= 0) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.GreaterThanZero"); //$NON-NLS-1$
		}
		return errmsg;
	}
	
	/**
	 * Returns the first failure among format, decimal places and range. The range is 0 to 100
	 * inclusive unless minval or maxval overrides it. With decpos "2", "12.5" fails the decimal
	 * check, "150.00" fails the range and "12.50" passes. A bound that does not parse skips the
	 * range check and returns "".
	 */
	private String chkPercent( String val, String varname, String decpos ) {
		String errmsg = "";
		errmsg = chkFloat( val, varname );
        if( errmsg.length() > 0) return errmsg;
        
        errmsg = chkDecPos( val, varname, decpos );
        if( errmsg.length() > 0) return errmsg;
        
        // now check min / max vals //
        try {
        	float lpct = new Float(val);
        	float minpct = new Float("00.00");
        	float maxpct = new Float("100.00");
        	if( optminval.length() > 0) minpct = new Float(optminval);
        	if( optmaxval.length() > 0) maxpct = new Float(optmaxval);
        	// out of bounds value //
        	if (lpct > maxpct | lpct < minpct ) {
        	  errmsg = varname + Messages.getString("OptionEditorDialog.chkPercent.ErrorMessage.MustBeBetween") + optminval + Messages.getString("OptionEditorDialog.chkPercent.ErrorMessage.And") + optmaxval;
          }
        }
        catch (NumberFormatException e) {
      		return errmsg;
       	}

		return errmsg;
	}
	
	/**
	 * Counts the characters after the first dot and needs exactly decpos of them, so for 2 both
	 * "5" and "5.0" fail. decpos must parse as an integer once a dot is present.
	 */
	private String chkDecPos( String val, String varname, String decpos ) {
		String errmsg = "";
		int idecpos;
		if ( val.indexOf(".") < 0 ) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.MustBeFormatted") + decpos + Messages.getString("OptionEditorDialog.ErrorMessage.DecimalPos"); //$NON-NLS-1$        
		    return errmsg;
	    }
		else {
			String valdecpos = val.substring(val.indexOf(".")+1,val.length());
	    	idecpos = new Integer(decpos);
	    	if (idecpos != valdecpos.length()) { 
	    		errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.MustBeFormatted") + decpos + Messages.getString("OptionEditorDialog.ErrorMessage.DecimalPos"); //$NON-NLS-1$        
			    return errmsg;
	    	}
		}
	   return errmsg;
	}
	
	/**
	 * Same rules as chkInteger over the long range.
	 */
	private String chkLong(String val, String varname) {
		long lval = 0;
		String errmsg = "";
		try {
			lval = new Long(val);
		}
		catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.MustBeNumeric"); //$NON-NLS-1$
			return errmsg;
		}
		if (lval <= 0) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.GreaterThanZero"); //$NON-NLS-1$
		}
		return errmsg;
	}
	
	/**
	 * Accepts whatever the Float constructor parses, including "1e2", which chkDecPos then rejects
	 * for lacking a dot.
	 */
	private String chkFloat(String val, String varname) {
		String errmsg = "";
		try {
			new Float(val).floatValue();
		}
		catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("OptionEditorDialog.ErrorMessage.MustBeNumeric"); //$NON-NLS-1$
			return errmsg;
		}

		return errmsg;
	}

	/**
	 * "error" in any case opens an error dialog, and anything else an information dialog, parented
	 * on the display's active shell.
	 */
	private void showMessage(String msgtype, String title, String message) {
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message);
		} else {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
		}
	}
	
	/**
	 * Saves the current edit into options first so that it survives the jump. The entry at
	 * optionidx is split at its first "=", so "x=a=b" gives "x" and "a=b". Return code 3 differs
	 * from OK (0) and CANCEL (1).
	 */
	private void doNextOption( int optionidx ) {
		updateOptionPreferences();		
		String option = optionsarr[optionidx];
		nextoptid = option.substring( 0, option.indexOf("=") );
		nextoptval = option.substring( option.indexOf("=") + 1, option.length() );
		setReturnCode( 3 );
		close();
		
	}
	
	  /**
	   * SYSTEM_MODAL blocks other windows while the dialog is open, and RESIZE, MIN and MAX let
	   * the user size it.
	   */
	  public int getShellStyle() {
		    return SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.SYSTEM_MODAL;
		  }

}
