/*
 * Shows a screen of one banner and up to five game icons whose taps open store links. It is
 * launched with intent extras naming the files directory, the XML file name, the local game and
 * the store mode. On every start, initView shows the cached XML if all its images are on disk, or
 * otherwise a built-in XML resource for the mode. onCreate also starts a download of the remote
 * XML. When the hash of that download differs from the cache, the images are fetched, the view is
 * rebuilt, and the XML is then written as the new cache. The banner shown rotates through a
 * BannerNo preference that onStop increments.
 */
package com.sylarix.shellview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {
	
	public static final String EXTRA_MODE = "mode"; 	
	public final static String MODE_GPLAY = "gplay";
	public final static String MODE_AMAZON = "amazon";
	public final static String MODE_NOOK = "nook";
    
    LinearLayout toppanel, gamelist;
    ImageView button, logo;
    Banner bottombanner;
    String gameActivity, localGameName;
    String filesDirectory, xmlFilename, urlPrefix;
    String mMode;
   
    File xmlFile;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

		// Sensor landscape is requested only on API levels above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}        
        
        Intent i = getIntent();
		
        this.gameActivity= i.getStringExtra("gameActivity");
		this.filesDirectory = i.getStringExtra("filesDirectory");
		this.xmlFilename = i.getStringExtra("xmlFileName");
		this.localGameName = i.getStringExtra("localGameName");
		this.mMode = i.getStringExtra(EXTRA_MODE);
		
		// The mode selects the remote URL prefix. A null or unknown mode falls back to the gplay
		// string.
		if(mMode!=null && MODE_AMAZON.equals(mMode)){	
			this.urlPrefix = this.getString(R.string.URI_AMAZON);
		} else if(mMode!=null && MODE_NOOK.equals(mMode)){	
			this.urlPrefix = this.getString(R.string.URI_NOOK);
		} else {
			this.urlPrefix = this.getString(R.string.URI_GPLAY);
		}

		
		
		// Paths are built by plain concatenation, here and for images, so filesDirectory needs its
		// trailing separator.
		xmlFile = new File(filesDirectory + xmlFilename);
				
		initializeUI();
		
		
		// With an empty prefix, only the cached or built-in view is ever shown.
		if (urlPrefix != null && !urlPrefix.equals("")){
			// Load xml file from URL		
			startDownloadXml();			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initializeUI(){
		LayoutInflater inflater = getLayoutInflater();
		FrameLayout root = (FrameLayout) inflater.inflate(R.layout.sv_main, null);
		gamelist = (LinearLayout) root.findViewById(R.id.sv_gameslist);
		setContentView(root);

		button = (ImageView) findViewById(R.id.sv_button); 
		logo = (ImageView) findViewById(R.id.sv_logo);
		toppanel = (LinearLayout) findViewById(R.id.sv_toppanel);
		bottombanner = (Banner) findViewById(R.id.sv_banner); 
															
		// Set event be pressed to change color for draw effect 
		bottombanner.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning false leaves the event for the click listener, so the tint is only
	            // visual feedback.
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		((Banner)v).setColorFilter(0xffa0a0a0, PorterDuff.Mode.MULTIPLY);
	        	} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	        		((Banner)v).clearColorFilter();
	            }
	            return false;
	        }
	    });
		
		// Animate top panel menu
		Animation anim_top = AnimationUtils.loadAnimation(this, R.anim.sv_slidetop);
		toppanel.startAnimation(anim_top);
		toppanel.setVisibility(View.VISIBLE);
		
		// Animation Bottom banner
		Animation anim_bottom = AnimationUtils.loadAnimation(this, R.anim.sv_slidebottom);
		bottombanner.startAnimation(anim_bottom);
		bottombanner.setVisibility(View.VISIBLE);
		bottombanner.setOnSizeChangedListener(toppanel);
		
		// The button and logo appear only after the bottom banner has finished sliding in.
		anim_bottom.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				button.setVisibility(View.VISIBLE);
				logo.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The cache is used only when it parses and every image it names exists. A read or parse
	 * failure deletes the cached XML, while missing images keep the file. Both of these cases fall
	 * through to the built-in default view.
	 */
	void initView(){
		if(xmlFile.exists()){
			try {
				String xmlData = Helpers.readFileAsString(xmlFile);
				LinkedList<GameItem> gameItems = Helpers.parseXML(xmlData);
				
				// Checking files exist
				if(Helpers.filesExist(filesDirectory, Helpers.extractImageFilenames(gameItems))){
					setView(filesDirectory, gameItems);
					return;
				}
			} catch (Exception e) {
				Log.e("Shell", "reading XML was failed");
				xmlFile.delete();
			}
		}
		setDefaultView();
	}
		
	public void onClickButton(View v){
		SvTimer.clearHideTime();
		// If button was pressed then call back parent activity and finish it
		
		Intent parentIntent = new Intent();
		// Finishing with RESULT_OK here, and with RESULT_CANCELED on the back key, lets the caller
		// tell the two exits apart.
		setResult(RESULT_OK, parentIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean res = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) { //Back key pressed
			SvTimer.clearHideTime();
			Intent parentIntent = new Intent();
			setResult(RESULT_CANCELED, parentIntent);
			finish();	
			res = true;
	    } else {
	    	res = super.onKeyDown(keyCode, event);
	    }
	    return res;
	}	

	private void setView(String filePrefix, LinkedList<GameItem> gameItems){
		
		LinkedList<GameItem> bannerList = new LinkedList<GameItem>();
		// Items whose game name matches localGameName, ignoring case, are dropped so the running
		// game is not advertised.
		for(final GameItem bannerItem : gameItems)
			if(bannerItem.getType() == GameItem.ItemType.BANNER && !bannerItem.getGameName().equalsIgnoreCase(localGameName))
				bannerList.add(bannerItem);

		LinkedList<GameItem> iconList = new LinkedList<GameItem>();
		for(final GameItem iconItem : gameItems)
			if(iconItem.getType() == GameItem.ItemType.ICON && !iconItem.getGameName().equalsIgnoreCase(localGameName))
				iconList.add(iconItem);
		
		// Set Banner 
		if(bannerList.size() > 0){
	        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
			// The stored index wraps when it passes the list. For example, with 3 banners a stored
			// 3 becomes 0 and is saved back.
			int ind = mPrefs.getInt("BannerNo", 0);
			
			if(ind >= bannerList.size())
				ind = 0;

			mPrefs.edit().putInt("BannerNo", ind).commit();
			
			final GameItem bannerItem = bannerList.get(ind);
			// filePrefix is either the files directory or an android.resource drawable prefix, so
			// the image name completes a file path or a resource URI.
			bottombanner.setImageURI(Uri.parse(filePrefix + bannerItem.getImageFilename()));
			bottombanner.setOnClickListener(new View.OnClickListener() { 
			    @Override
			    public void onClick(View v) {
					String workURI = bannerItem.getOnClickUrl();
					try { 
						// In nook mode the store intent is tried first, then a plain ACTION_VIEW
						// if no activity handles it. Any other failure is swallowed.
						if (MODE_NOOK.equals(mMode)) {
							try {
								openNookStorePage(workURI);
							} catch (ActivityNotFoundException e) {
								//on error fallback to common code
								startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(workURI)));
							}
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(workURI)));
						}
					} catch (Exception e) { }
			    }
			});
		}

		// Shuffle the first icons and make items
		if(iconList.size() != 0){		
			int itemCount = 0;
			// itemCount is min(size, 5).
			if(iconList.size() < 5)
				itemCount = iconList.size();
			else
				itemCount = 5;
			
			// Partial shuffle over the first itemCount entries that never moves index 0. ind lies
			// in [i, itemCount-1]. For example, with itemCount 5, i=1 and random 0.6, ind = 1 +
			// 2.4 → 3, so entries 1 and 3 swap.
			for(int i=1; i < itemCount; i++){
				int ind = (int) (i + Math.random() * (itemCount - i) );
				if(i != ind){
					GameItem gItem = iconList.get(i);
					iconList.set(i, iconList.get(ind));
					iconList.set(ind, gItem);
				}
			}
			
			LayoutInflater inflater = getLayoutInflater();
			
			boolean first = true;
			
			gamelist.removeAllViews();
			// Only the first itemCount entries become views. The old views are removed first, so
			// rebuilding after a download does not duplicate icons.
			for (final GameItem item : iconList.subList(0, itemCount)) {

				View custom = inflater.inflate(R.layout.sv_gameitem, null);
				// The first item's left padding is zeroed, so the row starts flush.
				if(first){
					custom.setPadding(0,custom.getPaddingTop(),custom.getPaddingRight(),custom.getPaddingBottom());
					first = false;
				}
				
				final ImageView gameIcon = (ImageView) custom.findViewById(R.id.sv_gameicon);
				gameIcon.setImageURI(Uri.parse(filePrefix + item.getImageFilename()));

				gameIcon.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        	((ImageView)v).setColorFilter(0xffa0a0a0, PorterDuff.Mode.MULTIPLY);
				        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				        	((ImageView)v).clearColorFilter();
				        }
						return false;
				    }
				});
				
				// Icons with an empty url get no click listener.
				if(!item.getOnClickUrl().equals("")){
					gameIcon.setOnClickListener(new View.OnClickListener() { 
					    @Override
					    public void onClick(View v) {
							String workURI = item.getOnClickUrl();
							try {
								if (MODE_NOOK.equals(mMode)) {
									try {
										openNookStorePage(workURI);
									} catch (ActivityNotFoundException e) {
										//on error fallback to common code
										startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(workURI)));
									}
								} else {
									startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(workURI)));
								}
							} catch (Exception e) {}
					    }
					});
				}
				TextView gameName = (TextView) custom.findViewById(R.id.sv_gamename);
				gameName.setText(item.getGameName());

				gamelist.addView(custom);
			}
		}
	}
	
	private void setDefaultView(){
		XmlPullParser xpp = null;
		
		if (MODE_AMAZON.equals(mMode)) {
			xpp = getResources().getXml(R.xml.defaultview_amazon);
		} else if (MODE_NOOK.equals(mMode)) {
			xpp = getResources().getXml(R.xml.defaultview_nook);
		} else {
			xpp = getResources().getXml(R.xml.defaultview);
		}
		
		try {
			LinkedList<GameItem> gameItems = Helpers.parseXML(xpp);
			// Built-in items name drawables, so the prefix turns each texture into an
			// android.resource URI.
			setView("android.resource://"+ getPackageName() +"/drawable/", gameItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Download and parse XML file for set ShowView
	private void startDownloadXml(){
		new DownloadXmlFileTask(
			new DownloadXmlFileTask.DownloadProgressListener() {		
				@Override
				public void onDownloadComplete(String xmlData, String md5) {
					try {
						// Images are fetched when there is no cache, when the download hash is
						// empty, or when it differs from the cache hash. A cache read failure
						// yields "", which also differs.
						if(!xmlFile.exists() || md5.equals("") || !Helpers.getMD5(xmlFile).equals(md5)){
							startDownloadImages(xmlData);
						}
					} catch (Exception e) {
						Log.d("Shell", "Error occurred, while Downloading XML");
					}
				}
			}
		).execute(urlPrefix + xmlFilename);
	}
	
	// Parse and Download Images
	private void startDownloadImages(final String xmlData) throws XmlPullParserException, IOException {
		final LinkedList<GameItem> gameItems = Helpers.parseXML(xmlData);
		
		new DownloadImageFilesTask(
			filesDirectory, 
    		urlPrefix,
			new DownloadImageFilesTask.DownloadProgressListener() {				
				@Override
				public void onDownloadComplete() {
					// This runs after the temp files were renamed. The XML is written only now, so
					// the cache never names images that failed to download.
					setView(filesDirectory, gameItems);
					
					try {
						Helpers.writeStringToFile(xmlData, filesDirectory + xmlFilename);
					} catch (IOException e) {}
				}
			}
		).execute(Helpers.extractImageFilenames(gameItems));
	}

	@Override
	protected void onStart() {
		super.onStart();
		initView();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		initView();
	}
	
	@Override
	protected void onStop() {
		// Advancing the index here makes the next start show the following banner. setView wraps
		// it back to 0.
		SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
		int ind = mPrefs.getInt("BannerNo", 0);
		mPrefs.edit().putInt("BannerNo", ind + 1).commit();
		
		super.onStop();
	}
	
	protected void openNookStorePage(String uri){
		// The text after the last '=' is used as the EAN, so "...?ean=123" gives "123". With no
		// '=', pos is -1 and the whole uri is used.
		int pos = uri.lastIndexOf('=');	
		String ean = uri.substring(pos + 1);
		launchShopDetails(ean);
	}
	
	protected void launchShopDetails(String ean){		
		Intent i = new Intent();
		// If nothing handles this action, startActivity throws ActivityNotFoundException, which
		// the click handlers catch to fall back to ACTION_VIEW.
		i.setAction("com.bn.sdk.shop.details");
		i.putExtra("product_details_ean", ean);
		startActivity(i);
	}
}
