/*
 * Adds mailing to the move hook. afterFileMove first counts the moved file as its parent does.
 * When emailID is set, it then mails any target ending in .xls as an attachment. The mail helper
 * is the Spring bean wmgFileUtil fetched through ApplicationUtil, so the context must be set
 * before moves run. processToken goes into the mail body and javaMail is passed to the helper.
 */
package application.helper;

import common.util.ApplicationUtil;

import file.util.FileUtil;

import java.io.File;

public class WMGSyncFileProcessor extends SyncFileProcessor {
	
	String emailID;
	String processToken;
	String javaMail;

	@Override
	public String getJavaMail() {
		return javaMail;
	}

	@Override
	public void setJavaMail(String javaMail) {
		this.javaMail = javaMail;
	}

	@Override
	public String getProcessToken() {
		return processToken;
	}
	@Override
	public void setProcessToken(String processToken) {
		this.processToken = processToken;
	}
	
	public WMGSyncFileProcessor() {
		super();
	}
	public WMGSyncFileProcessor(String syncFile) {
		super(syncFile);
	}

	@Override
	public String getSyncFile() {
		return super.getSyncFile();
	}
	@Override
	public void setSyncFile(String syncFile){
		super.setSyncFile(syncFile);
	}
	@Override
	public boolean afterFileMove(File source, File target) {
		gatherSyncFileStatistics(target.getName());
		// endsWith is case-sensitive, so a name ending in ".XLS" is not mailed.
		if ((emailID != null) && (target.getName()).endsWith(".xls")) {
			try {
				String temp = target.getAbsolutePath();
				FileUtil util = (FileUtil) ApplicationUtil.getBean("wmgFileUtil");
				util.setJavaMail(javaMail);
				// The subject is the target path with every "WMG_temp" replaced by "WMG"; the
				// target path is also passed as the attachment file.
				util.sendEmails(emailID, "WMG " + temp.replaceAll("WMG_temp", "WMG"),
						"Attached MS Excel spreadsheet for the following \n\n" + processToken, temp, "wmg.xls");
			} catch (Exception e1) {
				// A mail failure is only printed; the hook still returns true and the move counts
				// as handled.
				e1.printStackTrace();
			}
		}
		return true;
	}
	@Override
	public String getEmailID() {
		return emailID;
	}

	@Override
	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}
	
}
