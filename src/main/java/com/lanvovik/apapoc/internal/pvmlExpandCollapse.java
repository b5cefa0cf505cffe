/*
 * Rewrites a report's active listing so that one entry is expanded or collapsed, using the base
 * listing as the source of child lines. pvmlExpand copies active lines into the work file up to
 * the selected one and flips its leading marker. It then reads the base file by byte offset
 * through readUtfLine to find the entry's level; a collapse drops the following active lines that
 * sit deeper, and an expand inserts the first child level from the base file. The rest of the
 * active file is copied and the work file is moved over the active file. writePVMLLine and
 * readUtfLine work through static fields that pvmlExpand sets before calling them and clears
 * afterwards, so two expansions running at once would share them.
 */
package com.lanvovik.apapoc.internal;

import com.lanvovik.apapoc.ApaPocPlugin;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;

public class pvmlExpandCollapse {
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Opened read-only on the base file inside pvmlExpand and read byte by byte by readUtfLine.
	 */
	static RandomAccessFile baseFileAccess = null;
	static File baseFile = null;
	static File activeFile = null;
	static File newActiveFile = null;
	/**
	 * Splitting on this pattern drops trailing empty fields, so a line ending in tabs yields fewer
	 * fields than it has separators.
	 */
	static String tabDelimiter = "[\t]";
	static Pattern tabPattern = Pattern.compile(tabDelimiter);
	static PrintStream sysOut = null;	
	static BufferedReader activeReader = null;
	static PrintStream pvmlWriter = null;
	/**
	 * Carries the current line into writePVMLLine, which rewrites it, prints it and resets it to
	 * an empty string.
	 */
	static String pvmlLine = null;
	
	public static void main(String[] args) {
		
	}
	
