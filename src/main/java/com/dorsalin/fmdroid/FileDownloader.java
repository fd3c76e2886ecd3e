package com.dorsalin.fmdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.logging.Logger;

/**
 * Downloads a file from the current server into the public Downloads folder,
 * showing a progress dialog, and then opens it.
 */
public class FileDownloader {

	private Activity activity;
	private Dialog downloadDialog;
	private int currentSize = 0;
	private int totalSize = 0;
	private ProgressBar pb;
	private File file = null; 
	private final File PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private final Handler mHandler = new Handler();
	/**
	 * Log lines from this class appear under ShowRecord's logger name.
	 */
	private static final Logger log = Logger.getLogger(ShowRecord.class.getName());
	volatile boolean shouldContinue;
	private Context context;
	
	FileDownloader(Context context) {
		this.context = context;
	}
    
	/**
	 * Show a progress dialog and download the file in a background thread
	 * @param imageURL	path of the file on the server
	 */
	protected void downloadFromUrl(String imageURL) {
	
	    downloadDialog = new Dialog(context);
	    downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    downloadDialog.setContentView(R.layout.downloadprogressdialog);
	    TextView text = (TextView) downloadDialog.findViewById(R.id.downloadProgressText);
	    text.setText("Downloading File...");
	    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(DialogInterface dialog) {
	    		shouldContinue = false;
	    	}
	    };
	    downloadDialog.setOnCancelListener(listener);
	    downloadDialog.setCancelable(true);
	    downloadDialog.show(); 
	    pb = (ProgressBar) downloadDialog.findViewById(R.id.downloadProgressBar);

		final String iURL = imageURL;
		// The download runs off the UI thread. Dialog dismissal and opening the file are posted
		// through mHandler, so they run on the thread that created this object. An IOException
		// still dismisses the dialog.
		Thread t = new Thread() {
	    	public void run() {
	    		try {
	    			startDownload(iURL);
	    			mHandler.post(finishDownload);
	    		} catch (IOException e) {
	    			// A download that failed part way is not opened: its partial file is removed.
	    			if (file != null) {
	    				file.delete();
	    				file = null;
	    			}
	    			mHandler.post(finishDownload);
	    			mHandler.post(new Runnable() {
	    				public void run() {
	    					Toast.makeText(context, "Download failed.", Toast.LENGTH_LONG).show();
	    				}
	    			});
	    		} catch (ActivityNotFoundException e) {
	    			Toast.makeText(context, "Can't automatically open file.", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    };
	    t.start();
	}

	private File startDownload(String imageURL) throws IOException {
		
		SessionManager session = new SessionManager(context);
		
		shouldContinue = true;
	    // The file path is appended after the server address (a port included), so imageURL must
	    // start with "/".
	    URL url = new URL(session.getProtocol() + "://" + session.getServerAddress() + imageURL);
	    log.info("Downloading file from: " + url.toString());
	    
        
	    totalSize = 0;
	    
	    //Open a connection to that URL.
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setRequestMethod("GET");
	    // No request body: with output on, Android sends the GET as a POST.
	    conn.setDoOutput(false);
	    conn.connect();
	    
	    String fileName = "";
	    //Extract the filename from the url
	    try{
	    	String urlString = url.getPath();
	    	// The first 13 characters of the path are dropped and the rest is URL-decoded. The
	    	// fallback name keeps the three characters after the first dot, e.g. "/x/a.jpg?y"
	    	// gives "data.jpg".
	    	fileName = URLDecoder.decode(urlString.substring(13), "UTF-8");
	    } catch (NullPointerException e) {
	    	log.info("Can't get filename of download image");
	    	//set name to generic "data.xxx"
	    	fileName = "data." + imageURL.substring(imageURL.indexOf('.')+1, imageURL.indexOf('.')+1+3);
	    }
	    
		InputStream inputStream = conn.getInputStream(); 
		
		//this is the total size of the file
		totalSize = conn.getContentLength();
	
		log.info("File Size: " + totalSize);
        //Create a new file with the name extracted above in the defined location			
		file = new File(PATH + "/" + fileName);
		createDirIfNotExists(PATH);
		
		//if this file already exists, change the name slightly  
		boolean safe = false;
        // Existing names get a counter before the extension: "report.pdf" becomes "report
        // (1).pdf", then "report (2).pdf", until the name is free. A name without an extension
        // gets it at its end: "report (1)".
        int fileNumber = 1;
        int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');
        while (!safe) {
        	if (file.exists()) {
        		file = new File(PATH + "/" + fileName.substring(0, dot) + " (" + fileNumber + ")" + fileName.substring(dot, fileName.length()));
            	fileNumber++;
        	} else {
        		safe = true;
        	}
        }
        
        // A decoded name such as "../x" could resolve outside Downloads. That case is rejected
        // after closing the stream and connection.
        if (!isInsideDirectory(PATH, file)) {
        	file = null;
        	inputStream.close();
        	conn.disconnect();
        	throw new IOException("Invalid file name: " + fileName);
        }
        	
		FileOutputStream fileOutput = new FileOutputStream(file);
		
		//this will be used in reading the data
		currentSize = 0;
		byte[] buffer = new byte[1024];
		int bufferLength = 0;
		
		//this loop reads the data from inputstream and then writes the data to the fileoutputstream
	    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
	    	if (!shouldContinue) {
				break;
			}
			fileOutput.write(buffer, 0, bufferLength);
			
			//add up the size so we know how much is downloaded
			currentSize += bufferLength;
		    //report the progress
		    mHandler.sendEmptyMessage(0);
		    mHandler.post(updateDownload);
		}
		
		//close the streams and the connection when done
		fileOutput.close();
		inputStream.close();
		conn.disconnect();
		
		// If it was canceled
		if (!shouldContinue) {
			// Delete the file that had started
			file.delete();
			file = null;
		} else {
			log.info("File Saved to: " + file.getAbsolutePath());
		}
			
		return file;
	}
	
	final Runnable updateDownload = new Runnable() {
		public void run() {
		    // Progress is a percentage of the reported length, e.g. 512 of 2048 bytes gives 25.
		    pb.setProgress(Math.round((((float) currentSize/totalSize)) * 100)) ;		
		  }
	};

  	final Runnable finishDownload = new Runnable() {
		public void run() {
			downloadDialog.dismiss();
			if (file != null) {
				// The media scan makes the file visible to other apps. ACTION_VIEW then opens it
				// with a MIME type guessed from the file name.
				Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				context.sendBroadcast(intent);
				FileNameMap fileNameMap = URLConnection.getFileNameMap();
				String mimeType = fileNameMap.getContentTypeFor(file.getAbsolutePath());
				
				//set the data and Type (Content-type)
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.fromFile(file), mimeType);
				try {
					context.startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					// No app opens this kind of file; it stays in Downloads.
					Toast.makeText(context, "Can't automatically open file.", Toast.LENGTH_LONG).show();
				}
			}
		}
  	};
    
  	private void closeDialogs() {
  		downloadDialog.dismiss();
  	}
  	
  	private static boolean isInsideDirectory(File dir, File target) throws IOException {
  		// The trailing separator stops a sibling such as "Downloads2" from passing the prefix
  		// test.
  		String base = dir.getCanonicalPath() + File.separator;
  		return target.getCanonicalPath().startsWith(base);
  	}
  	
  	private static void createDirIfNotExists(File path){
 	   if(!path.exists()) {
 	        path.mkdirs();
 	    }
 	}
}
