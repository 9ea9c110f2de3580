package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL as text and also computes its MD5 with Helpers.getMD5, the hash of the cached
 * copy, so the caller can compare the two.
 */
public class DownloadXmlFileTask extends AsyncTask<String, String, String> {
	
	interface DownloadProgressListener{
		void onDownloadComplete(String xmlData, String md5);
	}
	
	private DownloadProgressListener listener;
	private String md5;
			
	DownloadXmlFileTask(DownloadProgressListener listener){
		this.listener = listener;	
	}
			
	@Override
	protected String doInBackground(String... sUrl) {        
        String xmlData = null;
        String xmlUrlString = sUrl[0];
        
        try {
            URL xmlUrl = new URL(xmlUrlString);
    		Log.d("Shell", "Downloading XML >> " + xmlUrl);            

			HttpURLConnection c = (HttpURLConnection) xmlUrl.openConnection();
			try {
				InputStream is = c.getInputStream();
				
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        
		    	StringBuilder builder = new StringBuilder();
		    	String line;
		    	while( (line = reader.readLine()) != null ) {
		    		builder.append(line);
		    		builder.append('\n');
		    	}
				// The text rebuilt with '\n' endings is hashed as the cached copy is.
				final String text = builder.toString();
		    	md5 = Helpers.getMD5(text);
				is.close();		    	
				xmlData = text;
			} finally {
				c.disconnect();
			}
        } catch (Exception ex) {
    		Log.d("Shell", "Download XML ERROR >> " + ex.toString());
        }
        return xmlData;
    }

	@Override
	protected void onPostExecute(String xmlData){
		if (xmlData != null) {
			listener.onDownloadComplete(xmlData, md5);
		}
	}	
}
