/*
 * Checks FileUtil's byte-header text, 3g2 header check, manifest reading, Latin-1 folding, unzip
 * and delete, and command failure. Unzip and delete go through one instance that has a FileHelper
 * set first.
 */
package file.util;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileUtilTest {

    private final FileUtil fu = new FileUtil();

    @Test
    public void headersAndTheirValidation() throws Exception {
        File dir = dir("headers");
        file(dir, "good.3g2", HEADER_3G2);
        file(dir, "short.3g2", new byte[] { 0, 0, 0, 36, 'f', 't' });
        file(dir, "ab.txt", "ABC");
        // true with a count of 2 shows each of the first two bytes as the character then its
        // five-digit code: 'A' is 65, giving A(00065).
        assertEquals("A(00065)B(00066)", fu.getFileHeader(true, dir.getPath(), "ab.txt", 2));
        // false with 0 shows every byte, here all three, as a backslash and five-digit code.
        assertEquals("\\00065\\00066\\00067", fu.getFileHeader(false, dir.getPath(), "ab.txt", 0));
        assertTrue(fu.isValid3G2(dir.getPath(), "good.3g2"));
        // The six-byte truncated header fails the check.
        assertFalse(fu.isValid3G2(dir.getPath(), "short.3g2"));
        assertTrue(fu.isValid3G2(dir.getPath(), "ab.txt"));
        assertEquals("\\65\\66", FileUtil.getStringASCIIValue("AB"));
    }

    @Test
    public void initManifestKeepsNonBlankRecordsUpToTheLastDelimiter() throws Exception {
        // The blank line is dropped and "tail" has no closing newline, so two records come back,
        // each ending in the platform line separator.
        File manifest = file(dir("manifest"), "manifest.1.txt", "a/x.xml\n  \na/y.wma|9\ntail");
        String sep = System.getProperty("line.separator");
        assertEquals(Arrays.asList("a/x.xml" + sep, "a/y.wma|9" + sep), FileUtil.initManifest(manifest.getPath(), 10));
    }

    @Test
    public void convertToLowerAsciiFoldsLatin1Letters() {
        // Ä becomes a, ß ss, Æ ae and é e, while plain ASCII letters such as S and C keep their
        // case.
        assertEquals("arger Strasse aeon Cafe", FileUtil.convertToLowerAscii("\u00c4rger Stra\u00dfe \u00c6on Caf\u00e9"));
    }

    @Test
    public void unzipThenDeleteDirectory() throws Exception {
        File dir = dir("fuZip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")));
        out.putNextEntry(new ZipEntry("tree/sub/a.xml"));
        out.write("<a/>".getBytes());
        out.close();
        // The helper is set before unzipFile is called on fu.
        fu.setHelper(new FileHelper());
        fu.unzipFile(new File(dir, "a.zip"), new File(dir, "out"));
        assertEquals("<a/>", fu.readFromFile(dir + "/out/tree/sub/a.xml"));

        fu.deleteDirectory(new File(dir, "out"));
        assertFalse(new File(dir, "out").exists());
        try {
            // Deleting a folder that no longer exists throws, with a message ending in "does not
            // exist".
            fu.deleteDirectory(new File(dir, "out"));
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().endsWith("does not exist"));
        }
    }

    @Test
    public void executeBatchPassesFailuresOnOutsideWindows() throws Exception {
        try {
            FileUtil.executeBatch("./no-such-script");
            fail();
        } catch (java.io.IOException expected) {
        }
    }
}
