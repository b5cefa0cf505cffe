/*
 * Collects started-task records into eight parallel lists, where index i in every list describes
 * the same task. The records come either from a fixed sample set or from decoding the GETSTCLIST
 * response of the plugin's session, and getStcList always takes the remote path. Remote decoding
 * reads a record count and a record length from fixed header offsets, then walks fixed-width
 * records, turning the text fields and packed date/time values into strings. When a record's STC
 * id matches the plugin's active STC, its SPXG and system names become the active ones. The lists
 * are only appended to, so repeated calls accumulate entries.
 */
package com.lanvovik.apapoc.data;

import com.lanvovik.apapoc.ApaPocPlugin;
import com.lanvovik.apapoc.internal.ApaConnect;
import com.lanvovik.apapoc.internal.Constants;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class StcList {

	private Logger log = Logger.getLogger(this.getClass());
	
	ApaConnect apaconnect = new ApaConnect();
	Constants constants = new Constants();
	
	/**
	 * Parallel lists that are always appended together, one value per record, so all eight keep
	 * the same length.
	 */
	public List <String> listStcid = new ArrayList<String>();	
	public List <String> listJobname = new ArrayList<String>();
	public List <String> listSpxgname = new ArrayList<String>();
	public List <String> listSystemname = new ArrayList<String>();
	public List <String> listVersion = new ArrayList<String>();
	public List <String> listDtstart = new ArrayList<String>();
	public List <String> listTmstart = new ArrayList<String>();
	public List <String> listDsnhlq = new ArrayList<String>();
	
	/**
	 * Output pattern for start dates after they are parsed from their packed form.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat tmfmt = new SimpleDateFormat("HH:mm");
	
	public void getStcList(IProgressMonitor monitor) throws Exception{
		getRemoteStcList(monitor);
	}
		
	/**
	 * Adds six fixed sample records, with start dates written as month and day rather than in the
	 * dtfmt form, and marks X235 as the active SPXG and system name.
	 */
	public void getLocalStcList(IProgressMonitor monitor) throws Exception{
		listStcid.add("SST");listJobname.add("FF#SST");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("May 16");listTmstart.add("12:23");listDsnhlq.add("BNPF.SST");
		listStcid.add("TST1");listJobname.add("FF#TST1");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("Apr 30");listTmstart.add("8:45");listDsnhlq.add("AIF01");
		listStcid.add("TST2");listJobname.add("FF#TST3");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("May 16");listTmstart.add("12:23");listDsnhlq.add("BNPF.SST");	
		listStcid.add("FF25");listJobname.add("FF#FF25");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("May 16");listTmstart.add("12:23");listDsnhlq.add("BNPF.SST");
		listStcid.add("CAZ7");listJobname.add("FF#CAZ7");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("May 16");listTmstart.add("12:23");listDsnhlq.add("BNPF.SST");
		listStcid.add("CAZ8");listJobname.add("FF#CAZ8");listSpxgname.add("X235");listSystemname.add("X235");listVersion.add("2.400A");listDtstart.add("May 16");listTmstart.add("12:23");listDsnhlq.add("BNPF.SST");	
		ApaPocPlugin.getDefault().activeSpxgname = "X235";
		ApaPocPlugin.getDefault().activeSystemname = "X235";
	}
	public void getRemoteStcList(IProgressMonitor monitor) throws Exception{
		String command = "GETSTCLIST";
		String logstr = "getRemoteStcList:  Running " + command;
		System.out.println("StcList - " + logstr);
		log.debug(logstr);
		
		 // Sends the command with the "apaSource" preference, and the response is checked before
		 // its return code is read.
		 byte[] bRespBuffer = ApaPocPlugin.getDefault().session.doCmdResp(command, ApaPocPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		 ApaPocPlugin.getDefault().session.checkResponse();
		 // Codes of 1000 or more are treated as a connection failure: the plugin is switched to
		 // local mode and no records are added. Other nonzero codes are only logged.
		 if (ApaPocPlugin.getDefault().session.getReturnCode() >= 1000) {
			 logstr = "getRemoteStcList:  Connect error " + ApaPocPlugin.getDefault().session.getReturnCode() + ", set connect local";
			 System.out.println("StcList - " + logstr);
			 log.debug(logstr);
			 apaconnect.setConnectLocal();
			 return;
		 } else if (ApaPocPlugin.getDefault().session.getReturnCode() != 0) {
			 logstr = "getRemoteStcList: error RC - " + ApaPocPlugin.getDefault().session.getReturnCode();
			 System.out.println("StcList - " + logstr);
			 log.error(logstr);
			 return;
		 }
		 ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		 // An empty response adds nothing.
		 if (bbRespBuffer.limit() <= 0) return;
		 bbRespBuffer.clear();
		 // Header integers are read big-endian, the ByteBuffer default: the record count sits 2
		 // bytes after the bnet and tcpip headers, and the per-record length sits at the lse
		 // length offset.
		 int iNumber = bbRespBuffer.getInt(ApaPocPlugin.getDefault().session.bnetHeaderOffset + ApaPocPlugin.getDefault().session.tcpipHeaderOffset + 2);
		 int iLen = bbRespBuffer.getInt(ApaPocPlugin.getDefault().session.bnetHeaderOffset + ApaPocPlugin.getDefault().session.tcpipHeaderOffset + ApaPocPlugin.getDefault().session.lseHeaderOffset_len);
		 // The first record starts after the bnet, lse and tcpip headers.
		 int offset = ApaPocPlugin.getDefault().session.bnetHeaderOffset + ApaPocPlugin.getDefault().session.lseHeaderOffset + ApaPocPlugin.getDefault().session.tcpipHeaderOffset ;
		 byte[] ba4 = new byte[4];
		 byte[] ba8 = new byte[8];
		 byte[] ba17 = new byte[17];
		 // Record layout by byte offset: 0-3 STC id, 4-11 version (kept untrimmed), 12-19 job
		 // name, 20-23 date, 24-27 time, 28-44 DSN high-level qualifier, 45-52 SPXG name. Text
		 // bytes are decoded with the platform default charset.
		 for (int stcIndex = 0; stcIndex < iNumber; stcIndex++) {
			 for (int k=0; k<4; k++) ba4[k] = bbRespBuffer.get(offset+k);
			 String sSTCID = new String(ba4).trim();
			 for (int k=0; k<8; k++) ba8[k] = bbRespBuffer.get(offset+4+k);
			 String sVersion = new String(ba8);
			 for (int k=0; k<8; k++) ba8[k] = bbRespBuffer.get(offset+12+k);
			 String sJobname = new String(ba8).trim();
			 // Start date and time arrive packed so that their hex digits read as yyyyMMdd and the time digits
			 int iDtStart = bbRespBuffer.getInt(offset+20);
			 String sDtStart = Integer.toHexString(iDtStart).trim();
			 // A date that does not parse throws out of the method, and the records decoded before
			 // it stay in the lists.
			 Date dtDtStart = new SimpleDateFormat("yyyyMMdd").parse(sDtStart);
			 sDtStart = dtfmt.format(dtDtStart);
			 int iTmStart = bbRespBuffer.getInt(offset+24);
			 String sTmStart = Integer.toHexString(iTmStart);
			 // The time is kept as eight hex digits rather than formatted, so 0x123456 becomes
			 // "00123456".
			 sTmStart = rightJustify(sTmStart, 8, '0');
			 for (int k=0; k<17; k++) ba17[k] = bbRespBuffer.get(offset+28+k);
			 String sDSNHlq = new String(ba17).trim();
			 for (int k=0; k<8; k++) ba8[k] = bbRespBuffer.get(offset+45+k);
			 String sSPXGName = new String(ba8).trim();
			 listStcid.add(sSTCID); 
			 listJobname.add(sJobname);
			 listSpxgname.add(sSPXGName);
			 // Every record gets the same system name, taken from the host properties.
			 listSystemname.add(ApaPocPlugin.getDefault().hostproperties.sSystemName);
			 listVersion.add(sVersion);
			 listDtstart.add(sDtStart);
			 listTmstart.add(sTmStart);
			 listDsnhlq.add(sDSNHlq);
			 // If several records match the active STC, the last one wins.
			 if (sSTCID.equals(ApaPocPlugin.getDefault().activeStc)) {
				 ApaPocPlugin.getDefault().activeSpxgname = sSPXGName;
				 ApaPocPlugin.getDefault().activeSystemname =  ApaPocPlugin.getDefault().hostproperties.sSystemName;
			 }
			// The step is the length from the header, not the 53 bytes the fields span, so any
			// extra bytes in a record are skipped.
			offset += iLen;
		}
	}
	
	/**
	 * Left-pads s with pad up to length, so ("abc", 5, '0') gives "00abc". A string already at or
	 * over length is returned unchanged.
	 */
	public String rightJustify(String s, int length, char pad) {
		StringBuffer buffer = new StringBuffer(s);
		while (buffer.length() < length) {
		    buffer.insert(0, pad);
		}
			return buffer.toString();
	}
}
