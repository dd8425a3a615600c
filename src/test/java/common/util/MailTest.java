/*
 * Checks both mail paths of FileUtil.sendEmails against a local GreenMail server. The JavaMail
 * path attaches the file under the token name. The mailx path appends the file uuencoded after the
 * body and must leave no temporary files. The tests also run the JavaMailTest program, both in
 * this process and in its own. The Before step writes the settings, creates the attachment and
 * starts the server that the After step stops.
 */
package common.util;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import file.util.FileUtil;

import java.io.File;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailTest {

    private GreenMail mail;
    private File attachment;

    @Before
    public void start() throws Exception {
        // These settings also feed JavaMailTest, which reads the list, subject, body and token
        // from them.
        settings("javamailtest.futil.properties", with(MAIL, "emails.list=ann@example.com, bob@example.com",
                "email.subject=test subject", "email.contents=test body", "attachment.token=report.txt",
                "javamail.use=true"));
        attachment = file(dir("mail"), "attached file.txt", "attached text");
        mail = smtp();
    }

    @After
    public void stop() {
        mail.stop();
    }

    /** Each address gets one mail with the subject and the body; returns them. */
    private MimeMessage[] sendEmails(String javaMail) throws Exception {
        FileUtil fu = new FileUtil();
        fu.setJavaMail(javaMail);
        fu.sendEmails("ann@example.com, bob@example.com", "test subject", "test body", attachment.getPath(), "report.txt");
        // waitForIncomingEmail returns false if both messages haven't arrived within ten seconds.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(2, messages.length);
        assertEquals("ann@example.com", messages[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("bob@example.com", messages[1].getRecipients(Message.RecipientType.TO)[0].toString());
        for (MimeMessage message : messages) {
            assertEquals("test subject", message.getSubject());
            assertTrue(GreenMailUtil.getWholeMessage(message).contains("test body"));
        }
        return messages;
    }

    @Test
    public void javaMailPathAttachesUnderTheToken() throws Exception {
        // The JavaMail path needs the Spring context with the messageSender bean, so the context
        // is built first.
        new ApplicationUtil("javamailtest.futil.spring-config.xml");
        for (MimeMessage message : sendEmails("true")) {
            MimeMultipart parts = (MimeMultipart) message.getContent();
            // The attachment is the second body part, named by the token rather than by the file's
            // own name.
            assertEquals("report.txt", parts.getBodyPart(1).getFileName());
            assertEquals("attached text", GreenMailUtil.getBody(parts.getBodyPart(1)));
        }
    }

    @Test
    public void unixPathSendsThroughMailx() throws Exception {
        for (MimeMessage message : sendEmails("false")) {
            // "attached text" uuencoded under the token, after the body
            String body = message.getContent().toString();
            assertTrue(body, body.matches("(?s)test body\\R+begin \\d+ report.txt\\s+-871T86-H960@=&5X=```\\s+`\\s+end\\s*"));
        }
        // No file ending in .ft or .mail.sh may remain in the working directory after the mailx
        // path.
        assertEquals(0, new File(".").list((d, name) -> name.endsWith(".ft") || name.endsWith(".mail.sh")).length);
    }

    @Test
    public void javaMailTestByMailxRunsOnlyTheMailCommand() throws Exception {
        // Rewrites the settings without the MAIL base and with javamail.use=false, so JavaMailTest
        // takes the mailx route.
        settings("javamailtest.futil.properties", "emails.list=ann@example.com, bob@example.com",
                "email.subject=test subject", "email.contents=test body", "javamail.use=false");
        String out = run("common.util.JavaMailTest", "x", attachment.getPath());
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        // The child's output must not contain "not found", which a shell prints for a command it
        // can't find.
        assertFalse(out, out.contains("not found"));
    }

    @Test
    public void javaMailTestMainSendsItsSettings() throws Exception {
        JavaMailTest.main(new String[] { "x", attachment.getPath() });
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        // Index 1 is the second of the two messages, which must also carry the subject and the
        // token-named attachment.
        assertEquals("test subject", mail.getReceivedMessages()[1].getSubject());
        MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[1].getContent();
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
    }
}
