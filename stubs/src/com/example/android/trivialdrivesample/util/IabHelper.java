// Stand-in for the in-app billing sample helper (IabHelper): setup succeeds, the store holds no
// purchase and every purchase answers unpaid. Only a test, from its own class in this package,
// may set paid to true; then a launched purchase completes when its activity result arrives.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

	static final int RESULT_OK = 0;
	static final int RESULT_UNPAID = 1;
	static final int RESULT_CANCELED = 2;

	/** Set by tests alone; main code never pays. */
	static boolean paid = false;

	private boolean debugLog;
	private int requestCode;
	private String sku, payload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed."), new Inventory());
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * Unpaid, the listener hears the failure at once and nothing waits for an activity result.
	 * Paid, the purchase waits for handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (debugLog) {
			Log.d("IabHelper", "Purchase of " + sku + (paid ? " pending" : " unpaid"));
		}
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_UNPAID, "Purchase not paid: " + sku), null);
			return;
		}
		this.sku = sku;
		this.requestCode = requestCode;
		this.payload = extraData;
		purchaseListener = listener;
	}

	/** Nothing runs in the background here, so there is no operation to mark as ended. */
	public void flagEndAsync() {
	}

	/**
	 * Answers false when no purchase waits for this request code, which is always so unpaid.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sku, payload));
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESULT_CANCELED, "Purchase canceled: " + sku), null);
		}
		return true;
	}
}
