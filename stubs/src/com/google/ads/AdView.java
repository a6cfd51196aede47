// Stand-in for the AdMob banner view (com.google.ads.AdView): layouts inflate it, loadAd shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No ad server is reached, so the banner stays empty and takes no room when wrapped.
	 */
	public void loadAd(AdRequest request) {
	}
}
