/*
 * Checks the JDBC data access for transfer rows against an in-memory H2 database in Oracle mode,
 * with ids drawn from a sequence. It also checks that ApplicationUtil.blobBytesValue reads a
 * BLOB's whole stream even when available() reports nothing.
 */
package common.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.List;

import oracle.sql.BLOB;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.support.incrementer.OracleSequenceMaxValueIncrementer;

public class FileTransferDAOTest {

    private static String row(Object o) {
        FileTransfer ft = (FileTransfer) o;
        return ft.getTrans_id() + " " + ft.getLabel_id() + " " + ft.getFile_cnt() + " " + ft.getFile_sz();
    }

    @Test
    public void insertsUpdatesListsAndDeletesRows() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which
        // DriverManagerDataSource opens anew for each call; MODE=Oracle lets the Oracle sequence
        // incrementer's SQL run.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:ft;MODE=Oracle;DB_CLOSE_DELAY=-1");
        new ResourceDatabasePopulator(new ClassPathResource("ft_trans_tb.sql")).execute(dataSource);
        FileTransferDAOImpl dao = new FileTransferDAOImpl();
        dao.setDataSource(dataSource);
        dao.setFileTransferIncrementer(new OracleSequenceMaxValueIncrementer(dataSource, "ft_trans_seq"));

        // The id of 0 passed in is expected to be replaced by the next sequence value, giving 1
        // and then 2.
        FileTransfer first = dao.insertFileTransfer(new FileTransferImpl(0, "WMG", 12, 3400));
        FileTransfer second = dao.insertFileTransfer(new FileTransferImpl(0, "Sony", 5, 700));
        assertEquals(1, first.getTrans_id());
        assertEquals(2, second.getTrans_id());
        second.setFile_cnt(6);
        second.setFile_sz(800);
        // Only the second row changes; the list below shows the first untouched.
        dao.updateFileTransfer(second);

        // The positional checks expect the rows ordered by id.
        List rows = dao.getFileTransfers();
        assertEquals(2, rows.size());
        assertEquals("1 WMG 12 3400", row(rows.get(0)));
        assertEquals("2 Sony 6 800", row(rows.get(1)));

        dao.deleteFileTransfer(first);
        rows = dao.getFileTransfers();
        assertEquals(1, rows.size());
        assertEquals("2 Sony 6 800", row(rows.get(0)));
    }

    @Test
    public void blobBytesValueReadsTheWholeStream() throws Exception {
        // The bytes cycle through all 256 values over 10000 positions, more than one small read
        // returns, so a reader that stops early or trusts available() would not match.
        final byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // Only getBinaryStream is overridden, so blobBytesValue must get the data through that
        // stream.
        BLOB blob = new BLOB() {
            public InputStream getBinaryStream() {
                // like a database's stream, it doesn't tell how much is left
                return new FilterInputStream(new ByteArrayInputStream(bytes)) {
                    public int available() {
                        return 0;
                    }
                };
            }
        };
        assertArrayEquals(bytes, ApplicationUtil.blobBytesValue(blob));
    }
}
