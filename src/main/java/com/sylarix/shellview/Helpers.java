/*
 * Provides shared utilities: MD5 of text or of a file's text, parsing the shell XML into a
 * GameItem list, collecting image names, checking files, and plain text file reads and writes.
 * MainActivity compares a cached XML with a downloaded one by hashing both, so both must be turned
 * into text the same way before hashing. parseXML also pushes the show_interval setting into
 * SvTimer as a side effect.
 */
package com.sylarix.shellview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Helpers {
	
	/**
	 * Returns "" when the file cannot be read or hashed, so comparing it against a real 32-digit
	 * hash gives a mismatch.
	 */
	public static String getMD5(File xmlFile) {
		String hashTag = "";
		try {
			hashTag = getMD5(readFileAsString(xmlFile));
		} catch (Exception e) {}
		
		return hashTag;
	}
	
	/**
	 * MD5 of the text in the default charset, as 32 lowercase hex digits.
	 */
	public static String getMD5(String content) throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(content.getBytes());
		byte[] digest = m.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<digest.length; i++) {
			// Each byte is masked to 0..255 and padded to two digits. For example, byte -13
			// becomes 243, which gives "f3", and byte 10 gives "0a". This keeps the result at
			// exactly 32 characters.
			hexString.append((((digest[i] & 0xFF) <= 0x0F)? "0":"")+Integer.toHexString(0xFF & digest[i]));
		}
		return hexString.toString();
	}
	
	
	public static LinkedList<GameItem> parseXML(String xmlData) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Attributes below are looked up with a null namespace.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlData));
		return parseXML(xpp);
	}
	
	public static LinkedList<GameItem> parseXML(XmlPullParser xpp) throws XmlPullParserException, IOException {

		LinkedList<GameItem> gameItems = new LinkedList<GameItem>();
		
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {			
			//<Block type="Banners">
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Block") && xpp.getAttributeValue(null, "type").equals("Banners")) {
				// This scans forward to the first </Block> end tag, turning each Image start tag
				// into an item of this block's type. When it exits, the current event is that end
				// tag, so the later checks fail and the outer next() moves on.
				while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("Block")) {					
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Image")) {
						// Missing game, texture or url attributes leave null in the item.
						GameItem gameItem = new GameItem(GameItem.ItemType.BANNER);
						gameItem.setGameName(xpp.getAttributeValue(null, "game"));
						gameItem.setImageFilename(xpp.getAttributeValue(null, "texture"));
						gameItem.setOnClickUrl(xpp.getAttributeValue(null, "url"));
						gameItems.add(gameItem);
					}
					eventType = xpp.next();
				}
			}
			//<Block type="Games">
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Block") && xpp.getAttributeValue(null, "type").equals("Games")) {
				while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("Block")) {					
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Image")) {
						GameItem gameItem = new GameItem(GameItem.ItemType.ICON);
						gameItem.setGameName(xpp.getAttributeValue(null, "game"));
						gameItem.setImageFilename(xpp.getAttributeValue(null, "texture"));
						gameItem.setOnClickUrl(xpp.getAttributeValue(null, "url"));
						gameItems.add(gameItem);
					}
					eventType = xpp.next();
				}
			}

			//<ShellSettings>					
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("ShellSettings")) {
				// A missing or unparsable show_interval is ignored, and SvTimer keeps its previous
				// interval.
				try {
					String numberStr = xpp.getAttributeValue(null, "show_interval");
					SvTimer.setIntervalTime(Float.valueOf(numberStr));
				} catch (Exception e) {}
			}

			eventType = xpp.next();
		}
		
		return gameItems;
	}
	
	public static String[] extractImageFilenames(LinkedList<GameItem> gameItems) {
		// The array is in the same order as gameItems, one entry per item, including icons and
		// banners.
		String[] imageUrlsArray = new String[gameItems.size()];
		for(int i=0; i<gameItems.size(); i++){
			imageUrlsArray[i] = gameItems.get(i).getImageFilename();
		}
		
		return imageUrlsArray;
	}
	
	public static void writeStringToFile(String toFile, String filePath) throws IOException {
		FileWriter fstream = new FileWriter(filePath);
		fstream.write(toFile);
		fstream.close();
	}
	
	/**
	 * Every line is rebuilt with a trailing '\n', including the last one, so LF and CRLF files
	 * give the same text. DownloadXmlFileTask builds its text the same way, which lets the two
	 * hashes match.
	 */
	public static String readFileAsString(File xmlFile) throws java.io.IOException{
	    StringBuilder builder = new StringBuilder();
	    
	    BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
	    String line;
	    while( (line = reader.readLine()) != null ) {
	    	builder.append(line);
	    	builder.append('\n');
	    }
	    reader.close();
	    return builder.toString();
	}

	/**
	 * Stops at the first missing file. An empty array gives true.
	 */
	public static Boolean filesExist(String directory, String[] filenames){
		for (String filename : filenames)
			if (!new File(directory + filename).exists()) return false;	
		return true;
	}
}
