package com.sylarix.billing;

import android.os.Handler;
import android.os.Looper;

import com.sylarix.fishdom.spooky.Native;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers the game's
 * purchase check with "not bought"; only a test's own call to setPurchased may change that.
 */
public class BillingStub implements Native.PurchasingCallback {

	private static boolean purchased = false;

	/** For tests only. */
	public static void setPurchased(boolean value) {
		purchased = value;
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());

	@Override
	public void queue(Runnable runnable) {
		mainThread.post(runnable);
	}

	@Override
	public void onPurchase() {
		Native.handleCheckPurchasing(purchased);
	}
}
