package file.processor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileCutter {

    int buildNo = 100;
    
    public FileCutter() {
        
    	System.out.println("FileCutter 1.0 Build " + buildNo);
    }

    /**
     * Cuts the file as a log is cut: its content goes to fileName.yyyyMMddHHmmss beside it, then
     * it is emptied in place, so a job still writing to it goes on.
     */
    public void start(String fileName) throws Exception {
    	InputStream in = new FileInputStream(fileName);
    	OutputStream out = new FileOutputStream(fileName + "." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    	try {
    		copy(in, out);
    	} finally {
    		in.close();
    		out.close();
    	}
    	new FileOutputStream(fileName).close();
    }

    private void copy(InputStream inputStream, OutputStream outputStream) throws Exception {

        // Does the actual copying
        if (null == inputStream) {

            throw new IllegalArgumentException("inputStream can't be null.");
        }

        if (null == outputStream) {

            throw new IllegalArgumentException("outputStream can't be null.");
        }

        try {

            // Local vars
            byte[] buffer = new byte[1024];
            int return_value = inputStream.read(buffer);

            while (-1 != return_value) {

                outputStream.write(buffer, 0, return_value);
                return_value = inputStream.read(buffer);
            }

        } catch (IOException e) {

            throw new Exception("Error during the copying of streams.", e);
        }
    }
    
    public static void main(String args[]) {
    
    	try {
	    	FileCutter util = new FileCutter();
	    	util.start(args[0]);
    	}
    	catch (Exception e) {
    		
    		e.printStackTrace();
    	}
    }
}
