/*
 * Turns each sendMessage call into one MIME message built on the injected JavaMailSender, which
 * setMailSender must supply first, and sends it with the body as HTML.
 */
package common.util;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * The "messageSender" of every program: sends through a JavaMailSender, such as Spring's
 * JavaMailSenderImpl set to an SMTP host and port.
 */
public class JavaMailMessageSender extends AbstractMessageSender {

    private JavaMailSender mailSender;

    public void setMailSender(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public void sendMessage(String to, String from, String subject,
            String body, String attachmentToken, String attachmentResource)
            throws Exception {
        MimeMessage message = mailSender.createMimeMessage();
        // Multipart mode is on only when an attachment path is given, because
        // MimeMessageHelper.addAttachment throws on a non-multipart message; the null check below
        // must match this one.
        MimeMessageHelper helper = new MimeMessageHelper(message, attachmentResource != null);
        helper.setTo(to);
        helper.setFrom(from);
        helper.setSubject(subject);
        helper.setText(body, true);
        if (attachmentResource != null) {
            helper.addAttachment(attachmentToken, new File(attachmentResource));
        }
        mailSender.send(message);
    }
}
