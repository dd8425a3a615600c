/*
 * Starts a Spring context from XML files named by file-system paths in args and keeps the process
 * alive. With no args it only prints a message.
 */
package common.util;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ApplicationScheduler {

    public static void main(String[] args) throws Exception
    {   
        if (args == null || args.length == 0 ) {
            System.out.println("No config file specified for scheduler !");
        }
        else {
            // shared before the refresh starts the scheduled tasks, which call ApplicationUtil.getBean
            ConfigurableApplicationContext ctx = new FileSystemXmlApplicationContext(args, false);
            ApplicationUtil.setAppContext(ctx);
            ctx.refresh();
            // Blocks until one byte arrives on standard input or the stream closes, then main
            // returns.
            System.in.read();
        }
    }
}
