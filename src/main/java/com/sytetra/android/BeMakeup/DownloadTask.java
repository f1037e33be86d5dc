/*
 * Downloads a URL to a local file on a background thread while a progress dialog shows the
 * kilobytes received. doInBackground takes the URL and the output path and returns null on success
 * or an error message otherwise. onPostExecute hands that result to the callback or shows a toast.
 * Cancelling the dialog cancels the task, which ends the copy loop at its next read and finishes
 * through onCancelled.
 */
package com.sytetra.android.BeMakeup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private ProgressDialog progressDialog;
	private DownloadCallback callback;
	private boolean cancelled;
	private int totalBytes;
	
	/**
	 * callback may be null: the result is then shown as a toast. Cancelling the progress dialog
	 * cancels the download.
	 */
	public DownloadTask( Context context, DownloadCallback callback ) {
		this.context = context;
		this.callback = callback;
		progressDialog = new ProgressDialog( context );
		progressDialog.setMessage( "Downloading..." );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		progressDialog.setIndeterminate( true );
		progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				cancel( true );
			}
		});
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if ( callback != null ) {
			callback.onStart();
		}
		 
	    progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		
		// once the content length is known, switch to a determinate progress bar
		if ( totalBytes > 0 ) {
			progressDialog.setIndeterminate(false);
			// For example a 3,145,728-byte file gives a max of 3072, in the same KB unit that
			// doInBackground publishes. getContentLength gives -1 when the length is unknown, so
			// the bar then stays indeterminate.
			progressDialog.setMax( totalBytes / 1024 );
			progressDialog.setProgressNumberFormat("%1dKB / %2dKB");
		}
		
	    progressDialog.setProgress( progress[0] );
	}
	
	@Override
	protected void onCancelled(String result) {
		progressDialog.dismiss();
		
		if ( callback != null ) {
			callback.onFinished( "User cancelled" );
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		
		if ( callback != null ) {
			if ( cancelled == true ) {
				callback.onFinished( "User cancelled" );
			}
			else {
				callback.onFinished( result );
			}
		}
		else {
			// A null result means success, and any string is an error message.
			if ( result != null ) {
				Toast.makeText( context, "Download failed", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText( context, "File downloaded", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		InputStream input = null;
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    
	    try {
	    	// params[0] is the URL and params[1] is the output file path.
	    	URL url = new URL( params[0] );
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();
      
	        // expect HTTP 200 OK, so we don't mistakenly save the error page
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	return "File not found!";
	        }	            
	        
	        // Written on the background thread and read by onProgressUpdate on the UI thread.
	        totalBytes = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream( params[1] );
            
            byte buff[] = new byte[ 4096 ];
            long total = 0;
            int count;
            
            while ( ( count = input.read( buff ) ) != -1 ) {
            	// allow cancelling the download
                if (isCancelled()) {
                    cancelled = true;
                    return "User cancelled";
                }
                total += count;
                // Progress is reported in KB; for example, after 10,240 bytes it is 10.
                publishProgress( (int)total / 1024 );
                output.write(buff, 0, count);
            }
            
            return null;
	    }
	    catch ( Exception e ) {
	    	e.printStackTrace();
	    	return e.toString();
	    }
	    finally {
	    	try {
		    	if ( connection != null ) {
		    		connection.disconnect();
		    	}
		    	
		    	if ( output != null ) {
		    		output.close();
		    	}
		    	
		    	if ( input != null ) {
		    		input.close();
		    	}
	    	}
	    	catch ( Exception e ) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	public static interface DownloadCallback {
		void onStart();
		void onFinished( String result );
	}
	
}
