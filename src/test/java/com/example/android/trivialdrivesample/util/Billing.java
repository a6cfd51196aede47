package com.example.android.trivialdrivesample.util;

/** Test side only: sets the billing stand-in to paid (true) or back to unpaid (false). */
public final class Billing {

	public static void paid(boolean paid) {
		IabHelper.paid = paid;
	}
}
