/*
 * Checks the scheduler entry point. Given a Spring config file, it runs the scheduled delivery
 * program until a line is read from standard input, then leaves that context where ApplicationUtil
 * serves its beans and events. Without arguments it only prints a message.
 */
package common.util;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import application.base.WMGFileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationSchedulerTest {

    /**
     * Closes the context held by ApplicationUtil, so that later code works with a freshly built
     * one.
     */
    private static void close() {
        ((ConfigurableApplicationContext) ApplicationUtil.getAppContext()).close();
    }

    @Test
    public void runsTheScheduledProgramAndSharesItsContext() throws Exception {
        settings("javamailtest.futil.properties", MAIL);
        // The instance is kept only for its getFrom call later; the context it opened is closed at
        // once, so the beans checked below must come from the scheduler's context.
        ApplicationUtil util = new ApplicationUtil("javamailtest.futil.spring-config.xml");
        close();

        File source = dir("schedUpload");
        final File target = dir("schedPreprocess");
        for (String ext : new String[] { "xml", "3g2", "wma", "jpg" }) {
            file(source, "o1/a." + ext, ext);
        }
        file(source, "o1/delivery.complete", "");
        // mail.from here is what getFrom must return at the end, which ties getFrom to the
        // scheduler's context.
        settings("wmg.futil.properties", "sourceDir=schedUpload", "targetDir=schedPreprocess", "mutexFile=wmg.lock",
                "moveFile=true", "eventFile=delivery.complete", "takeDownDirName=", "syncFile=sync.txt", "emailID=",
                "javaMail=false", "threshold=0", "postDownloadProcessorFlag=false", "postDownloadProcessorName=",
                "smtp.host=127.0.0.1", "smtp.port=3125", "mail.from=scheduler@localhost");

        InputStream stdin = System.in;
        // Enter is pressed once the scheduled run has moved the order
        System.setIn(new InputStream() {
            public int read() {
                for (int i = 0; i < 100 && (new File(source, "o1").exists() || new File(source, "wmg.lock").exists()); i++) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                }
                return '\n';
            }
        });
        try {
            // basedir from the system properties locates the scheduler config under the project's
            // conf folder.
            ApplicationScheduler.main(new String[] { "file:" + System.getProperty("basedir") + "/conf/wmg.scheduler-config.xml" });
        } finally {
            // Standard input is restored even if main throws, so later tests read the real stream.
            System.setIn(stdin);
        }
        try {
            assertFalse(new File(source, "o1").exists());
            File dated = target.listFiles()[0];
            assertTrue(new File(dated, "a.xml").isFile());
            // After main returns, the scheduler's beans are still reachable through
            // ApplicationUtil.
            assertTrue(ApplicationUtil.getBean("wmgFileUtil") instanceof WMGFileUtil);
            assertEquals("scheduler@localhost", util.getFrom());

            final List<Event> received = new ArrayList<Event>();
            ((ConfigurableApplicationContext) ApplicationUtil.getAppContext()).addApplicationListener(
                    new ApplicationListener<Event>() {
                        public void onApplicationEvent(Event event) {
                            received.add(event);
                        }
                    });
            // notify is expected to publish to the listeners of that same context, delivering this
            // exact event once.
            Event event = new Event(this);
            ApplicationUtil.notify(event);
            assertEquals(1, received.size());
            assertSame(event, received.get(0));
        } finally {
            close();
        }
    }

    @Test
    public void withoutArgumentsItSaysSo() throws Exception {
        assertEquals("No config file specified for scheduler !\n",
                out(() -> { ApplicationScheduler.main(new String[0]); return null; }));
    }
}
