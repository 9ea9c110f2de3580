package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Fetches one URL as text and also computes an MD5 of that text, hashed as Helpers.getMD5 hashes
 * the cached copy, so the caller can compare the two.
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
				
				MessageDigest digest = MessageDigest.getInstance("MD5");
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        
		    	StringBuilder builder = new StringBuilder();
		    	String line;
		    	while( (line = reader.readLine()) != null ) {
		    		builder.append(line);
		    		builder.append('\n');
		    	}
				// The digest covers the text rebuilt with '\n' endings, in the default charset, as it
				// is cached.
				byte[] md5sum = digest.digest(builder.toString().getBytes());
				
				StringBuffer hexString = new StringBuffer();
		    	for (int i=0; i<md5sum.length; i++) {
		    		// Pads values up to 0x0F with a leading zero, keeping the hex at 32
		    		// characters; for example, 0x0A becomes "0a".
		    		if((md5sum[i] & 0xFF) <= 0x0F) {
		    			hexString.append("0"+Integer.toHexString(0xFF & md5sum[i]));
		    		} else {
		    			hexString.append(Integer.toHexString(0xFF & md5sum[i]));
		    		}
		    	}
		    	md5 = hexString.toString();
				is.close();		    	
				xmlData = builder.toString();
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
