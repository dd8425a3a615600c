/*
 * Mutable record for one transfer. It holds the four FileTransfer values plus order and takedown
 * ids, start and end dates, per-type counts and a props string. FileTransferDAOImpl reads and
 * writes only trans_id, label_id, file_cnt and file_sz. The other fields are filled only by their
 * setters and are never stored by that DAO.
 */
package common.util;

import java.sql.Date;

public class FileTransferImpl implements FileTransfer {

    long trans_id;

    String label_id = null;

    long order_id;

    long takedown_id;

    Date start_dt = null;

    Date end_dt = null;

    long file_cnt;

    long file_sz;

    long tg2_cnt;

    long wma_cnt;

    long jpg_cnt;

    long xml_cnt;

    long unsportd_cnt;

    long invalid_cnt;

    String props = null;

    /**
     * Leaves every number at 0 and every reference null, for callers that fill the record through
     * setters.
     */
    public FileTransferImpl() {
        super();
    }

   
    /**
     * Used by FileTransferDAOImpl's row mapper with the four stored columns; all other fields keep
     * their defaults.
     */
    public FileTransferImpl(long trans_id, String label_id, long file_cnt,
            long file_sz) {
        super();
        this.trans_id = trans_id;
        this.label_id = label_id;
        this.file_cnt = file_cnt;
        this.file_sz = file_sz;
    }


    public Date getEnd_dt() {
        return end_dt;
    }

    public void setEnd_dt(Date end_dt) {
        this.end_dt = end_dt;
    }

   
    public long getFile_cnt() {
        return file_cnt;
    }

   
    /**
     * Held as a long here, but FileTransferDAOImpl binds it as SQL INTEGER.
     */
    public void setFile_cnt(long file_cnt) {
        this.file_cnt = file_cnt;
    }

   
    public long getFile_sz() {
        return file_sz;
    }

   
    public void setFile_sz(long file_sz) {
        this.file_sz = file_sz;
    }

    public long getInvalid_cnt() {
        return invalid_cnt;
    }

    public void setInvalid_cnt(long invalid_cnt) {
        this.invalid_cnt = invalid_cnt;
    }

    public long getJpg_cnt() {
        return jpg_cnt;
    }

    public void setJpg_cnt(long jpg_cnt) {
        this.jpg_cnt = jpg_cnt;
    }

   
    public String getLabel_id() {
        return label_id;
    }

   
    public void setLabel_id(String label_id) {
        this.label_id = label_id;
    }

    public long getOrder_id() {
        return order_id;
    }

    public void setOrder_id(long order_id) {
        this.order_id = order_id;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public Date getStart_dt() {
        return start_dt;
    }

    public void setStart_dt(Date start_dt) {
        this.start_dt = start_dt;
    }

    public long getTakedown_id() {
        return takedown_id;
    }

    public void setTakedown_id(long takedown_id) {
        this.takedown_id = takedown_id;
    }

    public long getTg2_cnt() {
        return tg2_cnt;
    }

    public void setTg2_cnt(long tg2_cnt) {
        this.tg2_cnt = tg2_cnt;
    }

   
    public long getTrans_id() {
        return trans_id;
    }

   
    /**
     * insertFileTransfer calls this with the new id before the row is written.
     */
    public void setTrans_id(long trans_id) {
        this.trans_id = trans_id;
    }

    public long getUnsportd_cnt() {
        return unsportd_cnt;
    }

    public void setUnsportd_cnt(long unsportd_cnt) {
        this.unsportd_cnt = unsportd_cnt;
    }

    public long getWma_cnt() {
        return wma_cnt;
    }

    public void setWma_cnt(long wma_cnt) {
        this.wma_cnt = wma_cnt;
    }

    public long getXml_cnt() {
        return xml_cnt;
    }

    public void setXml_cnt(long xml_cnt) {
        this.xml_cnt = xml_cnt;
    }

}
