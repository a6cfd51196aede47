package com.renmelix.wordguess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;

import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	/** A network failure: stops the game server while the action runs, then starts a fresh one. */
	public static void offline(Runnable action) throws Exception {
		servers().stop();
		try {
			action.run();
		} finally {
			game = GameServer.start(Integer.getInteger("gameserver.port", 8080));
		}
	}

	private static int accounts;

	/**
	 * Registers a new email account on the game server and logs it in, as Registration and
	 * LoginByEmail send it; returns the user as the app parses it. Its email is name + n + "@example.com",
	 * its password "secret".
	 */
	public static UserInfoModel account(String name) throws Exception {
		servers();
		String email = name.toLowerCase() + (++accounts) + "@example.com";
		ConnectionToServer.executeHttpPostImage(Constant.REGISTRATION, null, new JSONObject()
				.put("name", name).put("email", email).put("password", "secret"), name);
		return login(email, name);
	}

	/** Logs an account() user in again, as LoginByEmail does, and returns the user as now parsed. */
	public static UserInfoModel login(UserInfoModel user) throws Exception {
		return login(user.getUserEmail(), user.getUserfname());
	}

	private static UserInfoModel login(String email, String name) throws Exception {
		return Parser.extractUserInformation(new JSONObject(ConnectionToServer.executeHttpPostImage(
				Constant.LOGIN_URL, null, new JSONObject().put("type", "email").put("email", email)
						.put("password", "secret").put("deviceToken", "").put("deviceType", "1"), name)));
	}

	/** Opens the main screen for a logged-in user, as the login screens do. */
	public static MainActivity main(UserInfoModel user) {
		Constant.userinfoModel = user;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("loginuserid", user.getUserId()).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
						.putExtra("UserInfoModel", user)).setup();
		opened.add(c);
		return c.get();
	}

	static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Destroys the screens main() opened (call it in @After), so their polling timers stop. */
	public static void closeAll() {
		// replies still on their way reach their screens before these close
		long settle = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > settle);
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		opened.clear();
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

	/** The owner invites the other player, the owner as describer, as the INVITE button sends it; returns the game id. */
	public static String invite(UserInfoModel owner, UserInfoModel other) throws Exception {
		call(Constant.START_GAME_URL, new JSONObject().put("ownerId", owner.getUserId())
				.put("describerId", owner.getUserId()).put("guesserId", other.getUserId()));
		return call(Constant.GAME_STATUS_FOR_CURRENT_USER, new JSONObject().put("userId", other.getUserId()))
				.getString("gameId");
	}

	/** The invited player answers the open invitation, action "accept" or "decline", as the CONFIRM button sends it. */
	public static void answer(UserInfoModel user, String action) throws Exception {
		JSONObject game = call(Constant.GAME_STATUS_FOR_CURRENT_USER, new JSONObject().put("userId", user.getUserId()));
		call(Constant.TAKE_ACTION_URL, new JSONObject().put("userId", user.getUserId())
				.put("ownerId", game.getString("ownerId")).put("action", action)
				.put("gameId", game.getString("gameId")).put("userType", game.getString("userType")));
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
