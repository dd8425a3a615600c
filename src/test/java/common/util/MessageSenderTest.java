/*
 * Checks that ApplicationUtil.sendMail delivers HTML mail through a local GreenMail SMTP server,
 * once bare and once with a file attached under a chosen name. The settings file and Spring config
 * are put in place before the sends, and the server is stopped at the end.
 */
package common.util;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MessageSenderTest {

    @Test
    public void sendsHtmlMailWithAndWithoutAttachment() throws Exception {
        settings("javamailtest.futil.properties", MAIL);
        // The instance is not kept; it is only built before the static sendMail calls.
        new ApplicationUtil("javamailtest.futil.spring-config.xml");
        File report = file(dir("sender"), "report.xls", "sheet data");
        GreenMail mail = smtp();
        try {
            // Null attachment name and path give a single text/html body, with the br tags kept as
            // written.
            ApplicationUtil.sendMail("ops@example.com", "futil@localhost", "plain", "line 1<br>line 2", null, null);
            // The attachment takes its name from the fifth argument, so report.xls arrives as
            // wmg.xls.
            ApplicationUtil.sendMail("ops@example.com", "futil@localhost", "with file", "see file", "wmg.xls", report.getPath());
            // Waits up to 5000 ms for two messages; the indexes below rely on arrival in send
            // order.
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            MimeMessage[] messages = mail.getReceivedMessages();

            assertEquals("plain", messages[0].getSubject());
            assertTrue(messages[0].getContentType().startsWith("text/html"));
            assertEquals("line 1<br>line 2", GreenMailUtil.getBody(messages[0]));

            assertEquals("with file", messages[1].getSubject());
            MimeMultipart parts = (MimeMultipart) messages[1].getContent();
            String whole = GreenMailUtil.getWholeMessage(messages[1]);
            assertTrue(whole.contains("see file"));
            assertEquals("wmg.xls", parts.getBodyPart(1).getFileName());
            assertEquals("sheet data", GreenMailUtil.getBody(parts.getBodyPart(1)));
        } finally {
            // Stopping in finally frees port 3125 even when an assertion fails.
            mail.stop();
        }
    }
}
