package com.sylarix.fishdom.spooky;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylarix.shellview.GameItem;
import com.sylarix.shellview.Helpers;
import com.sylarix.shellview.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start as a user makes it, in Robolectric: the launcher shows the games list, its start
 * button starts the game, and the engine stand-in's record of calls is printed. Left out of the
 * test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Host.reset();
		// The launcher opens the games list first, not the game.
		ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		Intent listIntent = launcher.getNextStartedActivity();
		MainActivity list = Robolectric.buildActivity(MainActivity.class, listIntent).setup().get();
		// Runs the list's posted and delayed main-thread work before its views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		list.findViewById(com.sylarix.shellview.R.id.sv_banner).performClick();
		// The banner's link is matched against the parsed default list to name its game.
		String url = shadowOf(list).getNextStartedActivity().getDataString();
		for (GameItem item : Helpers.parseXML(list.getResources().getXml(com.sylarix.shellview.R.xml.defaultview))) {
			if (item.getType() == GameItem.ItemType.BANNER && item.getOnClickUrl().equals(url)) {
				System.out.println("Banner: " + item.getGameName() + " (opens " + url + ")");
			}
		}
		ViewGroup icons = list.findViewById(com.sylarix.shellview.R.id.sv_gameslist);
		for (int i = 0; i < icons.getChildCount(); i++) {
			TextView name = icons.getChildAt(i).findViewById(com.sylarix.shellview.R.id.sv_gamename);
			System.out.println("Icon: " + name.getText());
		}

		list.findViewById(com.sylarix.shellview.R.id.sv_button).performClick();
		// Robolectric does not pass a finished activity's result back on its own, so it is handed
		// to the launcher here.
		launcher.receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Host.startGame(launcher.getNextStartedActivity());
		System.out.println("Engine calls:\n" + Host.record());
	}
}
