/*
 * Walks a target directory tree, counts files by extension, optionally checks 3g2/3gp headers,
 * renames extensions, and logs a totals report, guarded by a lock file. main builds the object
 * from a Spring context, then calls generateLogHeader, start and generateLogFooter in that order.
 * Header sets the start time the footer measures from, and start fills countWrapper, which
 * traverseDirectory and the footer read afterwards. The same class also offers static helpers for
 * shell commands, mail via mailx or ApplicationUtil, manifest parsing, Latin-1 folding and
 * free-space checks, most of them delegating file work to FileHelper.
 */
package file.util;

import common.util.ApplicationUtil;
import common.util.StringUtil;

import file.processor.FileProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

public class FileUtil 
{
	/**
	 * Logged by the constructor so each run's output names the build.
	 */
	int buildNo							= 1052;
	
	private String				targetDir;
	private String				changeFileExtFlag;
	private long				fileExtChangedCount;
	/**
	 * Raised once per non-directory entry in traverseDirectory; the footer uses it as the grand
	 * total when deriving the unknown count.
	 */
	private long				fileCount				= 0; 	
	private String				oldExt;
	private String				newExt;
	private String				reverseMode;
	// -- mediainfo header
	private String				mediaInfoHeader;
	/**
	 * Kept as a string and parsed with Integer.parseInt for each file; start defaults it to "-1",
	 * which getFileHeader treats as no limit.
	 */
	private String				mediaInfoHeaderLen;
	private String				mediaInfoHeaderShowASCII;
	// --------------------
	
	private String				validate3g2;
	private String				validate3gp;

	public static final String 	CR = System.getProperty("line.separator"); // cross platform line breaks	
	public static final String 	LOG_BEGIN_LINE_STRING 
	= "--- begin --------------------------------------------------------------------------------------------------------------";
	public static final String	LOG_END_LINE_STRING   
	= "--- end   --------------------------------------------------------------------------------------------------------------";
	private long				start;
	/**
	 * Per-run counters by index: 0 xml, 1 3g2, 2 wma, 3 jpg, 4 invalid 3g2/3gp, 5 total. start
	 * fills it, and both traverseDirectory and countSyncFileType update it in place with set().
	 */
	private List<Integer>		countWrapper			= new ArrayList<Integer>();
	private int					syncFileCountXML		= 0;	
	private int					syncFileCount3G2		= 0;	
	private int					syncFileCountWMA		= 0;	
	private int					syncFileCountJPG		= 0;
	private int					syncFileCountInvalid	= 0;			
	private int					syncFileCountTotal		= 0;			
	/**
	 * Path whose existence marks a running instance; start exits if it already exists, and
	 * acquireLock exits if it is null or empty.
	 */
	private String				mutexFile				= null;

	/**
	 * Target of the unzip, copy and move delegates; they throw NullPointerException until
	 * setHelper has been called.
	 */
	private FileHelper			helper					= null;
	
	/**
	 * Static, so setIgnoreWindows on any instance changes how executeBatch behaves for the whole
	 * JVM.
	 */
	private static String		ignoreWindows			= "true";
	protected String			syncFile				= null;
	
	// ---------------------------------------------------------------------------
	// java mail
	// ---------------------------------------------------------------------------

	private String				javaMail;
	private String				emailID;
	
	// ---------------------------------------------------------------------------
	// free space
	// ---------------------------------------------------------------------------

	private String				freeSizeAvailableResults;

	// ---------------------------------------------------------------------------
	// others
	// ---------------------------------------------------------------------------

	private static boolean 		verbose = true;
	
