/*
 * Loads a tab-separated report file into text buffers and hands each line's style entries to a
 * detail dialog or text view. processReport reads the file as UTF-8, reports progress in
 * ten-percent steps to an optional monitor and passes each line to parseLine. parseLine appends
 * the line's text to PVMLPrint and to either PVMLHeader or PVMLBody, forwards style entries with
 * running offsets, then advances those offsets by the line's length. The caller sets rtv, rdd and
 * monitor beforehand and reads the buffers afterwards, and offsets carry over between calls on one
 * instance.
 */
package com.lanvovik.apapoc.internal;

import com.lanvovik.apapoc.dialogs.reports.ReportDetailDialog;
import com.lanvovik.apapoc.views.reports.ReportTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class pvmlReader {
	private Logger log = Logger.getLogger(this.getClass());
	public StringBuilder PVMLHeader = new StringBuilder();
	public StringBuilder PVMLBody = new StringBuilder();
	public StringBuilder PVMLPrint = new StringBuilder();
	public ReportTextView rtv;
	public ReportDetailDialog rdd;
	public IProgressMonitor monitor = null;
	public String[] tokens;
	String detailOffset = "";
    String tabDelimiter = "[\t]";
    String styleDelimiter = "[,]";
    Pattern tabPattern = Pattern.compile(tabDelimiter);
    Pattern stylePattern = Pattern.compile(styleDelimiter);
    String sectiontype = "";
    /**
     * pageOffset restarts at 0 when a body line follows header lines, while printPageOffset counts
     * from the first line and is never reset, matching PVMLPrint, which holds every line.
     */
    int pageOffset = 0;
    int printPageOffset = 0;
    int lineLength = 0;
    boolean headerFound = false;
    /**
     * Groups digits in threes, so 1234567 formats as "1,234,567" with the default locale's
     * symbols.
     */
    public DecimalFormat decfmt = new DecimalFormat("###,###,###,##0");

	
	public static void main(String[] args) {	
		try {
			pvmlReader pr = new pvmlReader();
			pr.processReport("c://eclipseworkspace//TestEclipseProjects//pvml//c01Print.txt", "c01", false);
    	} catch (OutOfMemoryError oem) {
    		System.out.println("pvmlReader main processReport out of memory exception " + oem);    		    		
    	} catch (Exception ex) {
    		System.out.println("pvmlReader main processReport exception xx " + ex);    		    		
    	}
	}
	
	public void processReport(String reportName, String reportTitle, boolean htmlformat) throws Exception, OutOfMemoryError {
		String pvmlLine = null;
        float fileSize = 0;
        float lineSize = 0;
        String sfileSize = "";
        String slineSize = "";
        int percentRead = 0;
		int lastDigit = 0;
		int saveRead = 100;
		int pctincr = 10;
        
		if (monitor != null) {monitor.worked(0);}
		BufferedReader brStyle = null;
        try
        {      	
	        File fInputFile = new File(reportName);
	        fileSize = fInputFile.length(); 
	        sfileSize = decfmt.format(fileSize);
	        brStyle = new BufferedReader(
	        		new InputStreamReader(
	        		new FileInputStream(fInputFile),"UTF-8"));
	        
	        while ((pvmlLine = brStyle.readLine()) != null) {
	        	lineSize = pvmlLine.length() + lineSize;
	        	slineSize = decfmt.format(lineSize);
	        	parseLine(pvmlLine);
	        	
				// lineSize counts characters without line terminators while fileSize is in bytes,
				// so the percentage is approximate. Progress is sent only when it ends in 0 and
				// differs from the last value sent, and saveRead starts at 100 so 0% goes first.
				// For example, 610 characters of a 2,000-byte file gives 30%, sent once, and 31 to
				// 39 are skipped.
				percentRead = (int)((lineSize / fileSize)*100);
				lastDigit = percentRead%10;
			
				if ((lastDigit == 0) & (saveRead != percentRead)) {				
					if (monitor != null) {
		        		// Cancelling stops reading but keeps what was parsed, and the method
		        		// returns normally.
		        		if (monitor.isCanceled()) {
		        			break;
		        		}
						monitor.subTask(percentRead + Messages.getString("pvmlReader.Job.SubTask.PctComplete") + slineSize + Messages.getString("pvmlReader.Job.SubTask.Of") + sfileSize + Messages.getString("pvmlReader.Job.SubTask.BytesLoaded"));
						monitor.worked(pctincr);
					}
					saveRead = percentRead;
				}
	        } 
            
            fInputFile = null;
        } catch (OutOfMemoryError oem) {
        	// Both errors are logged with the last line read and the percentage, then rethrown to
        	// the caller.
        	String logstr = ("processReport:  Out of Memory exception. " + "pvmlLine: " + pvmlLine + ", percentRead: " + percentRead + ". " + oem );
    		System.out.println("pvmlReader" + " - " + logstr); 
            log.error(logstr);     
            throw(oem); 
        } catch (IOException e) { 
        	String logstr = ("processReport:  IO exception. " + "pvmlLine: " + pvmlLine + ", percentRead: " + percentRead + ". " + e );
    		System.out.println("pvmlReader" + " - " + logstr); 
            log.error(logstr);     
            throw(e); 
        } finally {
        	// closed also when a line cannot be parsed or reading fails
        	if (brStyle != null) brStyle.close();
        }
	}
		
	/**
	 * Expects at least six tab-separated fields: index 2 is the section type, 3 the line length, 4
	 * the comma-separated style entries and 5 the text. Fewer fields or a non-numeric length
	 * throws and ends processReport.
	 */
	private void parseLine(String pvmlLine) throws Exception, OutOfMemoryError {
    	// Parse scanner lines for setting the style range for displaying information
        tokens = tabPattern.split(pvmlLine);
    	sectiontype = tokens[2];
    	lineLength = Integer.parseInt(tokens[3]);
    	
    	// Accumulate the print data for export processing
	    PVMLPrint.append(tokens[5]);
   		PVMLPrint.append("\n");

   		// Accumulate the detail report for screen display
	    if(sectiontype.equals("S") & rtv != null) {
		    headerFound = true;
	    	PVMLHeader.append(tokens[5]);
	   		PVMLHeader.append("\n");
	    }
    	else {
    		// The first body line after a header run resets pageOffset, so body ranges are
    		// relative to the start of that body block.
    		if(headerFound) {
   				pageOffset = 0;
   				headerFound = false;
   			}
    		PVMLBody.append(tokens[5]);
   			PVMLBody.append("\n");
    	}

		// Lines have been found in which no offset token 7 exists.   If length is 8 or more tokens then not the case and 
    	// there is a token 7 to pull.
   		detailOffset = "";
    	if (tokens.length >= 8) {
   			detailOffset = tokens[7];
   		}	
    	
    	// This will process any style ranges for the line. There can be more than one.
    	String PVMLStyle = tokens[4];
    	String styleLine = null;
    	String[] styleArray = stylePattern.split(PVMLStyle);
    	
    	for (int i = 0; i < styleArray.length; i++) {
    		// Only entries with a '|' after the first character are forwarded; the rest are
    		// ignored.
    		if(styleArray[i].indexOf("|") > 0) {    			
    			styleLine = styleArray[i];
    			
        		// The dialog takes precedence over the view; with neither set the range goes nowhere.
        		if (rdd != null) {
        			rdd.setReportStyleRange(styleLine, sectiontype, pageOffset, printPageOffset);
        		}
        		else if (rtv != null) {
        			rtv.setReportStyleRange(styleLine, sectiontype, pageOffset, printPageOffset, detailOffset);
        		}
        		
    			styleLine = null;
    		}
    	}
    	
    	// Offsets advance after the ranges are sent, so each range is placed from its own line's
    	// start; with lines of length 80 and 72, the second line is sent offset 80.
    	pageOffset = pageOffset + lineLength;
    	printPageOffset = printPageOffset + lineLength;
	}
	
}
