package com.lanvovik.apapoc.preferences;

import com.lanvovik.apapoc.ApaPocPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The default report options from the report controls (xml/apa.xml): each report's options as
 * "opt=val,opt=val,", the value being the optionValue marked default="1".
 */
public class ReportDownloadPreferenceInitializer {

	/**
	 * One "rptid:opt=val,..." entry per report; none without a document.
	 */
	public String[] getPreferenceDefaults(Document doc) {
		List<String> defaults = new ArrayList<String>();
		if (doc == null) return new String[0];
		NodeList reports = doc.getElementsByTagName("report");
		for (int i = 0; i < reports.getLength(); i++) {
			Element report = (Element) reports.item(i);
			StringBuilder options = new StringBuilder();
			NodeList reportOptions = report.getElementsByTagName("reportOption");
			for (int j = 0; j < reportOptions.getLength(); j++) {
				Element option = (Element) reportOptions.item(j);
				NodeList values = option.getElementsByTagName("optionValue");
				String dfltval = "";
				for (int k = 0; k < values.getLength(); k++) {
					if (((Element) values.item(k)).getAttribute("default").equals("1")) {
						dfltval = ((Element) values.item(k)).getAttribute("value");
					}
				}
				options.append(option.getAttribute("value")).append('=').append(dfltval).append(',');
			}
			defaults.add(report.getAttribute("id") + ":" + options);
		}
		return defaults.toArray(new String[0]);
	}

	/**
	 * When the client level is not the one of the last check, the reports that have no stored
	 * options get their defaults; stored options are kept.
	 */
	public void checkNewReport(Document doc) {
		IPreferenceStore store = ApaPocPlugin.getDefault().getPreferenceStore();
		String versionbuild = ApaPocPlugin.getDefault().formatted_apaGUI_version + ApaPocPlugin.getDefault().formatted_apaGUI_fixpack;
		if (versionbuild.equals(store.getString(ApaPocPlugin.P_CHECKFORUPDATES))) return;
		String[] optionprefs = getPreferenceDefaults(doc);
		for (int i = 0; i < optionprefs.length; i++) {
			String[] optionpref = optionprefs[i].split(":");
			if (store.getString(optionpref[0]).length() <= 0) {
				store.setValue(optionpref[0], optionpref[1]);
			}
		}
	}
}
