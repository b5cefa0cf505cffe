package com.lanvovik.apapoc;

import static com.lanvovik.apapoc.Sessions.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovik.apapoc.dialogs.LogonDialog;

import org.junit.jupiter.api.Test;

/** Report option defaults from xml/apa.xml. */
class ReportOptionsTest {

	/** Runs loadApaData as the window does at startup and cancels the logon it opens. */
	static void loadApaData() {
		Ui.async(ApaPocPlugin.getDefault()::loadApaData);
		LogonDialog logon = Ui.window(LogonDialog.class);
		Ui.async(logon::cancelPressed);
		Ui.waitClosed(LogonDialog.class);
		Ui.settle();
	}

	static void connectionPreferences(boolean complete) {
		prefs().setValue(ApaPocPlugin.P_HOSTADDRESS, complete ? "localhost" : "");
		prefs().setValue(ApaPocPlugin.P_CPUPORT, "2323");
		prefs().setValue(ApaPocPlugin.P_CONNECTIONID, "USER1");
		// no observation list is saved for this STC, so the start stays remote
		prefs().setValue(ApaPocPlugin.P_CONNECTSTC, "NONE");
	}

	@Test
	void firstStartStoresEveryReportsDefaults() {
		connectionPreferences(false);
		prefs().setValue("S01", "DETAIL=N,");
		loadApaData();
		assertEquals("DETAIL=Y,", prefs().getString("S01"));
		assertEquals("SORT=NAME,", prefs().getString("S02"));
		assertEquals("MINPCT=0.50,LINES=60,", prefs().getString("C01"));
	}

	@Test
	void newClientLevelGivesDefaultsOnlyToReportsWithoutOptions() {
		connectionPreferences(true);
		prefs().setValue("S01", "DETAIL=N,");
		prefs().setValue("S02", "");
		prefs().setValue(ApaPocPlugin.P_CHECKFORUPDATES, "00100000000001");
		loadApaData();
		assertEquals("DETAIL=N,", prefs().getString("S01"));
		assertEquals("SORT=NAME,", prefs().getString("S02"));
		assertEquals("00100000000000", prefs().getString(ApaPocPlugin.P_CHECKFORUPDATES));

		// the same level again: nothing changes
		prefs().setValue("S02", "");
		loadApaData();
		assertEquals("", prefs().getString("S02"));
	}
}
