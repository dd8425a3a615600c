/*
 * Copies or moves order directories from a source directory to a target directory, driven by the
 * manifest files found there, and e-mails notices about the run. main builds the Spring context
 * and calls start, which takes a file lock in the source directory, checks free space on the
 * target and hands the directory to traverseDirectory. For each manifest, its entries are first
 * checked to exist; then the order directory and the manifest are transferred, opened to full
 * permissions and marked with a sync file. Each System.exit reached after the lock is taken is
 * preceded by releaseLock, so the next activation is not blocked.
 */
package application.base;

import common.util.ApplicationUtil;

import file.util.FileHelper;
import file.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SonyBMGFileUtil {
	/**
	 * Build number printed by the constructor.
	 */
	public static final String buildNo = "1202";
	
	/**
	 * Wall-clock start in milliseconds, set by startMetrics and read by stopMetrics once per
	 * manifest.
	 */
	private long	start;
	
	private FileUtil fu = null;
	/**
	 * Set only in start, after the lock and free-space checks; fileCheck throws while it is still
	 * null.
	 */
	protected FileHelper hpr = null;
	/**
	 * Paths of manifests whose directory transfer succeeded, each followed by "<br>"; a non-empty
	 * buffer triggers the summary mail in start.
	 */
	private StringBuffer processedToken = new StringBuffer();
	/**
	 * Record count from the last manifest check; with the check disabled it keeps its previous
	 * value (0 at first), and fileCheck compares against that.
	 */
	private long manifestTotalFileCount;
	
	private String sourceDir = null;
	private String targetDir = null;
	private String mutexFile = null;
	/**
	 * Only the exact string "true" in moveFile selects moving; any other value, null included,
	 * copies. syncFile is the name written into each target order directory.
	 */
	private String syncFile,moveFile;
	boolean doPostDownload = false;
	private String postDownloadProcessorFlag = null,postDownloadProcessorName=null;
	/**
	 * Byte value that ends each record in a manifest file.
	 */
	private int recordDelimiter;
	
	private String emailID,manifestCheck;
	/**
	 * Free-space minimum for the target, given as a percentage in the low-disk mail; defaults to
	 * 2.
	 */
	private float threshold = 2;
	private String javaMail;

	SonyBMGFileUtil(){
		System.out.println("Sony BMG FileUtil 1.0 Build "+buildNo);
	}
	
	/**
	 * Runs one activation: lock, space check, scan, optional post-download script, summary mail,
	 * unlock.
	 */
	public void start(){
		//	fetch me a copy
		fu = (FileUtil) ApplicationUtil.getBean("fileUtil");
		
		if ("true".equals(moveFile)){
			System.out.println("++++++++++++++++++++++++++++++++++++++++");
			System.out.println("+ FILE MOVE mode +");
			System.out.println("++++++++++++++++++++++++++++++++++++++++");
		}
		else{
			System.out.println("************ copy mode only **************");
		}
		
		if (!"".equals(postDownloadProcessorName)){
			System.out.println("************ post download processor '" + postDownloadProcessorName + "' activated **************");
		}
		
		// The lock is only the presence of the mutex file in the source directory.
		if (!this.isLocked()){	//	mutex set up here
			acquireLock();
			
			//	target free space check
			validateTargetFreeSpace();
	
			// The helper is attached to fu before traversal, so the transfers and fileCheck see
			// the same FileHelper.
			hpr = (FileHelper) ApplicationUtil.getBean("fileHelper");
			fu.setHelper(hpr);
	
			File obj = new File(sourceDir);
			traverseDirectory(obj, sourceDir);
			
			//	post-download processor
			if (doPostDownload){
				try{
					System.out.println("executing './" + postDownloadProcessorName + "' ...");
		            // The script is run relative to the working directory; a failure releases the
		            // lock and exits with -1, so no summary mail is sent.
		            FileUtil.executeBatch("./" + postDownloadProcessorName);
		            System.out.println("'./" + postDownloadProcessorName + "' done.");
				}catch (Exception e){
					e.printStackTrace();
					releaseLock();
					System.exit(-1);
				}
			}
			
			//	notifications
			if (emailID != null){
				// The summary goes out only when at least one manifest's directory was
				// transferred.
				if (processedToken.length() > 0){
					try{
						fu.setJavaMail(javaMail);
						fu.sendEmails(emailID, 
								"Sony-BMG Transfer Notification: Available at " + targetDir, 
								"The content has been transfered and is ready for the preprocessing.<br><br>" + 
								"Manifest file processed :<br>" + processedToken, null, null);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			
			releaseLock();	//	mutex released here 
		}
		else{
			// Exits with 0 and leaves the mutex file alone, because it belongs to the running
			// instance.
			FileUtil.log("========= Locked by another instance. Nothing is done ! =========");
			System.exit(0);
		}
	}
	
	/**
	 * Aborts the whole run with -1 after a low-disk mail when the target lacks the threshold free
	 * space.
	 */
	private void validateTargetFreeSpace(){
		boolean retVal = fu.isFreeSizeAvailable(threshold, targetDir);
		if (!retVal){
			sendNotification();
			System.out.println("file transfer aborted");
			releaseLock();
			System.exit(-1);
		}
	}
	
	/**
	 * Mail body combines the free-space results kept by fu with the threshold; without an emailID
	 * nothing is sent.
	 */
	private void sendNotification(){
		if (emailID != null){
			try{
				fu.setJavaMail(javaMail);
				fu.sendEmails(emailID, 
						"Sony-BMG destination disk " + targetDir + " is Low", 
						fu.getFreeSizeAvailableResults() + "<br>" + "<br>" +
						"The content uploaded by Sony will not be moved to the specified directory for the preprocessor. However, the move will be performed automatically if the directory has at least " 
						+ threshold + "% free space during the next activation.", null, null);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only logs a mismatch between the manifest count and the helper's total minus one; it never
	 * stops the run. A null helper throws, which ends the scan in traverseDirectory's outer catch.
	 */
	private void fileCheck(long manifestCount) throws Exception{
		if (hpr == null){
			throw new Exception("FileHelper is NULL or empty.");
		}
			
		if (manifestCount != hpr.getTotalFileCount() - 1){
			FileUtil.log("========= Manifest count is " + manifestCount + " but file moved count is " + (hpr.getTotalFileCount() - 1) + " ! =========");
		}	
	}

	/**
	 * Verifies that every entry listed in the manifest file exists in the source directory.
	 * Returns the number of entries in the manifest file.
	 */
	public long checkManifestPhysicalFile(String manifestFileName, int recordDelimiter) throws Exception{
		RandomAccessFile fin = new RandomAccessFile(manifestFileName, "r"); 
		String currentToken;
		int i;
		long currentLineCount = 0, currentBytesCount = 0, currentErrorLineCount = 0;
		List errorArray = new ArrayList();
		
		StringBuffer input = new StringBuffer();
		
		System.out.print("checking manifest files at '" + sourceDir + "' ...");
		
		// Reads one byte at a time and casts it to a char, so bytes after the last delimiter form
		// no record and are neither checked nor counted.
		while ((i = fin.read()) != -1){
			if (i == recordDelimiter){
				currentToken = input.toString() + System.getProperty("line.separator");
				
				currentLineCount++;
				
				int index = currentToken.lastIndexOf(".");
				// Keeps the text up to three characters past the last dot: record "song.wma" gives
				// token "song.wma" plus the line separator, index 4, and fileName "song.wma".
				String fileName = currentToken.substring(0, index + 4);		//	only extract [f_name][.][ext]
				
				// Entries are resolved against sourceDir, not against the manifest's own
				// directory.
				if (!(new File(sourceDir + "/" + fileName)).exists()){
					errorArray.add(currentToken);
					currentErrorLineCount++;
					System.out.println("[" + (currentErrorLineCount) + "] " + fileName);
				}
				
				input.setLength(0);
			}
			else{
				input.append((char) i);
			}
			
			currentBytesCount++;
		}
		
		fin.close();
		
		System.out.println(currentLineCount + " entries in the manifest file checked.");
		
		// A single missing entry ends the process, after the optional mail listing every bad
		// record.
		if (currentErrorLineCount > 0){
			System.out.println(currentErrorLineCount + " missing file(s) detected.");
			
			if (emailID != null){
				fu.setJavaMail(javaMail);
				fu.sendEmails(emailID, "Sony-BMG Manifest File " + manifestFileName, 
					currentErrorLineCount + " missing file(s) detected based on " + manifestFileName + ": \n\n" + errorArray.toString(), null, null);
			}
			
			releaseLock();	//	prerequisite for the system exit.. naturally
			System.exit(-1);	//	completely abort processing
		}
		else{
			System.out.println("no missing file found.");
		}
		
		return currentLineCount;
	}
	
	/**
	 * True when the mutex file exists in sourceDir.
	 */
	private boolean isLocked(){
		boolean retVal = false;
		
		File file = new File(sourceDir + "/" +  mutexFile);
		if (file.exists()){
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Marks the lock by writing the mutex file that isLocked tests for.
	 */
	private void acquireLock(){
		FileHelper.writeIntoFile(sourceDir + "/" + mutexFile, null, false);
	}
	
	/**
	 * Deleting the mutex file is what lets a later activation proceed.
	 */
	private void releaseLock(){
		new File(sourceDir + "/" + mutexFile).delete();	
	}
	
	/**
	 * Extracts the order number from a manifest file name, or returns null if the name is not a manifest file.
	 */
	private String getCompletedOrder(String manifestFileName){
		// Takes the name minus its last four characters, then skips the marker's length:
		// "manifest.007.xml" is longer than 13, trims to "manifest.007", then "007", and parses to
		// "7", so leading zeros vanish.
		String retVal = null;
		
		if (manifestFileName != null){
			long realOrderNumber = -1;
			String temp = null;
	
			//	only take those qualified manifest file
			if (manifestFileName.indexOf("manifest.") > -1 && manifestFileName.length() > "manifest.".length() + 4){
				//	eliminates the file extension
				temp = manifestFileName.substring(0, manifestFileName.length() - 4);
	
				temp = temp.substring("manifest.".length(), temp.length());
	
				try {
					realOrderNumber = Long.parseLong(temp);
					retVal = String.valueOf(realOrderNumber);
				} catch (NumberFormatException e) {
					//	not a manifest file: the marker is not its prefix, or the order is not a number
				}
			}
		}
		
		return retVal;
	}

	@SuppressWarnings("unchecked")
	public void traverseDirectory(File obj, String currentDir){
	    // Lists only the direct entries of obj; subdirectories are not descended into, since only
	    // manifest files are acted on here.
	    if(obj != null) {
	        	try{
	        		String files[] = obj.list();
	        		File currFile = null;
	        		for(int i = 0 ; i < files.length;  i++) {
	        			
	        			currFile = new File(currentDir + "/" + files[i]);
		        		if (!currFile.isDirectory()) {
		        			// A null result means the entry is not a manifest and is skipped.
		        			String orderNo = getCompletedOrder(currFile.getName());

		        			if (orderNo != null){
			        			String currentFile = currentDir + "/" + currFile.getName();
			        			// The order directory is expected beside its manifest, named by
			        			// the parsed order number.
			        			String currentSourceDir = currentDir + "/" + orderNo;
			        			String currentTargetDir = targetDir + "/" + orderNo;
			        			
			        			FileUtil.log("processing file '" + currentFile + "'");
			        			
			        			// Only "false" disables the check; null or any other value keeps
			        			// it on.
			        			if (!"false".equals(manifestCheck)){
			        				try{
			        					// The catch below releases the lock and exits, as the
			        					// missing-file path inside the check does.
			        					manifestTotalFileCount = checkManifestPhysicalFile(currentFile, (char) recordDelimiter);
			        				}catch (Exception e){
			        					e.printStackTrace();
			        					releaseLock();
			        					System.exit(-1);
			        				}
			        			}
			        			else{
									FileUtil.log("*********** MANIFEST FILE CHECK DISABLED ***********");
			        			}
	
			        			// Times the transfer of this manifest's order directory and
			        			// manifest file.
			        			startMetrics();
			        			
			        			//	attempts to move/copy the directory
			            		try{
				        			//	dir process
				        			handleDirectory(currentSourceDir, currentTargetDir);
				        			
				        			//	changes the permission of the recently copied/moved directory
				        			FileUtil.log("\tsetting permission '" + currentTargetDir + "' to 777");
				            		// Permissions, manifest transfer and sync file share one try:
				            		// the first failure skips the later steps and is only printed,
				            		// yet the manifest still counts as processed.
				            		try{
				    	    			setFullAccess(new File(currentTargetDir));	//	full access permission
				    	    			FileUtil.log("\tpermission '" + currentTargetDir + "' set");
				    	    			
				    	    			//	moves/copies the associated manifest file
				    	    			handleFile(currentDir + "/" + currFile.getName(), targetDir + "/" + currFile.getName());
				    	    			
				    	    			//	changes the permission of the recently copied/moved manifest file under the target directory
				    	    			setFullAccess(new File(targetDir + "/" + currFile.getName()));	//	full access permission
				    	    			FileUtil.log("\tmanifest file '" + targetDir + "/" + currFile.getName() + "' permission set to 777");
				    	    			
				    	    			//	creates the sync file at the destination directory
				    	    			handleSyncFile(currentTargetDir);
				            		}catch (Exception e){
				            			e.printStackTrace();
				            		}
				    	    		//	--------------- E N D : permission setting ---------------
				            		processedToken.append(currentFile).append("<br>");
				        		}catch (Exception e){
				        			//	expected missing file(s) as listed on the manifest file
				        			System.out.println("\t" + e.getMessage());
				        		}
			            		// Logged whether or not the transfer succeeded.
			            		FileUtil.log("\n'" + currentFile + "' done. ");
	
			           			// Compares against whatever manifestTotalFileCount holds, which is
			           			// stale when the manifest check is off.
			           			fileCheck(manifestTotalFileCount);
			           			
			           			stopMetrics();
		        			}
	        		}
		    	}
	        }catch (Exception e){
	        	// Printing here also stops the loop, so the remaining entries are not processed.
	        	System.out.println(e);
	        }
		}
	}
	
	/**
	 * Moves or copies a whole order directory depending on moveFile; failures propagate to
	 * traverseDirectory.
	 */
	private void handleDirectory(String currentSourceDir, String currentTargetDir) throws Exception{
		if ("true".equals(moveFile)){
			FileUtil.log("\tmoving dir '" + currentSourceDir + "' to '" + currentTargetDir + "' ...");
		    fu.moveDirectory(new File(currentSourceDir), new File(currentTargetDir));
		    FileUtil.log("\tdir '" + currentSourceDir + "' moved as '" + currentTargetDir + "'");
		}
		else{
			FileUtil.log("\tcopying dir '" + currentSourceDir + "' to '" + currentTargetDir + "' ...");
		    fu.copyDirectory(currentSourceDir, currentTargetDir);
		    FileUtil.log("\tdir '" + currentSourceDir + "' copied as '" + currentTargetDir + "'");
		}
	}
	
	/**
	 * Same mode switch as handleDirectory, for a single file.
	 */
	private void handleFile(String sourceFile, String targetFile) throws Exception{
		if ("true".equals(moveFile)){
			FileUtil.log("\tmoving file '" + sourceFile + "' to '" + targetFile + "' ...");
		    fu.moveFile(new File(sourceFile), new File(targetFile));
		    FileUtil.log("\tfile '" + sourceFile + "' moved as '" + targetFile + "'");
		}
		else{
			FileUtil.log("\tcopying file '" + sourceFile + "' to '" + targetFile + "' ...");
		    fu.copy(new File(sourceFile), new File(targetFile));
		    FileUtil.log("\tfile '" + sourceFile + "' copied as '" + targetFile + "'");
		}
	}

	/**
	 * Delegates to countSyncFileType.
	 */
	private void gatherSyncFileStatistics(List countWrapper, String fileName){
		countSyncFileType(countWrapper, fileName);
	}
	
	/**
	 * Creates the target directory if it is absent, writes the sync file and opens its
	 * permissions; failures are only printed.
	 */
	private void handleSyncFile(String currentDir){
		try {
			String path = currentDir + "/";
			
			makeLocalDir(path);
			
			//	writes the sync file locally
			fu.writeIntoFile(path + syncFile, null, false);
			System.out.println("\nsync file '" + syncFile + "' written to '" + path + "'");
			setFullAccess(new File(path + syncFile));	//	full access permission
			System.out.println("\nsync file '" + syncFile + "' permission set to 777");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works depth first, granting children before their directory; each entry is made readable,
	 * writable and executable for all users.
	 */
	private static void setFullAccess(File file) throws Exception {
		if (file.isDirectory()) {
			String[] children = file.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					setFullAccess(new File(file, children[i]));
				}
			}
		}
		// Short-circuits, so the first setter that fails throws and the remaining entries are left
		// untouched.
		if (!file.setReadable(true, false) || !file.setWritable(true, false) || !file.setExecutable(true, false)) {
			throw new Exception("failed to set permission on '" + file.getPath() + "'");
		}
	}
	
	/**
	 * Returns true when the path already exists or mkdirs creates it.
	 */
	protected boolean makeLocalDir(String path) throws Exception {
		boolean success = true;
		
		if (!new File(path).exists()){
			success =  new File(path).mkdirs();
		}
		
		if (!success){
			System.out.println("------> Failed to create local dir '" + path + "' !");
		}
		
		return success;
	}
	
	/**
	 * True once slot 0 (the xml count) is positive.
	 */
	private boolean syncFileSanityCheck(List<Integer> countWrapper){
		boolean retVal = false;
		
		if (countWrapper.get(0) > 0){	//	check built up against only manifests
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Expects a list of at least five counters: xml, 3g2, wma, jpg and a total.
	 */
	private void countSyncFileType(List<Integer> countWrapper, String fileName){
		if (fileName != null){
			if (fileName.indexOf(".") != -1){
				// Judges the type by the last three characters: "cover.jpg" adds one to slot 3 and
				// one to slot 4.
				String fileExt = fileName.substring(fileName.length() - 3, fileName.length());
				if ("xml".equalsIgnoreCase(fileExt)){
					countWrapper.set(0, countWrapper.get(0) + 1);
				}
				else if ("3g2".equalsIgnoreCase(fileExt)){
					countWrapper.set(1, countWrapper.get(1) + 1);
				}
				else if ("wma".equalsIgnoreCase(fileExt)){
					countWrapper.set(2, countWrapper.get(2) + 1);
				}
				else if ("jpg".equalsIgnoreCase(fileExt)){
					countWrapper.set(3, countWrapper.get(3) + 1);
				}
			}
		}					

		// The total counts every call, including null or dotless names.
		countWrapper.set(4, countWrapper.get(4) + 1);
	}	
	
	private void startMetrics() throws Exception{
		start = System.currentTimeMillis();
	}
	
	/**
	 * Each unit is the whole interval converted, not a remainder: 90000 ms prints 0.0010416667
	 * day, 0.025 hr, 1.5 min and 90.0 s.
	 */
	private void stopMetrics() throws Exception{
		long elapsedTimeMillis = System.currentTimeMillis() - start;
		
		float elapsedTimeSec  = elapsedTimeMillis / 1000F;
		float elapsedTimeMin = elapsedTimeMillis / (60 * 1000F);
		float elapsedTimeHour = elapsedTimeMillis / (60 * 60 * 1000F);
		float elapsedTimeDay = elapsedTimeMillis / (24 * 60 * 60 * 1000F);
		
		System.out.print(FileUtil.getCurrentTime() + " elapsed time: " + elapsedTimeDay + " day " + elapsedTimeHour + " hr " + elapsedTimeMin + " min " + elapsedTimeSec + " s ");
	}

	/**
	 * An exit inside start ends the process before the log footer is written.
	 */
	public static void main(String args[]){
		try{
			// Builds the Spring context, which the static getBean calls then read.
			new ApplicationUtil("sony.futil.spring-config.xml");
			SonyBMGFileUtil sbgFileutil = (SonyBMGFileUtil) ApplicationUtil.getBean("sonyBMGFileUtil");
			// Used only to write the log header and footer.
			FileUtil fu = (FileUtil) ApplicationUtil.getBean("fileUtil");	//	aux 
			
			fu.generateLogHeader();
			
			sbgFileutil.start();
		    
			fu.generateLogFooter();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public String getMutexFile() {
		return mutexFile;
	}

	public void setMutexFile(String mutexFile) {
		this.mutexFile = mutexFile;
	}

	public String getSyncFile() {
		return syncFile;
	}

	public void setSyncFile(String syncFile) {
		this.syncFile = syncFile;
	}

	public String getMoveFile() {
		return moveFile;
	}

	public void setMoveFile(String moveFile) {
		this.moveFile = moveFile;
	}

	public boolean isDoPostDownload() {
		return doPostDownload;
	}

	public void setDoPostDownload(boolean doPostDownload) {
		this.doPostDownload = doPostDownload;
	}

	public String getPostDownloadProcessorFlag() {
		return postDownloadProcessorFlag;
	}

	public void setPostDownloadProcessorFlag(String postDownloadProcessorFlag) {
		this.postDownloadProcessorFlag = postDownloadProcessorFlag;
	}

	public int getRecordDelimiter() {
		return recordDelimiter;
	}

	public void setRecordDelimiter(int recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public String getEmailID() {
		return emailID;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public String getManifestCheck() {
		return manifestCheck;
	}

	public void setManifestCheck(String manifestCheck) {
		this.manifestCheck = manifestCheck;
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

	public String getPostDownloadProcessorName() {
		return postDownloadProcessorName;
	}

	public void setPostDownloadProcessorName(String postDownloadProcessorName) {
		this.postDownloadProcessorName = postDownloadProcessorName;
	}

	public float getThreshold() {
		return threshold;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}
}
