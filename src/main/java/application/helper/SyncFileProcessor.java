/*
 * Counts the files that pass through the copy and move hooks by extension. After each directory
 * copy or move it writes the sync file into the target directory when those counts pass a sanity
 * check. countWrapper holds the live counts. afterFileCopy and afterFileMove add to it, and
 * afterDirCopy and afterDirMove call handleSyncFile and then reset it. getStatistics copies the
 * counts into the long fields and derives the unknown count. writeSyncFile skips the check, and
 * the mail and token accessors do nothing here so that subclasses can override them.
 */
package application.helper;

import file.processor.FileProcessor;
import file.util.FileHelper;
import file.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class SyncFileProcessor implements FileProcessor {

	// enforcing a minimum number of sync file before it's writen to sync file
	final int SYNC_FILE_CHECK_MINIMUM = 7;
	/**
	 * Only a file name; handleSyncFile and writeSyncFile prepend the target directory and a slash.
	 */
	private String syncFile = null;
	private String syncFilePath;
	/**
	 * These long fields are snapshots filled only by computeSyncFileStatistics; the live counts
	 * sit in countWrapper.
	 */
	protected long syncFileCountXML = 0;
	protected long syncFileCount3G2 = 0;
	protected long syncFileCountWMA = 0;
	protected long syncFileCountJPG = 0;
	protected long syncFileCountTotal = 0;
	protected long totalCount = 0;
	protected long unknownCount = 0;
	/**
	 * Fixed slots: 0 xml, 1 3g2, 2 wma, 3 jpg, 4 total of all files. Counting, the sanity check
	 * and the statistics all index by this order, and initCount and resetSyncFileCount each supply
	 * exactly five entries.
	 */
	private List<Long> countWrapper = new ArrayList<Long>();

	public SyncFileProcessor() {
		initCount();
	}

	public SyncFileProcessor(String syncFile) {
		super();
		this.syncFile = syncFile;
		initCount();
	}

	/**
	 * The fields are still 0 during construction, so this seeds five zeros, the same as
	 * resetSyncFileCount.
	 */
	private void initCount() {
		countWrapper.add(new Long(syncFileCountXML));
		countWrapper.add(new Long(syncFileCount3G2));
		countWrapper.add(new Long(syncFileCountWMA));
		countWrapper.add(new Long(syncFileCountJPG));
		countWrapper.add(new Long(syncFileCountTotal));
	}

	private void resetSyncFileCount() {
		// Replaces the list instead of clearing it; every reader goes through the field, so each
		// one sees the new list.
		countWrapper = new ArrayList<Long>();
		countWrapper.add(new Long(0));
		countWrapper.add(new Long(0));
		countWrapper.add(new Long(0));
		countWrapper.add(new Long(0));
		countWrapper.add(new Long(0));
	}

	@Override
	public boolean beforeFileCopy(File source, File target) {
		return true;
	}

	@Override
	public boolean afterFileCopy(File source, File target) {
		gatherSyncFileStatistics(target.getName());
		return true;
	}

	@Override
	public boolean beforeFileMove(File source, File target) {
		return true;
	}

	@Override
	public boolean afterFileMove(File source, File target) {
		gatherSyncFileStatistics(target.getName());
		return true;
	}

	@Override
	public boolean beforeDirCopy(File source, File target) {
		return true;
	}

	@Override
	public boolean afterDirCopy(File source, File target) {
		handleSyncFile(target.getAbsolutePath());
		// Reset after the write, so each directory's check and any later getStatistics see only
		// files counted since the last directory hook.
		resetSyncFileCount();
		return true;
	}

	@Override
	public boolean beforeDirMove(File source, File target) {
		return true;
	}

	@Override
	public boolean afterDirMove(File source, File target) {
		handleSyncFile(target.getAbsolutePath());
		resetSyncFileCount();
		return true;
	}

	protected boolean makeLocalDir(String path) throws Exception {
		boolean success = true;
		// An existing path counts as success; mkdirs also creates missing parent directories.
		if (!(new File(path).exists())) {
			success = (new File(path)).mkdirs();
		}
		if (!success) {
			// Directory creation failed
			System.out
					.println("------> Failed to create local dir '" + path + "' !");
		}
		return success;
	}

	/**
	 *
	 * @param currentDir
	 *            - directory the sync file is written into
	 */

	public void handleSyncFile(String currentDir) {
		// A null or empty directory writes nothing.
		if (StringUtils.hasLength(currentDir)) {
			try {
				// double check syncfile's minimum threshold
				if (syncFileSanityCheck(countWrapper)) {
					String path = currentDir + "/";
					makeLocalDir(path);
					FileHelper.writeIntoFile(path + syncFile, null, false);
					System.out.println("\nsync file '" + syncFile
							+ "' written to '" + path + "'");
					grantAllPermissions(path + syncFile);
					System.out.println("\nsync file '" + syncFile
							+ "' permission set to 777");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 *
	 * @param currentDir
	 *            - directory the sync file is written into
	 */

	public void writeSyncFile(String currentDir) {
		// Same steps as handleSyncFile but without syncFileSanityCheck, so the file is written
		// whatever has been counted.
		if (StringUtils.hasLength(currentDir)) {
			try {
				String path = currentDir + "/";
				makeLocalDir(path);
				FileHelper.writeIntoFile(path + syncFile, null, false);
				System.out.println("\nsync file '" + syncFile + "' written to '"
						+ path + "'");
				grantAllPermissions(path + syncFile);
				System.out.println("\nsync file '" + syncFile
						+ "' permission set to 777");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Passing false for ownerOnly applies read, write and execute to all users, not just the
	 * owner; the setters' boolean results are not checked.
	 */
	private static void grantAllPermissions(String fileName) {
		File file = new File(fileName);
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);
	}

	/**
	 * Example: xml 1, 3g2 2, wma 1, jpg 1 and total 6 fails on the total; one more file of any
	 * type, even an unknown one, makes 7 and passes. A run with no jpg at all fails however many
	 * files it has.
	 */
	private boolean syncFileSanityCheck(List<Long> countWrapper) {
		boolean retVal = false;
		// every known file type must be present and the total must reach the minimum
		if ((countWrapper.get(0) > 0)
				&& (countWrapper.get(1) > 0)
				&& (countWrapper.get(2) > 0)
				&& (countWrapper.get(3) > 0)
				&& (countWrapper.get(4) >= SYNC_FILE_CHECK_MINIMUM)) {
			retVal = true;
		}
		return retVal;
	}

	public String getSyncFile() {
		return syncFile;
	}

	public void setSyncFile(String syncFile) {
		this.syncFile = syncFile;
	}

	private void countSyncFileType(List<Long> countWrapper, String fileName) {
		// Only the last three characters are compared, and only for names that contain a dot, so
		// "a.jpeg" ends in "peg" and stays unknown while "x.ajpg" counts as jpg.
		if ((fileName != null) && (fileName.indexOf(".") != -1) && (fileName.length() >= 3)) {
			String fileExt = fileName.substring(fileName.length() - 3,
					fileName.length());
			if ("xml".equalsIgnoreCase(fileExt)) {
				countWrapper.set(0, countWrapper.get(0) + 1);
			} else if ("3g2".equalsIgnoreCase(fileExt)) {
				countWrapper.set(1, countWrapper.get(1) + 1);
			} else if ("wma".equalsIgnoreCase(fileExt)) {
				countWrapper.set(2, countWrapper.get(2) + 1);
			} else if ("jpg".equalsIgnoreCase(fileExt)) {
				countWrapper.set(3, countWrapper.get(3) + 1);
			}
		}

		// every file counts towards the total; other types make up the unknown count
		countWrapper.set(4, countWrapper.get(4) + 1);
	}

	/**
	 * Subclasses call this to count a file by name; it always updates the current countWrapper.
	 */
	protected void gatherSyncFileStatistics(String fileName) {
		countSyncFileType(countWrapper, fileName);
	}

	private void computeSyncFileStatistics() {
		// The list holds five entries from construction on, so each field receives its slot's
		// current count.
		syncFileCountXML = countWrapper.size() > 0 ? countWrapper.get(0) : 0;
		syncFileCount3G2 = countWrapper.size() > 0 ? countWrapper.get(1) : 0;
		syncFileCountWMA = countWrapper.size() > 0 ? countWrapper.get(2) : 0;
		syncFileCountJPG = countWrapper.size() > 0 ? countWrapper.get(3) : 0;
		totalCount = countWrapper.size() > 0 ? countWrapper.get(4) : 0;
		// Example: total 10 with xml 3, 3g2 2, wma 1 and jpg 1 gives unknown 3.
		unknownCount = totalCount
				- (syncFileCountXML + syncFileCount3G2 + syncFileCountWMA + syncFileCountJPG);
	}

	@Override
	public String getStatistics() {
		// Refreshes the snapshot fields first, so the string reflects counts since the last
		// directory hook.
		computeSyncFileStatistics();
		String retVal = "Total = " + totalCount + ", " + "xml = " + syncFileCountXML
				+ ", " + "3g2 = " + syncFileCount3G2 + ", " + "wma = "
				+ syncFileCountWMA + ", " + "jpg = " + syncFileCountJPG + ", "
				+ "unknown = " + unknownCount;
		return retVal;
	}

	/**
	 * The mail, address and process-token setters do nothing here and the getters return null.
	 */
	@Override
	public void setJavaMail(String javaMail) {
	}

	@Override
	public String getJavaMail() {
		return null;
	}

	@Override
	public void setEmailID(String emailID) {


	}

	@Override
	public String getEmailID() {
		return null;
	}

	@Override
	public void setProcessToken(String processToken) {

	}

	@Override
	public String getProcessToken() {
		return null;
	}
	
}
