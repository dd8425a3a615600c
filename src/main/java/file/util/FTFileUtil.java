/*
 * Runs a one-shot transfer job entirely from its constructor. It reads ./ft.futil.properties,
 * prints every entry, and takes from it the source dir, target dir, lock file name, move-or-copy
 * mode and an optional post-download batch name. If the lock file inside the source dir is absent,
 * it creates it, walks the source dir's top-level entries, and moves or copies each one to the
 * target dir. It then opens permissions on each result, times each entry, runs the batch, and
 * deletes the lock. A present lock file, an empty lock name or an empty batch name ends the
 * process through System.exit.
 */
package file.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class FTFileUtil extends FileUtil {

	public static final String buildNo = "100";

	// config
	private String sourceDir = null;
	private String targetDir = null;
	private FileHelper helper = null;
	private String mutexFile = null;
	/**
	 * The counting helpers read and write slots 0 to 4 by index, so any list passed to them must
	 * already hold five Integers; this field starts empty.
	 */
	private List countWrapper = new ArrayList();
	private String syncFile;
	/**
	 * Only the exact string "true" selects move mode; any other value, including null, means copy.
	 */
	private String moveFile;
	private String postDownloadProcessorFlag = null;
	private String postDownloadProcessorName = null;
	
	// metrics
	private long start;

	/**
	 * Creating an instance runs the whole job; the config path is relative to the working
	 * directory.
	 */
	FTFileUtil() {
		String configPath = "./ft.futil.properties";
		
		// startup header
		System.out.println("FT FileUtil 1.0 Build " + buildNo + " (using "
				+ configPath + ")");
		// load properties
		Properties props = new Properties();

		// A missing or unreadable config file is only printed, so props stays empty and each
		// setting below becomes whatever handleEmptyString makes of null.
		try {

			FileInputStream in = new FileInputStream(configPath);
			props.load(in);
			in.close();
		} catch (Exception e) {

			e.printStackTrace();
		}

		// traverse properties and print
		Enumeration e = props.propertyNames();

		while (e.hasMoreElements()) {
			String propName = (String) e.nextElement();
			String propValue = (String) props.get(propName);

			log("\t" + propName + " = " + propValue);
		}

		// load config
		syncFile = props.getProperty("sync.file.name");
		sourceDir = handleEmptyString(props.getProperty("source.dir"));
		targetDir = handleEmptyString(props.getProperty("target.dir"));

		// Only a warning; the run goes on with these values.
		if ("".equals(sourceDir) || "".equals(targetDir)) {
			System.out.println("source/target dir is empty or NULL");
		}

		mutexFile = handleEmptyString(props.getProperty("lock.file.name"));

		// Exits with status 0 before any lock is checked or taken.
		if ("".equals(mutexFile) || "".equals(mutexFile)) {
			System.out.println("lock file is empty or NULL");
			System.exit(0);
		}
		
		moveFile = handleEmptyString(props
				.getProperty("action.file.move"));

		if ("true".equals(moveFile)) {
			System.out.println("++++++++++++++++++++++++++++++++++++++++");
			System.out.println("+            FILE MOVE MODE            +");
			System.out.println("++++++++++++++++++++++++++++++++++++++++");
		} else {
			System.out.println("************ copy mode only **************");
		}
		
		// post download processor
		boolean doPostDownload = false;
		
		postDownloadProcessorFlag = handleEmptyString(props.getProperty("processor.download.post"));
		
		if ("true".equals(postDownloadProcessorFlag)) {
			
			postDownloadProcessorName = handleEmptyString(props.getProperty("processor.download.post.name"));

			// Both tests run because | does not short-circuit, which is harmless here since
			// "".equals(null) just returns false.
			if (postDownloadProcessorName == null
					| "".equals(postDownloadProcessorName)) {
				System.out.println("post download processor name is empty or null !");
				System.exit(0);
			}
			
			doPostDownload = true;
			
			System.out.println("************ post download processor '" + postDownloadProcessorName + "' activated **************");
		}

		// check If Locked
		if (!isLocked()) {
			// acquire lock
			acquireLock();

			// start
			helper = new FileHelper();
			setHelper(helper);
			// The walk starts at sourceDir, with sourceDir itself as the path prefix for its
			// entries.
			File obj = new File(sourceDir);
			traverseDirectory(obj, sourceDir);
			
			// post execute postDownloadProcessor.
			if (doPostDownload) {
				
				// If the batch fails, the lock is deleted before exiting with -1, so it does not
				// block the next run.
				try {
					System.out.println("executing './" + postDownloadProcessorName + "' ...");	
					FileUtil.executeBatch("./" + postDownloadProcessorName);
			        System.out.println("'./" + postDownloadProcessorName + "' done.");	
				}
				catch (Exception e1) {
					e1.printStackTrace();
					releaseLock();
					System.exit(-1);
				}
			}

			// release lock
			releaseLock();
		} else {
			// Another run holds the lock file, and exiting with status 0 leaves that file in
			// place.
			log("========= Locked by another instance. Nothing is done ! =========");
			System.exit(0);
		}
	}

	/**
	 * The lock is only the existence of sourceDir/mutexFile; for example, source.dir "in" with
	 * lock.file.name "x.lock" checks in/x.lock.
	 */
	private boolean isLocked() {
		boolean retVal = false;
		File file = new File(sourceDir + "/" + mutexFile);

		if (file.exists()) {
			retVal = true;
		}

		return retVal;
	}

	private void acquireLock() {
		FileHelper.writeIntoFile(sourceDir + "/" + mutexFile, null, false);
	}

	/**
	 * helper must be non-null here; the constructor assigns it right after acquireLock and before
	 * either releaseLock call.
	 */
	private void releaseLock() {
		helper.deleteFile(new File(sourceDir + "/" + mutexFile));
	}

	/**
	 * Lists only the direct entries of obj and hands subdirectories whole to handleDirectory
	 * instead of recursing here. The source and target paths come from sourceDir and targetDir
	 * plus the entry name, so entry a.txt maps sourceDir/a.txt to targetDir/a.txt.
	 */
	public void traverseDirectory(File obj, String currentDir) {

		if (obj != null) {

			try {

				// Local vars
				String[] files = obj.list();
				File currFile = null;
				String currentSourceDir;
				String currentTargetDir;

				// Traverse the files and process each one
				for (int i = 0; i < files.length; i++) {

					currFile = new File(currentDir + "/" + files[i]);

					// form target
					currentSourceDir = sourceDir + "/" + currFile.getName();
					currentTargetDir = targetDir + "/" + currFile.getName();
					log("processing file '" + currentSourceDir + "'");
					
					// start metrics
					startMetrics();

					// An exception from one entry prints its message and the loop moves on to the
					// next entry; the done log and stopMetrics still run for it.
					try {
						// call handler
						if (currFile.isDirectory()) {
							handleDirectory(currentSourceDir, currentTargetDir);
						} else {
							// skip the lock file
							if (!mutexFile.equals(currFile.getName())) {
								// The lock file is neither copied nor moved, so it stays put while
								// this run holds it.
								handleFile(currentSourceDir, currentTargetDir);
							}
						}
						
						// fix permissions
						log("\tsetting permission '" + currentTargetDir + "' to 777");
						
						try {
							setPermissionsRecursively(new File(currentTargetDir));
							log("\tpermission '" + currentTargetDir + "' set");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {

						System.out.println("\t" + e.getMessage());
					}

					log("\n'" + currentSourceDir + "' done. ");
					// stop metrics
					stopMetrics();
				}
			} catch (Exception e) {

				System.out.println(e);
			}
		}
	}

	/**
	 * Grants read, write and execute to all users on the file and, depth first, on everything
	 * under it; a null listFiles result, as for an unreadable dir, ends that branch.
	 */
	private void setPermissionsRecursively(File file) {
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);

		if (file.isDirectory()) {
			File[] children = file.listFiles();

			if (children != null) {
				for (File child : children) {
					setPermissionsRecursively(child);
				}
			}
		}
	}

	private void handleDirectory(String currentSourceDir, String currentTargetDir) throws Exception {
		
		if ("true".equals(moveFile)) {
			log("\tmoving dir '" + currentSourceDir + "' to '" + currentTargetDir + "' ...");
			moveDirectory(new File(currentSourceDir), new File(currentTargetDir));
			log("\tdir '" + currentSourceDir + "' moved as '" + currentTargetDir + "'");	
		}
		else {
			log("\tcopying dir '" + currentSourceDir + "' to '" + currentTargetDir + "' ...");
			copyDirectory(currentSourceDir, currentTargetDir);
			log("\tdir '" + currentSourceDir + "' copied as '" + currentTargetDir + "'");	
		}
	}
	
	private void handleFile(String sourceFile, String targetFile) throws Exception {
		
		if ("true".equals(moveFile)) {
			log("\tmoving file '" + sourceFile + "' to '" + targetFile + "' ...");
			// This moveFile(...) is the inherited method, not the String field of the same name.
			moveFile(new File(sourceFile), new File(targetFile));
			log("\tfile '" + sourceFile + "' moved as '" + targetFile + "'");	
		}
		else {
			log("\tcopying file '" + sourceFile + "' to '" + targetFile + "' ...");
			copy(new File(sourceFile), new File(targetFile));
			log("\tfile '" + sourceFile + "' copied as '" + targetFile + "'");	
		}
		
	}
	
	/**
	 * Delegates to countSyncFileType with the same list.
	 */
	private void gatherSyncFileStatistics(List countWrapper, String fileName) {

		// count the files
		countSyncFileType(countWrapper, fileName);
	}

	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it
	 * along with any missing parents; it returns false only after a failed creation, which is also
	 * printed.
	 */
	protected boolean makeLocalDir(String path) throws Exception {

		// Local vars
		boolean success = true;

		// Create if it doesn't exist
		if (!new File(path).exists()) {

			success = new File(path).mkdirs();
		}

		// Did we successfully create it?
		if (!success) {

			System.out.println("------> Failed to create local dir '"
					+ path + "' !");
		}

		return success;
	}

	/**
	 * True only when slot 0, the xml count, is positive; the list needs at least one element.
	 */
	private boolean syncFileSanityCheck(List<Integer> countWrapper) {
		// setup
		boolean retVal = false;

		if (countWrapper.get(0) > 0) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Takes the last three characters as the extension once the name holds any dot: "clip.3g2"
	 * increments slot 1, "notes.txt" matches none, and slot 4 counts every call, null names
	 * included.
	 */
	private void countSyncFileType(List<Integer> countWrapper, String fileName) {

		if (fileName != null && fileName.indexOf(".") != -1) {

			// The position of the dot is ignored, so "a.bxml" is counted as xml.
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

		countWrapper.set(4, countWrapper.get(4) + 1);
	}

	/**
	 * start is one shared field, so startMetrics and stopMetrics must bracket each entry in that
	 * order.
	 */
	private void startMetrics() throws Exception {
		start = System.currentTimeMillis();
	}

	private void stopMetrics() throws Exception {

		// metrics
		long elapsedTimeMillis = System.currentTimeMillis() - start;
		// Each unit shows the same whole span, not a breakdown: 90000 ms prints 90.0 s, 1.5 min,
		// 0.025 hr and about 0.00104 day.
		float elapsedTimeSec = elapsedTimeMillis / 1000F;
		float elapsedTimeMin = elapsedTimeMillis / (60 * 1000F);
		float elapsedTimeHour = elapsedTimeMillis / (60 * 60 * 1000F);
		float elapsedTimeDay = elapsedTimeMillis / (24 * 60 * 60 * 1000F);
		
		System.out.print(
			  String.valueOf(getCurrentTime()) + " elapsed time: "
			+ elapsedTimeDay + " day "
			+ elapsedTimeHour + " hr "
			+ elapsedTimeMin + " min "
			+ elapsedTimeSec + " s \n");

	}

	/**
	 * The FileUtil construction is reached only when the FTFileUtil constructor returns without
	 * calling System.exit.
	 */
	public static void main(String args[]) {

		try {
			new FTFileUtil();
			new FileUtil();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
