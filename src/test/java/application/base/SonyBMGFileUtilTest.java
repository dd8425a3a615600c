/*
 * Runs the delivery program's main against a source folder of orders and checks the result. Each
 * order is a numbered sub-folder plus a manifest named manifest.<order>.txt that lists its files.
 * The tests look at what lands in the target folder, what stays behind, the lock file, and the
 * notification mail a GreenMail server receives. deliver builds six complete orders plus decoy
 * files, sonySettings writes the properties with overridable defaults, and order101 sets up the
 * single-order cases. The last test starts the program in its own process so it can see the exit
 * status.
 */
package application.base;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import file.util.FileHelper;

import java.io.File;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SonyBMGFileUtilTest {

    /**
     * These are set by deliver or order101 and read by the tests afterwards.
     */
    private File source;
    private File target;

    private static final String[] ORDERS = { "101", "102", "103", "104", "105", "106" };

    /** Six orders, a plain file and one with a short name; returns what the run printed. */
    private String deliver(String moveFile, String emailID) throws Exception {
        source = dir("sonyUpload");
        target = dir("sonyPreprocess");
        for (String order : ORDERS) {
            StringBuilder manifest = new StringBuilder();
            for (String ext : new String[] { "xml", "3g2", "wma", "jpg" }) {
                file(source, order + "/track" + order + "." + ext, ext);
                // Each record is a path relative to the source folder, a bar and a number, one per
                // line.
                manifest.append(order).append("/track").append(order).append(".").append(ext).append("|1234\n");
            }
            file(source, "manifest." + order + ".txt", manifest.toString());
        }
        // Decoys: a file that is no manifest, a name too short to be one, and two manifest-like
        // names without an order number. The assertions below expect none of them to be delivered.
        file(source, "readme.txt", "not an order");
        file(source, "ab", "short name");
        file(source, "manifest.old.txt", "not an order's manifest");
        file(source, "manifest.txt", "not an order's manifest either");
        sonySettings("moveFile=" + moveFile, "emailID=" + emailID);

        String out = out(() -> { SonyBMGFileUtil.main(new String[0]); return null; });

        // The output must hold no manifest-count complaint and no exception, so every manifest
        // matches its folder and no decoy trips the check.
        assertFalse(out, out.contains("Manifest count"));
        assertFalse(out, out.contains("Exception"));
        for (String order : ORDERS) {
            // Each order folder holds its four files plus the sync file the run adds.
            assertEquals(Arrays.asList("sync.txt", "track" + order + ".3g2", "track" + order + ".jpg",
                    "track" + order + ".wma", "track" + order + ".xml"), sorted(new File(target, order).list()));
        }
        // Twelve entries means six order folders and six manifests, so no decoy was carried over.
        assertEquals(12, target.list().length);
        for (String order : ORDERS) {
            assertTrue(new File(target, "manifest." + order + ".txt").isFile());
        }
        return out;
    }

    private void sonySettings(String... more) throws Exception {
        // These are the defaults for every run; the entries in more are added after them, and the
        // tests pass keys already set here, such as moveFile and emailID.
        settings("sony.futil.properties", with(with(MAIL, "sourceDir=sonyUpload", "targetDir=sonyPreprocess",
                "mutexFile=sony.lock", "syncFile=sync.txt", "moveFile=true", "recordDelimiter=10", "emailID=",
                "manifestCheck=true", "javaMail=true", "threshold=0", "doPostDownload=false",
                "postDownloadProcessorName="), more));
    }

    /** A fresh source folder with order 101 and its manifest, the extra record at its end. */
    private void order101(String extraRecord) throws Exception {
        source = dir("sonyUpload");
        target = dir("sonyPreprocess");
        file(source, "101/t.xml", "x");
        // The manifest lists 101/t.xml and then extraRecord, so a test can add one more record; an
        // empty extraRecord leaves a one-record manifest.
        file(source, "manifest.101.txt", "101/t.xml\n" + extraRecord);
    }

    private static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void moveModeDeliversEachOrderWithItsManifestAndMails() throws Exception {
        GreenMail mail = smtp();
        try {
            deliver("true", "ops@example.com");
            // In move mode only the four decoys remain in the source.
            assertEquals(Arrays.asList("ab", "manifest.old.txt", "manifest.txt", "readme.txt"), sorted(source.list()));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage notice = mail.getReceivedMessages()[0];
            // The subject ends with the target folder's name.
            assertEquals("Sony-BMG Transfer Notification: Available at sonyPreprocess", notice.getSubject());
            String body = GreenMailUtil.getBody(notice);
            // The HTML body lists each delivered manifest's source path, each followed by a br
            // tag.
            assertTrue(body, body.contains("sonyUpload/manifest.101.txt<br>") && body.contains("sonyUpload/manifest.102.txt<br>"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void copyModeKeepsTheSource() throws Exception {
        deliver("false", "");
        // Copy mode leaves all sixteen source entries: six order folders, six manifests and four
        // decoys.
        assertEquals(16, source.list().length);
        assertTrue(new File(source, "101/track101.xml").isFile());
    }

    @Test
    public void theLockLastsTheWholeRunAndOnlyDeliveredOrdersAreReported() throws Exception {
        order101("");
        // With manifestCheck off, the run still can't deliver 102, and the mail assertion below
        // expects only 101 in the report.
        file(source, "manifest.102.txt", "102/t.xml\n"); // its folder is missing
        // The script lists the source folder into post.out while it runs, so finding sony.lock
        // there shows the lock is still held during the post-download step.
        file(new File("."), "post.sh", "#!/bin/sh\nls sonyUpload > post.out\n").setExecutable(true);
        sonySettings("manifestCheck=false", "emailID=ops@example.com", "doPostDownload=true",
                "postDownloadProcessorName=post.sh");
        GreenMail mail = smtp();
        try {
            SonyBMGFileUtil.main(new String[0]);
            assertTrue(FileHelper.readFromFile("post.out").contains("sony.lock"));
            // The lock must be gone once main returns.
            assertFalse(new File(source, "sony.lock").exists());
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
            assertTrue(body, body.contains("manifest.101.txt") && !body.contains("manifest.102.txt"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void abortedRunsExitWithAnErrorAndReleaseTheLock() throws Exception {
        order101("101/a.b\n"); // a record the manifest check can't read
        file(source, "101/a.b", "b");
        sonySettings();
        // run starts the class in its own process; the test expects its output to begin with 255
        // for an aborted run, and the lock must still be removed.
        assertTrue(run("application.base.SonyBMGFileUtil").startsWith("255\n"));
        assertFalse(new File(source, "sony.lock").exists());

        order101(""); // the post-download processor can't be started
        sonySettings("doPostDownload=true", "postDownloadProcessorName=missing.sh");
        assertTrue(run("application.base.SonyBMGFileUtil").startsWith("255\n"));
        assertFalse(new File(source, "sony.lock").exists());
    }
}
