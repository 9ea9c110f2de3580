/*
 * Runs the app's start as a chain of two child activities. onCreate opens the games list, passing
 * the game class name, the files directory, the list file name, the app name and the play mode as
 * extras. onActivityResult opens the game only when the list returns RESULT_OK, handing it one
 * Constants parcel of paths, letter recipients, marketing and store links. Every other result
 * finishes the launcher, and that includes the game's own return. So the app ends when either
 * child ends.
 */
package com.sylarix.fishdom.spooky;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylarix.shellview.MainActivity;
import com.sylarix.utility.Directory;

import java.io.File;

/**
 * The app's start: shows the games list, then the game once the list's start button is pressed.
 * It ends when the list is left with back, and when the game ends.
 */
public class LauncherActivity extends Activity {

	public static final String RECIPIENT_NEWS_LETTER = "news@mail.example";
	public static final String RECIPIENT_MORE_FREE_LEVELS_LETTER = "levels@mail.example";
	public static final String URL_MPG = "http://games.example.com/more/";
	public static final String URI_STORE = "market://details?id=com.sylarix.fishdom.spooky";
	public static final String URL_STORE = "https://play.google.com/store/apps/details?id=com.sylarix.fishdom.spooky";
	public static final String URI_SEQUEL = "market://details?id=com.example.sequel";
	public static final String URL_SEQUEL = "https://play.google.com/store/apps/details?id=com.example.sequel";
	public static final String URI_SEQUEL2 = "market://details?id=com.example.sequel2";
	public static final String URL_SEQUEL2 = "https://play.google.com/store/apps/details?id=com.example.sequel2";

	/**
	 * These request codes tell the list's return apart from the game's. Only the list's code
	 * paired with RESULT_OK leads on, so the game returning OK still ends the launcher.
	 */
	private static final int REQUEST_GAMES_LIST = 1;
	private static final int REQUEST_GAME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A separator is appended to the files directory, so the list receives a path that ends
		// with '/'.
		startActivityForResult(new Intent(this, MainActivity.class)
				.putExtra("gameActivity", GameActivity.class.getName())
				.putExtra("filesDirectory", getFilesDir().getAbsolutePath() + File.separator)
				.putExtra("xmlFileName", "gameslist.xml")
				.putExtra("localGameName", getString(R.string.app_name))
				.putExtra(MainActivity.EXTRA_MODE, MainActivity.MODE_GPLAY), REQUEST_GAMES_LIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GAMES_LIST && resultCode == RESULT_OK) {
			startActivityForResult(new Intent(this, GameActivity.class)
					.putExtra(GameActivity.EXTRA_CONSTANTS, new GameActivity.Constants(
							getString(R.string.app_name),
							Directory.getDataPath(this),
							RECIPIENT_NEWS_LETTER,
							RECIPIENT_MORE_FREE_LEVELS_LETTER,
							getString(R.string.url_marketing_xml),
							URL_MPG,
							views(URI_SEQUEL, URL_SEQUEL),
							views(URI_STORE, URL_STORE),
							new GameActivity.Constants.ResourcePackage[] {
									new GameActivity.Constants.ResourcePackage(Directory.getSourcePath(this), "assets/") },
							views(URI_SEQUEL2, URL_SEQUEL2))), REQUEST_GAME);
		} else {
			finish();
		}
	}

	/**
	 * Each pair holds the app-store URI first and its web page second. The store tests expect the
	 * web page to open when no app takes the first.
	 */
	private static Intent[] views(String appStoreUri, String webUrl) {
		return new Intent[] { new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUri)),
				new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)) };
	}
}
