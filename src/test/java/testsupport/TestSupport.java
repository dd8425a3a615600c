package testsupport;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

/**
 * Helpers for tests that run in the working folder surefire gives them (target/work).
 */
public class TestSupport {

    /** The header of a valid 3g2 file: box size 36, "ftyp", brand "3g2a". */
    public static final byte[] HEADER_3G2 = { 0, 0, 0, 36, 'f', 't', 'y', 'p', '3', 'g', '2', 'a', 0, 0 };

    /** A fresh, empty folder under the working folder. */
    public static File dir(String name) {
        File dir = new File(name).getAbsoluteFile();
        FileSystemUtils.deleteRecursively(dir);
        dir.mkdirs();
        return dir;
    }

    /** Writes a file, creating its folders; returns it. */
    public static File file(File dir, String name, String content) throws Exception {
        return file(dir, name, content.getBytes());
    }

    public static File file(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Writes a settings file into the working folder from "key=value" lines. */
    public static void settings(String name, String... lines) throws Exception {
        file(new File(".").getAbsoluteFile(), name, String.join("\n", lines) + "\n");
    }

    /** The mail settings every program reads, for a GreenMail server on 127.0.0.1:3125. */
    public static final String[] MAIL = { "smtp.host=127.0.0.1", "smtp.port=3125", "mail.from=futil@localhost" };

    public static String[] with(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    public static GreenMail smtp() {
        GreenMail mail = new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
        mail.start();
        return mail;
    }

    /** Runs the call and returns what it printed on standard output. */
    public static String out(Callable<?> call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            call.call();
        } finally {
            System.setOut(old);
        }
        old.print(bytes);
        return bytes.toString();
    }

    /** Starts the program in a JVM of its own, as its users do; returns its exit status, a newline, then all it printed. */
    public static String run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = StreamUtils.copyToString(process.getInputStream(), Charset.defaultCharset());
        System.out.print(out);
        return process.waitFor() + "\n" + out;
    }
}
