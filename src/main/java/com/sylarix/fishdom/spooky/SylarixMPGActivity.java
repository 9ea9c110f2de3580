package com.sylarix.fishdom.spooky;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sylarix.utility.Logger;

public class SylarixMPGActivity
		extends Activity
{
	private static final Logger log = new Logger(SylarixMPGActivity.class.getSimpleName());
	public static final String EXTRA_SIGNUP = "ExtraSignUp";
	public static final String EXTRA_URL = "ExtraUrl";
	protected boolean isBackPressed = false;
	protected boolean activityPause = false;
	WebView webView;

	// the width for scaling landscape
	private static final int pageWidth = 1024;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		setContentView(webView);

		// scale the page to the webview's width once the layout is known
		ViewTreeObserver vto = webView.getViewTreeObserver();
		// The listener is never removed, so the scale is recomputed on every layout pass.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// be sure to get the width and calculate the scaling factor once the layout is done
				int webViewWidth = webView.getWidth();
				// dynamically calculate the scale (based on a page design width of 1024)
				int scale100 = (webViewWidth * 100) / pageWidth;
				// actually set the new scale
				webView.setInitialScale(scale100);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalScrollBarEnabled(false);
	    webView.setWebViewClient(new SylarixMPGActivityWebViewClient());

		// The intent must carry extras with EXTRA_URL; without extras this line throws.
		String mpgUrl = this.getIntent().getExtras().getString(EXTRA_URL);
	    webView.loadUrl(mpgUrl);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		isBackPressed = true;
	}

	@Override
	protected void onStart()
	{
		activityPause = false;
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		activityPause = false;
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// Marks that the activity left the foreground, so the next onResume can tell a return from
		// the first start.
		activityPause = true;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Coming back after a pause closes the page instead of showing it again. onStart clears
		// the flag, so this only applies when the activity was paused but never stopped.
		if(activityPause) {
			finish();
		}

		super.onResume();
	}
}
