/*
 * Makes the before-copy hook answer false when the target directory lacks free space, and sends at
 * most one low-disk mail per instance. beforeFileCopy calls validateTargetFreeSpace, which asks
 * FileUtil about threshold and targetDir. On a failed check it calls sendNotification before
 * returning false. The mail text quotes threshold as a percentage of free space. Counting and
 * sync-file handling come unchanged from SyncFileProcessor.
 */
package application.helper;

import file.util.FileUtil;

import java.io.File;

public class EMISyncFileProcessor extends SyncFileProcessor {

	FileUtil fu = new FileUtil();
	int threshold;
	String targetDir;
	private String emailID = null;
	private String javaMail;
	/**
	 * Set on the first failed check and never cleared, so later failed checks stay silent even if
	 * space recovers in between.
	 */
	private boolean notified;

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	@Override
	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	@Override
	public void setJavaMail(String javaMail) {
		this.javaMail = javaMail;
	}
	
	@Override
	public boolean beforeFileCopy(File source, File target) {
		return validateTargetFreeSpace();
	}

	private boolean validateTargetFreeSpace() {
		System.out.println("checking free size of '" + targetDir + "' ...");
		boolean retVal = fu.isFreeSizeAvailable(threshold, targetDir);
		System.out.println("free size check '" + retVal + "'");
		if (!retVal) {
			sendNotification();
			System.out.println("file transfer aborted");
		}
		return retVal;
	}

	/**
	 * Mails once, only when emailID is set; mail errors are printed, so the copy is still
	 * refused.
	 */
	private void sendNotification() {
		if(notified) return;
		// Set before the address check and the send, so a missing address or a failed send still
		// uses up the one notification.
		notified = true;
		if (emailID != null) {
			try {
				fu.setJavaMail(javaMail);
				fu.sendEmails(emailID, "EMI Preprocessing Disk " + targetDir + " is Low",
						 "" + fu.getFreeSizeAvailableResults() + "<br>" + "<br>"
						+ "The content downloaded will not be moved to the specified directory for the preprocessor."
						+ " However, the move will be performed automatically if the directory has at least "
						+ threshold + "% free space during the next activation.", null, null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
}
