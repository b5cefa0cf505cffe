/*
 * Supplies a label for the window's status area that shows where the plug-in gets its data. When
 * the "apaSource" preference equals "local" in any case, the label shows a fixed localized text.
 * Otherwise it shows a connection icon, the SSL variant when the plug-in's session is set and
 * reports sslOn, next to text from buildRemoteStatus. That text is driven by the "statusLineOpts"
 * preference, a comma-separated list of name|value entries where "true" turns on the connection
 * id, host address or port.
 */
package com.lanvovik.apapoc;

import java.util.regex.Pattern;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ConnectContribution extends ContributionItem {

	
	public CLabel label;
	/**
	 * The pipe sits in a character class because a bare "|" in a regex means alternation, not a
	 * literal character.
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	public ConnectContribution(String id) {
		super(id);
	}

	public void fill(Composite parent) {
		label = new CLabel(parent, SWT.NONE);

		// compareToIgnoreCase returning 0 means the strings are equal apart from case.
		if ( ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0){
			label.setText(Messages.getString("ApplicationActionBarAdvisor.Status.Local"));
		} else {
			String imgname = "images/connection.gif";
			// With no session the plain connection image stays in use.
			if  ( ( ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") != 0) 
				    & ( ApaPocPlugin.getDefault().session != null )) {
						if (ApaPocPlugin.getDefault().session.sslOn){
							imgname = "images/sslConnection.gif";
						}
				   }
			label.setText( buildRemoteStatus() );
			// Each fill creates a new image, disposed with the label it is set on.
			final Image image = AbstractUIPlugin.imageDescriptorFromPlugin("APAPoC",imgname).createImage();
			label.setImage( image );
			label.addDisposeListener(e -> image.dispose());
			}
	}

	private String buildRemoteStatus(){
		boolean connectionId = false, hostAddress = false, cpuPort = false;
		String idText = "";
		String hostText = "";
		String portText = "";
		String statusLineText = "";
		String delimiter1 = "";
		String delimiter2 = "";
		
		// An empty preference splits into a single empty entry, which has no pipe and is skipped
		// below.
		String[] statusLineOptions = ApaPocPlugin.getDefault().getPreferenceStore().getString("statusLineOpts").split(",");
		for (int i = 0; i < statusLineOptions.length; i++){
			// A limit of -1 keeps a trailing empty field, so "cpuPort|" yields two elements with
			// an empty second one. An entry without a pipe has no value and is skipped.
			String[] option = delimiterPattern.split(statusLineOptions[i],-1);
			if (option.length < 2) continue;
			if ( (option[0].equals("connectionId")) & (option[1].equals("true"))){
				idText =  ApaPocPlugin.getDefault().tsoid;
				connectionId = true;
			}else if ( (option[0].equals("hostAddress")) & (option[1].equals("true"))){
				hostText = ApaPocPlugin.getDefault().connaddr;
				hostAddress = true;
			}else if ( (option[0].equals("cpuPort")) & (option[1].equals("true"))){
				portText= ApaPocPlugin.getDefault().connport;
				cpuPort = true;
			}
		}
		// Delimiters go only between parts that are present. With id, host and port the parts join
		// as "id @ host : port"; with id and port only as "id  port"; with the host alone no
		// delimiter is added.
		if (connectionId & hostAddress){
			delimiter1 = " @ ";
		}else if (connectionId & cpuPort){
			delimiter1 = "  ";
		}
		if (hostAddress & cpuPort){
			delimiter2 = " : ";
		}
		
		// With the message prefix P, id "U1", host "h" and port "23" selected, this yields "PU1 @
		// h : 23".
		statusLineText = Messages.getString("ApplicationActionBarAdvisor.Status.Remote").trim() 
		  		         + idText + delimiter1
		                 + hostText + delimiter2
		                 + portText;
		// The trim removes trailing spaces left when the last parts are empty before the closing
		// parenthesis is appended.
		statusLineText = statusLineText.trim() + ")";
		return statusLineText;

	}
}
