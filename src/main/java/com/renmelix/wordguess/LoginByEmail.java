/*
 * Runs the email login screen, plus two dialogs: one requests a password reset code and one
 * submits that code with a new password. onCreate looks up the views, restores any remembered
 * credentials and the stored registration id, and builds both dialogs ahead of time. It then
 * points every clickable view at one shared listener. Each server call runs in an AsyncTask that
 * shows a blocking progress dialog, reads the input fields, posts JSON and reports the outcome in
 * onPostExecute. A successful login saves or clears the remembered credentials, stores the user id
 * and model, opens MainActivity and finishes this activity.
 */
package com.renmelix.wordguess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.User;

public class LoginByEmail extends Activity {

	Button btnLogin;
	private EditText edtUsername;
	private EditText edtPassword;
	private SharedPreferences pref;
	private Editor editor;
	CheckBox saveCredintials;
	/**
	 * deviceRegistration supplies the registration id sent as deviceToken at login;
	 * savedCredentials holds the remembered username and password that initData restores.
	 */
	private SharedPreferences deviceRegistration,savedCredentials;
	private Editor credentialsEditor;
	String regId;
	RelativeLayout forgotPassword, signUp, changePass;
	Dialog forgotPasswordDialog, changePasswordDialog;
	/**
	 * Only height is filled in below, and it sets the forgot-password dialog to one third of the
	 * screen.
	 */
	int height, width;
	private EditText edtForgotEmailId;
	private Button btnSubmitForgotid, btnChangePassword;
	private EditText confirmationcode, newPassword, retypeNewPassword;
	DisplayMetrics dm;

	/**
	 * initView must run before initData, because initData writes into the edit fields and
	 * checkbox. setListener comes last because two of its targets are buttons inside the dialogs
	 * that initData inflates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initView();
		initData();
		setListener();
	}

	private void initView() {
		edtUsername = (EditText) findViewById(R.id.edt_username);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		saveCredintials = (CheckBox) findViewById(R.id.checked_password);
		forgotPassword = (RelativeLayout) findViewById(R.id.rel_forgetpassword);
		signUp = (RelativeLayout) findViewById(R.id.rel_signup);
		changePass = (RelativeLayout) findViewById(R.id.rel_changepassword);

	}

	private void initData() {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;
		deviceRegistration = getSharedPreferences("RegistrationId", MODE_PRIVATE);
		// With no stored id this is the empty string, and that empty value is what the login
		// request sends as deviceToken.
		regId = deviceRegistration.getString("registration_id", "");
		savedCredentials = getSharedPreferences("CrediantialsInfo", MODE_PRIVATE);
		credentialsEditor = savedCredentials.edit();
		String username = savedCredentials.getString("username", null);
		String password = savedCredentials.getString("password", null);
		// The fields are prefilled only when both values exist. A login with the box unchecked
		// writes null for both, which removes the keys, so the next launch leaves the fields
		// empty.
		if (username != null && password != null) {
			edtPassword.setText(password.trim());
			edtUsername.setText(username.trim());
			saveCredintials.setChecked(true);
		}

		forgotPasswordDialog = new Dialog(this);
		forgotPasswordDialog.setCancelable(true);
		forgotPasswordDialog.setCanceledOnTouchOutside(true);
		forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(
				R.layout.forgot_password, null);
		// The dialog is full width and a third of the display height; for example, a 1920 px tall
		// screen gives a 640 px dialog.
		RelativeLayout.LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, height / 3);
		forgotPasswordDialog.setContentView(view, params);
		edtForgotEmailId = (EditText) view
				.findViewById(R.id.edt_enterforgotpasswordemail);
		btnSubmitForgotid = (Button) view
				.findViewById(R.id.btn_forgotpassword);

		changePasswordDialog = new Dialog(this);
		changePasswordDialog.setCancelable(true);
		// Unlike the forgot-password dialog, a touch outside does not close this one, although
		// back still cancels it.
		changePasswordDialog.setCanceledOnTouchOutside(false);
		changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View changePasswordView = LayoutInflater.from(this).inflate(
				R.layout.change_password, null);
		RelativeLayout.LayoutParams changePasswordParams = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		changePasswordDialog.setContentView(changePasswordView, changePasswordParams);
		newPassword = (EditText) changePasswordView.findViewById(R.id.edt_newpassword);
		retypeNewPassword = (EditText) changePasswordView
				.findViewById(R.id.edt_reenterpassword);
		// The field with id edt_currentpassword is used as the confirmation code and is sent to
		// the server as "code".
		confirmationcode = (EditText) changePasswordView
				.findViewById(R.id.edt_currentpassword);

		btnChangePassword = (Button) changePasswordView
				.findViewById(R.id.btn_changepassword);

	}

	private void setListener() {
		btnLogin.setOnClickListener(mClick);
		forgotPassword.setOnClickListener(mClick);
		signUp.setOnClickListener(mClick);
		btnSubmitForgotid.setOnClickListener(mClick);
		btnChangePassword.setOnClickListener(mClick);
		changePass.setOnClickListener(mClick);
	}

	/**
	 * One listener dispatches on the view id. The validation helpers return true when there is an
	 * error, hence the negated checks before starting a task.
	 */
	OnClickListener mClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_changepassword:
				if (!checkValidationOfChangePass()) {
					new ChangePassword().execute();
				}
				break;
			case R.id.btn_forgotpassword:
				// The forgot dialog closes before the task starts. On success, that task's alert
				// reopens the flow by showing the change-password dialog.
				if(isEmailValid(edtForgotEmailId.getText().toString())){
					if (forgotPasswordDialog.isShowing()) {
						forgotPasswordDialog.dismiss();
						forgotPasswordDialog.cancel();
					}
				new ForgotPasswordTask().execute();
				}else{
					showToast("Please enter valid email-id.");
				}
				break;
			case R.id.btn_login:
				if (!checkValidation()) 
				{
					new UploadDataOnServer().execute();
				}

