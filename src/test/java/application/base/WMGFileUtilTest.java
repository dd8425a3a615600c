/*
 * Checks the event-driven delivery program. It delivers each order folder that holds the event
 * file into a twelve-digit-named folder under the target, adds a sync file, and runs a
 * post-download script. It then mails a summary, plus one mail per spreadsheet with that
 * spreadsheet attached. wmgSettings writes the properties and the script, order builds one order,
 * and deliver runs main and collects what landed. The tests cover move mode, low disk, a failed
 * move, and repeated starts of one bean.
 */
package application.base;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import common.util.ApplicationUtil;

import file.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class WMGFileUtilTest {

    private File source;
    private File target;

    private void order(String order) throws Exception {
        // Each of the five files holds the order name followed by its extension, so an
        // attachment's content shows which order it came from.
        for (String ext : new String[] { "xml", "3g2", "wma", "jpg", "xls" }) {
            file(source, order + "/" + order + "." + ext, order + ext);
        }
        // eventFile names this file; the tests expect it to be reported by its source path but not
        // delivered.
        file(source, order + "/delivery.complete", "");
    }

    private void wmgSettings(String moveFile, String threshold) throws Exception {
        source = dir("wmgUpload");
        target = dir("wmgPreprocess");
        settings("wmg.futil.properties", with(MAIL, "sourceDir=wmgUpload", "targetDir=wmgPreprocess",
                "mutexFile=wmg.lock", "moveFile=" + moveFile, "eventFile=delivery.complete", "takeDownDirName=takedown",
                "syncFile=sync.txt", "emailID=ops@example.com", "javaMail=true", "threshold=" + threshold,
                "postDownloadProcessorFlag=true", "postDownloadProcessorName=post.sh"));
        // The script lists the source folder into post.out, which shows what the source held when
        // the post-download step ran.
        file(new File("."), "post.sh", "#!/bin/sh\nls wmgUpload > post.out\n").setExecutable(true);
    }

    /** Two orders in the source folder; runs main and returns the files under targetDir/<date>. */
    private List<String> deliver(String moveFile, String threshold) throws Exception {
        wmgSettings(moveFile, threshold);
        order("o1");
        order("o2");

        WMGFileUtil.main(new String[0]);

        List<String> landed = new ArrayList<String>();
        for (File dated : target.listFiles()) {
            // Every entry of the target must be a folder named with exactly twelve digits.
            assertTrue(dated.getName().matches("\\d{12}"));
            for (String name : dated.list()) {
                landed.add(name);
            }
        }
        assertFalse(new File(source, "wmg.lock").exists());
        return landed;
    }

    @Test
    public void moveModeDeliversBothOrdersAndMails() throws Exception {
        GreenMail mail = smtp();
        try {
            List<String> landed = deliver("true", "0");
            assertTrue(landed.toString(), landed.containsAll(java.util.Arrays.asList(
                    "o1.xml", "o1.3g2", "o1.wma", "o1.jpg", "o1.xls", "o2.xml", "o2.xls", "sync.txt")));
            assertFalse(landed.contains("delivery.complete"));
            // Move mode empties the source: order folders, event files and the lock are all gone.
            assertEquals(0, source.list().length);
            // Only the lock was left when the script ran, so it ran after both orders had moved
            // but before the lock was released.
            assertEquals("wmg.lock\n", FileHelper.readFromFile("post.out"));

            // Three mails are expected: one transfer notification and one for each order's xls
            // file.
            assertTrue(mail.waitForIncomingEmail(5000, 3));
            MimeMessage[] messages = mail.getReceivedMessages();
            assertEquals(3, messages.length);
            for (MimeMessage message : messages) {
                if (message.getSubject().startsWith("WMG Transfer")) {
                    assertEquals("WMG Transfer Notification: Available at wmgPreprocess", message.getSubject());
                    String body = GreenMailUtil.getBody(message);
                    assertTrue(body.contains("wmgUpload/o1/delivery.complete") && body.contains("wmgUpload/o2/delivery.complete"));
                } else {
                    String order = message.getSubject().endsWith("o1.xls") ? "o1" : "o2";
                    // A per-order mail's subject is the spreadsheet's absolute path, under a
                    // twelve-digit folder of the target.
                    assertTrue(message.getSubject().matches("WMG /.*/wmgPreprocess/\\d{12}/" + order + ".xls"));
                    MimeMultipart parts = (MimeMultipart) message.getContent();
                    assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("wmgUpload/" + order + "/delivery.complete"));
                    // The spreadsheet is attached under the name wmg.xls whatever its own name,
                    // and its content identifies the order.
                    assertEquals("wmg.xls", parts.getBodyPart(1).getFileName());
                    assertEquals(order + "xls", GreenMailUtil.getBody(parts.getBodyPart(1)));
                }
            }
        } finally {
            mail.stop();
        }
    }

    @Test
    public void lowDiskOnlyMailsAndLeavesTheSources() throws Exception {
        GreenMail mail = smtp();
        try {
            // The free share is a percentage, so threshold 101 can never be met. Nothing is
            // delivered and only the low-disk mail goes out.
            assertTrue(deliver("false", "101").isEmpty());
            assertEquals(0, target.list().length);
            assertTrue(new File(source, "o1/o1.xml").isFile());
            assertTrue(new File(source, "o2/delivery.complete").isFile());
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("WMG Preprocessing Disk wmgPreprocess is Low", mail.getReceivedMessages()[0].getSubject());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aFailedMoveKeepsTheOrderForTheNextRun() throws Exception {
        wmgSettings("true", "0");
        order("o1");
        // Putting a plain file where the target folder was makes creating the dated folder fail,
        // so the move can't happen.
        target.delete();
        file(target.getParentFile(), target.getName(), "a file where the dated folders should go");
        WMGFileUtil.main(new String[0]);
        // The order and its event file stay for the next run, and the lock is still released.
        assertTrue(new File(source, "o1/delivery.complete").isFile());
        assertFalse(new File(source, "wmg.lock").exists());
    }

    @Test
    public void eachScheduledStartReportsOnlyItsOwnOrders() throws Exception {
        wmgSettings("true", "0");
        order("E500");
        // Builds the Spring context so the test can call start on one bean several times, as a
        // scheduler would.
        new ApplicationUtil("wmg.futil.spring-config.xml");
        WMGFileUtil util = (WMGFileUtil) ApplicationUtil.getBean("wmgFileUtil");
        GreenMail mail = smtp();
        try {
            util.start();
            // The first start delivers E500, which gives a notification and one spreadsheet mail.
            assertEquals(2, mail.getReceivedMessages().length);
            order("F600");
            // The second start finds F600 and the third finds nothing, so the total of four shows
            // that an empty start sends no mail.
            util.start();
            util.start();

            MimeMessage[] messages = mail.getReceivedMessages();
            assertEquals(4, messages.length);
            // The two newest mails must name only F600, so orders from an earlier start must not
            // reappear in a later report.
            for (MimeMessage message : java.util.Arrays.copyOfRange(messages, 2, 4)) {
                String body = message.getSubject().startsWith("WMG Transfer") ? GreenMailUtil.getBody(message)
                        : GreenMailUtil.getBody(((MimeMultipart) message.getContent()).getBodyPart(0));
                assertTrue(body, body.contains("wmgUpload/F600/delivery.complete"));
                assertFalse(body, body.contains("E500"));
            }
        } finally {
            mail.stop();
            ((ConfigurableApplicationContext) ApplicationUtil.getAppContext()).close();
        }
    }
}
