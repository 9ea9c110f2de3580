/*
 * Checks the launcher's two steps. It looks at the list intent's extras, then at the game intent
 * built once the list returns RESULT_OK. The launcher must finish when the game returns, or when
 * the list is cancelled, and must start nothing after a cancel.
 */
package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylarix.shellview.MainActivity;
import com.sylarix.utility.Directory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listThenGameOnOkAndTheEndOnCanceledOrWhenTheGameEnds() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		Intent list = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(GameActivity.class.getName(), list.getStringExtra("gameActivity"));
		assertEquals(launcher.getFilesDir().getAbsolutePath() + "/", list.getStringExtra("filesDirectory"));
		assertEquals("gameslist.xml", list.getStringExtra("xmlFileName"));
		assertEquals("Spooky Game", list.getStringExtra("localGameName"));
		assertEquals(MainActivity.MODE_GPLAY, list.getStringExtra(MainActivity.EXTRA_MODE));

		shadow.receiveResult(list, Activity.RESULT_OK, null);
		Intent game = shadow.getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// Spot-checks the Constants parcel: the name, the data and source paths, the marketing
		// link from resources, the store pair led by its app-store URI, and the second sequel's
		// two-entry pair.
		GameActivity.Constants constants = game.getParcelableExtra(GameActivity.EXTRA_CONSTANTS);
		assertEquals("Spooky Game", constants.applicationName);
		assertEquals(Directory.getDataPath(launcher), constants.dataPath);
		assertEquals("http://marketing.example.com/spooky/marketing.xml", constants.urlMarketingXml);
		assertEquals(Directory.getSourcePath(launcher), constants.resourcePackages[0].path);
		assertEquals("market://details?id=com.sylarix.fishdom.spooky", constants.storeIntents[0].getDataString());
		assertEquals(2, constants.sequel2Intents.length);
		// The launcher stays alive while the game runs. The game's return, even with RESULT_OK,
		// then ends it.
		assertFalse(launcher.isFinishing());

		shadow.receiveResult(game, Activity.RESULT_OK, null);
		assertTrue(launcher.isFinishing());

		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// A second launcher whose list is cancelled finishes without starting the game.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
	}
}
