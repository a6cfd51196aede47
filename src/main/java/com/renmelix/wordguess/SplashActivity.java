/*
 * Shows the splash layout, then 2000 ms later on the main looper starts LoginActivity and finishes
 * itself, so Back from the login screen does not return here.
 */
package com.renmelix.wordguess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher: shows the splash screen, then opens LoginActivity and finishes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}
		}, 2000);
	}
}
