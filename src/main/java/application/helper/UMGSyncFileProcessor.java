/*
 * Behaves as SyncFileProcessor: afterFileMove counts each moved file by its target name.
 */
package application.helper;

import java.io.File;

public class UMGSyncFileProcessor extends SyncFileProcessor{

	@Override
	public boolean afterFileMove(File source, File target) {
		gatherSyncFileStatistics(target.getName());
		return true;
	}

	
}
