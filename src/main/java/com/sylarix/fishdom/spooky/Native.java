/*
 * Bridges the Java side and the native game library in both directions. Calls from the app (the
 * handle* methods) are wrapped as Runnables. Each is passed to a QueueAction at once, or held in a
 * backlog until a state machine reaches RESUMED. That needs a resume request, an EGL context and
 * window focus all present, and the backlog is then flushed in order. Calls arriving from native
 * code (the private on* methods) are forwarded to GameCallback or PurchasingCallback through those
 * callbacks' own queue methods. All of this shares static state, so setQueueAction must come
 * before handleInitialize, and handleInitialize before calls into native code are accepted.
 */
package com.sylarix.fishdom.spooky;

import com.sylarix.utility.Logger;
import com.sylarix.utility.Util;

import java.util.ArrayList;

/**
 * Bridge between the Java side and the native game library.
 * <p>Calls into native code are queued through <tt>QueueAction</tt> and held back
 * until the game is resumed; native events are passed on to <tt>GameCallback</tt>
 * and <tt>PurchasingCallback</tt>.
 */
public class Native {

	private static final Logger log = new Logger(Native.class.getSimpleName());

	/**
	 * Lifecycle states. The usual path is RELEASED, then INITIALIZED on handleInitialize, then
	 * RESUMING on handleResume while the EGL context or focus is missing, then RESUMED once both
	 * are present, then PAUSED on handlePause, and back to RELEASED when onRelease is called.
	 */
	private static final int STATE_INITIALIZED = 0;
	private static final int STATE_RESUMING = 1;
	private static final int STATE_RESUMED = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_RELEASED = 4;

	static {
		// Runs once when the class is initialised, so both libraries are loaded before any native
		// method of this class can be invoked.
		System.loadLibrary("bass");
		System.loadLibrary("fishdom");
	}

	private Native() { }

	/**
	 * Wraps the condition in Util.check and returns its result. handleInitialize uses that result
	 * as its go-ahead, so initialisation is accepted only from RELEASED.
	 */
	private static boolean checkReleased() {
		return Util.check(state == STATE_RELEASED, "not released");
	}

	/**
	 * Counterpart used by most handlers and forwarding methods to reject work once the state is
	 * RELEASED.
	 */
	private static boolean checkNotReleased() {
		return Util.check(state != STATE_RELEASED, "released");
	}

	/**
	 * Starts as RELEASED, and handleInitialize is the only method that moves it out of that state;
	 * every other assignment is guarded against RELEASED.
	 */
	private static int state = STATE_RELEASED;
	/**
	 * Set by handleEglContextCreated, and nothing in this class clears it, so after the first
	 * context it stays true. Together with hasFocus it gates entry into RESUMED.
	 */
	private static boolean hasEglContext = false;
	/**
	 * Holds the latest window focus, updated even while released so that it is current when a
	 * later resume is checked.
	 */
	private static boolean hasFocus = false;

	/**
	 * Each forwarding Runnable reads this field when it runs, not when it is queued, so it calls
	 * whichever callback is set at that moment.
	 */
	private static GameCallback gameCallback;
	private static PurchasingCallback purchasingCallback;

	synchronized public static void setGameCallback(GameCallback callback) {
		gameCallback = callback;
	}
	synchronized public static void setPurchasingCallback(PurchasingCallback callback) {
		purchasingCallback = callback;
	}

	/**
	 * Возвращает системный язык на запрос игры
	 * @return системный язык
	 */
	private static String getLocaleLanguage() {
		log.verbose("getLocaleLanguage");

		// The result of the check is not used here, so the language is returned in every state.
		checkNotReleased();

		return Util.getLocaleLanguage();
	}

