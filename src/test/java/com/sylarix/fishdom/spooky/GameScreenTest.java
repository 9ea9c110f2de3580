/*
 * Plays the engine's part against a running game by calling Native's methods through Host.engine.
 * It checks both sides: the intents, dialogs, toasts and views the game shows, and the calls the
 * engine writes to its record. Each test starts from a reset Native state and a game that is
 * started, focused and drawn once.
 */
package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	GameActivity game;

	@Before
	public void start() throws Exception {
		Host.reset();
		game = Host.startGame().get();
		// The record is emptied after start-up, so the initialise, resume, resize and render calls
		// don't spoil the exact assertEquals comparisons.
		Host.clear();
	}

	/**
	 * Each call takes one started intent off the queue. Repeated calls therefore see successive
	 * launches, and null once none are left.
	 */
	Intent started() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void portraitSizeIsRefusedAndStopsRendering() throws Exception {
		GLSurfaceView.Renderer renderer = Host.renderer(game);
		// This surface is taller than it is wide. The frame drawn after it reaches the engine as
		// nothing, and only the re-created surface shows, as a graphics reinitialise.
		renderer.onSurfaceChanged(Host.GL, 480, 800);
		renderer.onDrawFrame(Host.GL);
		renderer.onSurfaceCreated(Host.GL, null);
		assertEquals("nativeReinitializeGraphicsResources()\n", Host.record());
	}

	@Test
	public void touchesKeysAndTextReachTheEngine() throws Exception {
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[0].id = 3; ids[1].id = 5; at[0].x = 30; at[0].y = 40; at[1].x = 50; at[1].y = 60;
		// The move is reported once per pointer, for ids 3 and 5 with action 2, ACTION_MOVE. The
		// first down was pointer 0 with action 0.
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Index 1 in the action's pointer bits marks id 5 as the pointer that went up. It reaches
		// the engine as action 6, ACTION_POINTER_UP.
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		for (int key : new int[] { KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK }) {
			game.view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		Host.await("nativeTouch(0, 0, 10, 20)\nnativeTouch(3, 2, 30, 40)\nnativeTouch(5, 2, 50, 60)\nnativeTouch(5, 6, 50, 60)\n"
				+ "nativeDeletePressed()\nnativeEnterPressed()\nnativeBackPressed()");

		TextView field = game.findViewById(R.id.game_text_field);
		// Show-keyboard gives the text field focus. Appending "ab" sends key codes 97 and 98,
		// cutting the text back to "a" sends one delete, and GO sends enter. After hide-keyboard
		// nothing is sent.
		Host.engine("onShowKeyboard");
		assertTrue(field.hasFocus());
		field.append("ab");
		field.setText("a");
		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		Host.await("nativeKeyPressed(97)\nnativeKeyPressed(98)\nnativeDeletePressed()\nnativeEnterPressed()");
		Host.engine("onHideKeyboard");
		field.append("c");
		Host.assertNo("nativeKeyPressed(99)");
	}

	@Test
	public void introPlaysAndClosesOnTouchOrItsEnd() throws Exception {
		Host.engine("onPlayIntro");
		Intent intent = started();
		assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
		// The intro runs twice, closed once by a touch and once by the video's completion. Each
		// close must finish the activity.
		for (int end = 0; end < 2; end++) {
			IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
			VideoView video = intro.findViewById(R.id.view_intro);
			assertEquals("android.resource://com.sylarix.fishdom.spooky/" + R.raw.intro, shadowOf(video).getVideoURIString());
			// The pre-draw pass must scale the left side image so that its vertical scale equals
			// the view's height over the drawable's height.
			intro.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
			ImageView left = intro.findViewById(R.id.view_intro_widescreen_left);
			float[] matrix = new float[9];
			left.getImageMatrix().getValues(matrix);
			assertEquals(left.getHeight() / (float) left.getDrawable().getIntrinsicHeight(), matrix[Matrix.MSCALE_Y], 0.001);
			if (end == 0) {
				intro.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			} else {
				shadowOf(video).getOnCompletionListener().onCompletion(null);
			}
			assertTrue(intro.isFinishing());
		}
		// The record holds three starts and two stops, one start more than the two intro
		// activities built.
		assertEquals("nativeStartIntro()\nnativeStartIntro()\nnativeStopIntro()\nnativeStartIntro()\nnativeStopIntro()\n", Host.record());
		// The engine hears that the intro finished only once the game receives the intro's result,
		// here RESULT_CANCELED.
		shadowOf(game).receiveResult(intent, Activity.RESULT_CANCELED, null);
		Host.await("nativeIntroFinished()");
	}

	@Test
	public void lettersGoToTheMailChooserOrGiveAToast() throws Exception {
		// Each row gives the engine call, the expected recipient (none for the friend letter), the
		// subject, and a text the body must contain.
		String[][] letters = { { "onSendSylarixNewsLetter", "news@mail.example", "Sign me up for the news", "nativeSylarixNewsNewsletterSended()" },
				{ "onSendTellFriendLetter", null, "Try Spooky Game", "market://details?id=com.sylarix.fishdom.spooky" },
				{ "onSendMoreFreeLevelsLetter", "levels@mail.example", "More free levels, please", "nativeMoreFreeLevelsNewsletterSended()" } };
		for (String[] letter : letters) {
			Host.engine(letter[0]);
			Intent chooser = started();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("message/rfc822", mail.getType());
			String[] to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
			assertEquals(letter[1], to == null ? null : to[0]);
			assertEquals(letter[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
			String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			assertTrue(text, text.contains("Spooky Game") && (text.contains(letter[3]) || text.contains("language: 25966")));
		}
		Host.await("nativeSylarixNewsNewsletterSended()\nnativeMoreFreeLevelsNewsletterSended()");

		Host.clear();
		// With activity checks on and no mail app present, the chooser finds no app. A toast is
		// shown instead, and no letter is reported as sent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.engine("onSendSylarixNewsLetter");
		assertEquals("No mail client is installed.", ShadowToast.getTextOfLatestToast());
		Host.assertNo("Sended");
	}

	@Test
	public void storeAndSequelsOpenTheFirstLinkThatAnAppTakes() throws Exception {
		// Activity checks are off at first, so every app-store URI opens. After onlyBrowser only
		// http and https links find an app, so each falls back to its web page.
		String[] calls = { "onBrowseStore", "onBrowseSequel", "onBrowseSequel" };
		// onBrowseSequel takes 1 or 2 to pick the first or the second sequel's links.
		Object[][] args = { {}, { 1 }, { 2 } };
		String[] pages = { "spooky", "sequel", "sequel2" };
		for (int i = 0; i < 3; i++) {
			Host.engine(calls[i], args[i]);
			assertEquals("market://details?id=com." + (i == 0 ? "sylarix.fishdom." : "example.") + pages[i], started().getDataString());
		}
		Host.onlyBrowser();
		for (int i = 0; i < 3; i++) {
			Host.engine(calls[i], args[i]);
			assertEquals("https://play.google.com/store/apps/details?id=com." + (i == 0 ? "sylarix.fishdom." : "example.") + pages[i],
					started().getDataString());
		}
	}

	@Test
	public void nookStoreLinkGoesThroughStoreNookActivity() throws Exception {
		Intent nook = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.barnesandnoble.com/w/?ean=2940000000009"));
		GameActivity.Constants given = game.getConstants();
		Host.reset();
		// A new game is started whose only store entry is a web link with a number after its last
		// '='. Its letters, marketing and sequel fields are nulled.
		game = Host.startGame(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra(GameActivity.EXTRA_CONSTANTS,
				new GameActivity.Constants(given.applicationName, given.dataPath, null, null, null, null, null,
						new Intent[] { nook }, given.resourcePackages, null))).get();
		Host.engine("onBrowseStore");
		Intent store = started();
		assertEquals(StoreNookActivity.class.getName(), store.getComponent().getClassName());
		// At first the shop's details intent is taken and carries the digits after the '='. With
		// only a browser present, that intent finds no app and the link itself is opened without
		// the extra. Both ways finish the activity.
		for (int noApp = 0; noApp < 2; noApp++) {
			if (noApp == 1) Host.onlyBrowser();
			StoreNookActivity activity = Robolectric.buildActivity(StoreNookActivity.class, store).setup().get();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(noApp == 0 ? "com.bn.sdk.shop.details" : Intent.ACTION_VIEW, opened.getAction());
			assertEquals(noApp == 0 ? "2940000000009" : null, opened.getStringExtra("product_details_ean"));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void rateThisGameDialogTellsTheEngineEachChoice() throws Exception {
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		// Each button is clicked on a fresh dialog. The positive button alone opens the store
		// page. The engine hears canceled as true for positive and negative, and false for
		// neutral.
		for (int button : buttons) {
			Host.engine("showRateThisGameNotification", "Rate it?", "Yes", "No", "Later");
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Rate it?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			dialog.getButton(button).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals("market://details?id=com.sylarix.fishdom.spooky", started().getDataString());
		assertNull(started());
		Host.await("nativeRateThisGameCanceled(true)\nnativeRateThisGameCanceled(false)\nnativeRateThisGameCanceled(true)");
	}

	@Test
	public void facebookAndTwitterOpenTheAppWhenInstalledElseThePage() throws Exception {
		// With neither app installed the web URIs open. Once both packages are installed, the
		// client URIs open instead.
		Host.engine("onBrowseFacebook");
		assertEquals(GameActivity.URI_FACEBOOK, started().getDataString());
		Host.engine("onBrowseTwitter");
		assertEquals(GameActivity.URI_TWITTER, started().getDataString());
		for (String app : new String[] { "com.facebook.katana", "com.twitter.android" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(game.getPackageManager()).installPackage(info);
		}
		Host.engine("onBrowseFacebook");
		assertEquals(GameActivity.URI_FACEBOOK_CLIENT, started().getDataString());
		Host.engine("onBrowseTwitter");
		assertEquals(GameActivity.URI_TWITTER_CLIENT, started().getDataString());
	}

	@Test
	public void releaseEndsTheGameAndLaterCallsAreDropped() throws Exception {
		// The background stays until the main menu shows. Release finishes the game with
		// RESULT_OK, and after that engine calls and a back press start nothing and record no
		// native call.
		assertEquals("en", Host.engine("getLocaleLanguage"));
		assertNotNull(game.view.getBackground());
		Host.engine("onMainMenuShowed");
		assertNull(game.view.getBackground());
		Host.engine("onRelease");
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		Host.engine("onPlayIntro");
		Native.handleBackPressed();
		assertNull(started());
		Host.assertNo("native");
	}

	@Test
	public void purchaseIsAnsweredUnpaidByTheBillingStandIn() throws Exception {
		Host.engine("onPurchase");
		// A purchase is answered with false.
		Host.await("nativeCheckPurchasing(false)");
	}
}
