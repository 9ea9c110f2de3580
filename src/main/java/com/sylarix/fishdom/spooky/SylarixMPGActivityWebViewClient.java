package com.sylarix.fishdom.spooky;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylarix.utility.Logger;

/**
 * The more-games page's client: http and https links load in the page, a mailto: link sends the
 * sign-up letter of the activity's EXTRA_SIGNUP {recipient, subject, text}, any other link (a
 * store's) opens with ACTION_VIEW. A finished page sets the activity's result to RESULT_OK.
 */
public class SylarixMPGActivityWebViewClient extends WebViewClient {

	private static final Logger log = new Logger(SylarixMPGActivityWebViewClient.class.getSimpleName());

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// False lets the WebView load http and https pages itself. Every other scheme is handled
		// here and true is returned, so the WebView never tries to load it.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return false;
		}
		final Activity activity = (Activity) view.getContext();
		try {
			if (url.startsWith("mailto:")) {
				// EXTRA_SIGNUP needs at least three entries. The address in the mailto: link is
				// not used; the recipient is always signUp[0].
				final String[] signUp = activity.getIntent().getStringArrayExtra(SylarixMPGActivity.EXTRA_SIGNUP);
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { signUp[0] });
				intent.putExtra(Intent.EXTRA_SUBJECT, signUp[1]);
				// The letter's text is HTML and is sent as styled text.
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(signUp[2]));
				intent.setType("message/rfc822");
				activity.startActivity(Intent.createChooser(intent,
						activity.getText(R.string.title_chooser_email_client)));
			} else {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		} catch (final ActivityNotFoundException e) {
			// With no app for the intent, only a warning is logged and the link still counts as
			// handled.
			log.warning(e.toString());
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		((Activity) view.getContext()).setResult(Activity.RESULT_OK);
	}
}
