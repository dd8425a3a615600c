package common.util;

/**
 * Type of the "messageSender" bean that ApplicationUtil.sendMail calls.
 */
public abstract class AbstractMessageSender {

    /**
     * Sends an HTML body; attachmentResource, when given, is the path of the file attached under
     * the name attachmentToken.
     */
    public abstract void sendMessage(String to, String from, String subject,
            String body, String attachmentToken, String attachmentResource)
            throws Exception;
}
