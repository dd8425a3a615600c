/*
 * Holds one process-wide Spring ApplicationContext in a static field. It gives static access to
 * that context's beans, mail sending and event publishing, and converts Oracle BLOBs to and from
 * bytes. Either constructor replaces the static context by loading classpath XML, so the most
 * recently created instance wins. ApplicationScheduler sets the context through setAppContext
 * instead. getBean, sendMail and notify dereference the context, so it must be set first.
 */
package common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;
import oracle.sql.BLOB;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ApplicationUtil {
    private static ApplicationContext appContext;

    /**
     * Once a context is set, getFrom overwrites this from the mailPropertiesBean bean, so a value
     * from setFrom is returned only while no context exists.
     */
    private String from;

    /**
     * Stored only by setConfigFileName; the constructors do not record the file they load.
     */
    private String configFileName;

    public ApplicationUtil(String configFileName) {
        appContext = new ClassPathXmlApplicationContext(configFileName);

    }

    public ApplicationUtil(String[] configFileName) {
        appContext = new ClassPathXmlApplicationContext(configFileName);
    }

    public static ApplicationContext getAppContext() {
        return appContext;
    }

    public static void setAppContext(ApplicationContext appContext) {
        ApplicationUtil.appContext = appContext;
    }

    public static Object getBean(String beanName) {
        return appContext.getBean(beanName);
    }

    public static void sendMail(String to, String from, String subject,
            String body, String attachmentToken, String attachmentResource)
            throws Exception {

        // Delegates to the bean named messageSender, which must be an AbstractMessageSender or the
        // cast fails.
        AbstractMessageSender sender = (AbstractMessageSender) appContext
                .getBean("messageSender");
        sender
                .sendMessage(to, from, subject, body, attachmentToken,
                        attachmentResource);
    }

    public String getFrom() {

        if (appContext != null) {
            MailPropertiesBean mailFrom = (MailPropertiesBean) appContext
                    .getBean("mailPropertiesBean");
            from = mailFrom.getFrom();
        }
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public static void notify( Event event){
        // Hands the event to the context, which passes it to the listeners registered there.
        appContext.publishEvent( event );
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

    /**
     * Reads the whole BLOB into memory 4096 bytes at a time; the finally block closes the input
     * stream even when a read fails.
     */
    public static byte[] blobBytesValue(BLOB blob) throws SQLException,
            IOException {
        int BUFFER_SIZE = 4096;
        InputStream in = blob.getBinaryStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmpbuf = new byte[BUFFER_SIZE];
        int numBytes;
        try {
            while ((numBytes = in.read(tmpbuf, 0, BUFFER_SIZE)) != -1) {
                bos.write(tmpbuf, 0, numBytes);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    public static BLOB bytesBlobValue(String string) throws SQLException,
            IOException {
        // Creates a session-duration temporary BLOB on the Oracle driver's default connection and
        // writes the string's bytes from position 1, encoded with the platform default charset.
        Connection conn = (new OracleDriver()).defaultConnection();
        BLOB tmpBlob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        OutputStream os = tmpBlob.setBinaryStream(1);
        os.write(string.getBytes());
        os.flush();
        os.close();
        return tmpBlob;
    }
}
