package file.util;

import file.processor.FileProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File operations behind FileUtil. Each file copied or moved, and each sub-directory of the
 * directory named in a copyDirectory or moveDirectory call (not that directory itself), runs
 * between the FileProcessor's before and after hooks; a before hook that answers false skips it.
 */
public class FileHelper {

	private FileProcessor fp = null;

	/**
	 * Files copied or moved since the last copyDirectory or moveDirectory call began.
	 */
	private long totalFileCount = 0;

	public void setFp(FileProcessor fp) {
		this.fp = fp;
	}

	public long getTotalFileCount() {
		return totalFileCount;
	}

	public void copy(File source, File target) throws Exception {
		if (fp != null && !fp.beforeFileCopy(source, target)) {
			return;
		}
		makeParentDir(target);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		++totalFileCount;
		if (fp != null) {
			fp.afterFileCopy(source, target);
		}
	}

	public void copyDirectory(String strPath, String dstPath) throws Exception {
		totalFileCount = 0;
		copyTree(new File(strPath), new File(dstPath), false);
	}

	private void copyTree(File source, File target, boolean hooks) throws Exception {
		if (hooks && fp != null && !fp.beforeDirCopy(source, target)) {
			return;
		}
		target.mkdirs();
		for (File child : source.listFiles()) {
			if (child.isDirectory()) {
				copyTree(child, new File(target, child.getName()), true);
			} else {
				copy(child, new File(target, child.getName()));
			}
		}
		if (hooks && fp != null) {
			fp.afterDirCopy(source, target);
		}
	}

	public void moveFile(File source, File target) throws Exception {
		if (fp != null && !fp.beforeFileMove(source, target)) {
			return;
		}
		makeParentDir(target);
		if (!source.renameTo(target)) {
			// another file system: copy, then delete the source
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (!source.delete()) {
				throw new IOException("could not delete '" + source + "'");
			}
		}
		++totalFileCount;
		if (fp != null) {
			fp.afterFileMove(source, target);
		}
	}

	public void moveDirectory(File source, File target) throws Exception {
		totalFileCount = 0;
		moveTree(source, target, false);
	}

	private void moveTree(File source, File target, boolean hooks) throws Exception {
		if (hooks && fp != null && !fp.beforeDirMove(source, target)) {
			return;
		}
		target.mkdirs();
		for (File child : source.listFiles()) {
			if (child.isDirectory()) {
				moveTree(child, new File(target, child.getName()), true);
			} else {
				moveFile(child, new File(target, child.getName()));
			}
		}
		source.delete();
		if (hooks && fp != null) {
			fp.afterDirMove(source, target);
		}
	}

	public void unzipFile(File source, File destination) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(source));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destination, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					makeParentDir(file);
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			in.close();
		}
	}

	public void deleteFile(File file) {
		file.delete();
	}

	private static void makeParentDir(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static String readFromFile(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(fileName).toPath()));
	}

	/**
	 * A null msg only creates the file, or empties it when append is false. Failures are printed.
	 */
	public static void writeIntoFile(String fileName, String msg, boolean append) {
		try {
			FileWriter out = new FileWriter(fileName, append);
			if (msg != null) {
				out.write(msg);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the command, waits for it and returns its standard output. Throws only when the command
	 * can't be started; its exit status is not checked.
	 */
	public static String executeBatch(String cmd) throws Exception {
		Process process = new ProcessBuilder(cmd.trim().split("\\s+"))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		process.getOutputStream().close();
		copyStream(process.getInputStream(), out);
		process.waitFor();
		return out.toString();
	}
}
