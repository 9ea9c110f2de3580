/*
 * Checks the engine's lifecycle as the game drives it. A started game must have recorded one
 * initialise call, with the data path, the source path and the assets prefix, followed by a
 * resume. A pause and then a resume must record pause and resume, and after them a resize to the
 * 800 by 480 surface and a render.
 */
package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertTrue;

import com.sylarix.utility.Directory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameLifecycleTest {

	@Before
	public void reset() throws Exception {
		Host.reset();
	}

	@Test
	public void engineIsInitialisedOnceResumedWithFocusAndContextThenPausedAndResumed() throws Exception {
		ActivityController<GameActivity> game = Host.startGame();
		String dataPath = Directory.getDataPath(RuntimeEnvironment.getApplication());
		String sourcePath = Directory.getSourcePath(RuntimeEnvironment.getApplication());
		assertTrue(Host.record(), Host.record().contains("nativeInitialize(" + dataPath + ", " + sourcePath
				+ ", assets/, null, null)\nnativeResume()\n"));
		game.pause();
		Host.await("nativePause()");
		game.resume();
		assertTrue(Host.await("nativePause()\nnativeResume()").contains("nativeResize(800, 480)\nnativeRender()"));
	}
}
