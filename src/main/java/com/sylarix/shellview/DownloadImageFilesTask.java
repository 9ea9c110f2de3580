/*
 * Downloads each given image name from urlPrefix + name into saveDirectory + name + ".tmp" on a
 * background thread. On the UI thread it then either renames every recorded temp file to its final
 * name and notifies the listener, or deletes the temp files. The first failure stops the loop, so
 * later names are never fetched. downloadFiles carries the names from doInBackground to
 * onPostExecute.
 */
package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class DownloadImageFilesTask extends AsyncTask<String, Integer, Boolean> {
	
	interface DownloadProgressListener{
		void onDownloadComplete();
	}

	private static final String TMPEXT = ".tmp";

	private LinkedList<String> downloadFiles = new LinkedList<String>();
	
	private DownloadProgressListener listener;
	private String saveDirectory;
	private String urlPrefix;
			
	DownloadImageFilesTask(String saveDirectory, String urlPrefix, DownloadProgressListener listener){
		this.listener = listener;
		this.saveDirectory = saveDirectory;
		this.urlPrefix = urlPrefix;
		
	}
			
	@Override
	protected Boolean doInBackground(String... sUrl) {        
        int count;
        byte[] buffer = new byte[4096];
        
		Log.d("AQ", "Downloading Images....");
 
		for (String filename : sUrl) {
			try {
				File file = resolveTmpFile(filename);
				// The name is recorded before the connection opens, so a partial temp file from a
				// failed fetch is still deleted in onPostExecute. A name rejected by
				// resolveTmpFile is never recorded.
				downloadFiles.add(filename);
				URL url = new URL(urlPrefix + filename);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.connect();
	
				file.getParentFile().mkdirs();
		        FileOutputStream fos = new FileOutputStream(file);
		        
	            InputStream is = c.getInputStream();

	            // read returns -1 at end of stream, which ends the copy loop.
	            while ((count = is.read(buffer)) > 0) {
	                fos.write(buffer, 0, count);
	            }
	            
	            fos.close();
	            is.close(); 
	            c.disconnect();
			} catch (Exception e) {
				Log.d("AQ", e.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Both paths are made canonical, and the target must lie under the save directory. For
	 * example, with directory "/data/files/" and name "../a.png", the target resolves to
	 * "/data/a.png.tmp" and the call throws, which ends the whole batch with false.
	 */
	private File resolveTmpFile(String filename) throws IOException {
		File base = new File(saveDirectory == null || saveDirectory.length() == 0 ? "." : saveDirectory).getCanonicalFile();
		File target = new File(saveDirectory + filename + TMPEXT).getCanonicalFile();
		// The separator is appended so that a sibling such as "/data/files2/x" does not pass a
		// prefix test against "/data/files".
		String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (filename == null || !target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return target;
	}
	
	@Override
	protected void onPostExecute(Boolean isDownloaded){
		// The listener is called only after every temp file has been renamed, so the images exist
		// when it runs.
		if(isDownloaded){
			for(String filename : downloadFiles){
				File tmpFile = new File(saveDirectory + filename + TMPEXT);
				File file = new File(saveDirectory + filename);
				tmpFile.renameTo(file);
			}
			listener.onDownloadComplete();
		}else{
			for(String filename : downloadFiles){
				File file = new File(saveDirectory + filename  + TMPEXT);
				file.delete();
			}
		}
	}
}
