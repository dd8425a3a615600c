/*
 * Exercises FileHelper's copy, move, unzip and command running on real folders. Walks use a
 * SyncFileProcessor for sync.txt, which is asked about each file and leads to a sync file only in
 * folders whose counts pass. The tests check where sync files land, that copy keeps and move
 * removes the source, and how getTotalFileCount grows with single copies and restarts with each
 * copyDirectory.
 */
package file.util;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import application.helper.SyncFileProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileHelperTest {

    /** An order whose "full" folder passes the sync check (7 files, all four types) and whose "partial" one lacks a jpg. */
    private File order(String name) throws Exception {
        // dir deletes any earlier folder of this name, so each call starts empty.
        File order = dir(name);
        for (String f : new String[] { "a.xml", "a.3g2", "a.wma", "a.jpg", "b.txt", "c.txt", "d.txt" }) {
            file(order, "full/" + f, f);
        }
        for (String f : new String[] { "a.xml", "a.3g2", "a.wma", "b.txt", "c.txt", "d.txt", "e.txt" }) {
            // The partial files sit two levels down, so the walk must recurse to reach them.
            file(order, "partial/deep/" + f, f);
        }
        return order;
    }

    private FileHelper helper() {
        FileHelper helper = new FileHelper();
        // The processor given to setFp decides per file and leads to sync.txt being written.
        helper.setFp(new SyncFileProcessor("sync.txt"));
        return helper;
    }

    @Test
    public void copyDirectoryWritesSyncFileOnlyWhereCountsPassAndKeepsSource() throws Exception {
        File source = order("copySource");
        File target = dir("copyTarget");
        FileHelper helper = helper();
        helper.copyDirectory(source.getPath(), target.getPath());

        assertTrue(new File(target, "full/a.jpg").isFile());
        assertTrue(new File(target, "full/sync.txt").isFile());
        assertTrue(new File(target, "partial/deep/e.txt").isFile());
        assertFalse(new File(target, "partial/deep/sync.txt").exists());
        // The order root holds only folders, so it gets no sync file.
        assertFalse(new File(target, "sync.txt").exists());
        assertTrue(new File(source, "full/a.jpg").isFile());
        // 7 files in full plus 7 in partial/deep; the written sync file is not counted.
        assertEquals(14, helper.getTotalFileCount());

        // a single copy adds to the count; the next copyDirectory starts it again
        helper.copy(new File(source, "full/a.xml"), new File(target, "more/x.xml"));
        assertTrue(new File(target, "more/x.xml").isFile());
        assertEquals(15, helper.getTotalFileCount());
        helper.copyDirectory(new File(source, "full").getPath(), target.getPath() + "/again");
        assertEquals(7, helper.getTotalFileCount());
    }

    @Test
    public void moveDirectoryMergesIntoTargetAndLeavesNoSource() throws Exception {
        File source = order("moveSource");
        File target = dir("moveTarget");
        // A file already in the target folder must survive the merge.
        file(target, "full/old.txt", "kept");
        FileHelper helper = helper();
        helper.moveDirectory(source, target);

        assertFalse(source.exists());
        assertTrue(new File(target, "full/old.txt").isFile());
        assertTrue(new File(target, "full/sync.txt").isFile());
        assertFalse(new File(target, "partial/deep/sync.txt").exists());
        // 14 again: sync.txt is not counted and old.txt was already in the target rather than
        // moved.
        assertEquals(14, helper.getTotalFileCount());

        helper.moveFile(new File(target, "full/a.xml"), new File(target, "other/a.xml"));
        assertFalse(new File(target, "full/a.xml").exists());
        assertTrue(new File(target, "other/a.xml").isFile());
        assertEquals(15, helper.getTotalFileCount());
    }

    @Test
    public void vetoedFileIsSkippedAndTheWalkGoesOn() throws Exception {
        File source = order("vetoSource");
        File target = dir("vetoTarget");
        FileHelper helper = new FileHelper();
        // The override returns false for a.jpg alone, vetoing just that copy.
        helper.setFp(new SyncFileProcessor("sync.txt") {
            public boolean beforeFileCopy(File s, File t) {
                return !s.getName().endsWith(".jpg");
            }
        });
        helper.copyDirectory(source.getPath(), target.getPath());

        assertFalse(new File(target, "full/a.jpg").exists());
        // Without its jpg, full now fails the count check and gets no sync file.
        assertFalse(new File(target, "full/sync.txt").exists());
        assertTrue(new File(target, "full/d.txt").isFile());
        assertTrue(new File(target, "partial/deep/e.txt").isFile());
        // 14 files less the one vetoed jpg.
        assertEquals(13, helper.getTotalFileCount());
    }

    @Test
    public void unzipExtractsFoldersAndFiles() throws Exception {
        File work = dir("unzip");
        File zip = new File(work, "order.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // An explicit folder entry plus a file whose media folder has no entry of its own cover
        // both ways folders arise.
        out.putNextEntry(new ZipEntry("order/"));
        out.putNextEntry(new ZipEntry("order/media/a.xml"));
        out.write("<a/>".getBytes());
        // close also ends the open entry and writes the zip's central directory.
        out.close();

        new FileHelper().unzipFile(zip, new File(work, "out"));
        assertEquals("<a/>", FileHelper.readFromFile(work + "/out/order/media/a.xml"));
    }

    @Test
    public void executeBatchReturnsOutputIgnoresExitStatusAndThrowsWhenNotRunnable() throws Exception {
        // The command's standard output comes back as one string, trailing newline included.
        assertEquals("hello world\n", FileHelper.executeBatch("echo hello world"));
        // false exits with a failure status yet yields an empty string, not an exception.
        assertEquals("", FileHelper.executeBatch("false"));
        try {
            // A command that cannot be started must raise IOException.
            FileHelper.executeBatch("./no-such-command");
            fail();
        } catch (java.io.IOException expected) {
        }
    }
}
