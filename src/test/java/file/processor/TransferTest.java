/*
 * Runs the file-moving programs against real folders in the working folder and checks the results
 * on disk. The ft helper drives FTFileUtil.main through a written settings file and checks modes
 * and lock removal; its callers check copy versus move and the post-download script. FileCutter is
 * run on a log, and FileTransfer is driven directly to check its statistics and where sync files
 * appear.
 */
package file.processor;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import application.helper.UMGSyncFileProcessor;

import file.util.FTFileUtil;
import file.util.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Test;

public class TransferTest {

    private File source;
    private File target;

    /**
     * move and post become the text of the action.file.move and processor.download.post settings,
     * so "true" or "false" is passed.
     */
    private void ft(String move, String post) throws Exception {
        source = dir("ftSource");
        target = dir("ftTarget");
        file(source, "a.xml", "a");
        file(source, "sub/b.jpg", "b");
        // The script writes "ran" into post.done in the folder it runs from, which is how the
        // tests see that it ran.
        file(new File(".").getAbsoluteFile(), "post.sh", "#!/bin/sh\necho ran > post.done\n").setExecutable(true);
        // Clears a post.done left by an earlier test, so its absence in the move test reflects
        // this run.
        new File("post.done").delete();
        settings("ft.futil.properties", "sync.file.name=sync.txt", "source.dir=ftSource", "target.dir=ftTarget",
                "lock.file.name=ft.lock", "action.file.move=" + move, "processor.download.post=" + post,
                "processor.download.post.name=post.sh");
        FTFileUtil.main(new String[0]);
        for (String name : new String[] { "a.xml", "sub", "sub/b.jpg" }) {
            // Each copied file and the created sub folder must end with mode 777; the name serves
            // as the assertion message.
            assertEquals(name, "rwxrwxrwx", PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(new File(target, name).toPath())));
        }
        // The lock file named in the settings must be gone once main returns.
        assertFalse(new File(source, "ft.lock").exists());
    }

    @Test
    public void ftFileUtilCopiesWith777AndRunsThePostDownloadScript() throws Exception {
        ft("false", "true");
        assertEquals("a", FileHelper.readFromFile(source + "/a.xml"));
        assertTrue(new File(source, "sub/b.jpg").isFile());
        assertEquals("ran\n", FileHelper.readFromFile("post.done"));
    }

    @Test
    public void ftFileUtilMoveLeavesTheSourceEmpty() throws Exception {
        ft("true", "false");
        assertEquals(0, source.list().length);
        assertFalse(new File("post.done").exists());
    }

    @Test
    public void fileCutterMovesTheContentToADatedFileAndEmptiesTheOriginal() throws Exception {
        File log = file(dir("cutter"), "app.log", "line 1\nline 2\n");
        FileCutter.main(new String[] { log.getPath() });
        String[] names = log.getParentFile().list();
        // Sorting puts app.log before app.log plus its suffix, so names[1] is the cut copy.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[1], names[1].matches("app\\.log\\.\\d{14}"));
        assertEquals("line 1\nline 2\n", FileHelper.readFromFile(log.getParent() + "/" + names[1]));
        assertEquals(0, log.length());
    }

    private static FileTransfer transfer() {
        // A new processor and transfer per call keep one move's statistics out of the next.
        UMGSyncFileProcessor fp = new UMGSyncFileProcessor();
        fp.setSyncFile("sync.txt");
        FileTransfer transfer = new FileTransfer();
        transfer.setFp(fp);
        return transfer;
    }

    @Test
    public void fileTransferCountsTheMovedFolderAndWritesSyncFilesInSubFoldersWhereTheCountsPass() throws Exception {
        File from = dir("transferSource");
        for (String f : new String[] { "x.xml", "y.3g2", "z.wma", "c.jpg", "b.txt", "c.txt", "d.txt", "e.txt" }) {
            file(from, "order1/" + f, f);
        }
        for (String f : new String[] { "a.xml", "a.3g2", "a.wma", "a.jpg", "b.txt", "c.txt", "d.txt" }) {
            file(from, "tree/full/" + f, f);
            // Only a.jpg is renamed, to a.txt2, so nojpg holds the same seven files with no jpg.
            file(from, "tree/nojpg/" + f.replace(".jpg", ".txt2"), f);
        }
        File to = dir("transferTarget");
        FileTransfer transfer = transfer();
        assertTrue(transfer.moveDirectory(new File(from, "order1"), new File(to, "order1")));
        // The four .txt files fall under unknown; eight entries in order1 means no sync file was
        // added at its top.
        assertEquals("Total = 8, xml = 1, 3g2 = 1, wma = 1, jpg = 1, unknown = 4", transfer.getStatistics());
        assertEquals(8, new File(to, "order1").list().length);

        assertTrue(transfer().moveDirectory(new File(from, "tree"), new File(to, "tree")));
        assertEquals(0, from.list().length);
        assertTrue(new File(to, "tree/full/sync.txt").isFile());
        assertTrue(new File(to, "tree/nojpg/a.txt2").isFile());
        assertFalse(new File(to, "tree/nojpg/sync.txt").exists());
        // Only full, which has a jpg, gets a sync file; neither nojpg nor the tree root does.
        assertFalse(new File(to, "tree/sync.txt").exists());
    }
}