				break;
			case R.id.rel_signup:
				startActivity(new Intent(LoginByEmail.this, Registration.class));
				break;
			case R.id.rel_forgetpassword:
				// The field is cleared on every opening so the previous entry does not carry over.
				edtForgotEmailId.setText("");
				forgotPasswordDialog.show();
				break;

			case R.id.rel_changepassword:
				// All three fields are cleared so each attempt starts empty.
				confirmationcode.setText("");
				newPassword.setText("");
				retypeNewPassword.setText("");
				changePasswordDialog.show();
				break;
			default:
				break;

			}

		}
	};

	/**
	 * Sends type "reset" with the trimmed code and new password to the FORGOT_PASSWORD endpoint.
	 * The dialog is closed only on status "200", so on failure the user can correct the input and
	 * retry.
	 */
	class ChangePassword extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginByEmail.this);
			dialog.setTitle("Loading...");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The response stays null if building the JSON or the upload throws, and onPostExecute
			// reports null as a generic error.
			String response = null;
			JSONObject ob = new JSONObject();
			try {
				ob.put("type", "reset");
				ob.put("code", ""
						+ confirmationcode.getText().toString().trim());
				ob.put("password", ""
						+ newPassword.getText().toString().trim());

				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("data", "" + ob.toString()));

				response = ConnectionToServer.uploadData(nvp,
						Constant.FORGOT_PASSWORD);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {
				try {
					JSONObject ob = new JSONObject(result);
					// The status is compared as the string "200". A missing status or message key
					// throws JSONException, which falls through to the generic error dialog.
					if (ob.getString("status").equals("200")) {
						if (changePasswordDialog.isShowing()) {
							changePasswordDialog.dismiss();
							changePasswordDialog.cancel();
						}
						showDialog("Notification", ob.getString("message"));
					} else {
						showDialog("Error", ob.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showDialog("Error",
							"There is some error.Please try again later.");
				}
			} else {
				showDialog("Error",
						"There is some error.Please try again later.");
			}
		}
	}

	/**
	 * Sends type "request" with the trimmed forgot-password email to the same FORGOT_PASSWORD
	 * endpoint that ChangePassword uses.
	 */
	class ForgotPasswordTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginByEmail.this);
			dialog.setTitle("Loading...");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject ob = new JSONObject();
			String response = null;
			try {
				ob.put("type", "request");
				ob.put("email", ""
						+ edtForgotEmailId.getText().toString().trim());

				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("data", "" + ob.toString()));

				response = ConnectionToServer.uploadData(nvp,
						Constant.FORGOT_PASSWORD);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {
				try {
					JSONObject ob = new JSONObject(result);
					if (ob.getString("status").equals("200")) {
						// On success, the server message is shown with an OK button that opens the
						// change-password dialog, where the code is entered.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LoginByEmail.this);
						builder.setTitle("Notification");
						builder.setMessage(ob.getString("message"));
						builder.setPositiveButton("OK",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										changePasswordDialog.show();
									}
								});
						builder.show();
					} else {
						showDialog("Error", ob.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showDialog("Error",
							"There is some error. Please try agian later.");
				}
			} else {
				showDialog("Error",
						"There is some error. Please try agian later.");
			}
		}
	}

	/**
	 * Logs in with type "email": it posts the raw field values and registration id, then parses
	 * the reply into a UserInfoModel through Parser.
	 */
	class UploadDataOnServer extends AsyncTask<User, Void, UserInfoModel> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginByEmail.this);
			dialog.setTitle("Loading...");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected UserInfoModel doInBackground(User... params) {
			JSONObject obj = new JSONObject();
			UserInfoModel model = null;
			// No image goes with the login, so null is passed as the byte payload alongside the
			// JSON.
			byte[] userpic = null;
			try {
				obj.put("type", "email");
				// Email and password are sent untrimmed, although checkValidation tested trimmed
				// copies, so surrounding spaces reach the server.
				obj.put("email", "" + edtUsername.getText().toString());
				obj.put("password", "" + edtPassword.getText().toString());
				obj.put("deviceToken", regId);
				obj.put("deviceType", "1");
				String response = ConnectionToServer
						.executeHttpPostImage(Constant.LOGIN_URL,  userpic, obj,"i");

				// A null or empty response leaves model null, as does any exception caught below;
				// onPostExecute then shows the generic error.
				if (response != null && response.length() > 0) {
					JSONObject ob = new JSONObject(response);
					model = Parser.extractUserInformation(ob);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(UserInfoModel result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {
				// Any code other than "200" keeps the user here and shows the server's status
				// message.
				if (result.getStatusCode().equals("200")) {
					if (saveCredintials.isChecked()) {
						credentialsEditor.putString("username", edtUsername
								.getText().toString());
						credentialsEditor.putString("password", edtPassword
								.getText().toString());
						credentialsEditor.commit();
					} else {
						// Putting null removes these keys, so initData finds no credentials on the
						// next launch.
						credentialsEditor.putString("username", null);
						credentialsEditor.putString("password", null);
						credentialsEditor.commit();
					}
					// The user id is stored in the default preferences under "loginuserid",
					// separate from the credentials file.
					editor.putString("loginuserid", result.getUserId());
					editor.commit();
					Constant.userinfoModel = result;
					Intent i = new Intent(LoginByEmail.this, MainActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
					// clears what sits above it. finish() then keeps the login screen off the back
					// stack.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("UserInfoModel", result);
					startActivity(i);
					LoginByEmail.this.finish();
				}else{
					showDialog("Error", result.getStatusMessage());
				}
			} else {
				showDialog("Error",
						"There is some error.Please try again later.");
			}
		}
	}

	/**
	 * Returns true on the first failed check, and only that check shows a toast. For example, code
	 * "a1", new "pw", retype "pw2" reaches the third branch and reports the mismatch. Values are
	 * compared trimmed, so "pw " matches "pw".
	 */
	private boolean checkValidationOfChangePass() {
		boolean error = false;
		if (confirmationcode.getText().toString().trim().length() == 0) {
			error = true;
			showToast("Please enter your confirmation code.");
		} else if (newPassword.getText().toString().trim().length() == 0) {
			error = true;
			showToast("Please enter your new password.");
		}
		else if (!(newPassword.getText().toString().trim()
				.equals(retypeNewPassword.getText().toString().trim()))) {
			error = true;
			showToast("password do not match.");
		}
		return error;
	}

	/**
	 * Same convention: true means invalid. The trimmed username must fully match
	 * Patterns.EMAIL_ADDRESS before the password is checked for being empty.
	 */
	private boolean checkValidation() {
		boolean error = false;
		if (!isEmailValid(edtUsername.getText().toString().trim())) {
			error = true;
			showToast("Please enter valid email-id.");
		} else if (edtPassword.getText().toString().trim().length() == 0) {
			error = true;
			showToast("Please enter your password.");
		}
		return error;
	}

	private void showToast(String msg) {
		Toast.makeText(LoginByEmail.this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * matches() requires the whole input to be an address, so text around a valid address fails.
	 */
	public static boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The dialog cannot be cancelled by back or outside touch; its only button closes it and has
	 * no other effect.
	 */
	private void showDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginByEmail.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}
}