	public String getEmailID() {
		return emailID;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	/**
	 * Logs the build number as soon as the object is built, provided verbose is on.
	 */
	public FileUtil () 
	{
		log("FileUtil 1.0 Build " + buildNo);
	}
	
	/**
	 * Sets the processor on the helper passed in, not on this object's helper field.
	 */
	protected void setFileProcessor (
		FileHelper helper, 
		FileProcessor fp)
	{
		helper.setFp(fp);
	}
	
	public void setHelper (FileHelper helper) {
		this.helper = helper;
	}
	
	// -----------------------------------------------------------------------------------------------------
	// Core API
	// -----------------------------------------------------------------------------------------------------
	
	// main entry point
	public void start ()
	{
		// default -1 reads all bytes
		if (mediaInfoHeaderLen == null) {
			mediaInfoHeaderLen = "-1";
		}
		if (mediaInfoHeaderShowASCII == null) {
			mediaInfoHeaderShowASCII = "false";
		}
		// The syncFileCount fields only seed the six slots, all with 0; calling start again
		// appends six more slots, while every reader uses indexes 0 to 5.
		countWrapper.add(new Integer(syncFileCountXML));
		countWrapper.add(new Integer(syncFileCount3G2));
		countWrapper.add(new Integer(syncFileCountWMA));
		countWrapper.add(new Integer(syncFileCountJPG));
		countWrapper.add(new Integer(syncFileCountInvalid));
		countWrapper.add(new Integer(syncFileCountTotal));
		log("target dir = '" + targetDir + "'");
		// The lock is only checked and taken here; if it already exists the JVM exits with status
		// 0, so the footer in main never prints.
		if (!isLocked()) {
			acquireLock();
			traverseDirectory(countWrapper, new File(targetDir), targetDir);
			releaseLock ();
		} 
		else {
			System.out.println ("*** Locked by another FilUtil instance. Nothing is done ! ***");
			System.exit(0);
		}
	}
	
	/**
	 * The extension is the last three characters, so "photo.JPG" matches "jpg" case-insensitively,
	 * while "a.jpeg" (extension "peg") counts only toward the total in slot 5. Names without a dot
	 * skip the type check but are still totalled.
	 */
	private void countSyncFileType (List<Integer> countWrapper, String fileName)
	{
		if ((fileName == null) ||
			(fileName.indexOf(".") == -1)) 
		{
			// continue as totals need be counted!
		} 
		else {
			String fileExt = getFileExtension(fileName);
			if ("xml".equalsIgnoreCase(fileExt)) {
				countWrapper.set(0, countWrapper.get(0).intValue() + 1);
			} else if ("3g2".equalsIgnoreCase(fileExt)) {
				countWrapper.set(1, countWrapper.get(1).intValue() + 1);
			} else if ("wma".equalsIgnoreCase(fileExt)) {
				countWrapper.set(2, countWrapper.get(2).intValue() + 1);
			} else if ("jpg".equalsIgnoreCase(fileExt)) {
				countWrapper.set(3, countWrapper.get(3).intValue() + 1);
			}
		}
		countWrapper.set(5, countWrapper.get(5).intValue() + 1);
	}
	
	// -----------------------------------------------------------------------------------------------------
	// Log API
	// -----------------------------------------------------------------------------------------------------
	
	public static void log (String message)
	{
		// Goes to standard output with the platform line separator; setVerbose(false) silences
		// every log call, including static ones.
		if (verbose) {
			System.out.print(message + CR);
		}
	}
	
	/**
	 * Must run before generateLogFooter, which subtracts this start time to get the elapsed time.
	 */
	public void generateLogHeader () throws Exception
	{
		start = System.currentTimeMillis();
		log (CR + LOG_BEGIN_LINE_STRING);
		log(getCurrentTime() + "");
	}
	
	/**
	 * Current wall-clock time as a Timestamp, so logs print it in JDBC timestamp form.
	 */
	public static Timestamp getCurrentTime() 
	{
		Calendar cal = Calendar.getInstance();
		long millis = cal.getTime().getTime();
		return new Timestamp(millis);
	}
	
	/**
	 * Reads countWrapper slots 0 to 4; the size check keeps all counts at 0 if start never ran.
	 */
	public void generateLogFooter () throws Exception
	{
		// log totals
		long xmlCount = (countWrapper.size() > 0) ? countWrapper.get(0).intValue() : 0;
		long _3g2Count = (countWrapper.size() > 0) ? countWrapper.get(1).intValue() : 0;
		long wmaCount = (countWrapper.size() > 0) ? countWrapper.get(2).intValue() : 0;
		long jpgCount = (countWrapper.size() > 0) ? countWrapper.get(3).intValue() : 0;
		long invalidCount = (countWrapper.size() > 0) ? countWrapper.get(4).intValue() : 0;
		// Derived from fileCount, not slot 5: 10 files with 3 xml, 2 jpg and nothing else gives 10
		// - 5 = 5 unknown. Invalid files are not subtracted.
		long unknownCount = fileCount - (xmlCount + _3g2Count + wmaCount+ jpgCount);
		log(getCurrentTime() + "");		
		log("Total = " + fileCount + " changed = " + this.fileExtChangedCount + " reverseMode " + reverseMode + " ");
		log("invalid = " + invalidCount + ""+
			", xml = " + xmlCount + ""+
			", 3g2 = " + _3g2Count + ""+
			", wma = " + wmaCount + "" +
			", jpg = " + jpgCount + "" +
			", unknown = " + unknownCount + "");				
		// Each unit is the whole span converted separately, not a breakdown: 90000 ms logs
		// 0.0010416 day, 0.025 hr, 1.5 min and 90.0 s.
		long elapsedTimeMillis = System.currentTimeMillis() - start;
		float elapsedTimeSec = elapsedTimeMillis/1000F;
		float elapsedTimeMin = elapsedTimeMillis/(60*1000F);
		float elapsedTimeHour = elapsedTimeMillis/(60*60*1000F);
		float elapsedTimeDay = elapsedTimeMillis/(24*60*60*1000F);
		log("\n\n" + getCurrentTime() + "" + " elapsed time: " + (elapsedTimeDay) + " day " + (elapsedTimeHour) + " hr " + (elapsedTimeMin) + " min " + elapsedTimeSec + " s ");
		log(LOG_END_LINE_STRING);
	}

	// -----------------------------------------------------------------------------------------------------
	// File Utilities
	// -----------------------------------------------------------------------------------------------------
	
	public static String handleEmptyString (String str)
	{
		// Maps null to "" and returns any other string unchanged.
		return (str == null) ? "" : str;
	}
	
	/**
	 * Drops the last three characters, keeping the dot: "clip.3g2" gives "clip.", so callers
	 * append an extension without its own dot. Null or names shorter than three characters give
	 * "".
	 */
	public String getFileName (String fileName)
	{
		String retVal = null;
		try {
			retVal = fileName.substring(0,fileName.length()-3);
		} catch (Exception e) {
			retVal = "";
		}
		return retVal;
	}
	
	/**
	 * Last three characters, no dot: "clip.3g2" gives "3g2" and "a.jpeg" gives "peg". Null or
	 * names shorter than three characters give "".
	 */
	public String getFileExtension (String fileName)
	{
		String retVal = null;
		try {
			retVal = fileName.substring(fileName.length()-3,fileName.length());
		} catch (Exception e) {
			retVal = "";
		}
		return retVal;
	}
	
	/**
	 * oldExt and newExt are compared with the three-character tail and appended after the kept
	 * dot, so they are written without a dot, e.g. "3g2" and "3gp". fileExtChangedCount rises only
	 * when renameTo returns true.
	 */
	private void changeFileExtension (String currentDir, File file)
	{
		String previousName = null;
		String fileName = file.getName();
		String name = getFileName(fileName);
		String ext = getFileExtension(fileName);
		log("\tchecking file '" + currentDir + "/" + fileName + "' extension '" + ext + "'");				
		// reverse mode renames newExt back to oldExt
		if (!"true".equals(reverseMode)) {
			// Forward mode turns "clip.3g2" into "clip.3gp" when oldExt is "3g2" and newExt is
			// "3gp"; reverse mode below swaps the roles. A null oldExt or newExt throws, and
			// traverseDirectory's catch ends that directory's loop.
			if (oldExt.equals(ext)) {
				previousName = currentDir  + "/" + fileName;
				fileName = currentDir + "/" + name + newExt;
				if (file.renameTo(new File(fileName))) {
					log("\t\t--->'" + previousName + "' changed to '" + fileName + "'");
					++fileExtChangedCount;
				}
			}
		} else {
			if (newExt.equals(ext)) {
				previousName = currentDir + "/" + fileName;
				fileName = currentDir + "/" + name + oldExt;
				if (file.renameTo(new File(fileName))) {
					log("\t\t--->'" + previousName + "' changed to '" + fileName + "'");
					++fileExtChangedCount;
				}
			}
		}
	}
	
	// get details of files and directory
	public void traverseDirectory (List<Integer> countWrapper, File dir, String currentDir) 
	{
		// Depth-first walk that builds child paths by string concatenation with "/" from
		// currentDir rather than from dir itself.
		if (dir != null) {
		    try {
				// If the directory cannot be listed, list() returns null; the resulting exception
				// is caught below, so that subtree is skipped.
				String[] files = dir.list();
				File currFile = null;
	
				for (int i = 0; i < files.length; i++) {
					// The name list is fetched once up front, so renames made during the loop
					// don't add or drop entries.
					currFile = new File(currentDir + "/" + files[i]);
	
					if (!currFile.isDirectory()) {
					    log("processing file '" + currFile + "'");
						String header = null;
						if ("true".equals(mediaInfoHeader)) {
							boolean ascii = Boolean.valueOf(mediaInfoHeaderShowASCII).booleanValue();
							// A non-numeric mediaInfoHeaderLen throws here, and the catch ends
							// processing of the rest of this directory.
							int limit = Integer.parseInt(mediaInfoHeaderLen);
							header = getFileHeader(ascii , currentDir, currFile.getName(), limit);
							log("header '" + currFile + "'\n\t" + header + "'");
						}
						if ("true".equals(validate3g2) || "true".equals(validate3gp)) {
							// The checks read their own numeric header of the first 100 bytes.
							header = getFileHeader(false, currentDir, currFile.getName(), 100);
						}
						// validate3g2 wins over validate3gp: when both are "true", only 3g2 files
						// are checked. A 3g2 file passes if it matches either the 3G2 or the 3GP
						// signature.
						if ("true".equals(validate3g2)) {
							if ("3g2".equals(getFileExtension(currFile.getName())) &&
							    !isValid3G2(header) && !isValid3GP(header)) {
								int currInvalidCount = countWrapper.get(4).intValue();
								countWrapper.set(4, currInvalidCount + 1);
								log(((currInvalidCount + 1) + " invalid 3g2 ")+currentDir + "/" + currFile.getName());
							}
						} 
						else if ("true".equals(validate3gp)) {
							// Comparison is exact and case-sensitive, so "CLIP.3GP" is never
							// checked, and neither is "CLIP.3G2" above.
							if ("3gp".equals(getFileExtension(currFile.getName())) &&
							    !isValid3GP(header)) {
								int currInvalidCount = countWrapper.get(4).intValue();
								countWrapper.set(4, currInvalidCount + 1);
								log(((currInvalidCount + 1) + " invalid 3gp ")+currentDir + "/" + currFile.getName());
							}
						}
						
						if ("true".equals(changeFileExtFlag)) {
							changeFileExtension (currentDir, currFile);
						}
						// Uses the name captured before any rename in changeFileExtension, so a
						// renamed file is counted under its old extension.
						countSyncFileType(countWrapper, currFile.getName());
						++fileCount;
					} 
					else {
						log("processing dir '" + currFile + "'");
						// Each recursion level has its own catch, so a failure deep in the tree
						// loses only that directory's remaining entries, not the caller's.
						traverseDirectory(countWrapper, currFile, currentDir + "/" + files[i]);
					}
				}
		    } catch (Exception e) {
		        // Exceptions are printed rather than thrown, so start still releases the lock
		        // after a failing subtree.
		        System.out.println(e);
		    }
		}
	}
	
	/**
	 * getFileHeader
	 * 
	 * @param showASCII
	 * @param currentDir
	 * @param fileName
	 * @param limit
	 * @return String
	 * @throws Exception
	 */
	public String getFileHeader (boolean showASCII, String currentDir, String fileName, int limit) throws Exception
	{	
		// Reads characters through FileReader (platform default charset) and writes each as "\"
		// plus a five-digit zero-padded code, 6 characters per character read, so character k sits
		// at offset 6k. limit 0 or negative reads the whole file.
		String retVal = null;
		StringBuffer output = new StringBuffer();
		int line = 0;
		int count = 0;		
		// A missing or unreadable file raises an IOException that is caught and printed below, and
		// an empty string is returned.
		try (BufferedReader in = new BufferedReader (new FileReader(currentDir + "/" + fileName))) {
			if (showASCII) {						
				while ((line = in.read()) != -1) {
					// ASCII mode shows the character before its padded code: "A" becomes
					// "A(00065)".
					output.append((char)line).append('(').append(leftPad("0", 5, line+"")).append(')');										
					count++;
					if (limit > 0 && count == limit) { 
						break;
					}
				}
			} else {
				while ((line = in.read()) != -1) {
					// A code above 99999 cannot occur for a char, so each entry stays exactly six
					// characters wide, which the fixed substring offsets in the validators rely
					// on.
					output.append('\\').append(leftPad("0", 5, line+""));
					count++;
					if (limit > 0 && count == limit) { 
						break;
					}
				}
			}
		} 
		catch  (IOException e)  {
			e.printStackTrace();
		}		
		if (output  !=  null)  {
			retVal = output.toString();	
		}    
		else {
			retVal = "";	
		}
		return (retVal);
	}
	
	/**
	 * Unpadded variant of the header encoding: "Ab" gives "\65\98". Unlike getFileHeader it throws
	 * on null input.
	 */
	public static String getStringASCIIValue (String str) throws Exception
	{
		BufferedReader in = new BufferedReader (new StringReader(str));			
		StringBuffer output = new StringBuffer();
		int line = 0;
		while ((line = in.read()) != -1) {
			output.append("\\" + line);
		}
		return output.toString();
	}
	
	/**
	 * Prepends padChar until the width is reached: leftPad("0", 5, "65") gives "00065". Strings
	 * already at or over padWidth, and null, come back unchanged.
	 */
	public String leftPad (String padChar, int padWidth, String str)
	{
		String retVal = str;
		
		if (str != null) {
			int limit = padWidth - str.length();
			for (int i = 0; i < limit; i++) {
				retVal = padChar + retVal;
			}
			return retVal;
		}
		return retVal;
	}

	/**
	 * isValid3G2
	 * 
	 * @param dir
	 * @param fileName
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isValid3G2(String dir, String fileName) throws Exception
	{
		// Reads its own 100-character header. Any name not ending in lowercase "3g2" returns true,
		// so only 3g2 files can fail.
		boolean retVal = false;
		String header = getFileHeader (false, dir, fileName, 100);
		try {
			if ("3g2".equals(getFileExtension (fileName))) {
				if (header != null) {
					String type = "\\00036\\00102\\00116\\00121";
					String brand = "\\00051\\00103\\00050\\00097";
					// Characters 3 to 6 (offsets 18 to 42) and 8 to 11 (48 to 72) of the encoded
					// header; a header shorter than 72 characters throws, is caught, and the file
					// counts as invalid.
					String extractedType = header.substring(18, 42);
					String extractedBrand = header.substring(48, 72);
					if (type.equals(extractedType) && brand.equals(extractedBrand)) {
						retVal = true;
					}
				}				
			} 
			else {
				retVal = true;
			}
		} catch (Exception e) {
			// ignore
		}
		return retVal;
	}
	
	/**
	 * Same fixed-offset comparison as the public overload, but on a header already read by
	 * traverseDirectory and with no extension check.
	 */
	private boolean isValid3G2 (String header) throws Exception
	{
		boolean retVal = false;

		try {
			if (header != null) {
				String type = "\\00036\\00102\\00116\\00121";
				String brand = "\\00051\\00103\\00050\\00097";
				String extractedType = header.substring(18, 42);
				String extractedBrand = header.substring(48, 72);
				if (type.equals(extractedType) && brand.equals(extractedBrand)) {
					retVal = true;
				}
			}				
		} catch (Exception e) {
			// ignore
		} 
		return retVal;
	}

	/**
	 * Same type field as the 3G2 check; only characters 8 to 10 (offsets 48 to 66) are compared,
	 * three characters instead of four.
	 */
	private boolean isValid3GP (String header) throws Exception
	{
		boolean retVal = false;

		try {
			if (header != null) {
				final String type = "\\00036\\00102\\00116\\00121";	
				final String brand = "\\00051\\00103\\00112"; 
				String extractedType = header.substring(18, 42);
				String extractedBrand = header.substring(48, 66);
				if (type.equals(extractedType) && brand.equals(extractedBrand)) {
					retVal = true;
				}				
			} 
		} catch (Exception e) {
			// ignore
		}
		return retVal;
	}	
	
	// locking

	private boolean isLocked () 
	{
		// A null or empty mutexFile always reads as unlocked.
		boolean retVal = false;
		if (mutexFile != null && !"".equals(mutexFile)) {
			File file = new File(mutexFile);
			if (file.exists()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * Exits the JVM instead of running without a lock path. The lock file is written through
	 * FileHelper with no content.
	 */
	private void acquireLock ()
	{
		if (mutexFile == null || "".equals(mutexFile)) {
			System.out.println ("Not able to hold exclusive lock on instance ! Is lock file specified ?");
			System.exit(0);
		}
		writeIntoFile (mutexFile, null, false);
	}

	/**
	 * Removes the lock path so the next run's isLocked check passes; File.delete's result is not
	 * checked.
	 */
	private void releaseLock ()
	{
		if (mutexFile != null && !"".equals(mutexFile)) {	
			deleteFile(new File(mutexFile));
		}
	}
	
	/**
	 * Delegates to the static FileHelper method; the result depends on FileHelper.
	 */
	public String readFromFile (String fileName) throws Exception
	{
		return FileHelper.readFromFile(fileName);
	}
	
	public void writeIntoFile (String fileName, String msg, boolean append) 
	{
		FileHelper.writeIntoFile(fileName, msg, append);
	}
	
	/**
	 * On non-Windows systems every failure is rethrown. On Windows failures are swallowed and ""
	 * is returned while ignoreWindows is "true", its default.
	 */
	public static String executeBatch (String cmd) throws Exception
	{
		String retVal = "";
		try {
			retVal = FileHelper.executeBatch(cmd);
		} 
		catch (Exception e) {
			// on windows failures are ignored unless ignoreWindows is switched off
			String os = System.getProperty("os.name").toLowerCase();		
			// Matches any os.name containing "windows" after lowercasing, e.g. "Windows 10".
			if (os.indexOf ("windows") > -1 ) {
				if (!"true".equals (ignoreWindows)) {
					throw e;
				}
			} else {
				throw e;
			}				
		}
		return retVal;
	}
	
	public String getIgnoreWindows() {
		return ignoreWindows;
	}

	/**
	 * Writes the static field, so the change reaches every instance and every static caller.
	 */
	public void setIgnoreWindows(String ignoreWindows) {
		FileUtil.ignoreWindows = ignoreWindows;
	}

	public void unzipFile (File source, File destination) throws Exception
	{
		helper.unzipFile(source, destination);
	}
	
	public void copy (File source, File target) throws Exception
	{
		helper.copy(source, target);
	}
	
	public void copyDirectory (String strPath, String dstPath) throws Exception
	{
		helper.copyDirectory(strPath, dstPath);
	}

	public void moveFile (File source, File target) throws Exception
	{
		helper.moveFile(source, target);
	}

	public void moveDirectory (File source, File target) throws Exception
	{
		helper.moveDirectory(source, target);
	}
	
	/**
	 * Null is ignored; File.delete's result is discarded, so a failed delete goes unreported.
	 */
	public void deleteFile (File file)
	{
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * Contents are deleted before the directory itself because File.delete only removes empty
	 * directories.
	 */
	public void deleteDirectory (File source) throws Exception 
	{
	    if(source == null) {
	      throw new IllegalArgumentException("source can't be null.");
	    }
	    if(!source.exists()) {
	      throw new Exception("The directory '" + source.getAbsolutePath() + "' does not exist");	      	
	    }
		String[] filelist = source.list();
		// Children are rebuilt from the absolute path with File.separator, unlike
		// traverseDirectory, which uses "/".
		for(String filelist_element : filelist){
			File current_file = new File(source.getAbsolutePath() + File.separator + filelist_element);
			if(current_file.isDirectory()) {
				deleteDirectory(current_file);
			} else {
				deleteFile (current_file);
			}
		}
		deleteFile(source);
	}

    /**
     * Expects futil.spring-config.xml to define a bean named "fileUtil" of this class; any
     * exception is printed and main returns normally.
     */
    public static void main(String[] args) {
    	try {
    		// load application context
    		new ApplicationUtil("futil.spring-config.xml");
    		// get main logic bean
    		FileUtil util = (FileUtil)ApplicationUtil.getBean("fileUtil");
    		// start
    		util.generateLogHeader();
    		// May call System.exit when the lock is held or no lock path is set, ending the run
    		// before the footer.
    		util.start();
    		util.generateLogFooter();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	public String getSyncFile() {
		return syncFile;
	}

	public void setSyncFile(String syncFile) {
		this.syncFile = syncFile;
	}
	
	/**
	 * initManifest
	 * 
	 * @param recordDelimiter
	 * @throws Exception
	 */
	public static List initManifest (String fileName, int recordDelimiter) throws Exception
	{
		// Splits the file into records on a single byte value, e.g. 10 for newline. Each byte is
		// cast to a char, so only single-byte text keeps its characters.
		RandomAccessFile fin = new RandomAccessFile (fileName, "r");
		long currentLineCount = 0;
		long currentBytesCount = 0;
		List array = new ArrayList <String> ();
		StringBuffer input = new StringBuffer();	
		int i;
		try {
			while ((i = fin.read ()) != -1) {
				if (i == recordDelimiter) {		
					// Each record gets the platform line separator, and bytes after the last
					// delimiter never become a record.
					String currentToken = input.toString() + System.getProperty("line.separator");
					input.setLength(0);
					// Blank or whitespace-only records are dropped but still counted in
					// currentLineCount, so the printed line numbers follow the file, not the list.
					if (!"".equals(currentToken.trim())) {					
						array.add (currentToken);
					}
					++currentLineCount;			
					// Prints every record directly to standard output, regardless of the verbose
					// flag.
					System.out.print("L " + currentLineCount + " B " + currentBytesCount +
							" [" + currentToken + "]");
				} else {
					input.append ((char)i);
				}
				++currentBytesCount;
			}
		} finally {
			fin.close();
		}
		return array;
	}

	// wraps a value in single quotes so the shell takes it literally
	private static String shellQuote (String value)
	{
		// Any single quote is closed, escaped and reopened: it's becomes 'it'\''s'. null becomes
		// 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Builds a one-line shell script that pipes the content, plus an optional uuencoded
	 * attachment, into mailx, then makes it executable and runs it through executeBatch.
	 */
	private static void sendUnixMail (String email, 
	                                  String subject,
	                                  String content,
	                                  String attachmentFile,
	                                  String attachmentToken) throws Exception
    {
		// mailx -s "Email from UNIX mailx command" $EMAIL < mailx.txt 
		File temp = File.createTempFile("mail", ".ft");
		temp.deleteOnExit();
		// Only the temp file's name is reused: content and script are written under that name in
		// the working directory, where the script's "./" paths look.
		String fileName = temp.getName();
		log("creating content file '" + fileName + "' ...");
		FileHelper.writeIntoFile (fileName, content, false);
		log("creating email file ...");
		String cmd = null;
		if (attachmentFile == null) {
			log ("no attachment");
			cmd =
				"mailx -s" + " " + 
				shellQuote(subject) + " " +
				shellQuote(email) + " " + "< ./" +
				fileName + "\n";
		} else {
			log ("attachment included");
			// The content file first, then the uuencoded attachment on a line of its own, both
			// piped into mailx.
			cmd =
				"(cat ./" + fileName + "; echo; " +
				"uuencode" + " " +
				shellQuote(attachmentFile) + " " + 
				shellQuote(attachmentToken) + ") " +
				"|" + " " +
				"mailx -s" + " " + 
				shellQuote(subject) + " " +
				shellQuote(email) + "\n";
		}
		// The script is named after the content file, e.g. "mail123.ft.mail.sh", so runs with
		// different temp names don't overwrite each other's script.
		FileHelper.writeIntoFile (temp.getName() + ".mail.sh", cmd, false);
		log("setting permission 755 to './" + temp.getName() + ".mail.sh' ...");
		executeBatch("chmod 755 ./" + temp.getName() + ".mail.sh");
		log("executing './" + temp.getName() + ".mail.sh' ...");
		executeBatch("./" + temp.getName() + ".mail.sh");
		log("mail command executed");
		// Both working-directory files are removed after the script has run; if a step throws
		// first, they stay behind.
		new File(temp.getName()).delete();
		new File(temp.getName() + ".mail.sh").delete();
    }
	
	/**
	 * Delegates to ApplicationUtil with a fixed sender address, passing the token before the file
	 * as that call expects.
	 */
	private static void sendMail (String email, 
	                              String subject,
	                              String content,
	                              String attachmentFile,
	                              String attachmentToken) throws Exception
    {
		ApplicationUtil.sendMail(email, 
		                         "mailer@sender.example",
				                 subject,
				                 content,
				                 attachmentToken,
				                 attachmentFile);
		log ("mail sent");
    }
	
	public void sendEmails (String emails,
			                       String subject,
			                       String content,
			                       String attachmentFile,
			                       String attachmentToken) throws Exception
    {
		// The Scanner is never closed; it wraps only the in-memory string.
		Scanner s = new Scanner(emails).useDelimiter(",");
		String temp = null;
		while (s.hasNext()) {
			temp = s.next().trim();
			log("Notifying '" + temp + "' ...");			
			if ("true".equals(javaMail)) {
				sendMail(temp, subject, content, attachmentFile, attachmentToken);
			} else {
				sendUnixMail(temp, subject, content, attachmentFile, attachmentToken);
			}
			log("'" + temp + "' notified");			
		}
    }
	
	public FileHelper getHelper() {
		return helper;
	}
	
	public static boolean isJava6 ()
	{
		boolean retVal = false;
		// "1.5.0" starts with "1." and sorts below "1.6", giving false. "1.8.0_292" sorts above
		// "1.6" and "11.0.2" lacks the "1." prefix, so both give true.
		String javaVersion = System.getProperty("java.version");
		// Java 6 and later: "1.6", "1.7", "1.8", then "9" and up
		if (!javaVersion.startsWith("1.") || javaVersion.compareTo("1.6") >= 0) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Folds Latin-1 letters (codes 192 to 255) to lowercase ASCII; ASCII characters, including
	 * uppercase, are left as they are, as is anything outside the mapped codes.
	 */
	public static String convertToLowerAscii (String str)
	{
		char[] chars = str.toCharArray();
		boolean germanScharfesS = false;
		boolean aeFound = false;
		for (int i = 0; i < chars.length; ++i) {
			// Æ, æ and ß are only flagged in the loop because they expand to two characters, which
			// the replaces after the loop handle: "Ærø" becomes "Æro", then "aero"; "Straße"
			// becomes "Strasse".
			if (chars[i] < 128) continue;
			if (   (chars[i] >= 192 && chars[i] <= 197)
					|| (chars[i] >= 224 && chars[i] <= 229)) chars[i] = 'a';
			else if (chars[i] == 198 || chars[i] == 230) aeFound = true;
			else if (chars[i] == 199 || chars[i] == 231) chars[i] = 'c';
			else if (   (chars[i] >= 200 && chars[i] <= 203)
					|| (chars[i] >= 232 && chars[i] <= 235)) chars[i] = 'e';
			else if (   (chars[i] >= 204 && chars[i] <= 207)
					|| (chars[i] >= 236 && chars[i] <= 239)) chars[i] = 'i';
			else if (chars[i] == 208 || chars[i] == 240) chars[i] = 'd';
			else if (chars[i] == 209 || chars[i] == 241) chars[i] = 'n';
			else if (   (chars[i] >= 210 && chars[i] <= 214)
					|| (chars[i] >= 242 && chars[i] <= 246)
					|| chars[i] == 216 || chars[i] == 248) chars[i] = 'o';
			else if (   (chars[i] >= 217 && chars[i] <= 220)
					|| (chars[i] >= 249 && chars[i] <= 252)) chars[i] = 'u';
			else if (   chars[i] == 221 || chars[i] == 253
					|| chars[i] == 255) chars[i] = 'y';
			else if (chars[i] == 222 || chars[i] == 254) chars[i] = 'b';
			else if (chars[i] == 223) germanScharfesS = true;
		}
		String ret = new String(chars);
		// Codes 215 and 247 fall through every branch and are left unchanged.
		if (germanScharfesS) ret = ret.replace("\u00df", "ss");
		if (aeFound) {
			ret = ret.replace("\u00e6", "ae");
			ret = ret.replace("\u00c6", "ae");
		}
		return ret;
	} 
	
	/**
	 * Returns true only when usable space is over threshold percent of total space; on runtimes
	 * before Java 6, or on any exception, it returns false. It also fills freeSizeAvailableResults
	 * as a side effect.
	 */
	public boolean isFreeSizeAvailable (float threshold, String freeTargetDir)
	{
		boolean isTargetDirFree = false;
		// mkdir creates only the last path element, so a missing parent leaves the directory
		// absent.
		if (!new File(freeTargetDir).exists()) {
			new File(freeTargetDir).mkdir();
		}
		// Runtimes before Java 6 lack the free-space API, so there this returns false.
		if (isJava6()) {
			long targetTotalSpace, targetUsableSpace;
			try {
				targetTotalSpace = targetUsableSpace = 0;
				if (freeTargetDir != null) {
					targetUsableSpace = new File(freeTargetDir).getUsableSpace();
					targetTotalSpace = new File(freeTargetDir).getTotalSpace();
				}
				freeSizeAvailableResults = "";
				freeSizeAvailableResults 
				+= "Total target usable size = " + 
				   StringUtil.getStandardFormat(targetUsableSpace) + 
						   " out of target size = " + 
						   StringUtil.getStandardFormat(targetTotalSpace) +
						   "\n";
				freeSizeAvailableResults 
				+= "Free space ratio is " + 
				   StringUtil.getStandardFormat(((float)targetUsableSpace)/targetTotalSpace*100) + 
				   "%\n";	
				// Skips the ratio check when usable space is 0 or equal to total. A total of 0
				// makes the long remainder throw ArithmeticException, which is caught below, so
				// the result is false.
				if ((targetUsableSpace % targetTotalSpace) != 0) {
					if (isSpaceReasonableFree(threshold, targetUsableSpace, targetTotalSpace)) {
						isTargetDirFree = true;
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isTargetDirFree;
	}

	/**
	 * Threshold is a percentage: 50 GB usable out of 200 GB gives 25.0, which passes a threshold
	 * of 10 and fails a threshold of 25, since the comparison is strict.
	 */
	private static boolean isSpaceReasonableFree (float threshold, long targetUsableSpace, long targetTotalSpace)
	{
		boolean retVal = false;
		float ratio = ((float)targetUsableSpace)/targetTotalSpace * 100;
		if (ratio > threshold) {
			retVal = true;
		}
		log("Secondary storage free space ratio is " + StringUtil.getStandardFormat(ratio) + 
				"% and minimal required space threshold set to " + threshold +  "%");
		return retVal;
	}
	
	/**
	 * One line per filesystem root, e.g. "/ has 5000 of 20000 free" in raw bytes.
	 */
	public String getFreeSpaceStatistics ()
	{
		StringBuffer retVal = new StringBuffer();
	    if (FileUtil.isJava6()) {
	    	for(File root : File.listRoots()) {
	    		// Values are raw byte counts; empty on runtimes before Java 6.
	    		retVal.append(root.getPath()).append(" has ").append(root.getUsableSpace()).append(" of ").append(root.getTotalSpace()).append(" free").append(System.getProperty("line.separator"));
	    	}
	    }
	    return retVal.toString();
	}

	public String getJavaMail() {
		return javaMail;
	}

	public void setJavaMail(String javaMail) {
		this.javaMail = javaMail;
	}

	public String getTargetDir() {
		return targetDir;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public String getChangeFileExtFlag() {
		return changeFileExtFlag;
	}

	public void setChangeFileExtFlag(String changeFileExtFlag) {
		this.changeFileExtFlag = changeFileExtFlag;
	}

	public long getFileExtChangedCount() {
		return fileExtChangedCount;
	}

	public void setFileExtChangedCount(long fileExtChangedCount) {
		this.fileExtChangedCount = fileExtChangedCount;
	}

	public long getFileCount() {
		return fileCount;
	}

	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}

	public String getOldExt() {
		return oldExt;
	}

	public void setOldExt(String oldExt) {
		this.oldExt = oldExt;
	}

	public String getNewExt() {
		return newExt;
	}

	public void setNewExt(String newExt) {
		this.newExt = newExt;
	}

	public String getReverseMode() {
		return reverseMode;
	}

	public void setReverseMode(String reverseMode) {
		this.reverseMode = reverseMode;
	}

	public String getValidate3g2() {
		return validate3g2;
	}

	public void setValidate3g2(String validate3g2) {
		this.validate3g2 = validate3g2;
	}

	public String getValidate3gp() {
		return validate3gp;
	}

	public void setValidate3gp(String validate3gp) {
		this.validate3gp = validate3gp;
	}

	public String getMutexFile() {
		return mutexFile;
	}

	public void setMutexFile(String mutexFile) {
		this.mutexFile = mutexFile;
	}

	public String getMediaInfoHeader() {
		return mediaInfoHeader;
	}

	public void setMediaInfoHeader(String mediaInfoHeader) {
		this.mediaInfoHeader = mediaInfoHeader;
	}

	public String getMediaInfoHeaderLen() {
		return mediaInfoHeaderLen;
	}

	public void setMediaInfoHeaderLen(String mediaInfoHeaderLen) {
		this.mediaInfoHeaderLen = mediaInfoHeaderLen;
	}

	public String getMediaInfoHeaderShowASCII() {
		return mediaInfoHeaderShowASCII;
	}

	public void setMediaInfoHeaderShowASCII(String mediaInfoHeaderShowASCII) {
		this.mediaInfoHeaderShowASCII = mediaInfoHeaderShowASCII;
	}

	public String getFreeSizeAvailableResults() {
		return freeSizeAvailableResults;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Static, like ignoreWindows, so this toggles logging for every instance and for static
	 * callers such as log.
	 */
	public void setVerbose(boolean verbose) {
		FileUtil.verbose = verbose;
	}
	
}
