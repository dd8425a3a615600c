/*
 * Callback contract for directory and file copy or move operations, with a before-hook and an
 * after-hook for each that receive the source and target. It also carries settable process token,
 * email ID and mail settings, plus a statistics string that FileTransfer reads after a directory
 * move.
 */
package file.processor;

import java.io.File;

public interface FileProcessor {
	
	public boolean beforeDirCopy(File source, File target);
	
	public boolean beforeFileCopy(File source, File target);
	
	public boolean beforeDirMove(File source, File target);
	
	public boolean beforeFileMove(File source, File target);
	
	public boolean afterDirCopy(File source, File target);
	
	public boolean afterFileCopy(File source, File target);

	public boolean afterDirMove(File source, File target);
	
	public boolean afterFileMove(File source, File target);
	
	public String getProcessToken();

	public void setProcessToken(String processToken);

	public String getEmailID();
	
	public void setEmailID(String emailID) ;

	public String getJavaMail();

	public void setJavaMail(String javaMail);
	
	public String getStatistics();
	
}