	// Toggles the +/- marker of the selected line and rewrites the active file, expanding or collapsing its children
	public void pvmlExpand(int observation, String report,int offset) {
		sysOut = null;
		
		// The three files share the directory apaDataPath/apaReports/activeStc/observation/locale
		// and differ only in suffix: -base is read by offset, -active is the listing being
		// rewritten, and -work receives the output.
		IPreferenceStore basePrefStore = ApaPocPlugin.getDefault().getPreferenceStore();
		File dir = new File(basePrefStore.getString("apaDataPath"));
		baseFile = new File(dir,"apaReports"+File.separator+ApaPocPlugin.getDefault().activeStc+File.separator+observation+File.separator+Platform.getNL()+File.separator+report+"-base.txt");
		
		IPreferenceStore activePrefStore = ApaPocPlugin.getDefault().getPreferenceStore();
		dir = new File(activePrefStore.getString("apaDataPath"));
		// The doubled separator is collapsed by File's path normalization, so this resolves to the
		// same directory as the base file.
		activeFile = new File(dir,"apaReports"+File.separator+File.separator+ApaPocPlugin.getDefault().activeStc+File.separator+observation+File.separator+Platform.getNL()+File.separator+report+"-active.txt");
		
		IPreferenceStore newActivePrefStore = ApaPocPlugin.getDefault().getPreferenceStore();
		dir = new File(newActivePrefStore.getString("apaDataPath"));
		newActiveFile = new File(dir,"apaReports"+File.separator+File.separator+ApaPocPlugin.getDefault().activeStc+File.separator+observation+File.separator+Platform.getNL()+File.separator+report+"-work.txt");

		String[] pvmlArray = null;
		String expandCollapse = null;
		int level = -1;
		int saveLevel = 0;
		int saveLevel2 = 0;
		// The offset serves twice: as the text "|offset," that marks the selected line in the
		// active file, and as the byte position for seek in the base file. For example, offset
		// 2048 matches an active line containing "|2048,".
		int pointer = offset;
		
		String sysEncoding = "UTF-8";
		
        try {
        	sysOut = new PrintStream(System.out,true,"UTF-8");
		}
		catch(Exception e) {
    		String logstr = ("pvmlExpand:  Exception allocating sysout print stream. " + e );
    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
            log.error(logstr);  		    		
		}
		
		activeReader = null;
		try {
			activeReader = new BufferedReader( 
					new InputStreamReader(
		    		new FileInputStream(activeFile.getAbsolutePath()),"UTF-8")
		    	);
		}
	    catch( IOException e ) {
    		String logstr = ("pvmlExpand:  Exception allocating streamreader for file '" + activeFile.getAbsolutePath() + "'. " + e );
    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
            log.error(logstr);  		    		
	    }
		
		pvmlWriter = null;
		try {
			FileOutputStream outputStream = new FileOutputStream(newActiveFile.getAbsolutePath());
		pvmlWriter = new PrintStream(outputStream,true,sysEncoding);
		}
	    catch( IOException e ) {
    		String logstr = ("pvmlExpand:  Exception allocating file output stream for file '" + newActiveFile.getAbsolutePath() + "'. " + e );
    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
            log.error(logstr);  		    		
	    }
		
		try {
		    pvmlLine = "";
			
			pvmlLine = activeReader.readLine();
			
			// Copy active lines until the selected line is reached
			while(pvmlLine.indexOf("|" + pointer + ",") < 0) {
			    writePVMLLine();
			    pvmlLine = activeReader.readLine() + pvmlLine;
			}
			
			if( pvmlLine != null ) {
			    pvmlArray = tabPattern.split(pvmlLine);
			    // This keeps the marker from before the flip, so "+" means the entry is being
			    // expanded now and anything else means it is being collapsed.
			    expandCollapse = pvmlArray[0];	
				if( expandCollapse.equals("+") ) {
					pvmlLine = replaceCharAt(pvmlLine,0,'-');
				}
				else {
					pvmlLine = replaceCharAt(pvmlLine,0,'+');
				}
			    writePVMLLine();
			}
			
			// Position the base file at the selected line
			baseFileAccess = new RandomAccessFile(baseFile.getAbsolutePath(), "r");
			// seek takes a byte offset, so the offset must point at the start of the selected
			// entry's line in the base file for readUtfLine to return that line.
			baseFileAccess.seek(pointer);
			
			pvmlLine = readUtfLine();

			if( pvmlLine != null ) {
			    pvmlArray = tabPattern.split(pvmlLine);
			    // The second field is the nesting level, where larger numbers are deeper; the
			    // selected entry's level bounds both branches below.
			    saveLevel = Integer.parseInt(pvmlArray[1]);
			}

			boolean firstTime = true;
			pvmlLine = readUtfLine();
			
			if( pvmlLine != null ) {
			    pvmlArray = tabPattern.split(pvmlLine);
			}
			// Write base lines while their third field is 0
			while(pvmlLine != null && pvmlArray[2].equals("0")) {
					writePVMLLine();
				pvmlLine = activeReader.readLine();
				pvmlLine = readUtfLine();
				
				if( pvmlLine != null ) {
					pvmlArray = tabPattern.split(pvmlLine);
				}
			}

			// nextLevel is the level of the first following base line whose third field is not
			// "0", or 0 at end of file; expanding only happens when that line is deeper than the
			// entry.
			int nextLevel = 0;
			if(pvmlLine != null ) {
				nextLevel = Integer.parseInt(pvmlArray[1]);
			}
			else {
				nextLevel = 0;
			}

			if(!expandCollapse.equals("+")) {
				// Collapse
				// Set save level equal to this level,then skip any lower levels (higher number), then stop here.
				System.out.println("Collapse");

				boolean deleteLines = true;
				boolean eof = false;
				while(deleteLines) {
					pvmlLine = activeReader.readLine();
					
					if( pvmlLine == null ) {
						eof = true;
					}
					
					if(!eof ) {
						pvmlArray = tabPattern.split(pvmlLine);

						level = Integer.parseInt(pvmlArray[1]);

						// With saveLevel 2, active lines at levels 3, 4 and 3 are dropped, and the
						// next line at level 2 or 1 ends the loop and is written below; at end of
						// file nothing is written.
						if(level > saveLevel) {
							deleteLines = true;
						}
						else {
							deleteLines = false;
						}
					}
					else {
						deleteLines = false;
					}
				}
				
				if( pvmlLine != null ) {
					writePVMLLine();
				}
				
				// This copy reaches the end of the active file, so the copy loop after the
				// branches finds nothing more.
				while((pvmlLine = activeReader.readLine()) != null) {
				    writePVMLLine();
				}
			}
			else if( nextLevel > saveLevel) {
				// Expand: mark the first child level records as + until the level is equal to the save level
				while(pvmlLine != null && level != saveLevel ) {
   					pvmlArray = tabPattern.split(pvmlLine);
   					level = Integer.parseInt(pvmlArray[1]);

   					if( firstTime ) {
   						saveLevel2 = level;
   						firstTime = false;
   					}
   					
   					if( saveLevel2 == level ) {
   						pvmlLine = replaceCharAt(pvmlLine,0,'+');
   					    writePVMLLine();
   					}
   					
					pvmlLine = readUtfLine();
					
					if( pvmlLine != null ) {
						pvmlArray = tabPattern.split(pvmlLine);
						level = Integer.parseInt(pvmlArray[1]);
					}
				}
			}

			// Copies whatever remains of the active file into the work file.
			pvmlLine = activeReader.readLine();

			while(pvmlLine != null) {
			    writePVMLLine();
				pvmlLine = activeReader.readLine();
			}
			
			// Every stream is closed before the active file is replaced, so the work file is
			// complete when it takes the active file's place. A failed move throws and leaves the
			// active file as it was.
			baseFileAccess.close();
			pvmlWriter.flush();
			pvmlWriter.close();
			activeReader.close();
			Files.move(newActiveFile.toPath(), activeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
        }
	    catch( Exception e ) {
	    	System.out.println(e.toString());
    		String logstr = ("pvmlExpand:  Exception processing file. " + e );
    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
            log.error(logstr);  		    		
            // the streams a failure left open are closed before the statics are cleared
            if (pvmlWriter != null) pvmlWriter.close();
            try {
            	if (baseFileAccess != null) baseFileAccess.close();
            	if (activeReader != null) activeReader.close();
            } catch (IOException eIO) {
            }
	    }
		
		// These are reset whether or not processing failed, so the next call starts with no
		// leftover streams or files.
		baseFileAccess = null;
		baseFile = null;
		activeFile = null;
		newActiveFile = null;
		pvmlWriter = null;
		activeReader = null;
		sysOut = null;
		
	}
	
	/**
	 * Replaces the seventh field with the work file's current length and prints the line. The
	 * writer auto-flushes on each '\n', so that length is the byte offset where this line starts;
	 * after lines of 40 and 55 bytes, the next gets 95. The line needs at least seven
	 * tab-separated fields.
	 */
	public static void writePVMLLine() {
		String[] pvmlArray;
		pvmlArray = tabPattern.split(pvmlLine);

		StringBuffer pvmlBuffer = new StringBuffer();

		// Field 7 holds the line's offset in the work file
		pvmlArray[6] = Long.toString(newActiveFile.length());
		// Fields are rejoined with single tabs and no tab after the last one.
		for(int i = 0; i < (pvmlArray.length -1); i++) {
			pvmlBuffer.append(pvmlArray[i]);
			pvmlBuffer.append('\t');
		}
		pvmlBuffer.append(pvmlArray[pvmlArray.length -1]);
		
		pvmlLine = pvmlBuffer.toString();
		
		pvmlWriter.print(pvmlLine + '\n');
		
		pvmlLine = "";
		pvmlArray = null;
	}
	
	/**
	 * Collects bytes from the current base file position up to a line feed (byte 10) and decodes
	 * them as UTF-8, so multi-byte characters survive, unlike RandomAccessFile.readLine, which
	 * maps each byte to one char. The feed is consumed but not returned, the buffer holds up to
	 * 1000 bytes, and end of file returns null even after a partial last line.
	 */
	public String readUtfLine() {
		byte b = 32;
		byte[] ba = new byte[1000];
		int i = 0;
		boolean eofIndicator = false;
		
		try {
			b = baseFileAccess.readByte();
			
			while( b != 10 ) {
				ba[i] = b;
				i++;
				b = baseFileAccess.readByte();
			}
		}
		catch (EOFException e) {
			eofIndicator = true;
		}
		catch (IOException e) {
    		// On any other read error the bytes gathered so far are still decoded and returned.
    		String logstr = ("readUtfLine:  IOException. " + e );
    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
            log.error(logstr);  		    		
		}
		
		String tempLine = null;
		
		if( !eofIndicator ) {
			byte[] dst = trimArray(ba, i);
			
			try {
				tempLine = new String(dst, "UTF-8");
			} catch (Exception e) {
	    		String logstr = ("readUtfLine:  Exception. " + e );
	    		System.out.println("pvmlExpandCollapse" + " - " + logstr);
	            log.error(logstr);  		    		
				
			}
		}
		
		return tempLine;
	}
	
	/**
	 * Copies the first newsize bytes; for example, newsize 12 gives a 12-byte array, and 0 gives
	 * an empty one that decodes to "" for a blank line.
	 */
	static byte[] trimArray(byte[] input, int newsize) {
		byte[] result = new byte[newsize];
		System.arraycopy(input, 0, result, 0, newsize);
		return result;
	}

	/**
	 * pos must lie inside s; for example, ("+\tx", 0, '-') gives "-\tx".
	 */
	public static String replaceCharAt(String s, int pos, char c) {
		return s.substring(0,pos) + c + s.substring(pos+1);
	}
	
	/**
	 * Puts token between items and none after the last, so (",", {"a","b","c"}) gives "a,b,c"; an
	 * empty array fails on index -1.
	 */
	public static String join(String token, String[] strings ) {
	    StringBuffer sb = new StringBuffer();
	    int x;
	    for (x=0; x < strings.length-1; ++x) {
	        sb.append(strings[x]);
	        sb.append(token);
	    }
	    sb.append(strings[strings.length-1]);
	    return sb.toString();
	}

}
