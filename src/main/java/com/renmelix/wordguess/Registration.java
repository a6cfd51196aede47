/*
 * Runs the sign-up screen: it collects a name, email, password and confirmation, lets the user
 * attach a picture from the camera or gallery, checks the fields and posts them with the picture
 * bytes to the server. onCreate binds the views and routes every click, including those on the
 * buttons inside the picture dialog, to one shared listener that switches on view id. A chosen
 * picture returns in onActivityResult under request code 8080 or 8585. It is read into photo,
 * shown, and compressed into imageData, which SignUpTask later sends. SignUpTask runs the request
 * off the main thread; on success it shows a dialog whose OK returns to the previous screen, and
 * otherwise it shows the server's message or a generic error.
 */
package com.renmelix.wordguess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends Activity {

	/**
	 * Filled by initView and read later by the listener and the task, so initView must run before
	 * anything touches them.
	 */
	EditText edtName, edtEmail, edtPassword, edtReenterPass;
	ImageView imgUserPic;
	Button picImage, btnRegistration;
	String selectedImagePath;
	Bitmap photo;
	/**
	 * JPEG bytes of the last picture decoded, null until one is chosen. SignUpTask sends whatever
	 * is here when the request runs.
	 */
	byte[] imageData;
	RelativeLayout alreadyHaveAccount;
	// variables for image popUp
	Dialog pickImageDialog;
	Button btnCamera, btnGallery;

	public static boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		// initView runs before setListener because setListener attaches to the views it looks up.
		initView();
		initData();
		setListener();
	}

	private void initView() {
		edtName = (EditText) findViewById(R.id.edt_name);
		edtEmail = (EditText) findViewById(R.id.edt_email);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		edtReenterPass = (EditText) findViewById(R.id.edt_reenterpassword);
		imgUserPic = (ImageView) findViewById(R.id.img_userpic);
		picImage = (Button) findViewById(R.id.btn_select_pic);
		btnRegistration = (Button) findViewById(R.id.btn_registration);
		alreadyHaveAccount = (RelativeLayout) findViewById(R.id.rel_account);
	}

	private void initData() {

	}

	private void setListener() {
		picImage.setOnClickListener(mClick);
		btnRegistration.setOnClickListener(mClick);
		alreadyHaveAccount.setOnClickListener(mClick);
	}

	// listener callback
	View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The camera and gallery ids belong to the chooser dialog's buttons, which
			// showPicImagePopUp wires to this same listener.
			switch (v.getId()) {
			case R.id.btn_select_pic:
				showPicImagePopUp();
				break;

			case R.id.btncamera:
				// The dialog check means the camera opens only from a showing chooser. Its result
				// comes back to onActivityResult under 8080.
				if (pickImageDialog != null && pickImageDialog.isShowing()) {
					pickImageDialog.dismiss();
					pickImageDialog.cancel();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, 8080);
				}
				break;

			case R.id.btngallery:
				if (pickImageDialog != null && pickImageDialog.isShowing()) {
					pickImageDialog.dismiss();
					pickImageDialog.cancel();
					Intent intent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					// A gallery pick returns to onActivityResult under 8585 with the image's
					// content URI.
					startActivityForResult(intent, 8585);
				}
				break;

			case R.id.btn_registration:
				// checkValidation returns true on error, so the request starts only when every
				// check has passed.
				if (!checkValidation()) {
					new SignUpTask().execute();
				}
				break;
			case R.id.rel_account:
				// Closes this screen and returns to the one that opened it.
				onBackPressed();
				break;
			default:
				break;
			}

		}
	};

	// onActivityResult to get image data
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8080:
			// The capture intent was given no output file, so the picture comes back as a small
			// bitmap under the "data" extra.
			if (resultCode == RESULT_OK && null != data) {
				try {
					// release the previously selected bitmap, which the view then no longer shows
					if (photo != null) {
						imgUserPic.setImageBitmap(null);
						photo.recycle();
						photo = null;
					}
					// Setting the sample factor
					BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
					bmpFactoryOptions.inJustDecodeBounds = true;
					int heightRatio = (int) Math
							.ceil(bmpFactoryOptions.outHeight / (float) 100);
					int widthRatio = (int) Math
							.ceil(bmpFactoryOptions.outWidth / (float) 100);
					if (heightRatio > 1 || widthRatio > 1) {
						if (heightRatio > widthRatio) {
							bmpFactoryOptions.inSampleSize = heightRatio;
						} else {
							bmpFactoryOptions.inSampleSize = widthRatio;
						}
					}
					bmpFactoryOptions.inSampleSize = 4;
					bmpFactoryOptions.inJustDecodeBounds = false;

					photo = (Bitmap) data.getExtras().get("data");

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if (photo != null) {
						photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						imageData = bos.toByteArray();
						imgUserPic.setImageBitmap(photo);
					}
				} catch (Exception e) {
					// A failure is only logged; no message reaches the user.
					e.printStackTrace();
				}
			}
			break;
		case 8585:
			if (resultCode == RESULT_OK) {
				// release the previously selected bitmap, which the view then no longer shows
				if (photo != null) {
					imgUserPic.setImageBitmap(null);
					photo.recycle();
					photo = null;
				}
				// Uri object to hold the additional data of the image
				Uri selectedImageUri = data.getData();
				try {
					String filePath = null;
					String filemanagerstring = selectedImageUri.getPath();
					Log.d("file manager path ", String.valueOf(filemanagerstring));

					selectedImagePath = getPath(selectedImageUri);
					Log.d("media galery ", String.valueOf(selectedImagePath));

					// Prefers the media-store file path and falls back to the URI's own path,
					// which may not name a readable file. With neither, it warns and decodes
					// nothing.
					if (selectedImagePath != null) {
						filePath = selectedImagePath;
					} else if (filemanagerstring != null) {
						filePath = filemanagerstring;
						
					} else {
						Toast.makeText(this, "Unknown path", Toast.LENGTH_LONG)
								.show();
						Log.e("Bitmap", "Unknown path");
					}
					if (filePath != null) {
						decodeFile(filePath);
					} 
				} catch (Exception e) {
					// Any failure here, including one from decodeFile, shows a generic toast and
					// logs the exception.
					Toast.makeText(this, "Internal error", Toast.LENGTH_LONG)
							.show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Queries the DATA column, which for media-store URIs holds the file path, and returns the
	 * first row's value. A null cursor yields null, and managedQuery leaves closing the cursor to
	 * the activity.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return null;
	}

	public void decodeFile(String filePath) {
		// Decode image size
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns null and only fills outWidth and
		// outHeight, so photo is null after it.
		photo = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
				/ (float) 100);
		int widthRatio = (int) Math
				.ceil(bmpFactoryOptions.outWidth / (float) 100);
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;

			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}
		// Sample size 4 is the value in force for the real decode, so each side is quartered: a
		// 2000 by 1600 image decodes to 500 by 400.
		bmpFactoryOptions.inSampleSize = 4;
		bmpFactoryOptions.inJustDecodeBounds = false;
		photo = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// decodeFile returns null for a file it cannot read as an image; in that case nothing is
		// shown and imageData is not touched.
		if (photo != null) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			imageData = bos.toByteArray();
			imgUserPic.setImageBitmap(photo);
		}
	}

	private void showPicImagePopUp() {
		// A fresh dialog is built each time. The 200 passed as the height is in pixels, so its
		// size on screen varies with display density.
		pickImageDialog = new Dialog(Registration.this);
		pickImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(Registration.this);
		View v = inflater.inflate(R.layout.choose_action_for_image, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 200);

		pickImageDialog.setContentView(v, params);
		pickImageDialog.show();
		// The buttons exist only in the inflated layout, so they are looked up from that view
		// rather than from the activity.
		btnCamera = (Button) v.findViewById(R.id.btncamera);
		btnGallery = (Button) v.findViewById(R.id.btngallery);
		btnCamera.setOnClickListener(mClick);
		btnGallery.setOnClickListener(mClick);
	}

	/**
	 * Returns true when a check fails, the reverse of a validity flag. The checks run in order and
	 * stop at the first failure, so only one toast shows: a blank name with a bad email reports
	 * only the name. Passwords are compared after trimming, so "abc " and "abc" match.
	 */
	private boolean checkValidation() {
		boolean error = false;
		if (edtName.getText().toString().trim().length() == 0) {
			showToast("Please enter your name.");
			error = true;
		} else if (!isEmailValid(edtEmail.getText().toString().trim())) {
			showToast("Please enter valid email-id.");
			error = true;
		} else if (edtPassword.getText().toString().trim().length() == 0) {
			showToast("Please enter your password.");
			error = true;
		} else if (!edtPassword.getText().toString().trim()
				.equals(edtReenterPass.getText().toString().trim())) {
			showToast("Confirm password do not match.");
			error = true;
		}
		return error;
	}

	private void showToast(String msg) {
		Toast.makeText(Registration.this, msg, Toast.LENGTH_LONG).show();
	}

	class SignUpTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Back presses and outside touches cannot dismiss it, so the screen stays blocked
			// until onPostExecute closes it.
			dialog = new ProgressDialog(Registration.this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("Loading...");
			dialog.setTitle("Please wait...");
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			JSONObject ob = new JSONObject();

			try {

				ob.put(UserInfoModel.USER_FNAME, ""
						+ edtName.getText().toString().trim());
				// The password is put as typed, without the trim used when validating it.
				ob.put("password", "" + edtPassword.getText().toString());
				ob.put(UserInfoModel.USER_EMAIL, ""
						+ edtEmail.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("data", "" + ob.toString()));
			try {
				// Sends the JSON fields and imageData, which is null when no picture was chosen.
				// An exception leaves result null, which onPostExecute reports as the generic
				// error.
				result = ConnectionToServer.executeHttpPostImage(
						Constant.REGISTRATION, imageData, ob, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closed first so the progress dialog never outlives the request, whatever the reply.
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null && !result.equals("")) {
				try {
					JSONObject ob = new JSONObject(result);
					// Success is the string "200" under "status"; any other value shows the
					// reply's "message". A reply that is not JSON or lacks these keys throws
					// JSONException, which is only logged, so the user then sees nothing further.
					if (ob.getString(UserInfoModel.STATUS_CODE).equals("200")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Registration.this);
						builder.setMessage("Registration Successful");
						builder.setTitle("Notification");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Leaves the registration screen once the user
										// acknowledges success.
										onBackPressed();
									}
								});

						builder.show();
					} else {
						showToast(ob.getString("message") + "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showToast("There is some error.Plesae try again later.");
			}
		}

	}

}
