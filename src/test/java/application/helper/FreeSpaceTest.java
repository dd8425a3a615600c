/*
 * Checks the free-space guard in two places. The first is FileUtil's threshold comparison and its
 * report text. The second is a sync file processor hooked into FileHelper: when the target is
 * short of space it vetoes every copy and mails once, and otherwise it lets copies through and
 * adds a sync file.
 */
package application.helper;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;

import common.util.ApplicationUtil;

import file.util.FileHelper;
import file.util.FileUtil;

import java.io.File;

import org.junit.Test;

public class FreeSpaceTest {

    @Test
    public void isFreeSizeAvailableComparesTheFreeShareWithTheThreshold() {
        FileUtil fu = new FileUtil();
        String folder = dir("space").getPath();
        // The free share is a percentage, so threshold 0 is expected to pass and 101 to fail
        // whatever the disk holds.
        assertTrue(fu.isFreeSizeAvailable(0, folder));
        assertTrue(fu.getFreeSizeAvailableResults().matches(
                "(?s)Total target usable size = [\\d,]+ out of target size = [\\d,]+\nFree space ratio is [\\d.]+%\n"));
        assertFalse(fu.isFreeSizeAvailable(101, folder));
        // The statistics text is expected to include the root file system's line.
        assertTrue(fu.getFreeSpaceStatistics().contains("/ has "));
    }

    /**
     * Builds a processor for target with mail on; threshold is the free-space percentage it
     * demands.
     */
    private EMISyncFileProcessor processor(int threshold, File target) {
        EMISyncFileProcessor fp = new EMISyncFileProcessor();
        fp.setSyncFile("sync.txt");
        fp.setThreshold(threshold);
        fp.setTargetDir(target.getPath());
        fp.setEmailID("ops@example.com");
        fp.setJavaMail("true");
        return fp;
    }

    @Test
    public void lowDiskVetoesEveryCopyAndMailsOnce() throws Exception {
        File source = dir("emiSource");
        for (String f : new String[] { "a.xml", "a.3g2", "a.wma", "a.jpg", "b.txt", "c.txt", "d.txt" }) {
            file(source, "order/" + f, f);
        }
        // The processor mails through ApplicationUtil, so the context must be built from the mail
        // settings before any copy runs.
        settings("javamailtest.futil.properties", MAIL);
        new ApplicationUtil("javamailtest.futil.spring-config.xml");
        GreenMail mail = smtp();
        try {
            File low = dir("emiLow");
            FileHelper helper = new FileHelper();
            helper.setFp(processor(101, low));
            helper.copyDirectory(source.getPath(), low.getPath());
            // Every copy is vetoed, so nothing is counted and nothing lands.
            assertEquals(0, helper.getTotalFileCount());
            assertFalse(new File(low, "order/a.xml").exists());
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            // The pause gives any further mail time to arrive, so the next check proves that only
            // one mail went out for all the vetoed copies.
            Thread.sleep(500);
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("EMI Preprocessing Disk " + low.getPath() + " is Low", mail.getReceivedMessages()[0].getSubject());

            File free = dir("emiFree");
            helper.setFp(processor(0, free));
            helper.copyDirectory(source.getPath(), free.getPath());
            // With threshold 0 all seven files are copied; the added sync file isn't counted, and
            // no second mail goes out.
            assertEquals(7, helper.getTotalFileCount());
            assertTrue(new File(free, "order/sync.txt").isFile());
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }
}
