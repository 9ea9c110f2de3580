package com.sylarix.billing;

import android.os.Handler;
import android.os.Looper;

import com.sylarix.fishdom.spooky.Native;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It always answers the
 * game's purchase check with "not bought".
 */
public class BillingStub implements Native.PurchasingCallback {

	private final Handler mainThread = new Handler(Looper.getMainLooper());

	@Override
	public void queue(Runnable runnable) {
		mainThread.post(runnable);
	}

	@Override
	public void onPurchase() {
		Native.handleCheckPurchasing(false);
	}
}
