/*
 * End-to-end checks of the scan programs run through their main methods. Each test builds a folder
 * of sample files, writes a properties file, captures what main prints, and asserts on the counts,
 * the validation report, the header dump and the renamed files. The helper scan fills in the
 * settings, so only the folder and reverseMode vary between the first two tests.
 */
package application.base;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import file.util.FileUtil;

import java.io.File;

import org.junit.Test;

public class ScanTest {

    /**
     * Settings for a scan of folder that renames 3g2 files to mp4, validates 3g2 headers and logs
     * the first 12 header bytes as numbers; the second test shows reverseMode=true renaming mp4
     * back to 3g2.
     */
    private static String[] scan(String folder, String reverseMode) {
        return with(MAIL, "targetDir=" + folder, "mutexFile=scan.lock", "changeFileExtFlag=true", "oldExt=3g2",
                "newExt=mp4", "reverseMode=" + reverseMode, "validate3g2=true", "validate3gp=false",
                "mediaInfoHeader=true", "mediaInfoHeaderLen=12", "mediaInfoHeaderShowASCII=false", "javaMail=false");
    }

    @Test
    public void fileUtilCountsValidatesAndRenames() throws Exception {
        File folder = dir("scan");
        file(folder, "a.xml", "<a/>");
        file(folder, "good.3g2", HEADER_3G2);
        file(folder, "bad.3g2", "not a 3g2 header at all");
        file(folder, "c.wma", "w");
        file(folder, "d.jpg", "j");
        file(folder, "e.txt", "t");
        file(folder, "sub/f.xml", "<f/>");
        settings("futil.properties", scan("scan", "false"));

        String out = out(() -> { FileUtil.main(new String[0]); return null; });

        assertTrue(out, out.contains("targetDir ---> 'scan'"));
        // Seven counts every file, sub/f.xml included, so the scan is expected to descend into
        // sub-folders.
        assertTrue(out, out.contains("Total = 7 changed = 2 reverseMode false"));
        // The tallies come from the seven files: the two xml files include sub/f.xml, e.txt is the
        // only unknown, and only bad.3g2 fails validation.
        assertTrue(out, out.contains("invalid = 1, xml = 2, 3g2 = 2, wma = 1, jpg = 1, unknown = 1"));
        assertTrue(out, out.contains("1 invalid 3g2 scan/bad.3g2"));
        // This is good.3g2's header, 12 bytes as mediaInfoHeaderLen sets, printed as escaped
        // decimal values because mediaInfoHeaderShowASCII is false.
        assertTrue(out, out.contains("\\00000\\00000\\00000\\00036\\00102\\00116\\00121\\00112\\00051\\00103\\00050\\00097"));
        assertTrue(new File(folder, "good.mp4").isFile());
        assertFalse(new File(folder, "good.3g2").exists());
        // The mutex file must be removed once the run ends.
        assertFalse(new File("scan.lock").exists());
    }

    @Test
    public void umgFileUtilRenamesBackInReverseMode() throws Exception {
        File folder = dir("umgScan");
        file(folder, "good.mp4", HEADER_3G2);
        file(folder, "a.xml", "<a/>");
        settings("umg.futil.properties", scan("umgScan", "true"));

        String out = out(() -> { UMGFileUtil.main(new String[0]); return null; });

        // In reverse mode good.mp4 is the one changed file; it is tallied as unknown, not as 3g2,
        // and with a.xml makes the total of two.
        assertTrue(out, out.contains("Total = 2 changed = 1 reverseMode true"));
        assertTrue(out, out.contains("invalid = 0, xml = 1, 3g2 = 0, wma = 0, jpg = 0, unknown = 1"));
        assertTrue(new File(folder, "good.3g2").isFile());
        assertFalse(new File("scan.lock").exists());
    }

    @Test
    public void validationReadsItsOwnHeaderWhenTheLoggedOneIsAscii() throws Exception {
        File folder = dir("asciiScan");
        // clip.3gp has a valid 3gp header in raw bytes and bad.3gp only text. Because the logged
        // header is shown as ASCII here, the test checks that validation judges from the bytes and
        // not from the logged text.
        file(folder, "clip.3gp", new byte[] { 0, 0, 0, 36, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0 });
        file(folder, "bad.3gp", "plain text");
        settings("umg.futil.properties", with(MAIL, "targetDir=asciiScan", "mutexFile=scan.lock",
                "changeFileExtFlag=false", "oldExt=3gp", "newExt=mp4", "reverseMode=false", "validate3g2=false",
                "validate3gp=true", "mediaInfoHeader=true", "mediaInfoHeaderLen=8", "mediaInfoHeaderShowASCII=true",
                "javaMail=false"));

        String out = out(() -> { UMGFileUtil.main(new String[0]); return null; });

        assertTrue(out, out.contains("1 invalid 3gp asciiScan/bad.3gp"));
        assertFalse(out, out.contains("invalid 3gp asciiScan/clip.3gp"));
        assertTrue(out, out.contains("invalid = 1, xml = 0"));
    }
}
