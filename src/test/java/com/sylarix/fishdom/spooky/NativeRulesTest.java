/*
 * Checks the order rules of Native's handle methods against Host's record of engine calls. Before
 * each test Host is reset and Native gets a queue that runs each action on the spot and appends
 * "pause " or "resume " to a shared builder, so a test can compare both engine calls and queue
 * notices as strings. The tests show calls held until resume, window focus and a context have all
 * come, input dropped while not resumed, and calls made while paused sent on the next resume.
 */
package com.sylarix.fishdom.spooky;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native's state rules, with a queue that runs each action at once and notes pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {

	/**
	 * Written by the queue's pause and resume hooks in call order; JUnit builds a new test object
	 * per test, so it starts empty each time.
	 */
	final StringBuilder queue = new StringBuilder();

	@Before
	public void reset() throws Exception {
		// Runs before every test, so the empty-record checks below see only the current test's
		// calls.
		Host.reset();
		// Running each action at once puts a queued engine call into Host.record() before the
		// handle method returns, so no assertion has to wait.
		Native.setQueueAction(new Native.QueueAction() {
			public void queue(Runnable action) { action.run(); }
			public void pause() { queue.append("pause "); }
			public void resume() { queue.append("resume "); }
		});
	}

	/**
	 * The three conditions these tests treat as needed before held calls reach the engine.
	 */
	static void resumeWithFocusAndContext() {
		Native.handleResume();
		Native.handleWindowFocusChanged(true);
		Native.handleEglContextCreated();
	}

	@Test
	public void callsWaitForResumeWithFocusAndContextThenGoInOrder() throws Exception {
		Native.handleResume();
		// Intro finished comes before initialize and never shows up in the record, not even after
		// the context is created.
		Native.handleIntroFinished();
		assertEquals("", Host.record());
		Native.handleInitialize("/data", "/pkg.apk", "assets/", null, null);
		Native.handleResume();
		Native.handleCheckMarketing("2026", true, "first", "message", "purchase", 0, false, "off");
		Native.handleWindowFocusChanged(true);
		// Initialize, resume and the marketing check have all arrived, yet nothing is sent while
		// the context is missing.
		assertEquals("", Host.record());
		Native.handleEglContextCreated();
		// The context releases the held calls in arrival order; the resume given before initialize
		// leaves no trace.
		assertEquals("nativeInitialize(/data, /pkg.apk, assets/, null, null)\nnativeResume()\n"
				+ "nativeCheckMarketing(2026, true, first, message, purchase, 0, false, off)\n", Host.record());
		Native.handleResume();
		// The queue sees a single "resume ": none of the earlier resumes reached it.
		assertEquals("resume ", queue.toString());
	}

	@Test
	public void inputIsDroppedUnlessResumedAndOnlyPrintableKeysGo() throws Exception {
		Native.handleInitialize("/data", null, null, null, null);
		Native.handleTouch(0, 0, 1, 1);
		Native.handleKeyPressed('a');
		Native.handleBackPressed();
		resumeWithFocusAndContext();
		// Drops the initialize and resume from the record, so only key calls are left to compare.
		Host.clear();
		// Zero, a newline and U+FFFD are not sent; only 'z' reaches the engine, as its code 122.
		Native.handleKeyPressed(0);
		Native.handleKeyPressed('\n');
		Native.handleKeyPressed(0xFFFD);
		Native.handleKeyPressed('z');
		assertEquals("nativeKeyPressed(122)\n", Host.record());
	}

	@Test
	public void pauseIsSentOnlyAfterAResumeAndHoldsLaterCalls() throws Exception {
		Native.handleInitialize("/data", null, null, null, null);
		// A pause before any resume sends no nativePause.
		Native.handlePause();
		resumeWithFocusAndContext();
		Native.handlePause();
		// Calls made while paused are held: the record checked next still ends at nativePause.
		Native.handleRateThisGameCanceled(false);
		Native.handleCheckPurchasing(true);
		assertEquals("nativeInitialize(/data, null, null, null, null)\nnativeResume()\nnativePause()\n", Host.record());
		Native.handleResume();
		// The next resume sends the held calls first, in order, and nativeResume after them.
		assertEquals("nativeInitialize(/data, null, null, null, null)\nnativeResume()\nnativePause()\n"
				+ "nativeRateThisGameCanceled(false)\nnativeCheckPurchasing(true)\nnativeResume()\n", Host.record());
		assertEquals("pause resume pause resume ", queue.toString());
		// the game's screen is gone while resumed: a later pause has no queue to go to
		Native.setQueueAction(null);
		Native.handlePause();
	}

	@Test
	public void afterReleaseOnlyInitializeIsTaken() throws Exception {
		Native.handleInitialize("/data", null, null, null, null);
		resumeWithFocusAndContext();
		// After the "onRelease" event, the page, marketing and resume calls are not carried over:
		// once initialize is taken again, only it and the new resume reach the record.
		Host.engine("onRelease");
		Native.handleMpgPageOpened();
		Native.handleCheckMarketing("2026", false, "", "", "purchase", 0, false, "off");
		Native.handleResume();
		Host.clear();
		Native.handleInitialize("/again", null, null, null, null);
		Native.handleResume();
		assertEquals("nativeInitialize(/again, null, null, null, null)\nnativeResume()\n", Host.record());
	}
}
