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

    private void ft(String move, String post) throws Exception {
        source = dir("ftSource");
        target = dir("ftTarget");
        file(source, "a.xml", "a");
        file(source, "sub/b.jpg", "b");
        file(new File(".").getAbsoluteFile(), "post.sh", "#!/bin/sh\necho ran > post.done\n").setExecutable(true);
        new File("post.done").delete();
        settings("ft.futil.properties", "sync.file.name=sync.txt", "source.dir=ftSource", "target.dir=ftTarget",
                "lock.file.name=ft.lock", "action.file.move=" + move, "processor.download.post=" + post,
                "processor.download.post.name=post.sh");
        FTFileUtil.main(new String[0]);
        for (String name : new String[] { "a.xml", "sub", "sub/b.jpg" }) {
            assertEquals(name, "rwxrwxrwx", PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(new File(target, name).toPath())));
        }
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
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[1], names[1].matches("app\\.log\\.\\d{14}"));
        assertEquals("line 1\nline 2\n", FileHelper.readFromFile(log.getParent() + "/" + names[1]));
        assertEquals(0, log.length());
    }

    @Test
    public void fileTransferMovesATreeAndWritesSyncFilesWhereTheCountsPass() throws Exception {
        File from = dir("transferSource");
        for (String f : new String[] { "a.xml", "a.3g2", "a.wma", "a.jpg", "b.txt", "c.txt", "d.txt" }) {
            file(from, "full/" + f, f);
            file(from, "nojpg/" + f.replace(".jpg", ".txt2"), f);
        }
        File to = new File(dir("transferTarget"), "orders");
        UMGSyncFileProcessor fp = new UMGSyncFileProcessor();
        fp.setSyncFile("sync.txt");
        FileTransfer transfer = new FileTransfer();
        transfer.setFp(fp);

        assertTrue(transfer.moveDirectory(from, to));
        assertFalse(from.exists());
        assertTrue(new File(to, "full/sync.txt").isFile());
        assertTrue(new File(to, "nojpg/a.txt2").isFile());
        assertFalse(new File(to, "nojpg/sync.txt").exists());
        assertEquals("Total = 0, xml = 0, 3g2 = 0, wma = 0, jpg = 0, unknown = 0", transfer.getStatistics());
    }
}
