/*
 * getObservationsList sends GETOBSLIST for the active STC through the plugin's shared session; the
 * apaSource preference decides whether the host or the saved answer replies. Any nonzero return
 * code makes it return with the lists untouched, and a code of 1000 or more also switches to local
 * mode through ApaConnect. Otherwise the answer text is split into lines, and the header line maps
 * field names to column positions. For each data row, the text, number and flag helpers look up
 * every field by name and append one value to each list. The method only appends, so a second call
 * on the same object adds the rows again after the first set.
 */
package com.lanvovik.apapoc.data;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.ApaSession;
import com.lanvovik.apapoc.internal.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The host's observation list (GETOBSLIST). The answer's first line names the fields, tab
 * separated; each further line is one observation. Flags are Y or N; a field the answer does not
 * give is empty, 0 or false. The lists are parallel: index i in every list describes the same
 * observation.
 */
public class ObservationsList {

	/**
	 * Receives the error return code when the host refuses the request.
	 */
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Used only to switch to local mode when the session reports its own error code.
	 */
	ApaConnect apaconnect = new ApaConnect();
	/**
	 * Supplies the GETOBSLIST command word.
	 */
	Constants constants = new Constants();

	/**
	 * The Integer lists get 0 for a missing or empty field.
	 */
	public List<Integer> listReqnum = new ArrayList<Integer>();
	public List<Integer> listReqlink = new ArrayList<Integer>();
	public List<String> listVariant = new ArrayList<String>();
	public List<String> listOwnedBy = new ArrayList<String>();
	public List<String> listDescription = new ArrayList<String>();
	public List<String> listJobName = new ArrayList<String>();
	public List<String> listReqDate = new ArrayList<String>();
	public List<Integer> listSamplesDone = new ArrayList<Integer>();
	public List<String> listStatusCode = new ArrayList<String>();
	public List<String> listDsname = new ArrayList<String>();
	public List<Integer> listSamples = new ArrayList<Integer>();
	public List<String> listASID = new ArrayList<String>();
	public List<String> listSystem = new ArrayList<String>();
	public List<Integer> listInterval = new ArrayList<Integer>();
	public List<Integer> listDuration = new ArrayList<Integer>();
	public List<String> listSessionStart = new ArrayList<String>();
	public List<String> listSessionEnd = new ArrayList<String>();
	public List<String> listSessionDuration = new ArrayList<String>();
	public List<String> listSessionDeleteDate = new ArrayList<String>();
	/**
	 * The Boolean lists get true only for a Y field.
	 */
	public List<Boolean> listCICS = new ArrayList<Boolean>();
	public List<Boolean> listCICSI = new ArrayList<Boolean>();
	public List<Boolean> listIMS = new ArrayList<Boolean>();
	public List<Boolean> listIMSI = new ArrayList<Boolean>();
	public List<Boolean> listDB2 = new ArrayList<Boolean>();
	public List<Boolean> listDB2I = new ArrayList<Boolean>();
	public List<Boolean> listDB2V = new ArrayList<Boolean>();
	public List<Boolean> listCDB2 = new ArrayList<Boolean>();
	public List<Boolean> listMQSERIES = new ArrayList<Boolean>();
	public List<Boolean> listJAVA = new ArrayList<Boolean>();
	public List<Boolean> listNATURAL = new ArrayList<Boolean>();
	public List<Boolean> listADABAS = new ArrayList<Boolean>();
	public List<String> listThresSettings = new ArrayList<String>();
	public List<String> listStepsSched = new ArrayList<String>();
	public List<String> listStepNum = new ArrayList<String>();
	public List<String> listStatusLong = new ArrayList<String>();
	public List<String> listStatusShort = new ArrayList<String>();
	public List<String> listDeleteFlag = new ArrayList<String>();
	public List<Integer> listReasonCode = new ArrayList<Integer>();
	public List<Integer> listR02Samples = new ArrayList<Integer>();
	public List<String> listSessionDateTime = new ArrayList<String>();
	public List<String> listStepName = new ArrayList<String>();
	public List<String> listProcStep = new ArrayList<String>();
	public List<String> listProgName = new ArrayList<String>();
	public List<String> listSelectMstep = new ArrayList<String>();
	public List<String> listItemsSched = new ArrayList<String>();
	public List<String> listR02Description = new ArrayList<String>();
	public List<String> listFlags3Type = new ArrayList<String>();
	public List<String> listStepInfo = new ArrayList<String>();
	public List<String> listSchedInfo = new ArrayList<String>();
	public List<String> listValidateSystem = new ArrayList<String>();
	public List<String> listSSPRType = new ArrayList<String>();
	public List<String> listSSPRSubsys = new ArrayList<String>();
	public List<String> listSSPRSchema = new ArrayList<String>();
	public List<String> listSSPRName = new ArrayList<String>();
	public List<String> listTriggers = new ArrayList<String>();
	public List<String> listTriggeredBy = new ArrayList<String>();
	public List<String> listRepeatTimes = new ArrayList<String>();
	public List<String> listRepeatBeforeDate = new ArrayList<String>();
	public List<Boolean> listImported = new ArrayList<Boolean>();
	public List<String> listIMSId = new ArrayList<String>();
	public List<String> listIMSTranCode = new ArrayList<String>();
	public List<String> listIMSTxnCode = new ArrayList<String>();
	public List<String> listIMSProgName = new ArrayList<String>();
	public List<String> listIMSUserId = new ArrayList<String>();

