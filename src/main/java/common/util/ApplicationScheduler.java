package common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ApplicationScheduler {

    /**
     * Loads Spring config from file-system paths, shares the context via ApplicationUtil, then
     * blocks on stdin to keep the process alive.
     */
    public static void main(String[] args) throws Exception
    {   
        if (args == null || args.length == 0 ) {
            System.out.println("No config file specified for scheduler !");
        }
        else {
            ApplicationContext ctx = new FileSystemXmlApplicationContext(args);
            ApplicationUtil.setAppContext(ctx);
            System.in.read();
        }
    }
}
