/*
 * Signs a user in and prepares the device for pushes. On creation it loads the GCM registration id
 * stored for the current app version and, when there is none, registers on a background thread and
 * saves the new id. The Facebook button shows a progress dialog and opens or reuses a Facebook
 * session. Once the session is open the current user is fetched, and LoginTask posts the user's
 * data and profile picture to the login endpoint and routes on the server's status code. The
 * Twitter and email buttons only start other activities.
 */
package com.renmelix.wordguess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Button btn_fblogin, btn_twitterlogin, btnEmail;
	/**
	 * Read permissions asked for whenever openActiveSession opens a session.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email",
			"user_groups");
	/**
	 * Set in the Graph user callback just before LoginTask starts; LoginTask only contacts the
	 * server when it is non-null.
	 */
	private String profilePicUrl;
	ProgressDialog pd;
	/**
	 * Holds the downloaded picture bytes, or the logo as JPEG when the download yields nothing;
	 * sent as the image part of the login post.
	 */
	byte[] image_data;


	/**
	 * Opens the same RegistrationId preferences file that getGCMPreferences returns.
	 */
	private SharedPreferences deviceRegistration;

	private String regId;
	GoogleCloudMessaging gcm;

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceRegistration = getSharedPreferences("RegistrationId",
				MODE_PRIVATE);

		// getRegistrationId returns an empty string when no id is stored or it was saved under
		// another version code; registerInBackground then assigns regId later from its worker
		// thread, so until it finishes the field stays empty.
		regId = getRegistrationId(this);
		Log.e("Device id", "" + regId);

		if (regId == null || regId.equals("")) {
			registerInBackground();
		}
		setContentView(R.layout.login_layout);

		// Default preferences receive loginuserid after a successful login.
		pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		editor = pref.edit();
		initView();
		initData();
		setListener();

	}

	private void initView() {

		btn_fblogin = (Button) findViewById(R.id.btn_fblogin);
		btn_twitterlogin = (Button) findViewById(R.id.btn_twitterlogin);
		btnEmail = (Button) findViewById(R.id.btn_email);

	}

	private void initData() {

	}

	private void setListener() {

		btn_fblogin.setOnClickListener(click);
		btn_twitterlogin.setOnClickListener(click);
		btnEmail.setOnClickListener(click);

	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_fblogin:
				// The dialog stays up across the whole session and upload flow;
				// LoginTask.onPostExecute dismisses it.
				pd = new ProgressDialog(LoginActivity.this);
				pd.setIndeterminate(false);
				pd.setCanceledOnTouchOutside(false);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage("Loading..");
				pd.show();
				getUserinfofromFaceBook();
				break;
			case R.id.btn_twitterlogin:
				startActivity(new Intent(LoginActivity.this,
						PrepareRequestTokenActivity.class));
				break;
			case R.id.btn_email:
				startActivity(new Intent(LoginActivity.this,
						LoginByEmail.class));
				break;

			default:
				break;
			}

		}
	};

	/**
	 * On an error the active session is cleared along with its token; once the session reports
	 * open, getUserinfofromFaceBook is entered again and this time takes the request branch.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (exception != null) {
				Session.setActiveSession(null);
				session.closeAndClearTokenInformation();
				exception.printStackTrace();
			} else {
				Log.e("state", "state " + state.name());
				if (session.isOpened()) {
					getUserinfofromFaceBook();
				}
			}
		}
	};

	/**
	 * Builds a new session and opens it for read with the given permissions and callback, but only
	 * if a cached token was loaded or login UI is allowed; otherwise it returns null without
	 * setting an active session. SUPPRESS_SSO makes the login use the web dialog instead of single
	 * sign-on.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions)
				.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
				.setCallback(callback);
		Session session = new Session.Builder(activity).build();

		// getUserinfofromFaceBook passes true for allowLoginUI, so from there the session is
		// always opened.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;

		}
		return null;
	}

	/**
	 * With no open session one is opened with login UI allowed, and callback comes back here once
	 * it is open. With an open session the user is fetched and LoginTask sends it to the server.
	 */
	private void getUserinfofromFaceBook() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			openActiveSession(this, true, callback, PERMISSIONS);
		} else {
			// The request runs against the open session, and onCompleted only goes on when a user
			// came back.
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						// The picture address is built from the user's id with the large size
						// type; LoginTask downloads it off the main thread.
						profilePicUrl = "https://graph.facebook.com/" + user.getId() + "/picture?type=large";
						new LoginTask().execute(user);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding the login activity's result lets the session finish opening, which in turn
		// fires callback.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		Toast.makeText(LoginActivity.this, "now here", Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs on the LoginTask worker thread, since it downloads the picture and posts to the server.
	 * Each optional Graph field is put in its own try block so one missing value does not drop the
	 * rest. Returns the parsed user, or null when the post throws, returns nothing, or the reply
	 * cannot be parsed.
	 */
	private UserInfoModel sendDatatoServer(String profileUrl, GraphUser guser) {
		if (profileUrl != null) {
			image_data = Utils.loadImageFromUrl(profileUrl);
		}
		UserInfoModel userinfo = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("type", "facebook");
			jsonObj.put("deviceToken", regId);
			jsonObj.put("deviceType", "1");
			try {

				jsonObj.put("facebookId", guser.getId());
			} catch (Exception e) {
			}
			try {

				jsonObj.put("userName", guser.getUsername());
			} catch (Exception e) {
			}
			try {

				jsonObj.put("name", guser.getName());
			} catch (Exception e) {
			}
			try {
				jsonObj.put("deviceToken", regId);
			} catch (Exception e) {
			}

			try {
				// Email is added only when the Graph user JSON has it, which depends on the
				// permission the user granted.
				if (guser.getInnerJSONObject().has("email")) {
					jsonObj.put("email", guser.getInnerJSONObject()
							.getString("email"));
				}
			} catch (Exception e) {
			}

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("data", jsonObj.toString()));

			// Example: a failed download leaves image_data null, so the logo drawable is decoded,
			// compressed as JPEG at quality 100, and those bytes are sent instead.
			if (image_data == null) {
				byte[] profileimg = null;
				try {
					Bitmap profile_img = BitmapFactory.decodeResource(
							getResources(), R.drawable.logo);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					profile_img.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					profileimg = bos.toByteArray();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				image_data = profileimg;

			}

			try {
				// The JSON and picture go to Constant.LOGIN_URL along with the user's id; a null
				// response leaves userinfo null.
				String response = ConnectionToServer.executeHttpPostImage(
						Constant.LOGIN_URL, image_data, jsonObj,
						guser.getId());
				Log.e("TAG", "" + response);

				if (response != null) {

					JSONObject jsonobject = new JSONObject(response);
					userinfo = Parser.extractUserInformation(jsonobject);

				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return userinfo;
	}

	class LoginTask extends AsyncTask<GraphUser, Integer, UserInfoModel> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected UserInfoModel doInBackground(GraphUser... params) {
			GraphUser user = params[0];
			// With no picture address the server is skipped and whatever Constant.userinfoModel
			// already holds is returned.
			if (profilePicUrl != null) {

				// The result is kept in the shared Constant.userinfoModel, which GcmIntentService
				// updates when an invitation is accepted.
				Constant.userinfoModel = sendDatatoServer(profilePicUrl, user);

			}

			return Constant.userinfoModel;
		}

		@Override
		protected void onPostExecute(UserInfoModel result) {
			Log.e("TAG", "onpostexecute");
			// pd is created by the Facebook button handler, which starts this flow.
			if (pd.isShowing()) {
				pd.cancel();
				pd.dismiss();
			}
			if (result != null) {

				// Status 200 means logged in, 202 carries a server message to show, and any other
				// code or a null result is reported as a network error.
				if (result.getStatusCode().equalsIgnoreCase("200")) {
					editor.putString("loginuserid", result.getUserId());
					// commit writes synchronously, so the user id is saved before MainActivity
					// starts.
					editor.commit();
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					intent.putExtra("UserInfoModel", result);
					startActivity(intent);

					// Finishing removes the login screen, so Back from MainActivity does not
					// return to it.
					finish();
				}
				else if (result.getStatusCode().equalsIgnoreCase("202")) {
					showMessage("Notification!", result.getStatusMessage());
				} 
				else {

					showMessage("Notification!",
							"Network error,Please try after sometime.");
				}
			}

			else {
				showMessage("Notification!",
						"Network error,Please try after sometime.");
			}
			super.onPostExecute(result);
		}

	}

	
	/**
	 * Shows a one-button alert on this activity; OK only closes it.
	 */
	public void showMessage(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
				.create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no stored
	 *         registration ID or the app version has changed.
	 */
	@SuppressLint("NewApi")
	private String getRegistrationId(Context context) {
		// Example: an id saved under version code 3 is rejected after an update to version 4, so
		// an empty string comes back and onCreate registers again.
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("GCMDemo", "Registration not found.");
			return "";
		}
		// A registration ID stored by another app version is treated as missing.
		int registeredVersion = prefs.getInt("appVersion",
				Integer.MIN_VALUE);
		// A missing appVersion reads as Integer.MIN_VALUE, which never equals a real version code,
		// so it counts as changed.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCMDemo", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences("RegistrationId", Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// A NameNotFoundException for the app's own package is rethrown unchecked, so callers need
		// no handling.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// register blocks on the network, so it runs in an AsyncTask and regId is written from
		// that worker thread. On IOException nothing is stored, so the next launch tries again.
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
					}
					regId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regId;
					Log.e("deviceid", "" + msg);

					// Persist the regID - no need to register again.
					storeRegistrationId(LoginActivity.this, regId);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e("Error 12345", "" + msg);
				}
				return msg;

			}

		}.execute();

	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saving the id with the current version code lets getRegistrationId accept it until the
		// app version changes.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GCMDemo", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	
}