	/**
	 * Switches to RELEASED at once, under the class lock, so handler calls that follow are
	 * rejected straight away. The game callback's onRelease runs later, through its own queue.
	 */
	synchronized private static void onRelease() {
		log.verbose("onRelease");

		if (checkNotReleased()) {
			state = STATE_RELEASED;

			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onRelease();
					}
				});
			}
		}
	}

	/**
	 * Uses the same forwarding pattern as the other on* methods: it is checked against RELEASED,
	 * skipped when no game callback is set, and handed to the callback's queue rather than invoked
	 * directly.
	 */
	private static void onPlayIntro() {
		log.verbose("onPlayIntro");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onPlayIntro();
					}
				});
			}
		}
	}

	/**
	 * Native code requests to show virtual keyboard.
	 */
	private static void onShowKeyboard() {
		log.verbose("onShowKeyboard");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onShowKeyboard();
					}
				});
			}
		}
	}

	/**
	 * Native code requests to hide virtual keyboard.
	 */
	public static void onHideKeyboard() {
		// Public, unlike the other forwarding methods, so Java code can call it too; it still goes
		// through the callback's queue.
		log.verbose("onHideKeyboard");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onHideKeyboard();
					}
				});
			}
		}
	}

	private static void onDownloadMarketingXml() {
		log.verbose("onDownloadMarketingXml");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onDownloadMarketingXml();
					}
				});
			}
		}
	}

	/**
	 * Goes to the purchasing callback rather than the game callback, again through that callback's
	 * own queue.
	 */
	private static void onPurchase() {
		log.debug("onPurchase");
		if (checkNotReleased()) {
			if (purchasingCallback != null) {
				purchasingCallback.queue(new Runnable() {
					public void run() {
						purchasingCallback.onPurchase();
					}
				});
			}
		}
	}

	/**
	 * Receives every Runnable bound for native code; callers check it for null before queuing.
	 */
	private static QueueAction queueAction;
	// actions held back until the game is resumed
	private static ArrayList<Runnable> pendingAction;

	/**
	 * Each call starts a new, empty backlog, so any actions still held are dropped. Passing null
	 * leaves both fields null, and the handle* methods then skip queuing.
	 */
	synchronized public static void setQueueAction(QueueAction postAction) {
		queueAction = postAction;
		pendingAction = postAction != null ? new ArrayList<Runnable>() : null;
	}

	/**
	 * Requires queueAction to be set, which through setQueueAction also means pendingAction is
	 * set. In RESUMED an action goes straight to the queue; in any other state it waits in the
	 * backlog for resumeAction.
	 */
	private static void handleAction(Runnable action) {
		if (state == STATE_RESUMED)
			queueAction.queue(action);
		else
			pendingAction.add(action);
	}

	/**
	 * Drains the backlog from the front, so actions reach the queue in the order they were held,
	 * and only then calls resume on the queue.
	 */
	private static void resumeAction() {
		while (!pendingAction.isEmpty())
			queueAction.queue(pendingAction.remove(0));

		queueAction.resume();
	}

	synchronized public static void handleInitialize(
			final String dataPath,
			final String mainResourceFilepath,
			final String mainResourcePrefix,
			final String patchResourceFilepath,
			final String patchResourcePrefix) {
		log.verbose("handleInitialize: " +
				"dataPath=%s, " +
				"mainResourceFilepath=%s, mainResourcePrefix=%s, " +
				"patchResourceFilepath=%s, patchResourcePrefix=%s",
				dataPath,
				mainResourceFilepath, mainResourcePrefix,
				patchResourceFilepath, patchResourcePrefix);

		// Accepted only from RELEASED and only with a queue set; otherwise the state stays
		// RELEASED. The state is not RESUMED at this point, so nativeInitialize lands in the
		// backlog and runs when the backlog is next flushed.
		if (checkReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeInitialize(
								dataPath,
								mainResourceFilepath, mainResourcePrefix,
								patchResourceFilepath, patchResourcePrefix);
					}
				});

				state = STATE_INITIALIZED;
			}
		}
	}

	/**
	 * Only logs; the size is not passed on from here.
	 */
	synchronized public static void handleResize(int width, int height) {
		log.verbose("handleResize: width=%d, height=%d", width, height);
	}

	/**
	 * Completes a pending resume. From RESUMING, with focus already present, the state becomes
	 * RESUMED and the backlog, which holds the nativeResume queued by handleResume, is flushed.
	 */
	synchronized public static void handleEglContextCreated() {
		log.verbose("handleEglContextCreated");

		if (state != STATE_RELEASED) {
			hasEglContext = true;

			if (state == STATE_RESUMING && hasFocus) {
				state = STATE_RESUMED;

				if (queueAction != null)
					resumeAction();
			}
		}
	}

	/**
	 * Applies the same completion rule as handleEglContextCreated, from the focus side. Losing
	 * focus only updates the flag; it neither pauses nor changes the state.
	 */
	synchronized public static void handleWindowFocusChanged(boolean hasWindowFocus) {
		log.verbose("handleWindowFocusChanged: hasWindowFocus=" + hasWindowFocus);

		hasFocus = hasWindowFocus;

		if (state != STATE_RELEASED) {
			if (state == STATE_RESUMING && hasEglContext && hasFocus) {
				state = STATE_RESUMED;

				if (queueAction != null) {
					resumeAction();
				}
			}
		}
	}

	synchronized public static void handleResume() {
		log.verbose("handleResume");

		if (checkNotReleased()) {
			// The Util.check result gates the rest, so a second resume while RESUMED does nothing.
			// From RESUMING, with the context or focus still missing, neither branch matches, so
			// no second nativeResume is queued.
			if (Util.check(state != STATE_RESUMED)) {
				if (hasEglContext && hasFocus) {
					state = STATE_RESUMED;

					if (queueAction != null) {
						// nativeResume is added to the backlog before it is flushed, so it runs
						// after any earlier pending actions.
						pendingAction.add(new Runnable() {
							public void run() {
								nativeResume();
							}
						});

						resumeAction();
					}
				} else if (state == STATE_INITIALIZED || state == STATE_PAUSED) {
					// Example: after handleInitialize with no EGL context yet, the state is
					// INITIALIZED. It becomes RESUMING here, and nativeResume waits behind
					// nativeInitialize in the backlog until the context and focus both arrive.
					state = STATE_RESUMING;

					if (queueAction != null) {
						handleAction(new Runnable() {
							public void run() {
								nativeResume();
							}
						});
					}
				}
			}
		}
	}

	synchronized public static void handlePause() {
		log.verbose("handlePause");

		// nativePause is queued only if a resume was requested, so native pause and resume calls
		// stay paired. From RESUMING the pause lands behind the pending nativeResume. Without a
		// queue there is nowhere to hold it.
		if (state != STATE_RELEASED) {
			if (queueAction != null && (state == STATE_RESUMING || state == STATE_RESUMED)) {
				handleAction(new Runnable() {
					public void run() {
						nativePause();
					}
				});
			}

			// Becomes PAUSED from any non-released state, INITIALIZED included; handleResume
			// accepts PAUSED in the same way as INITIALIZED.
			state = STATE_PAUSED;
		}

		// The queue is paused on every call, even when released or when no nativePause was queued.
		if (queueAction != null) {
			queueAction.pause();
		}
	}

	/**
	 * Like the handle* methods below it, this wraps the call in a Runnable and routes it through
	 * handleAction. While the state is not RESUMED, the call waits in the backlog instead of being
	 * dropped.
	 */
	synchronized public static void handleIntroFinished() {
		log.verbose("handleIntroFinished");

		if (checkNotReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeIntroFinished();
					}
				});
			}
		}
	}

	synchronized public static void handleSylarixNewsLetterSended() {
		log.verbose("handleSylarixNewsLetterSended");

		if (checkNotReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeSylarixNewsNewsletterSended();
					}
				});
			}
		}
	}

	synchronized public static void handleMoreFreeLevelsLetterSended() {
		log.verbose("handleMoreFreeLevelsNewsletterSended");

		if (checkNotReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeMoreFreeLevelsNewsletterSended();
					}
				});
			}
		}
	}

	/**
	 * The flag is captured in the Runnable, so native code receives the value from call time even
	 * if the backlog is flushed later.
	 */
	synchronized public static void handleRateThisGameCanceled(final boolean disabled) {
		log.verbose("handleRateThisGameCanceled");

		if (checkNotReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeRateThisGameCanceled(disabled);
					}
				});
			}
		}
	}

	synchronized public static void handleMpgPageOpened() {
		log.verbose("handleMpgPageOpened");

		if (checkNotReleased()) {
			if (queueAction != null) {
				handleAction(new Runnable() {
					public void run() {
						nativeMpgPageOpened();
					}
				});
			}
		}
	}

	synchronized public static void handleCheckMarketing(
			final String updateDate,
			final boolean hasNew,
			final String first,
			final String message,
			final String inapp,
			final int discount,
			final boolean hasTrial,
			final String full) {
		log.verbose("handleCheckMarketing");

		// Accepted in any non-released state, INITIALIZED and PAUSED included; outside RESUMED the
		// result waits in the backlog until resume.
		if (state != STATE_RELEASED && queueAction != null) {
			handleAction(new Runnable() {
				public void run() {
					nativeCheckMarketing(updateDate, hasNew,
							first, message, inapp, discount, hasTrial, full);
				}
			});
		}
	}

	synchronized public static void handleCheckPurchasing(final boolean purchased) {
		log.verbose("handleCheckPurchasing: purchased=" + purchased);

		if (state != STATE_RELEASED && queueAction != null) {
			handleAction(new Runnable() {
				public void run() {
					nativeCheckPurchasing(purchased);
				}
			});
		}
	}

	/**
	 * Input is accepted only in RESUMED, so it always goes straight to the queue. Presses made
	 * while paused or resuming are dropped rather than held.
	 */
	synchronized public static void handleBackPressed() {
		log.verbose("handleBackPressed");

		if (state == STATE_RESUMED && queueAction != null) {
			handleAction(new Runnable() {
				public void run() {
					nativeBackPressed();
				}
			});
		}
	}

	synchronized public static void handleEnterPressed() {
		log.verbose("handleEnterPressed");

		if (state == STATE_RESUMED && queueAction != null) {
			handleAction(new Runnable() {
				public void run() {
					nativeEnterPressed();
				}
			});
		}
	}

	synchronized public static void handleDeletePressed() {
		log.verbose("handleDeletePressed");

		if (state == STATE_RESUMED && queueAction != null) {
			handleAction(new Runnable() {
				public void run() {
					nativeDeletePressed();
				}
			});
		}
	}

	/**
	 * Only printing characters reach native code here; enter and delete arrive through their own
	 * handlers. As with those, nothing is queued outside RESUMED.
	 */
	synchronized public static void handleKeyPressed(int unicodeChar) {
		log.verbose("handleKeyPressed: unicodeChar=" + unicodeChar);

		if (state == STATE_RESUMED) {
			if (Util.isPrintingUnicodeChar(unicodeChar)) {
				if (queueAction != null) {
					handleAction(new Runnable() {
						public void run() {
							nativeKeyPressed(unicodeChar);
						}
					});
				}
			}
		}
	}

	/**
	 * Follows the same RESUMED-only rule as the key handlers. Pointer id, event type and
	 * coordinates are captured in the Runnable as they are at call time.
	 */
	synchronized public static void handleTouch(final int pointerId, final int type, final int x, final int y) {
		if (queueAction != null && state == STATE_RESUMED) {
			handleAction(new Runnable() {
				public void run() {
					nativeTouch(pointerId, type, x, y);
				}
			});
		}
	}

	/**
	 * The four texts are captured and handed to the game callback unchanged.
	 */
	private static void showRateThisGameNotification(final String msg,
													 final String btnYesText, final String btnNoText, final String btnLaterText)
	{
		log.verbose("onShowRateThisGameNotification");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onShowRateThisGameNotification(msg, btnYesText, btnNoText, btnLaterText);
					}
				});
			}
		}
	}

	private static void onWindowRestore() {
		// The log tag is onGameResume, not the method name.
		log.verbose("onGameResume");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onWindowRestore();
					}
				});
			}
		}
	}

	synchronized private static void onMatchWin() {
		// The log tag is onGameWin, not the method name.
		log.debug("onGameWin");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onMatchWin();
					}
				});
			}
		}
	}

	synchronized private static void onMainMenuShowed() {
		log.debug("onMainMenuShow");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onMainMenuShowed();
					}
				});
			}
		}
	}

	synchronized private static void onBrowseFacebook() {
		log.verbose("onBrowseFacebook");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onBrowseFacebook();
					}
				});
			}
		}
	}

	synchronized private static void onBrowseTwitter() {
		log.verbose("onBrowseTwitter");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onBrowseTwitter();
					}
				});
			}
		}
	}

	/**
	 * The sequel number is passed through to the callback unchanged.
	 */
	synchronized private static void onBrowseSequel(final int sequelNumber) {
		log.verbose("onBrowseSequel >> " + sequelNumber);

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onBrowseSequel(sequelNumber);
					}
				});
			}
		}
	}

	synchronized private static void onBrowseStore() {
		log.verbose("onBrowseStore");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onBrowseStore();
					}
				});
			}
		}
	}

	synchronized private static void onSendSylarixNewsLetter() {
		log.verbose("onSendSylarixNewsLetter");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onSendSylarixNewsLetter();
					}
				});
			}
		}
	}

	synchronized private static void onSendTellFriendLetter() {
		log.verbose("onSendTellFriendLetter");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onSendTellFriendLetter();
					}
				});
			}
		}
	}

	synchronized private static void onSendMoreFreeLevelsLetter() {
		log.verbose("onSendMoreFreeLevelsLetter");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onSendMoreFreeLevelsLetter();
					}
				});
			}
		}
	}

	synchronized private static void onShowMoreSylarixGames() {
		log.verbose("onShowMoreSylarixGame");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onShowMoreSylarixGames();
					}
				});
			}
		}
	}

	synchronized private static void onRequestPurchase() {
		log.verbose("onRequestPurchase");

		if (checkNotReleased()) {
			if (gameCallback != null) {
				gameCallback.queue(new Runnable() {
					public void run() {
						gameCallback.onRequestPurchase();
					}
				});
			}
		}
	}

	/**
	 * Native calls queue to dispatch each action, resume after flushing the backlog, and pause on
	 * every handlePause; the implementation decides which thread runs the actions.
	 */
	public static interface QueueAction {
		void queue(Runnable action);
		void pause();
		void resume();
	}

	/**
	 * Every notification is handed to queue as a Runnable first, and the matching on* method is
	 * called only inside that Runnable, so the implementation chooses where it runs.
	 */
	public static interface GameCallback {
		void queue(Runnable runnable);

		void onRelease();

		void onPlayIntro();

		void onShowKeyboard();
		void onHideKeyboard();

		void onWindowRestore();

		void onMatchWin();
		void onMainMenuShowed();

		void onBrowseFacebook();
		void onBrowseTwitter();
		void onBrowseSequel(int sequelNumber);
		void onBrowseStore();

		void onSendSylarixNewsLetter();
		void onSendTellFriendLetter();
		void onSendMoreFreeLevelsLetter();
		void onShowMoreSylarixGames();

		void onRequestPurchase();

		void onShowRateThisGameNotification(String msg, String btnYesText, String btnNoText, String btnLaterText);

		void onDownloadMarketingXml();
	}

	/**
	 * Used only by onPurchase, with the same queue-then-call pattern.
	 */
	public static interface PurchasingCallback {
		void queue(Runnable runnable);

		void onPurchase();
	}

	private static native void nativeInitialize(
			String dataPath, // data dir
			String mainResourceFilepath, String mainResourcePrefix, // zip parameters
			String patchResourceFilepath, String patchResourcePrefix); // zip patch parameters


	/**
	 * Reached only through Runnables queued by handleResume.
	 */
	private static native void nativeResume();

	/**
	 * Reached only through the Runnable queued by handlePause.
	 */
	private static native void nativePause();

	/**
	 * Public and called directly, bypassing both the queue and the state checks, as are
	 * nativeStartIntro and nativeStopIntro.
	 */
	public static native boolean nativeNeedShowShell(boolean forsed);

	public static native void nativeStartIntro();

	public static native void nativeStopIntro();

	private static native void nativeIntroFinished();
	private static native void nativeSylarixNewsNewsletterSended();
	private static native void nativeMoreFreeLevelsNewsletterSended();
	private static native void nativeRateThisGameCanceled(boolean disabled);
	private static native void nativeMpgPageOpened();

	private static native void nativeCheckMarketing(String updateDate, boolean hasNew,
			String first, String message, String inapp, int discount,
			boolean hasTrial, String full);
	private static native void nativeCheckPurchasing(boolean purchased);
	private static native void nativeBackPressed();
	private static native void nativeEnterPressed();
	private static native void nativeDeletePressed();
	private static native void nativeKeyPressed(int unicodeChar);
	private static native void nativeTouch(int pointerId, int type, int x, int y);

}
