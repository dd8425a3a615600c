package application.base;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SonyBMGFileUtilTest {

    private File source;
    private File target;

    private String deliver(String moveFile, String emailID) throws Exception {
        source = dir("sonyUpload");
        target = dir("sonyPreprocess");
        for (String order : new String[] { "101", "102" }) {
            StringBuilder manifest = new StringBuilder();
            for (String ext : new String[] { "xml", "3g2", "wma", "jpg" }) {
                file(source, order + "/track" + order + "." + ext, ext);
                manifest.append(order).append("/track").append(order).append(".").append(ext).append("|1234\n");
            }
            file(source, "manifest." + order + ".txt", manifest.toString());
        }
        file(source, "readme.txt", "not an order");
        settings("sony.futil.properties", with(MAIL, "sourceDir=sonyUpload", "targetDir=sonyPreprocess",
                "mutexFile=sony.lock", "syncFile=sync.txt", "moveFile=" + moveFile, "recordDelimiter=10",
                "emailID=" + emailID, "manifestCheck=true", "javaMail=true", "threshold=0", "doPostDownload=false",
                "postDownloadProcessorName="));

        String out = out(() -> { SonyBMGFileUtil.main(new String[0]); return null; });

        assertFalse(out, out.contains("Manifest count"));
        for (String order : new String[] { "101", "102" }) {
            assertEquals(Arrays.asList("sync.txt", "track" + order + ".3g2", "track" + order + ".jpg",
                    "track" + order + ".wma", "track" + order + ".xml"), sorted(new File(target, order).list()));
        }
        assertEquals(Arrays.asList("101", "102", "manifest.101.txt", "manifest.102.txt"), sorted(target.list()));
        return out;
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
            assertEquals(Arrays.asList("readme.txt"), Arrays.asList(source.list()));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage notice = mail.getReceivedMessages()[0];
            assertEquals("Sony-BMG Transfer Notification: Available at sonyPreprocess", notice.getSubject());
            String body = GreenMailUtil.getBody(notice);
            assertTrue(body, body.contains("sonyUpload/manifest.101.txt<br>") && body.contains("sonyUpload/manifest.102.txt<br>"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void copyModeKeepsTheSource() throws Exception {
        deliver("false", "");
        assertEquals(Arrays.asList("101", "102", "manifest.101.txt", "manifest.102.txt", "readme.txt"), sorted(source.list()));
        assertTrue(new File(source, "101/track101.xml").isFile());
    }
}
