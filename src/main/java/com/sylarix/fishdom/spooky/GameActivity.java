/*
 * Hosts a native game engine on Android: the activity reads a parcelled Constants bundle from its
 * launching intent and wires a GameSurfaceView and a hidden GameTextField. It then gives the
 * engine a callback, a billing stub and the view as its queue target, and initializes it with a
 * data path and up to two resource packages. After that, control mostly flows from native code
 * into BaseGameCallback, which turns engine requests into Android actions: showing the keyboard,
 * opening store or social pages, composing emails, launching intro and more-games screens, or
 * fetching a marketing XML file in the background. Results flow back through Native.handle* calls,
 * either right after an action or from onActivityResult and dialog buttons. The marketing download
 * and the more-games screen share one preferences entry holding a URL override.
 */
package com.sylarix.fishdom.spooky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylarix.billing.BillingStub;
import com.sylarix.utility.CrashCollector;
import com.sylarix.utility.Logger;
import com.sylarix.utility.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GameActivity extends Activity {
	
	/**
	 * Compared with Build.VERSION.SDK_INT in onCreate; the sensor-landscape orientation is
	 * requested only on this API level or newer.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
	
	/**
	 * App deep link, used only when the client package is found installed in onBrowseTwitter;
	 * otherwise the web address below is opened.
	 */
	public final static String URI_TWITTER_CLIENT = "twitter://user?user_id=1000000002";
	public final static String URI_TWITTER = "http://twitter.com/examplestudio";

	/**
	 * App deep link, used only when the client package is found installed in onBrowseFacebook;
	 * otherwise the web address below is opened.
	 */
	public static final String URI_FACEBOOK_CLIENT = "fb://profile/1000000001";
	public final static String URI_FACEBOOK = "http://www.facebook.com/ExampleStudio";

	public static final String EXTRA_CONSTANTS = "ExtraConstants";
	
	/**
	 * Preferences key for a URL taken from the marketing XML; showMoreSylarixGames reads it back
	 * and falls back to constants.urlMpg when it is absent.
	 */
	private static final String KEY_URL_MPG = "KeyUrlMpg";
	
	/**
	 * Request codes matched in onActivityResult; the two must stay distinct.
	 */
	private final static int REQUEST_MPG_ACTIVITY = 10;
	private final static int REQUEST_INTRO_ACTIVITY = 11;
	
	public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	private static final Logger log = new Logger(GameActivity.class.getSimpleName());
	
	/**
	 * Static flag read once in onCreate: when true, the surface view's background is dropped at
	 * creation instead of waiting for onMainMenuShowed or onDownloadMarketingXml.
	 */
	public static boolean canBeRestored = false;
	
	protected GameSurfaceView view;
	protected ImageView background;
	/**
	 * Kept as a field so the same instance can be removed and re-added around the programmatic
	 * text clears in showKeyboard and hideKeyboard.
	 */
	private GameTextField.TextChangedListener textChangedListener;
	private GameTextField textField;
	
	/**
	 * Filled from the launching intent in onCreate and read by initializeNative and the browse,
	 * letter and more-games methods, so it must be set before initializeNative runs.
	 */
	private Constants constants;
	
	public Constants getConstants() {
		return constants;
	}
	
	/**
	 * Posts the crash check to the UI thread's queue rather than running it inline during
	 * onCreate.
	 */
	private void checkCrashCollector() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CrashCollector.check(GameActivity.this, "crashes@mail.example");
			}
		});
	}

	/**
	 * Registers the engine's callbacks before initializing it, so they are in place when
	 * handleInitialize runs. Only the first two resource packages are used: index 0 becomes the
	 * primary package and index 1 the patch, and any further entries are ignored. With a null or
	 * empty array, all four path and prefix arguments stay null; with one package, only the patch
	 * pair stays null.
	 */
	private void initializeNative() {
	    Native.setGameCallback(createGameCallback());
		Native.setPurchasingCallback(new BillingStub());
		// The surface view must already be looked up, which onCreate does before calling this
		// method.
		Native.setQueueAction(view);
		String sPrimaryPackagePath = null;
		String sPrimaryPackagePrefix = null;
		String sPatchPackagePath = null;
		String sPatchPackagePrefix = null;
		if(Util.checkNotEmpty(constants.resourcePackages)) {
			final Constants.ResourcePackage pkg = constants.resourcePackages[0];
			sPrimaryPackagePath = pkg.path;
			sPrimaryPackagePrefix = pkg.prefix;
			if(constants.resourcePackages.length>1) {
				final Constants.ResourcePackage pkg2 = constants.resourcePackages[1];
				sPatchPackagePath = pkg2.path;
				sPatchPackagePrefix = pkg2.prefix;
			}
		}
		Native.handleInitialize(constants.dataPath,
				sPrimaryPackagePath,
				sPrimaryPackagePrefix,
				sPatchPackagePath,
				sPatchPackagePrefix);
	}

	/**
	 * Order matters here: the views are looked up and constants are read from the intent before
	 * initializeNative, which dereferences both. The intent must therefore carry a Constants
	 * parcel under EXTRA_CONSTANTS.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		log.verbose("onCreate");
		super.onCreate(savedInstanceState);
		checkCrashCollector();
		if (Build.VERSION.SDK_INT>=ANDROID_BUILD_GINGERBREAD) {
			setRequestedOrientation(GameActivity.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		setContentView(R.layout.activity_game);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Keeps the soft keyboard closed by default; it appears only when the engine asks through
		// onShowKeyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    this.view = (GameSurfaceView) this.findViewById(R.id.game_surface_view);
		this.textField = (GameTextField) this.findViewById(R.id.game_text_field);
		// The hidden text field takes keyboard input with no fullscreen extract editor, a Go
		// action key, and text input with the password variation.
		this.textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
		this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Links the field to the surface view; the editor-action and text-changed listeners are
		// the field's own nested helper classes.
		this.textField.setView(this.view);
		this.textField.setOnEditorActionListener(new GameTextField.EditorActionListener(this.textField));
		// Created here but attached only while the keyboard is shown.
		this.textChangedListener = new GameTextField.TextChangedListener();
		constants = getIntent().getParcelableExtra(EXTRA_CONSTANTS);
		if (canBeRestored) {
			view.setBackgroundDrawable(null);
		}
		initializeNative();
	}

	@Override
	protected void onResume() {
		log.verbose("onResume");
		super.onResume();
		// The engine resumes after the platform resume, and onPause pauses it before the platform
		// pause, so the engine's active period is nested inside the activity's.
		Native.handleResume();
	}

	@Override
	protected void onPause() {
		log.verbose("onPause");
		Native.handlePause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		log.verbose("onDestroy");
	    // Drops the callback and queue target handed over in initializeNative, so Native no longer
	    // holds this activity or its view after destruction.
	    Native.setGameCallback(null);
		Native.setQueueAction(null);
		super.onDestroy();
	}

	/**
	 * Acts only if the field accepts focus. The listener is detached before the text is cleared so
	 * the reset to empty is not reported as input, then reattached so later typing is reported.
	 */
	protected void showKeyboard() {
		if(this.textField.requestFocus()) {
			this.textField.removeTextChangedListener(this.textChangedListener);
			this.textField.setText("");
			this.textField.addTextChangedListener(this.textChangedListener);
			final InputMethodManager imm = (InputMethodManager) this.view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this.textField, 0);
		}
	}
	
	/**
	 * Unlike showKeyboard, this does not reattach the listener, so edits to the field go
	 * unreported until the next showKeyboard.
	 */
	protected void hideKeyboard() {
		this.textField.removeTextChangedListener(this.textChangedListener);
		this.textField.setText("");
		final InputMethodManager imm = (InputMethodManager) this.view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.textField.getWindowToken(), 0);
	}

	/**
	 * Fetches the marketing XML off the UI thread, then parses it on the UI thread in
	 * onPostExecute and hands the values to the engine. Any failure while connecting or reading
	 * yields null, and a null result skips parsing entirely.
	 */
	private class DownloadMarketingXmlTask extends AsyncTask<String, Integer, String> {
		private final Logger log = new Logger(DownloadMarketingXmlTask.class.getSimpleName());

		@Override
		protected String doInBackground(final String... params) {
			try {
				final URL url = new URL(params[0]);
				final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				final InputStream inStream = urlConnection.getInputStream();
				try {
					final BufferedReader r = new BufferedReader(new InputStreamReader(inStream));
					final StringBuilder builder = new StringBuilder();
					// readLine strips line endings and nothing adds them back, so the returned
					// string is the whole body with its newlines removed.
					for (String line = r.readLine(); line != null; line = r.readLine()) {
						builder.append(line);
					}
					return builder.toString();
				} catch (final Exception e) {
					// After this warning, the finally block still closes the stream and
					// disconnects, and the method falls through to return null.
					this.log.warning(String.format("doInBackground: %s", e.toString()));
				} finally {
					inStream.close();
					urlConnection.disconnect();
				}
			} catch (final Exception e) {
				this.log.warning(String.format("doInBackground: %s", e.toString()));
			}
			return null;
		}

		@SuppressWarnings("boxing")
		@Override
		protected void onPostExecute(final String result) {
			if (result != null) {
				this.log.debug(result);
				try {
					String updateDate;
					boolean isNew;
					String firstGame;
					String message;
					String inappType;
					int inappDiscount;
					boolean inappTrial;
					String buySupport;
					
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					parser.setInput(new StringReader(result));
					
					int eventType = parser.getEventType();
					// Events before the root are skipped. The first START_TAG must be MoreGames,
					// or parsing stops without notifying the engine. After handleCheckMarketing,
					// the loop ends at the next END_TAG, which for an empty root such as
					// <MoreGames .../> is its own end; a child START_TAG instead fails the name
					// check and returns.
					while (eventType != XmlPullParser.END_TAG) {
					    switch (eventType) {
						    case XmlPullParser.START_TAG:
						        final String tagName = parser.getName();
						        if (!tagName.equals("MoreGames")) {
						        	return;
						        }
								String attrib;

								attrib = parser.getAttributeValue(null, "updatedate");
								// updatedate is the only attribute whose absence or emptiness
								// aborts parsing; first and message fall back to empty strings,
								// and new is true only for the exact value yes.
								if (attrib == null || attrib.equals("")) {
									this.log.error("onPostExecute: attribute updatedate is invalid");
									return;
								}
								updateDate = attrib;
								
								attrib = parser.getAttributeValue(null, "new");
								isNew = attrib != null && attrib.equals("yes");


								attrib = parser.getAttributeValue(null, "first");
								if (attrib == null || attrib.equals("")) {
									this.log.error("onPostExecute: attribute first is invalid");
									attrib = "";
								}
								firstGame = attrib;

								attrib = parser.getAttributeValue(null, "message");
								if (attrib == null || attrib.equals("")) {
									this.log.error("onPostExecute: attribute message is invalid");
									attrib = "";
								}
								message = attrib;

								// Defaults used when inapp is missing or has any value other than
								// discount: type purchase, no discount and no trial.
								inappType = "purchase";
								inappDiscount = 0;
								inappTrial = false;

								attrib = parser.getAttributeValue(null, "inapp");
								if (attrib == null) {
									this.log.warning("onPostExecute: attribute inapp is null");
								} else if (attrib.equals("discount")) {
									inappType = attrib;
										
									attrib = parser.getAttributeValue(null, "discount");
									if (attrib == null) {
										this.log.error("onPostExecute: attribute discount is invalid");
										return;
									}
									// Only 30, 50 and 75 are accepted; 0 and any other value leave
									// inappDiscount at 0, with a warning for the latter. For
									// example, discount=40 logs a warning and passes 0.
									if (attrib.equals("30")) {
										inappDiscount = 30;
									} else if (attrib.equals("50")) {
										inappDiscount = 50;
									} else if (attrib.equals("75")) {
										inappDiscount = 75;
									} else if (!attrib.equals("0")) {
										this.log.warning(String.format("onPostExecute: attribute discount=%s is invalid", attrib));
									}
								}
								
								attrib = parser.getAttributeValue(null, "trial");
								if (attrib == null) {
									this.log.warning("onPostExecute: attribute trial is null");
								} else if (attrib.equals("yes")) {
									inappTrial = true;
								}
								
								// A non-empty url overrides constants.urlMpg for later
								// showMoreSylarixGames calls, through the same preferences file
								// read there; an empty or missing url leaves any earlier stored
								// value in place.
								attrib = parser.getAttributeValue(null, "url");
								if (attrib != null && !attrib.equals("")) {
									final SharedPreferences prefs = getSharedPreferences((String) null, MODE_PRIVATE);
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putString(KEY_URL_MPG, attrib);
									editor.commit();
								}

								// Not read from the XML; the engine always receives off here.
								buySupport = "off";

								Native.handleCheckMarketing(updateDate, isNew, firstGame, message, inappType, inappDiscount, inappTrial, buySupport);
						        break;
						}
					    eventType = parser.next();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					this.log.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Does nothing when offline or when no marketing URL is configured, and in that case the
	 * engine gets no handleCheckMarketing call.
	 */
	protected void downloadMarketingXml() {
		if (Util.isNetworkConnected(this) && Util.checkNotEmpty(constants.urlMarketingXml)) {
		    new DownloadMarketingXmlTask().execute(constants.urlMarketingXml);
		}
	}

	/**
	 * type 2 selects sequel2Intents and type 1 selects sequelIntents; any other value, or an empty
	 * array, opens nothing. Intents are tried in order: the first that starts ends the loop, and
	 * an ActivityNotFoundException moves on to the next. A data URL with the store prefix checked
	 * below opens in StoreNookActivity instead of being started directly.
	 */
	protected void browseSequel(final int type) {
		Intent[] intents = null;
		try {
			if (type == 2) {
				if (Util.checkNotEmpty(constants.sequel2Intents)) {
					intents = constants.sequel2Intents;
				}
			} else if (type == 1) {
				if (Util.checkNotEmpty(constants.sequelIntents)) {
					intents = constants.sequelIntents;
				}
			}
		} catch (final Exception e) {
			//empty
		}
		if (intents != null) {
			for (final Intent intent : intents) {
				try {
					final Uri uriStore = intent.getData();
					if (uriStore != null) {
						final String url = uriStore.toString();
						if (url.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
							startActivity(new Intent(this, StoreNookActivity.class).putExtra("urlStore", url));
							return;
						}
					}
					startActivity(intent);
					return;
				} catch (final ActivityNotFoundException e) {
					log.warning(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Follows the same try-in-order rule as browseSequel over storeIntents; if none can be
	 * started, the only effect is the logged warnings.
	 */
	protected void browseStore() {
		if (Util.checkNotEmpty(constants.storeIntents)) {
			for (final Intent intent : constants.storeIntents) {
				try {
					final Uri uriStore = intent.getData();
					if (uriStore != null) {
						final String url = uriStore.toString();
						if (url.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
							startActivity(new Intent(this, StoreNookActivity.class).putExtra("urlStore", url));
							return;
						}
					}
					startActivity(intent);
					return;
				} catch (final ActivityNotFoundException e) {
					log.warning(e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds an email send intent and shows a chooser. The recipient is added only when non-empty,
	 * the subject and text only when non-null, and the text is rendered from HTML. Returns true
	 * once the chooser has started, which does not mean a message was sent, and false with a toast
	 * when nothing handles it.
	 */
	private boolean sendLetter(final String recipient, final String subject, final String text) {
	    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    if (recipient != null && !recipient.equals("")) {
	        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
	    }
	    if (subject != null) {
	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    }
	    if (text != null) {
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
	    }
	    intent.setType("message/rfc822");
	    try {
	        startActivity(Intent.createChooser(intent, getText(R.string.title_chooser_email_client)));
	        return true;
	    } catch (final android.content.ActivityNotFoundException ex) {
	        Toast.makeText(this, getText(R.string.text_no_email_client), Toast.LENGTH_SHORT).show();
	        return false;
	    }
	}
	
	/**
	 * Requires both a recipient and an application name. The body template gets the application
	 * name and Util.getLocaleLanguageCode(), and the engine is told only when sendLetter returns
	 * true.
	 */
	protected void sendSylarixNewsLetter() {
		if (Util.checkNotEmpty(constants.recipientSylarixNewsLetter) && Util.checkNotEmpty(constants.applicationName)) {
			if (sendLetter(
					constants.recipientSylarixNewsLetter,
					getString(R.string.letter_sylarix_news_subject),
					String.format(
							getString(R.string.letter_sylarix_news_text),
							constants.applicationName,
							Util.getLocaleLanguageCode()
					)
			)) {
				Native.handleSylarixNewsLetterSended();
			}
		}
	}
	
	/**
	 * Uses the first store intent's data URI that is non-null as the link in the body, and sends
	 * nothing if none has one. No recipient is set, and unlike the other letters, the engine is
	 * not told the result.
	 */
	protected void sendTellFriendLetter() {
		if (Util.checkNotEmpty(constants.applicationName) && Util.checkNotEmpty(constants.storeIntents)) {
			Uri uriStore = null;
			for (final Intent intent : constants.storeIntents) {
				uriStore = intent.getData();
				if (uriStore != null) {
					break;
				}
			}
			if (Util.check(uriStore != null)) {
			    sendLetter("",
			            String.format(
			            		getString(R.string.letter_tell_friend_subject),
			                    constants.applicationName
			            ),
			            String.format(
			            		getString(R.string.letter_tell_friend_text),
			                    constants.applicationName,
			                    uriStore
			            )
			    );
			}
		}
	}
	
	/**
	 * Follows the same pattern as sendSylarixNewsLetter, using the free-levels recipient and
	 * templates and reporting through handleMoreFreeLevelsLetterSended.
	 */
	protected void sendMoreFreeLevelsLetter() {
		if (Util.checkNotEmpty(constants.recipientMoreFreeLevelsLetter) && Util.checkNotEmpty(constants.applicationName)) {
			if (sendLetter(
					constants.recipientMoreFreeLevelsLetter,
					getString(R.string.letter_free_levels_subject),
					String.format(
							getString(R.string.letter_free_levels_text),
							constants.applicationName,
							Util.getLocaleLanguageCode()
					)
			)) {
				Native.handleMoreFreeLevelsLetterSended();
			}
		}
	}
	
	/**
	 * A stored URL from the marketing XML takes precedence, and constants.urlMpg is only the
	 * default. The result comes back through onActivityResult under REQUEST_MPG_ACTIVITY.
	 */
	protected void showMoreSylarixGames() {
		final String urlMpg = getSharedPreferences((String) null, MODE_PRIVATE).getString(KEY_URL_MPG, constants.urlMpg);
		if (Util.checkNotEmpty(urlMpg)) {
			final Intent intent = new Intent(this, SylarixMPGActivity.class);
			intent.putExtra(
					"ExtraUrl",
					urlMpg
			);
			// The sign-up extra is a three-element array of recipient, subject and formatted body.
			// Its body passes the packed int from getLanguageCode() as the language argument,
			// whereas the letter methods pass Util.getLocaleLanguageCode().
			intent.putExtra(
					"ExtraSignUp",
					new String[] {
							constants.recipientSylarixNewsLetter,
							getString(R.string.letter_sylarix_news_subject),
							String.format(
									getString(R.string.letter_sylarix_news_text),
									constants.applicationName,
									getLanguageCode()
							)
					}
			);
			startActivityForResult(intent, REQUEST_MPG_ACTIVITY);
		}
	}
	
	// packs the first two letters of the language code into an int
	private static int getLanguageCode() {
	    // Each of up to two chars is shifted in from the right. For en, e (101) gives 101; then
	    // 101 << 8 = 25856, OR n (110), gives 25966. A one-letter code yields just its char value,
	    // and an empty code yields 0.
	    final String language = Locale.getDefault().getLanguage();
	    int byteLv = 0;
	    for(int i=0; i<Math.min(2, language.length()); i++) {
	        byteLv<<=8;
	        byteLv|=language.charAt(i);
	    }
	    return byteLv;
	}

	/**
	 * Called once from initializeNative; a subclass can override it to supply its own
	 * GameCallback, such as one extending BaseGameCallback.
	 */
	public Native.GameCallback createGameCallback() {
		return new BaseGameCallback();
	}
	
	/**
	 * Translates engine requests into activity actions, mostly by delegating to the GameActivity
	 * methods above; queue is how the engine gets a Runnable run on the UI thread.
	 */
	public class BaseGameCallback implements Native.GameCallback {
		
		@Override
		public void queue(final Runnable callback) {
			GameActivity.this.runOnUiThread(callback);
		}
		
		@Override
		public void onRelease() {
			// Reports RESULT_OK with an empty intent to the starter of this activity, then closes
			// it.
			final Intent parentIntent = new Intent();
			GameActivity.this.setResult(RESULT_OK, parentIntent);
			GameActivity.this.finish();
		}

		@Override
		public void onMatchWin() {
			//empty
		}

		@Override
		public void onPlayIntro() {
			log.verbose("startActivityForResult onPlayIntro");
			// The engine is told first, then IntroActivity is launched; onActivityResult calls
			// handleIntroFinished for REQUEST_INTRO_ACTIVITY whatever its result code.
			Native.nativeStartIntro();
			startActivityForResult(new Intent(GameActivity.this, IntroActivity.class), REQUEST_INTRO_ACTIVITY);
		}

		@Override
		public void onShowKeyboard() {
			showKeyboard();
		}

		@Override
		public void onHideKeyboard() {
			hideKeyboard();
		}

		@Override
		public void onMainMenuShowed() {
			// Clears the startup background; onDownloadMarketingXml does the same before fetching.
			GameActivity.this.view.setBackgroundDrawable(null);
		}

		@Override
		public void onDownloadMarketingXml() {
			GameActivity.this.view.setBackgroundDrawable(null);
			downloadMarketingXml();
		}

		@Override
		public void onBrowseFacebook() {
			Intent intent;
			try {
				// check if facebook is installed
				GameActivity.this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_FACEBOOK_CLIENT));
				// The new-task flag is added only for the app link; the web intent is started
				// without it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (final Exception e) {
				// if not - get application page in browser
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_FACEBOOK));
			}
			GameActivity.this.startActivity(intent);
		}

		@Override
		public void onBrowseTwitter() {
			Intent intent;
			try {
				// check if twitter is installed
				GameActivity.this.getPackageManager().getPackageInfo("com.twitter.android", 0);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_TWITTER_CLIENT));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (final Exception e) {
				// if not - get application page in browser
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_TWITTER));
			}
			GameActivity.this.startActivity(intent);

		}

		@Override
		public void onRequestPurchase() {
			//empty
		}

		@Override
		public void onBrowseSequel(final int type) {
			browseSequel(type);
		}
		
		@Override
		public void onBrowseStore() {
			browseStore();
		}

		@Override
		public void onSendSylarixNewsLetter() {
			sendSylarixNewsLetter();
			
		}

		@Override
		public void onSendTellFriendLetter() {
			sendTellFriendLetter();			
		}

		@Override
		public void onSendMoreFreeLevelsLetter() {
			sendMoreFreeLevelsLetter();			
		}

		@Override
		public void onShowMoreSylarixGames() {
			showMoreSylarixGames();
		}

		@Override
		public void onShowRateThisGameNotification(final String msg, final String btnYesText, final String btnNoText, final String btnLaterText) {
			showRateThisGameNotification(msg, btnYesText, btnNoText, btnLaterText);
		}
		
		@Override
		public void onWindowRestore() {
			log.debug("common onWindowRestore");			
		}
		
	}

	/**
	 * Launch configuration passed to the activity as a parcel. Its fields are written and read in
	 * one fixed order, so any new field must go at the same position in both writeToParcel and the
	 * Parcel constructor, or every later field will be read misaligned.
	 */
	public static class Constants implements Parcelable {
		
		public final String applicationName;
		public final String dataPath;
		public final String recipientSylarixNewsLetter;
		public final String recipientMoreFreeLevelsLetter;
		public final String urlMarketingXml;
		public final String urlMpg;
		public final Intent[] sequelIntents;
		public final Intent[] storeIntents;
		public final ResourcePackage[] resourcePackages;
		public final Intent[] sequel2Intents;
		
		public Constants(
				final String applicationName,
				final String dataPath,
				final String recipientSylarixNewsLetter,
				final String recipientMoreFreeLevelsLetter,
				final String urlMarketingXml,
				final String urlMpg,
				final Intent[] sequelIntents,
				final Intent[] storeIntents,
				final ResourcePackage[] resourcePackages,
				final Intent[] sequel2Intents) {
			this.applicationName = applicationName;
			this.dataPath = dataPath;
			this.recipientSylarixNewsLetter = recipientSylarixNewsLetter;
			this.recipientMoreFreeLevelsLetter = recipientMoreFreeLevelsLetter;
			this.urlMarketingXml = urlMarketingXml;
			this.urlMpg = urlMpg;
			this.sequelIntents = sequelIntents;
			this.storeIntents = storeIntents;
			this.resourcePackages = resourcePackages;
			this.sequel2Intents = sequel2Intents;
		}
		
		private Constants(final Parcel in) {
			this.applicationName = in.readString();
			this.dataPath = in.readString();
			this.recipientSylarixNewsLetter = in.readString();
			this.recipientMoreFreeLevelsLetter = in.readString();
			this.urlMarketingXml = in.readString();
			this.urlMpg = in.readString();
			// Each typed array is rebuilt with its element type's CREATOR, matching
			// writeTypedArray on the write side.
			this.sequelIntents = in.createTypedArray(Intent.CREATOR);
			this.storeIntents = in.createTypedArray(Intent.CREATOR);
			this.resourcePackages = in.createTypedArray(ResourcePackage.CREATOR);
			this.sequel2Intents = in.createTypedArray(Intent.CREATOR);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeString(this.applicationName);
			out.writeString(this.dataPath);
			out.writeString(this.recipientSylarixNewsLetter);
			out.writeString(this.recipientMoreFreeLevelsLetter);
			out.writeString(this.urlMarketingXml);
			out.writeString(this.urlMpg);
			out.writeTypedArray(this.sequelIntents, flags);
			out.writeTypedArray(this.storeIntents, flags);
			out.writeTypedArray(this.resourcePackages, flags);
			out.writeTypedArray(this.sequel2Intents, flags);
		}

		public static final Parcelable.Creator<Constants> CREATOR = new Parcelable.Creator<Constants>() {

			@Override
			public Constants createFromParcel(final Parcel source) {
				return new Constants(source);
			}

			@Override
			public Constants[] newArray(final int size) {
				return new Constants[size];
			}
		};

		/**
		 * A path and prefix pair; initializeNative treats the first as the primary package and the
		 * second as the patch. Its two strings also keep a matched write and read order.
		 */
		public static class ResourcePackage implements Parcelable {
			public final String path;
			public final String prefix;
			
			public ResourcePackage(
					final String path,
					final String prefix
					) {
				this.path = path;
				this.prefix = prefix;
			}
			
			private ResourcePackage(final Parcel in) {
				this.path = in.readString();
				this.prefix = in.readString();
			}
			
			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(final Parcel out, final int flags) {
				out.writeString(this.path);
				out.writeString(this.prefix);
			}

			public static final Parcelable.Creator<ResourcePackage> CREATOR = new Parcelable.Creator<ResourcePackage>() {

				@Override
				public ResourcePackage createFromParcel(final Parcel source) {
					return new ResourcePackage(source);
				}

				@Override
				public ResourcePackage[] newArray(final int size) {
					return new ResourcePackage[size];
				}
			};
		}
	}
		
	/**
	 * The MPG result reaches the engine only on RESULT_OK, while the intro finish is reported for
	 * any result, including a cancel. Other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		log.verbose(String.format("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		switch (requestCode) {
		case REQUEST_MPG_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Native.handleMpgPageOpened();		
			}
			break;
		case REQUEST_INTRO_ACTIVITY:
			Native.handleIntroFinished();
			break;
		}
	}
	
	/**
	 * shows a dialog asking the user to rate the game
	 */
    protected void showRateThisGameNotification(final String msg, final String btnYesText, final String btnNoText, final String btnLaterText) {
	    // The dialog cannot be cancelled, so the answer comes from one of its three buttons: yes
	    // opens the store and then reports true, no reports true, and later reports false to
	    // handleRateThisGameCanceled. The title is a custom centered text view showing the
	    // application name.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	    final TextView messageTitle = new TextView(this);
	    messageTitle.setGravity(Gravity.CENTER);
	    messageTitle.setText(getConstants().applicationName);
	    messageTitle.setPadding(10, 10, 10, 10);
	    messageTitle.setTextSize(23);
	
	    builder.setMessage(msg).setCustomTitle(messageTitle).setCancelable(false)
	            .setPositiveButton(btnYesText, new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                	browseStore();
	                	Native.handleRateThisGameCanceled(true);
	                }
	            }).setNeutralButton(btnLaterText, new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                	Native.handleRateThisGameCanceled(false);
	                }
	            }).setNegativeButton(btnNoText, new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                	Native.handleRateThisGameCanceled(true);
	                }
	            });
	
	    final AlertDialog alert = builder.show();
	
	    // The message view is looked up only after show(), and the centering is applied to it at
	    // that point.
	    final TextView textView = (TextView) alert.findViewById(android.R.id.message);
	    textView.setGravity(Gravity.CENTER);
	}

}
