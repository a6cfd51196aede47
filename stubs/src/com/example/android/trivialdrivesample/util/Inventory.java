// Stand-in for the in-app billing sample's Inventory: the stand-in store owns no purchase.
package com.example.android.trivialdrivesample.util;

public class Inventory {

	Inventory() {
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
