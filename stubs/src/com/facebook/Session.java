// Stand-in for the Facebook SDK's Session. Opening plays the login dialog's part: it signs in the
// account that the system properties facebook.id, facebook.name, facebook.username and
// facebook.email name, or fails as a cancelled login does when facebook.id is not set.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	GraphUser user;

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * No token is ever cached, so without login UI no session is opened and null is answered.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Builder(activity).build();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * The login finishes later on the main thread, as the dialog would, and the callback then
	 * hears OPENED, or CLOSED_LOGIN_FAILED with an exception.
	 */
	public void openForRead(OpenRequest openRequest) {
		state = SessionState.OPENING;
		final StatusCallback callback = openRequest.callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				user = signIn();
				if (user == null) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new Exception("Log in canceled: no Facebook account set");
				} else {
					state = SessionState.OPENED;
				}
				if (callback != null) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}

	private static GraphUser signIn() {
		String id = System.getProperty("facebook.id");
		if (id == null || id.length() == 0) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", System.getProperty("facebook.name"));
			json.put("username", System.getProperty("facebook.username"));
			json.put("email", System.getProperty("facebook.email"));
		} catch (JSONException e) {
			// only thrown for numbers that are not finite, and these are strings
			throw new IllegalStateException(e);
		}
		return new GraphUser(json);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		if (!isClosed()) {
			state = SessionState.CLOSED;
		}
		user = null;
	}

	/**
	 * The stand-in login starts no activity, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** The stand-in account grants every permission asked for. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
