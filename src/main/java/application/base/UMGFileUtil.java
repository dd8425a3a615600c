/*
 * Loads its own Spring configuration, fetches a FileUtil bean and runs its start between the log
 * header and footer, printing any exception.
 */
package application.base;

import common.util.ApplicationUtil;

import file.util.FileUtil;

public class UMGFileUtil extends FileUtil {
	public static void main(String args[]){
		try{
			new ApplicationUtil("umg.futil.spring-config.xml");
			FileUtil fu = (FileUtil) ApplicationUtil.getBean("umgFileUtil");
			
			fu.generateLogHeader();
			
			fu.start();
			
			fu.generateLogFooter();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
