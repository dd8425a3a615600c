/*
 * Insert, update, delete and list operations for transfer records; the list is returned as an
 * untyped List.
 */
package common.util;

import java.util.List;

public interface FileTransferDAO {
    
    public FileTransfer insertFileTransfer( FileTransfer ft ) ;
    public void updateFileTransfer( FileTransfer ft ) ;
    public void deleteFileTransfer( FileTransfer ft ) ;
    
    public List getFileTransfers() ;

}
