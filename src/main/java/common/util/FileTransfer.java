/*
 * Accessors for a transfer record's id, label, file count and total size. FileTransferDAO reads
 * and writes records through this type.
 */
package common.util;

public interface FileTransfer {

    public abstract void setTrans_id(long i);

    public abstract void setLabel_id(String string);

    public abstract long getTrans_id();

    public abstract String getLabel_id();
    
    public abstract void setFile_cnt(long l);
    
    public abstract long getFile_cnt();
    
    public abstract void setFile_sz(long l);
    
    public abstract long getFile_sz();
    
}
