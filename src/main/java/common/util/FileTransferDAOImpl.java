/*
 * Stores transfer records in table ft_trans_tb through Spring JDBC. Insert takes the next id from
 * the injected incrementer, puts it on the record and writes four columns. Update and delete match
 * rows on trans_id. The list maps every row through FileTransferRowMapper.
 * setFileTransferIncrementer must be called before any insert.
 */
package common.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;

/**
 * Every method builds a fresh JdbcTemplate over the DataSource that JdbcDaoSupport holds.
 */
public class FileTransferDAOImpl extends JdbcDaoSupport implements
        FileTransferDAO {

    private final Log logger = LogFactory.getLog(getClass());

    private JdbcTemplate jdbcTemplate;

    private DataFieldMaxValueIncrementer ftIncrementer;

    public void setFileTransferIncrementer(
            DataFieldMaxValueIncrementer ftIncrementer) {
        this.ftIncrementer = ftIncrementer;
    }

    public FileTransfer insertFileTransfer(FileTransfer ft) {

        jdbcTemplate = new JdbcTemplate(getDataSource());

        // The incrementer's value becomes both the record's trans_id and the inserted key, so the
        // returned record matches its row.
        Integer id = new Integer(ftIncrementer.nextIntValue());

        ft.setTrans_id(id.intValue());

        final String sql = "insert into ft_trans_tb (trans_id, label_id, file_cnt, file_sz) values (?,?,?,?)";

        // file_cnt and file_sz are longs, autoboxed and bound as SQL INTEGER by the types array.
        Object[] args = new Object[] { id, ft.getLabel_id(), ft.getFile_cnt(),ft.getFile_sz() };
        int[] types = new int[] { Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER };

        jdbcTemplate.update(sql, args, types);

        return ft;
    }

    public void updateFileTransfer(FileTransfer ft) {
        jdbcTemplate = new JdbcTemplate(getDataSource());

        final String sql = "update ft_trans_tb set label_id=?, file_cnt=?, file_sz=? where trans_id = ?";

        // The order follows the placeholders: the three set columns first, then trans_id for the
        // where clause.
        Object[] args = new Object[] { ft.getLabel_id(), ft.getFile_cnt(),ft.getFile_sz(), ft.getTrans_id() };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER,Types.INTEGER };

        jdbcTemplate.update(sql, args, types);

    }

    public void deleteFileTransfer(FileTransfer ft) {
        jdbcTemplate = new JdbcTemplate(getDataSource());

        String sql = "delete from ft_trans_tb where trans_id = ?";

        Object[] params = { ft.getTrans_id() };

        int[] types = new int[] { Types.INTEGER };

        // An id with no matching row updates zero rows and raises no error.
        jdbcTemplate.update(sql, params, types);       
    }

    public List getFileTransfers() {
        jdbcTemplate = new JdbcTemplate(getDataSource());

        String sql = "select * from ft_trans_tb";

        // An empty table gives an empty list.
        return jdbcTemplate.query(sql,  new FileTransferRowMapper());
    }
    
    public class FileTransferRowMapper implements RowMapper {

        /**
         * Reads only the four persisted columns; SQL NULL comes back as 0. All other
         * fields keep their defaults.
         */
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

            // file_cnt is read with getInt and widened to long; file_sz is read with getLong.
            FileTransferImpl ft = new FileTransferImpl(rs.getInt("trans_id"),
                    rs.getString("label_id"), rs.getInt("file_cnt"), rs
                            .getLong("file_sz"));

            return ft;
        }

    }
    
}