	public void getObservationsList(IProgressMonitor monitor) throws Exception {
		ApaSession session = ApaPocPlugin.getDefault().session;
		// The command is the word, a space and activeStc. With the source local, the session reads
		// the GETOBSLIST answer saved under the active STC, so changing the STC changes which
		// saved list is read.
		byte[] bRespBuffer = session.doCmdResp(constants.GETOBSLIST + " " + ApaPocPlugin.getDefault().activeStc,
				ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		// checkResponse must follow doCmdResp, or getReturnCode would still hold the previous
		// command's result.
		session.checkResponse();
		// as with the STC list, a lost connection switches to local mode
		if (session.getReturnCode() >= 1000) {
			log.debug("getObservationsList:  Connect error " + session.getReturnCode() + ", set connect local");
			apaconnect.setConnectLocal();
			return;
		} else if (session.getReturnCode() != 0) {
			log.error("getObservationsList: error RC - " + session.getReturnCode());
			return;
		}
		// getText skips the 8-byte bnet and 80-byte tcpip headers. "\r?\n" accepts both CRLF and
		// LF endings. An empty data part yields one empty line, so names holds only "" and no rows
		// are read.
		String[] lines = ApaSession.getText(bRespBuffer).split("\r?\n");
		// Values are found by name, so the host may send the columns in any order. For example,
		// the header "Reqnum\tJobName" and the row "42\tPAYROLL" give Reqnum 42, JobName
		// "PAYROLL", 0 for the other numbers, "" for the other texts and false for the flags.
		List<String> names = Arrays.asList(lines[0].split("\t", -1));
		for (int i = 1; i < lines.length; i++) {
			// String.split already drops trailing empty lines, so this skips blank lines between
			// rows. They add no entries and the lists stay aligned.
			if (lines[i].length() <= 0) continue;
			// The -1 limit keeps trailing empty fields, so "7\t\t" splits into three fields and
			// not one.
			String[] row = lines[i].split("\t", -1);
			// Every list gets exactly one add per row, in this order. A new list must be added
			// here too, or its index i would describe another observation.
			listReqnum.add(number(names, row, "Reqnum"));
			listReqlink.add(number(names, row, "Reqlink"));
			listVariant.add(text(names, row, "Variant"));
			listOwnedBy.add(text(names, row, "OwnedBy"));
			listDescription.add(text(names, row, "Description"));
			listJobName.add(text(names, row, "JobName"));
			listReqDate.add(text(names, row, "ReqDate"));
			listSamplesDone.add(number(names, row, "SamplesDone"));
			listStatusCode.add(text(names, row, "StatusCode"));
			listDsname.add(text(names, row, "Dsname"));
			listSamples.add(number(names, row, "Samples"));
			listASID.add(text(names, row, "ASID"));
			listSystem.add(text(names, row, "System"));
			listInterval.add(number(names, row, "Interval"));
			listDuration.add(number(names, row, "Duration"));
			listSessionStart.add(text(names, row, "SessionStart"));
			listSessionEnd.add(text(names, row, "SessionEnd"));
			listSessionDuration.add(text(names, row, "SessionDuration"));
			listSessionDeleteDate.add(text(names, row, "SessionDeleteDate"));
			listCICS.add(flag(names, row, "CICS"));
			listCICSI.add(flag(names, row, "CICSI"));
			listIMS.add(flag(names, row, "IMS"));
			listIMSI.add(flag(names, row, "IMSI"));
			listDB2.add(flag(names, row, "DB2"));
			listDB2I.add(flag(names, row, "DB2I"));
			listDB2V.add(flag(names, row, "DB2V"));
			listCDB2.add(flag(names, row, "CDB2"));
			listMQSERIES.add(flag(names, row, "MQSERIES"));
			listJAVA.add(flag(names, row, "JAVA"));
			listNATURAL.add(flag(names, row, "NATURAL"));
			listADABAS.add(flag(names, row, "ADABAS"));
			listThresSettings.add(text(names, row, "ThresSettings"));
			listStepsSched.add(text(names, row, "StepsSched"));
			listStepNum.add(text(names, row, "StepNum"));
			listStatusLong.add(text(names, row, "StatusLong"));
			listStatusShort.add(text(names, row, "StatusShort"));
			listDeleteFlag.add(text(names, row, "DeleteFlag"));
			listReasonCode.add(number(names, row, "ReasonCode"));
			listR02Samples.add(number(names, row, "R02Samples"));
			listSessionDateTime.add(text(names, row, "SessionDateTime"));
			listStepName.add(text(names, row, "StepName"));
			listProcStep.add(text(names, row, "ProcStep"));
			listProgName.add(text(names, row, "ProgName"));
			listSelectMstep.add(text(names, row, "SelectMstep"));
			listItemsSched.add(text(names, row, "ItemsSched"));
			listR02Description.add(text(names, row, "R02Description"));
			listFlags3Type.add(text(names, row, "Flags3Type"));
			listStepInfo.add(text(names, row, "StepInfo"));
			listSchedInfo.add(text(names, row, "SchedInfo"));
			listValidateSystem.add(text(names, row, "ValidateSystem"));
			listSSPRType.add(text(names, row, "SSPRType"));
			listSSPRSubsys.add(text(names, row, "SSPRSubsys"));
			listSSPRSchema.add(text(names, row, "SSPRSchema"));
			listSSPRName.add(text(names, row, "SSPRName"));
			listTriggers.add(text(names, row, "Triggers"));
			listTriggeredBy.add(text(names, row, "TriggeredBy"));
			listRepeatTimes.add(text(names, row, "RepeatTimes"));
			listRepeatBeforeDate.add(text(names, row, "RepeatBeforeDate"));
			listImported.add(flag(names, row, "Imported"));
			listIMSId.add(text(names, row, "IMSId"));
			listIMSTranCode.add(text(names, row, "IMSTranCode"));
			listIMSTxnCode.add(text(names, row, "IMSTxnCode"));
			listIMSProgName.add(text(names, row, "IMSProgName"));
			listIMSUserId.add(text(names, row, "IMSUserId"));
		}
	}

	/**
	 * The index is negative when the header lacks the name, and past the end when the row is
	 * shorter than the header; both give "". Found values are returned untrimmed.
	 */
	private String text(List<String> names, String[] row, String name) {
		int index = names.indexOf(name);
		return (index < 0 || index >= row.length) ? "" : row[index];
	}

	/**
	 * " 15 " gives 15 and "" gives 0. A value like "1.5" makes Integer.valueOf throw
	 * NumberFormatException out of getObservationsList.
	 */
	private Integer number(List<String> names, String[] row, String name) {
		String value = text(names, row, name).trim();
		return value.length() <= 0 ? 0 : Integer.valueOf(value);
	}

	/**
	 * "Y" and "y" give true; "N", "", "YES" or a missing field give false.
	 */
	private Boolean flag(List<String> names, String[] row, String name) {
		return text(names, row, name).equalsIgnoreCase("Y");
	}
}
