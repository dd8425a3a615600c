/*
 * Command-line check of the mail path. The constructor loads ./javamailtest.futil.properties from
 * the working directory, logs each property, and keeps recipients, subject, body, attachment token
 * and the javamail.use flag in static fields. main then calls sendJavaMail, which builds an
 * attachment path from the arguments. It loads the Spring mail context only when javamail.use is
 * exactly "true", then sends one mail through FileUtil.
 */
package common.util;

import file.util.FileUtil;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class JavaMailTest {

    /**
     * Static, so values loaded by the constructor are shared by every instance and read by
     * sendJavaMail.
     */
    private static String emails;

    private static String subject;

    private static String content;
    
    private static String attachmentFile;
    
    private static String attachmentToken;
    
    private static String useJavaMail;

    JavaMailTest() {
        String configPath = "./javamailtest.futil.properties";
        System.out.println("JavaMail SpringFrameWorks using " + configPath);
        // Loading the properties
        Properties props = new Properties();
        // A missing or unreadable file is only printed; the properties stay empty and each
        // getProperty below returns null.
        try {
            FileInputStream in = new FileInputStream(configPath);
            props.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String propName = (String) e.nextElement();
            String propValue = (String) props.get(propName);
            new FileUtil();
            FileUtil.log("\t" + propName + " = " + propValue);
        }

        attachmentToken = FileUtil.handleEmptyString(props.getProperty("attachment.token"));
        emails = props.getProperty("emails.list");
        subject = props.getProperty("email.subject");
        content = props.getProperty("email.contents");
        // Cleared here; sendJavaMail sets it from the arguments.
        attachmentFile = null;
        useJavaMail = props.getProperty("javamail.use");
    }

    public static void main(String[] args) {
        JavaMailTest jmt = new JavaMailTest();
        try {
            jmt.sendJavaMail(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendJavaMail(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg).append(" ");
        }
        // everything after the first argument is taken as the attachment file
        int index = sb.indexOf(" ");
        
        // Example: args "x", "a", "b.txt" give "x a b.txt " and the attachment "a b.txt" without
        // the trailing space. Fewer than two arguments send no attachment.
        String attachedFile = args.length > 1 ? sb.substring(index + 1, sb.length()-1) : null;
        setAttachmentFile(attachedFile);
        
        System.out.println("sending Java Mail is started ...");
        // Case-sensitive comparison, so "TRUE" or an absent setting skips loading the context.
        if ("true".equals(useJavaMail)) {
            // the mail beans, with smtp.host, smtp.port and mail.from from the same settings file
            new ApplicationUtil("javamailtest.futil.spring-config.xml");
        }
        FileUtil futil = new FileUtil();
        // The raw setting is passed on, null when the property is absent.
        futil.setJavaMail(useJavaMail);
        futil.sendEmails( emails, subject, content, getAttachmentFile(), attachmentToken );
        System.out.println("sending Java Mail is finished ...");
    }
 
    
    public static String getAttachmentFile() {
        return attachmentFile;
    }

    public static void setAttachmentFile(String attachmentFile) {
        JavaMailTest.attachmentFile = attachmentFile;
    }

}
