package com.renmelix.wordguess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelix.wordguess.Utilities.ConnectionToServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import standin.GameServer;
import standin.TwitterServer;

/**
 * Test support: starts the stand-in servers once (all tests share one Robolectric sandbox), runs
 * the main looper until a condition holds, and reads what a screen shows.
 */
public final class Stand {

	private static GameServer game;

	public static synchronized GameServer servers() throws Exception {
		if (game == null) {
			game = GameServer.start(Integer.getInteger("gameserver.port", 8080));
			TwitterServer.start();
		}
		return game;
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Posts data to a game server address as the app does, and reads the reply. */
	public static JSONObject call(String url, JSONObject data) throws Exception {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("data", data.toString()));
		return new JSONObject(ConnectionToServer.uploadData(nvp, url));
	}

	/** The texts of the visible TextViews (buttons included) under a view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
