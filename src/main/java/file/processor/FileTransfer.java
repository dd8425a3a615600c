/*
 * Moves one directory tree by handing the configured FileProcessor to a new FileHelper and
 * delegating the move to it. Before the move it may set read, write and execute flags on both
 * source and target. After a successful move the processor's statistics are cached for
 * getStatistics. Failures are printed rather than thrown and show only as a false return.
 */
package file.processor;

import file.util.FileHelper;
import file.util.FileUtil;

import java.io.File;

public class FileTransfer {

	/**
	 * Never assigned here, so it stays false and the permission calls below apply to all users,
	 * not just the owner.
	 */
	private boolean ownerOnly;

	private boolean readPermission = true;

	private boolean writePermission = true;

	private boolean executePermission = true;

	private String results;

	private FileProcessor fp;

	private boolean checkTargetDirBeforeEachFileTransfer;

	public boolean isReadPermission() {
		return readPermission;
	}

	public void setReadPermission(boolean r) {
		this.readPermission = r;
	}

	public boolean isWritePermission() {
		return writePermission;
	}

	public void setWritePermission(boolean w) {
		this.writePermission = w;
	}

	public boolean isExecutePermission() {
		return executePermission;
	}

	public void setExecutePermission(boolean c) {
		this.executePermission = c;
	}

	public boolean moveDirectory(File source, File target) {
		boolean retVal = false;

		if (source == null) {
			System.out.println("Source is NULL or empty");
		} else if (target == null) {
			System.out.println("Target is NULL or empty");
		} else {
			try {
				FileHelper hlp = new FileHelper();

				// Both ends get the flags before the move, and only when FileUtil.isJava6()
				// returns true.
				if (FileUtil.isJava6()) {
					source.setReadable(readPermission, ownerOnly);
					source.setWritable(writePermission, ownerOnly);
					source.setExecutable(executePermission, ownerOnly);

					target.setReadable(readPermission, ownerOnly);
					target.setWritable(writePermission, ownerOnly);
					target.setExecutable(executePermission, ownerOnly);
				}

				 hlp.setFp(fp);
				 hlp.moveDirectory(source, target);
				 
				 // Without a processor, results keeps its previous value, which is null if no move
				 // has gone through with one.
				 if (fp != null) {
			        	results = fp.getStatistics();
				 }
	             
				retVal = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return retVal;
	}
	
	public String getStatistics() {
		return results;
	}

	public FileProcessor getFp() {
		return fp;
	}

	public void setFp(FileProcessor fp) {
		this.fp = fp;
	}

}
