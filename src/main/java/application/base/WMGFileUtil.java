/*
 * Runs one transfer pass: it finds directories under a source directory that contain a configured
 * event file, moves or copies each one to a timestamped directory under the target, and reports
 * the result by email. main builds the Spring context and calls start. start takes a mutex file in
 * the source directory, checks free space on the target, walks the tree through traverseDirectory,
 * optionally runs a post-download script, mails the list of processed orders and then deletes the
 * mutex. The helper and file processor beans must be wired in start before traversal, because
 * traverseDirectory relies on fp. Two buffers collect processed paths: one feeds the sync
 * processor and the other becomes the notification body.
 */
package application.base;

import application.helper.SyncFileProcessor;

import common.util.ApplicationUtil;

import file.util.FileHelper;
import file.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WMGFileUtil extends FileUtil{

	/**
	 * Printed by the constructor.
	 */
	public static final String buildNo = "125";

	//file utility related special variables
	private long start;
	/**
	 * Root that is scanned for orders; it also holds the mutex file and the take-down directory.
	 */
	private String sourceDir = null;
	/**
	 * Each order lands in targetDir plus a timestamp directory; this is also the directory whose
	 * free space is checked and named in the mails.
	 */
	private String targetDir = null;

	/**
	 * Name of the lock file inside sourceDir; its presence alone marks a run as active.
	 */
	private String mutexFile = null;
	private List countWrapper = new ArrayList();

	/**
	 * Only the exact string "true" selects move; any other value, including null, copies.
	 */
	private String moveFile;
	/**
	 * Name of the file whose presence marks a directory as a complete order; after transfer it is
	 * removed from both source and target.
	 */
	private String eventFile;
	private String takeDownDirName;
	private SyncFileProcessor fp = null;
	private String postDownloadProcessorFlag = null;
	private String postDownloadProcessorName = null;
	private String emailID = null;
	/**
	 * Paths of transferred orders joined by <br>, used as the mail body.
	 */
	private StringBuffer processedToken = new StringBuffer();
	private FileUtil fu = null;
	protected FileHelper hpr = null;
	/**
	 * Passed to isFreeSizeAvailable; the low-disk mail presents it as a percentage.
	 */
	private float threshold = 2;
	boolean doPostDownload = false;
	private String javaMail;
	/**
	 * Every event path picked up, newline separated, including ones whose transfer then fails; the
	 * whole accumulated text is handed to fp on each order.
	 */
	private StringBuffer processToken = new StringBuffer();



	WMGFileUtil() {
		super();
		System.out.println("WMG FileUtil 1.0 Build "+buildNo);
	}


    public void start() {
    	// Clears both buffers so a reused bean does not carry paths from an earlier run.
    	processedToken.setLength(0);
    	processToken.setLength(0);
    	//get the fileUtil bean
    	fu = (FileUtil)ApplicationUtil.getBean("fileUtil");
		//set email
        fu.setJavaMail(javaMail);
        //get FileHelper and set fileUtil class for method callback
    	hpr = (FileHelper) ApplicationUtil.getBean("fileHelper");
        fu.setHelper(hpr);

        if ("true".equals(moveFile)) {
	        System.out.println("++++++++++++++++++++++++++++++++++++++++");
	        System.out.println("+            FILE MOVE mode            +");
	        System.out.println("++++++++++++++++++++++++++++++++++++++++");
        }
        else {

	        System.out.println("************ copy mode only **************");
        }

        if ("true".equals(postDownloadProcessorFlag)) {
            // Post-download enabled without a script name ends the JVM with status 0 before the
            // lock is touched.
            if (postDownloadProcessorName == null |  "".equals(postDownloadProcessorName)) {
    	        System.out.println("post download processor name is empty or null !");
                System.exit(0);
            }
            doPostDownload = true;
	        System.out.println("************ post download processor '"+postDownloadProcessorName+"' activated **************");

        }


		if (!isLocked()) {
	        try {

	            // From here on every exit path deletes the mutex: validateTargetFreeSpace on
	            // failure, the catch blocks, the script failure branch and the normal end.
	            acquireLock();

	            //check free disk size to ensure sufficient disk space available
	            //in targetDir directory
	            if (!validateTargetFreeSpace()) {
	            	return;
	            }

	            System.out.println("1");

	            startMetrics();

	            System.out.println("2");

	            fp = (SyncFileProcessor) ApplicationUtil.getBean("syncFileProcessor");

	            System.out.println("3");

	    		//set email
	    		fp.setJavaMail(javaMail);
	    		fp.setEmailID(emailID);

	            System.out.println("4");

	            // syncFile is inherited from FileUtil.
	            fp.setSyncFile(this.syncFile);

	            System.out.println("5");

                //need to do this since the object has been fetched above, the FileHelper did not set it.
	            setHelper(hpr); //set FileUtil into FileHelper
                setFileProcessor(hpr,fp); //set file processor into the file helper through file util

	            System.out.println("6");
	            log("\n");
		    	File dir = new File(sourceDir);
		    	// The first pass skips the take-down directory through handleDirectory; the second
		    	// pass walks the take-down tree with no skip.
		    	traverseDirectory(dir,sourceDir,takeDownDirName);

	            //traverse the take-down directory as well
	            if (!"".equals(takeDownDirName)) {
			    	String takeDownTargetDir = sourceDir +"/"+takeDownDirName;
	            	log("\n");
			    	dir = new File(takeDownTargetDir);
			    	traverseDirectory(dir,takeDownTargetDir, null);
	            }

	            if (doPostDownload) {
	            	try {
		            	System.out.println("executing './"+postDownloadProcessorName+"' ...");

	            		// The script is resolved against the working directory.
	            		executeBatch("./"+postDownloadProcessorName);

		            	System.out.println("'./"+postDownloadProcessorName+"' done.");
	            	}
	            	catch (Exception e) {
	                    e.printStackTrace();
	                    releaseLock();
	                    // A script failure exits with status -1 after releasing the lock, so no
	                    // mail is sent and no metrics are printed.
	                    System.exit(-1);
	            	}
	            }


	            // Mail goes out only when at least one order was transferred; a mail failure is
	            // printed and the run still releases the lock.
	            if ( (emailID != null) &&
	            	 (processedToken.length() > 0)) {
	            	try {
	                    fu.setJavaMail(javaMail);
		            	fu.sendEmails(emailID, "WMG Transfer Notification: Available at "+targetDir, "The content has been transfered and is ready for the preprocessing."+"<br><br>"+processedToken.toString(), null, null);
	            	}
	            	catch (Exception e) {
	                    e.printStackTrace();
	            	}
	            }

	            stopMetrics();
	            releaseLock();
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	            releaseLock();
	        }
		}
		else {
			// The existing mutex leaves everything untouched and ends the JVM with status 0.
			log("========= Locked by another instance. Nothing is done ! =========");
			System.exit(0);

		}
    }

	/**
	 * On a failed check it sends the low-disk mail and deletes the lock itself, so start can
	 * simply return.
	 */
	private boolean validateTargetFreeSpace() {
        System.out.println("checking free size of '"+targetDir+"' ...");

        boolean retVal = fu.isFreeSizeAvailable(threshold,targetDir);
        System.out.println("free size check '"+retVal+"'");


        if (!retVal) {
            //send email notification
        	sendNotification();
            System.out.println("file transfer aborted");
            releaseLock();
        }

        return retVal;
	}


	/**
	 * Does nothing when emailID is null; the body starts with fu's latest free-size report.
	 */
	private void sendNotification() {
        if (emailID != null) {
        	try {
                fu.setJavaMail(javaMail);
        		fu.sendEmails(emailID, "WMG Preprocessing Disk "+targetDir+" is Low",fu.getFreeSizeAvailableResults()+"<br>"+"<br>"+"The content uploaded by WMG will not be moved to the specified directory for the preprocessor. However, the move will be performed automatically if the directory has at least "+threshold+"% free space during the next activation.", null, null);
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}

	/**
	 * Runs du -sk, which reports kilobytes, keeps the text before the first space and parses it,
	 * e.g. "2048 /data" gives 2048. Any failure, including output without a space, yields 0.
	 */
	private int getDirTotalBytes(String currentDir) {
		int retVal = 0;
        String temp = null;
    	try {
        	temp = executeBatch("du -sk "+currentDir);
        	System.out.println("1 temp '"+ getStringASCIIValue(temp)+"'");
        	int idx = temp.indexOf(" ");
        	temp = temp.substring(0,idx);
        	System.out.println("2 temp '"+ temp+"'");
        	retVal = Integer.parseInt(temp);
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
		return retVal;
	}

	private boolean isLocked() {
		boolean retVal = false;

        File file = new File(sourceDir+"/"+mutexFile);

        if (file.exists()) {
			retVal = true;
        }

		return retVal;
	}

	private void acquireLock() {
        writeIntoFile(sourceDir+"/"+mutexFile, null, false);
	}

	private void releaseLock() {
        deleteFile(new File(sourceDir+"/"+mutexFile));
	}

	/**
	 * True only for an exact, case-sensitive match with eventFile; null gives false.
	 */
	private boolean isOrderComplete(String deliveryCompleteFileName) {
		boolean retVal = false;
		if (deliveryCompleteFileName != null) {
	        if (eventFile.equals(deliveryCompleteFileName)) {
	        	retVal = true;
	        }
		}
		return retVal;
	}


	/**
	 * Twelve digits to minute resolution, so orders handled within the same minute get the same
	 * target path.
	 */
	private String getDateStr() {
    	Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmm");
		return formatter.format(now);
	}



    /**
     * Recurses depth-first into subdirectories with the same skippedDir. When a file named like
     * the event file appears, its whole containing directory is transferred as one order. An
     * exception escaping the per-order handling stops the rest of this directory's listing but not
     * the caller's.
     */
    public void traverseDirectory(File dir,String currentDir,String skippedDir) {

         try {
             String files[] = null;
             int filesCount = 0;
             // An unreadable directory lists as null, which gives zero iterations.
             if (dir != null)
                 files = dir.list();
             if (files != null)
                 filesCount = files.length;
             File currFile = null;

             for (int i=0;i<filesCount;i++) {
        		 currFile = new File(currentDir+"/"+files[i]);
        		 if (currFile == null || currFile.isDirectory()) {
        			 System.out.println("traversing dir '"+currFile+"'");
        			 traverseDirectory(currFile,currentDir+"/"+files[i],skippedDir);
        		 }
        		 else if (isOrderComplete(currFile.getName())) {


        			 String currentFile = currentDir+"/"+currFile.getName();

                     String currentSourceDir = currentDir;

                     // The timestamp is taken per order, not once per run.
                     String currentTargetDir = targetDir+"/"+getDateStr();


        			 log("processing file '"+currentFile+"'");
        			 processToken.append(currentFile).append("\n ");
        			 fp.setProcessToken(processToken.toString());


        			 try {
	                     // In move mode the source directory, event file included, is gone
	                     // afterwards; in copy mode it stays.
	                     handleDirectory(currentSourceDir,currentTargetDir,skippedDir);

	                     log("\tsetting permission '"+currentTargetDir+"' to 777");
		            	 try {
		            		 // A chmod failure is only printed; the order still counts as
		            		 // processed.
		            		 executeBatch("chmod -R 777 "+currentTargetDir);
		            		 log("\tpermission '"+currentTargetDir+"' set");
		            	 }
		            	 catch (Exception e) {
		            		 e.printStackTrace();
		            	 }
        			 }
        			 catch (Exception ex) {
        				 System.out.println("\t"+ex.getMessage());
        				 // the order keeps its event file for the next run
        				 continue;
        			 }


                     //write the sync file
                     fp.writeSyncFile(currentTargetDir);

                     //delete source event file
                     log("\ndeleting '"+currentFile+"' ... ");
                     // Removing the source event file keeps a copied order from being picked up
                     // again; in move mode the path no longer exists and delete just returns
                     // false.
                     new File(currentFile).delete();
                     log("'"+currentFile+"' deleted");


                     //the event file has been transferred to the target directory
                     String targetEventFile = currentTargetDir+"/"+eventFile;

                     //delete the event file in the target directory
                     log("\ndeleting '"+targetEventFile+"' ... ");
                     // The event file carried along by the transfer is removed from the target.
                     new File(targetEventFile).delete();
                     log("'"+targetEventFile+"' deleted");

        			 log("'"+currentFile+"' processing done.");

        			 processedToken.append(currentFile).append("<br>");
        		 }
             }
         } catch (Exception e) {
             System.out.println(e);
         }

    }

	/**
	 * Skipping a directory returns normally, so the caller still deletes the event file and
	 * reports the order as processed. The skip applies only when the path string equals
	 * skipDirectory exactly.
	 */
	private void handleDirectory(String currentSourceDir, String currentTargetDir, String skipDirectory) throws Exception {
		if ((skipDirectory == null) ||
			 !skipDirectory.equals(currentSourceDir)) {
			if ("true".equals(moveFile)) {
				log("\tmoving dir '"+currentSourceDir+"' to '"+currentTargetDir+"' ...");
				moveDirectory(new File(currentSourceDir), new File(currentTargetDir));
				log("\tdir '"+currentSourceDir+"' moved as '"+currentTargetDir+"'");
			}
			else {
				log("\tcopying dir '"+currentSourceDir+"' to '"+currentTargetDir+"' ...");
				copyDirectory(currentSourceDir, currentTargetDir);
				log("\tdir '"+currentSourceDir+"' copied as '"+currentTargetDir+"'");
			}
		}
	}

	/**
	 * File-level counterpart of handleDirectory, using the same moveFile rule.
	 */
	private void handleFile(String sourceFile, String targetFile) throws Exception {
		if ("true".equals(moveFile)) {
			log("\tmoving file '"+sourceFile+"' to '"+targetFile+"' ...");
			moveFile(new File(sourceFile), new File(targetFile));
			log("\tfile '"+sourceFile+"' moved as '"+targetFile+"'");
		}
		else {
			log("\tcopying file '"+sourceFile+"' to '"+targetFile+"' ...");
			copy(new File(sourceFile), new File(targetFile));
			log("\tfile '"+sourceFile+"' copied as '"+targetFile+"'");
		}
	}

	private void gatherSyncFileStatistics(List countWrapper, String fileName) {
        countSyncFileType(countWrapper,fileName);
	}

	/**
	 * True when the xml counter at index 0 is positive.
	 */
	private boolean syncFileSanityCheck(List<Integer> countWrapper) {
		boolean retVal = false;
		if (countWrapper.get(0) > 0) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Counters by index: 0 xml, 1 3g2, 2 wma, 3 jpg, 4 every call, including null names or names
	 * without a dot. The extension is the last three characters, e.g. "cover.JPG" gives "JPG",
	 * which matches jpg ignoring case and raises index 3. The list needs at least five elements.
	 */
	private void countSyncFileType(List<Integer> countWrapper, String fileName) {

		if (fileName != null && fileName.indexOf(".") != -1) {
			String fileExt = fileName.substring(fileName.length()- 3,fileName.length());
			if ("xml".equalsIgnoreCase(fileExt)) {
				countWrapper.set(0,countWrapper.get(0)+1);
			}
			else if ("3g2".equalsIgnoreCase(fileExt)) {
				countWrapper.set(1,countWrapper.get(1)+1);
			}
			else if ("wma".equalsIgnoreCase(fileExt)) {
				countWrapper.set(2,countWrapper.get(2)+1);
			}
			else if ("jpg".equalsIgnoreCase(fileExt)) {
				countWrapper.set(3,countWrapper.get(3)+1);
			}
		}
		countWrapper.set(4,countWrapper.get(4)+1);
	}


	/**
	 * Called after the lock and space check, so those steps are not timed.
	 */
	private void startMetrics() {
		try {
			start = System.currentTimeMillis();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopMetrics() {
		try {
			long elapsedTimeMillis = System.currentTimeMillis() - start;

			// Each figure is the total elapsed time in its unit, not a breakdown, e.g. 90000 ms
			// gives 90.0 s, 1.5 min, 0.025 hr and about 0.00104 day.
			float elapsedTimeSec = elapsedTimeMillis/1000F;
			float elapsedTimeMin = elapsedTimeMillis/(60*1000F);
			float elapsedTimeHour = elapsedTimeMillis/(60*60*1000F);
			float elapsedTimeDay = elapsedTimeMillis/(24*60*60*1000F);

			// Printed without a trailing newline.
			System.out.print(String.valueOf(getCurrentTime())+" elapsed time: "+ elapsedTimeDay + " day " + elapsedTimeHour + " hr " + elapsedTimeMin + " min "+ elapsedTimeSec+ " s ");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * The main method.
     *
     * @param args an array of command-line arguments
     */
    public static void main(String[] args) {
    	try {
			// Builds the Spring context that getBean reads from, so it must come first.
			new ApplicationUtil("wmg.futil.spring-config.xml");
        	WMGFileUtil util = (WMGFileUtil)ApplicationUtil.getBean("wmgFileUtil");

        	util.generateLogHeader();
			util.start();
        	// Not reached when start ends the JVM.
        	util.generateLogFooter();
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    }


	public String getSourceDir() {
		return sourceDir;
	}


	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}


	public String getTargetDir() {
		return targetDir;
	}


	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}


	public String getMutexFile() {
		return mutexFile;
	}


	public void setMutexFile(String mutexFile) {
		this.mutexFile = mutexFile;
	}


	public String getMoveFile() {
		return moveFile;
	}


	public void setMoveFile(String moveFile) {
		this.moveFile = moveFile;
	}


	public String getTakeDownDirName() {
		return takeDownDirName;
	}


	public void setTakeDownDirName(String takeDownDirName) {
		this.takeDownDirName = takeDownDirName;
	}


	public String getPostDownloadProcessorFlag() {
		return postDownloadProcessorFlag;
	}


	public void setPostDownloadProcessorFlag(String postDownloadProcessorFlag) {
		this.postDownloadProcessorFlag = postDownloadProcessorFlag;
	}


	public String getPostDownloadProcessorName() {
		return postDownloadProcessorName;
	}


	public void setPostDownloadProcessorName(String postDownloadProcessorName) {
		this.postDownloadProcessorName = postDownloadProcessorName;
	}


	public String getEmailID() {
		return emailID;
	}


	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}


	public float getThreshold() {
		return threshold;
	}


	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}


	public boolean isDoPostDownload() {
		return doPostDownload;
	}


	public void setDoPostDownload(boolean doPostDownload) {
		// start sets this to true whenever the flag is "true", whatever was set here.
		this.doPostDownload = doPostDownload;
	}


	public String getJavaMail() {
		return javaMail;
	}


	public void setJavaMail(String javaMail) {
		super.setJavaMail(javaMail); // FileUtil.sendEmails reads its own field
		this.javaMail = javaMail;
	}


	public String getEventFile() {
		return eventFile;
	}


	public void setEventFile(String eventFile) {
		this.eventFile = eventFile;
	}

}
