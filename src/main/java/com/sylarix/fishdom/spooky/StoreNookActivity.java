package com.sylarix.fishdom.spooky;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylarix.utility.Logger;

/**
 * Opens the shop's details for the EAN at the end of the "urlStore" link (after its last '='), or
 * the link itself when no app takes the shop's intent, then finishes.
 */
public class StoreNookActivity extends Activity {

	private static final Logger log = new Logger(StoreNookActivity.class.getSimpleName());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra("urlStore");
		try {
			final Intent intent = new Intent("com.bn.sdk.shop.details");
			// For "...?ean=2940000000009" the EAN is "2940000000009". With no '=', lastIndexOf
			// gives -1, so the whole link is sent.
			intent.putExtra("product_details_ean", url.substring(url.lastIndexOf('=') + 1));
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			log.warning(e.toString());
			// The fallback opens the full link, not the EAN.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		// Reached on both paths, so this activity never stays open.
		finish();
	}
}
