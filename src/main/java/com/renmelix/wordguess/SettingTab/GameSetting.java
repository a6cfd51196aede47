/*
 * Runs the signed-in player's profile settings screen. It shows name, picture, role, points and
 * ranking, and offers buttons to link or unlink email, Facebook and Twitter. All displayed data
 * comes from the shared Constant.userinfoModel and is drawn by setUpUserProfile. Edit mode is a
 * boolean persisted in default SharedPreferences under EDITABLE_STATUS, which showHideElement
 * reads to unlock or lock the controls. One click listener routes taps to dialogs, picker
 * activities and background tasks that post to the server and, on status "200", rewrite the model
 * and redraw. Picked pictures arrive in onActivityResult and wait as JPEG bytes in imageData for
 * the next profile update.
 */
package com.renmelix.wordguess.SettingTab;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.twitter.TwitterUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renmelix.wordguess.LoginActivity;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.StartGameTab.BaseFragments;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handlers, the spinner listener and the tasks all read Constant.userinfoModel directly, so
 * it must be non-null whenever they run.
 */
public class GameSetting extends BaseFragments {
	private View view;
	RelativeLayout logout, editProfile, doneProfile, back;
	ImageView userPic;
	EditText edtUserName;
	TextView txtGuesserPoint, txtDescriberPoint, txtCurrentRanking;
	private Spinner spnUsrTyp;
	ArrayAdapter adapter;
	Dialog pickImageDialog, linkEmailDialog;
	ArrayList<String> userTypList = new ArrayList<String>();
	Button btnCamera, btnGallery;
	private Button btnSubmitLinkEmail;
	String userTyp;
	/**
	 * userTypPos is the spinner position that UpdateProfile sends as the role. height is the
	 * screen height in pixels, used only to size the email dialog.
	 */
	int userTypPos, height;
	private EditText edtLinkEmail;
	private Button btnLinkWithFb, btnLinkWithTw,
			btnLinkWithEmail;

	private Bitmap photo;
	/**
	 * imageData holds the JPEG bytes of the last picked or captured picture and stays null until
	 * one is chosen. UpdateProfile uploads whatever it holds at that moment.
	 */
	private byte[] imageData;
	private String selectedImagePath;
	String pic;
	SharedPreferences pref, prefApplication;
	SharedPreferences.Editor editor, editorApplication;
	/**
	 * This preference key holds whether the screen is in edit mode. Because it is persisted, edit
	 * mode survives the fragment being recreated.
	 */
	public static final String EDITABLE_STATUS = "editablestatus";
	private boolean editableStatus;
	ProgressBar progressbar;
	/**
	 * prefs holds the default preferences and is static. It is what the Twitter branch passes to
	 * TwitterUtils to read the stored authentication state.
	 */
	public static SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in a field because every later findViewById call in initView,
		// initData and the ad setup goes through it.
		view = inflater.inflate(R.layout.game_setting, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A banner ad request is sent each time the fragment's activity is created, before any
		// profile data is shown.
		AdView adview = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		// The order matters: initData uses the views that initView finds, and setListener needs
		// btnSubmitLinkEmail, which only initData creates.
		initView();
		initData();
		setListener();
	}

	private void initView() {
		spnUsrTyp = (Spinner) view.findViewById(R.id.spn_usertyp);
		logout = (RelativeLayout) view.findViewById(R.id.rel_logout);
		editProfile = (RelativeLayout) view.findViewById(R.id.rel_edit);
		doneProfile = (RelativeLayout) view.findViewById(R.id.rel_done);
		userPic = (ImageView) view.findViewById(R.id.userimageview);
		edtUserName = (EditText) view.findViewById(R.id.edt_username);
		txtGuesserPoint = (TextView) view
				.findViewById(R.id.txt_user_guesser_pnt);
		txtDescriberPoint = (TextView) view
				.findViewById(R.id.txt_user_describer_pnt);
		txtCurrentRanking = (TextView) view
				.findViewById(R.id.txt_user_current_ranking);
		back = (RelativeLayout) view.findViewById(R.id.rel_back);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		btnLinkWithEmail = (Button) view.findViewById(R.id.btn_linkwithemail);
		btnLinkWithFb = (Button) view.findViewById(R.id.btn_linkwithfb);
		btnLinkWithTw = (Button) view.findViewById(R.id.btn_linkwithtwitter);
	}

	private void initData() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen height in pixels; for example, 1920 gives an email dialog 640 pixels tall below.
		height = dm.heightPixels;
		// The link-email dialog is built once here and reused; mClick only clears its field and
		// shows it again.
		linkEmailDialog = new Dialog(getActivity());
		linkEmailDialog.setCancelable(true);
		linkEmailDialog.setCanceledOnTouchOutside(true);
		linkEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.link_email, null);
		// The dialog fills the width and takes a third of the screen height.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				height / 3);
		linkEmailDialog.setContentView(view, params);
		// The email field and submit button come from link_email. The button's id
		// btn_forgotpassword is the case mClick switches on to validate the address and link it.
		edtLinkEmail = (EditText) view
				.findViewById(R.id.edt_enterforgotpasswordemail);
		btnSubmitLinkEmail = (Button) view.findViewById(R.id.btn_forgotpassword);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// editor writes the edit-mode flag, and ExitGameTask also uses it to wipe these
		// preferences on logout.
		editor = pref.edit();
		// A second preferences handle is taken from the application context; its editor is cleared
		// together with editor on logout.
		prefApplication = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		editorApplication = prefApplication.edit();

		// The spinner entries come from R.array.user_type. setUpUserProfile maps role codes "0",
		// "1" and "2" onto positions 0 to 2 of this list.
		adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.user_type, R.layout.spinner_item);
		spnUsrTyp.setAdapter(adapter);
		// With no user model, nothing is drawn and no spinner listener is attached, so role
		// changes are never recorded.
		if (Constant.userinfoModel != null) {
			setUpUserProfile();
			showHideElement();
			spnUsrTyp.setOnItemSelectedListener(new OnItemSelectedListener() {

				// While the game status is "Active Game" a new selection is not recorded, so
				// userTypPos keeps the stored role that setUpUserProfile set, and that is what
				// UpdateProfile sends as the role.
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// Spaces are removed and case is ignored, so "Active Game" becomes
					// "ActiveGame" and matches.
					if (Constant.userinfoModel.getGameStatus()
							.replace(" ", "").equalsIgnoreCase("ActiveGame")) {
						Toast.makeText(
								getActivity(),
								"You can not change the Role when Game is in Active Mode.",
								Toast.LENGTH_SHORT).show();

					} else {
						userTypPos = arg2;
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}

	}

	private void setListener() {
		editProfile.setOnClickListener(mClick);
		doneProfile.setOnClickListener(mClick);
		logout.setOnClickListener(mClick);
		back.setOnClickListener(mClick);
		userPic.setOnClickListener(mClick);
		btnLinkWithEmail.setOnClickListener(mClick);
		btnLinkWithFb.setOnClickListener(mClick);
		btnLinkWithTw.setOnClickListener(mClick);
		// btnSubmitLinkEmail is created only in initData, so this method must run after initData or
		// this line throws.
		btnSubmitLinkEmail.setOnClickListener(mClick);
	}

	/**
	 * Patterns.EMAIL_ADDRESS must match the whole string, not just a part of it, for the address
	 * to count as valid.
	 */
	public static boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void storeEditableStatus(boolean status) {
		// commit writes synchronously, so showHideElement, called right after, reads the new
		// value.
		editor.putBoolean(EDITABLE_STATUS, status);
		editor.commit();
	}

	public boolean getEditableStatus() {
		// With no stored value, the screen opens locked, in view mode.
		return pref.getBoolean(EDITABLE_STATUS, false);
	}

	/**
	 * Edit mode hides Logout and Edit, shows Done and Back, and enables the name, role, picture
	 * and link buttons. View mode does the exact reverse.
	 */
	public void showHideElement() {
		if (getEditableStatus()) {
			logout.setVisibility(View.GONE);
			editProfile.setVisibility(View.GONE);
			edtUserName.setEnabled(true);
			spnUsrTyp.setEnabled(true);
			userPic.setEnabled(true);

			btnLinkWithEmail.setEnabled(true);
			btnLinkWithFb.setEnabled(true);
			btnLinkWithTw.setEnabled(true);
			doneProfile.setVisibility(View.VISIBLE);
			back.setVisibility(View.VISIBLE);
		} else {
			logout.setVisibility(View.VISIBLE);
			editProfile.setVisibility(View.VISIBLE);
			edtUserName.setEnabled(false);
			spnUsrTyp.setEnabled(false);
			userPic.setEnabled(false);
			btnLinkWithEmail.setEnabled(false);
			btnLinkWithFb.setEnabled(false);
			btnLinkWithTw.setEnabled(false);
			doneProfile.setVisibility(View.GONE);
			back.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws every field from Constant.userinfoModel. It runs after each successful server update
	 * and on Back, where it discards unsaved name and role edits by reloading the stored values.
	 */
	public void setUpUserProfile() {
		if (Constant.userinfoModel.getUserfname() != null) {
			edtUserName.setText(Constant.userinfoModel.getUserfname());
		}
		pic = Constant.userinfoModel.getUserProfilePicUrl();

		// The spinner overlay appears when the picture starts loading and is hidden on failure,
		// completion or cancellation, so it never stays up after a load ends.
		imageloader.displayImage(pic, userPic, new ImageLoadingListener() {

			public void onLoadingStarted(String imageUri, View view) {
				progressbar.setVisibility(View.VISIBLE);
			}

			public void onLoadingFailed(String imageUri, View view, FailReason arg0) {
				progressbar.setVisibility(View.GONE);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap arg0) {
				progressbar.setVisibility(View.GONE);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				progressbar.setVisibility(View.GONE);
			}

		});
		userTyp = Constant.userinfoModel.getCurrentUserType();
		// Role codes "0", "1" and "2" select positions 0, 1 and 2; any other code leaves the
		// spinner where it was. userTypPos then copies whatever position is selected.
		if (userTyp.equals("0")) {
			spnUsrTyp.setSelection(0);
		} else if (userTyp.equals("1")) {
			spnUsrTyp.setSelection(1);
		} else if (userTyp.equals("2")) {
			spnUsrTyp.setSelection(2);
		}
		userTypPos = spnUsrTyp.getSelectedItemPosition();
		txtCurrentRanking.setText("CURRENT RANKING "
				+ Constant.userinfoModel.getUserRanking());
		txtDescriberPoint.setText("DESCRIBER POINT "
				+ Constant.userinfoModel.getDescriberPoints());
		txtGuesserPoint.setText("GUESSER POINT "
				+ Constant.userinfoModel.getGuesserPoints());

		// The button tag records the link state: "0" means not linked. mClick reads the tag to
		// choose between linking and unlinking, and any value other than "0" counts as linked.
		if (Constant.userinfoModel.getEmaillinkstatus().equals("0")) {
			btnLinkWithEmail.setText("Link with Email");
			btnLinkWithEmail.setTag("0");
		} else {
			btnLinkWithEmail.setText("UnLink with Email");
			btnLinkWithEmail.setTag("1");
		}

		if (Constant.userinfoModel.getFblinkstatus().equals("0")) {
			btnLinkWithFb.setText("Link with Facebook");
			btnLinkWithFb.setTag("0");
		} else {
			btnLinkWithFb.setText("UnLink with Facebook");
			btnLinkWithFb.setTag("1");
		}

		if (Constant.userinfoModel.getTwlinkstatus().equals("0")) {
			btnLinkWithTw.setText("Link with Twitter");
			btnLinkWithTw.setTag("0");
		} else {
			btnLinkWithTw.setText("UnLink with Twitter");
			btnLinkWithTw.setTag("1");
		}

		// The provider the user signed in with gets no button. Facebook login hides the Facebook
		// button, Twitter login hides Twitter, and any other login way hides Email.
		if (Constant.userinfoModel.getLoginway().equals("facebook")) {
			btnLinkWithEmail.setVisibility(View.VISIBLE);
			btnLinkWithFb.setVisibility(View.GONE);
			btnLinkWithTw.setVisibility(View.VISIBLE);
		} else if (Constant.userinfoModel.getLoginway().equals("twitter")) {
			btnLinkWithEmail.setVisibility(View.VISIBLE);
			btnLinkWithFb.setVisibility(View.VISIBLE);
			btnLinkWithTw.setVisibility(View.GONE);
		} else {
			btnLinkWithEmail.setVisibility(View.GONE);
			btnLinkWithFb.setVisibility(View.VISIBLE);
			btnLinkWithTw.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A new dialog, 200 pixels tall, is built on every picture tap. Its camera and gallery buttons
	 * go through mClick.
	 */
	private void showPicImagePopUp() {
		pickImageDialog = new Dialog(getActivity());
		pickImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.choose_action_for_image, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 200);
		pickImageDialog.setContentView(view, params);
		pickImageDialog.show();
		btnCamera = (Button) view.findViewById(R.id.btncamera);
		btnGallery = (Button) view.findViewById(R.id.btngallery);
		btnCamera.setOnClickListener(mClick);
		btnGallery.setOnClickListener(mClick);
	}

	/**
	 * Returns true when there is an error; mClick starts UpdateProfile only when this returns
	 * false. A name of "   " trims to "" and is rejected with a toast.
	 */
	private boolean checkValidation() {
		boolean error = false;
		if (edtUserName.getText().toString().trim() == null
				|| edtUserName.getText().toString().trim().equals("")) {
			showToast("Please enter your Username");
			error = true;
		}
		return error;
	}

	/**
	 * One listener serves every button on the screen and in both dialogs, dispatching on the view
	 * id.
	 */
	View.OnClickListener mClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btngallery:
				// The gallery and camera cases act only while the picker dialog is showing. They
				// use request codes 8585 and 8080, which onActivityResult switches on.
				if (pickImageDialog != null && pickImageDialog.isShowing()) {
					pickImageDialog.dismiss();
					pickImageDialog.cancel();
					Intent intent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(intent, 8585);
				}

				break;
			case R.id.btncamera:
				if (pickImageDialog != null && pickImageDialog.isShowing()) {
					pickImageDialog.dismiss();
					pickImageDialog.cancel();
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, 8080);
				}
				break;
			case R.id.btn_forgotpassword:
				boolean emailValid = isEmailValid(edtLinkEmail.getText()
						.toString());
				if (emailValid) {
					// The dialog closes only for a valid address; an invalid one keeps it open and
					// shows a toast.
					if (linkEmailDialog.isShowing()) {
						linkEmailDialog.dismiss();
						linkEmailDialog.cancel();
					}
					// The array order is user id, id string, action, type, which
					// LinkingWithAccount reads as params[0] to params[3].
					String[] arr = new String[] {
							Constant.userinfoModel.getUserId(),
							edtLinkEmail.getText().toString(), "link",
							"email" };
					new LinkingWithAccount().execute(arr);
				} else {
					showToast("Please enter valid email-id.");
				}

				break;

			case R.id.rel_logout:
				// Logging out is refused during an active game, using the same space-stripped,
				// case-insensitive status check as the role spinner.
				if (Constant.userinfoModel.getGameStatus().replace(" ", "")
						.equalsIgnoreCase("activegame")) {
					Toast.makeText(
							getActivity(),
							"Please quit the current game and then only you can logout.",
							Toast.LENGTH_LONG).show();
				} else {
					new ExitGameTask().execute();
				}
				break;
			case R.id.rel_back:
				// Back leaves edit mode and reloads the profile from the model, so unsaved edits
				// are dropped.
				storeEditableStatus(false);
				showHideElement();
				setUpUserProfile();
				break;
			case R.id.rel_edit:
				storeEditableStatus(true);
				showHideElement();
				break;
			case R.id.rel_done:
				if (!checkValidation()) {
					new UpdateProfile().execute();
				}
				break;
			case R.id.userimageview:
				showPicImagePopUp();
				break;
			case R.id.btn_linkwithfb:
				// Tag "0" shows a progress dialog through handler message 1, which the Facebook
				// callbacks later dismiss with message 2. Otherwise an unlink request goes out
				// with an empty id.
				if (v.getTag().equals("0")) {
					mHandler.sendEmptyMessage(1);
					getUserinfofromFaceBook();
				} else {
					String[] arr = new String[] {
							Constant.userinfoModel.getUserId(), "", "unlink",
							"facebook" };
					new LinkingWithAccount().execute(arr);
				}

				break;
			case R.id.btn_linkwithtwitter:
				if (v.getTag().equals("0")) {
					// If Twitter auth is already stored, the stored user id is linked at once.
					// Otherwise PrepareRequestTokenForLinkAccount is started from the activity
					// with request code 1234, the case onActivityResult handles.
					if (TwitterUtils.isAuthenticated(prefs)) {
						long twitterUserId = TwitterUtils.getTwitterUserId(prefs);
						String twitterId = "" + twitterUserId;
						String[] arr = new String[] {
								Constant.userinfoModel.getUserId(), twitterId,
								"link", "twitter" };
						new LinkingWithAccount().execute(arr);
						Toast.makeText(getActivity(), twitterUserId + "",
								Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(getActivity(),
								PrepareRequestTokenForLinkAccount.class);
						getActivity().startActivityForResult(i, 1234);
					}
				} else {
					String[] arr = new String[] {
							Constant.userinfoModel.getUserId(), "", "unlink",
							"twitter" };
					new LinkingWithAccount().execute(arr);
				}
				break;

			case R.id.btn_linkwithemail:
				// The field is cleared before the dialog is reused, so a previous address does not
				// linger.
				if (v.getTag().equals("0")) {
					edtLinkEmail.setText("");
					linkEmailDialog.show();
				} else {
					String[] arr = new String[] {
							Constant.userinfoModel.getUserId(), "", "unlink",
							"email" };
					new LinkingWithAccount().execute(arr);
				}
				break;

			}
		}

	};

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1234 is Twitter authorization, 8080 is the camera and 8585 is the
		// gallery.
		switch (requestCode) {
		case 1234:
			if (resultCode == Activity.RESULT_OK) {
				// If the extra is missing, the id defaults to 0 and "0" is sent as the Twitter id.
				long twitterUserId = data.getLongExtra("twitterUserId", 0);
				String twitterId = "" + twitterUserId;
				String[] arr = new String[] {
						Constant.userinfoModel.getUserId(), twitterId, "link",
						"twitter" };
				new LinkingWithAccount().execute(arr);
				Toast.makeText(getActivity(), "userid " + twitterUserId,
						Toast.LENGTH_LONG).show();

			}
			break;
		case 8080:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					try {
						// The ImageView is cleared before the old bitmap is recycled, so it never
						// draws a recycled bitmap.
						if (photo != null) {
							userPic.setImageDrawable(null);
							photo.recycle();
							photo = null;
						}
						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						bmpFactoryOptions.inJustDecodeBounds = true;
						int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) 100);
						int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) 100);

						if (heightRatio > 1 || widthRatio > 1) {
							if (heightRatio > widthRatio) {
								bmpFactoryOptions.inSampleSize = heightRatio;
							} else {
								bmpFactoryOptions.inSampleSize = widthRatio;
							}
						}
						bmpFactoryOptions.inSampleSize = 4;
						bmpFactoryOptions.inJustDecodeBounds = false;
						// The camera returns its picture in the "data" extra. It is stored as JPEG
						// at quality 100 in imageData and shown at once.
						photo = (Bitmap) data.getExtras().get("data");
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						if (photo != null) {
							photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							imageData = bos.toByteArray();
							userPic.setImageBitmap(photo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			break;
		case 8585:
			if (resultCode == Activity.RESULT_OK) {
				if (photo != null) {
					userPic.setImageDrawable(null);
					photo.recycle();
					photo = null;
				}
				Uri selectedImageUri = data.getData();
				try {
					String path = null;
					// The media store file path is preferred, and the raw URI path is the
					// fallback. With neither, a toast is shown and nothing is decoded.
					String filemanagerstring = selectedImageUri.getPath();
					Log.d("file manager path ", "" + filemanagerstring);

					selectedImagePath = getPath(selectedImageUri);
					Log.d("media galery ", "" + selectedImagePath);

					if (selectedImagePath != null) {
						path = selectedImagePath;
					} else if (filemanagerstring != null) {
						path = filemanagerstring;
					} else {
						Toast.makeText(getActivity(), "Unknown path",
								Toast.LENGTH_LONG).show();
						Log.e("Bitmap", "Unknown path");
					}
					if (path != null) {
						decodeFile(path);
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Internal error",
							Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}
			break;
		}
	}

	/**
	 * Queries the media store DATA column for the URI and reads the first row. If the query
	 * returns no cursor, this returns null, and onActivityResult then falls back to the URI path.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String path = null;
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	/**
	 * The first decode only reads the bounds and returns no bitmap. The second decodes at one
	 * quarter of each side, so a 2000x1500 image becomes 500x375. The result is compressed to JPEG
	 * into imageData and shown.
	 */
	public void decodeFile(String filePath) {

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		photo = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) 100);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) 100);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}
		bmpFactoryOptions.inSampleSize = 4;
		bmpFactoryOptions.inJustDecodeBounds = false;
		photo = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (photo != null) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			imageData = bos.toByteArray();
			userPic.setImageBitmap(photo);
		}
	}

	/**
	 * Sends the edited name, the role position and any picked picture. On success it replaces the
	 * global user model with the server's reply.
	 */
	class UpdateProfile extends AsyncTask<Void, Void, UserInfoModel> {
		ProgressDialog dialog;

		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Please wait...");
			dialog.setTitle("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
		}

		@Override
		protected UserInfoModel doInBackground(Void... params) {
			UserInfoModel model = null;
			JSONObject ob = new JSONObject();
			try {
				ob.put("name", edtUserName.getText().toString());
				ob.put("userId", Constant.userinfoModel.getUserId());
				// The role is sent as the spinner position written as a string, for example "2".
				ob.put("role", userTypPos + "");
				String response = ConnectionToServer.executeHttpPostImage(
						Constant.UPDATE_USER_PROFILE, imageData, ob,
						Constant.userinfoModel.getUserId());

				// A null response or any exception leaves model null, which onPostExecute reports
				// as a generic error.
				if (response != null) {
					model = Parser
							.extractUserInformation(new JSONObject(response));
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
				// Only status "200" adopts the reply: the model is replaced, edit mode ends and
				// the screen is redrawn. Any other status shows the server's message.
				if (result.getStatusCode().equals("200")) {
					Constant.userinfoModel = result;
					storeEditableStatus(false);
					showHideElement();
					setUpUserProfile();
					Toast.makeText(getActivity(),
							"Profile Updated Successfully.", Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(getActivity(),result.getStatusMessage(),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(),
						"There is some error.Please try again later.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	class UnLinkingWithAccount extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.setTitle("Please wait...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
		}

	}

	/**
	 * Links or unlinks one provider. It expects four strings (user id, provider id or empty,
	 * "link" or "unlink", and "email", "facebook" or "twitter") and returns the server's JSON, or
	 * null on failure.
	 */
	class LinkingWithAccount extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.setTitle("Please wait...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject obj = null;
			String loggedUserid = params[0];
			String idString = params[1];
			String action = params[2];
			String type = params[3];
			JSONObject ob = new JSONObject();
			try {
				ob.put("userId", loggedUserid);
				ob.put("action", action);
				ob.put("type", type);
				ob.put("idString", idString);
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				// The whole request is sent as a single form field named "data" whose value is the
				// JSON text.
				nvp.add(new BasicNameValuePair("data", ob.toString()));
				String response = ConnectionToServer.uploadData(nvp,
						Constant.LINK_UNLINK);
				if (response != null) {
					obj = new JSONObject(response);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return obj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {
				try {
					// On "200", the reply carries the current state of all three links. These are
					// copied into the model, and the redraw flips the button texts and tags.
					if (result.getString("status").equalsIgnoreCase("200")) {
						String fblinkStatus = result.getString("facebookLink");
						String twLinkStatus = result.getString("twitterLink");
						String emailLinkStatus = result
								.getString("emailLink");
						Constant.userinfoModel
								.setEmaillinkstatus(emailLinkStatus);
						Constant.userinfoModel.setFblinkstatus(fblinkStatus);
						Constant.userinfoModel.setTwlinkstatus(twLinkStatus);
						storeEditableStatus(false);
						showHideElement();
						setUpUserProfile();
						Toast.makeText(getActivity(),
								result.getString("message"), Toast.LENGTH_LONG)
								.show();

					} else {
						// For other statuses, the server message is shown if one is present, and a
						// generic error otherwise.
						if (result.has("message")) {
							Toast.makeText(getActivity(),
									result.getString("message"),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									getActivity(),
									"There is some error.Please try again later.",
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(),
						"There is some error.Please try again later.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Message 1 creates and shows a progress dialog; message 2 dismisses it. Message 2 relies on
	 * an earlier message 1 having created the dialog.
	 */
	Handler mHandler = new Handler() {
		ProgressDialog progressDialog;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Fetching Information...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				break;
			case 2:
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				break;
			}
		}
	};

	Session session;
	/**
	 * These read permissions are requested whenever a new Facebook session is opened.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email",
			"user_groups");

	/**
	 * On an exception, the active session is cleared and its tokens are wiped. Once the session is
	 * open, the user's Facebook id is fetched and linked. Both paths dismiss the progress dialog.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(final Session session, final SessionState state,
				final Exception exception) {

			if (exception != null) {
				Session.setActiveSession(null);
				session.closeAndClearTokenInformation();
				mHandler.sendEmptyMessage(2);
				exception.printStackTrace();
			} else {
				Log.e("state", "state " + state.name());
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								public void onCompleted(GraphUser user,
										Response response) {
									mHandler.sendEmptyMessage(2);
									if (user != null) {
										String facebookId = "" + user.getId();
										String[] arr = new String[] {
												Constant.userinfoModel
														.getUserId(), facebookId,
												"link", "facebook" };
										new LinkingWithAccount().execute(arr);
										Log.e("FbUserId", "" + user.getId());
									}
								}
							});
				}
			}
		}
	};

	/**
	 * An already open session skips login and fetches the Facebook user straight away.
	 */
	private void getUserinfofromFaceBook() {
		session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			// With no open session a new one is opened with login UI allowed; callback links the
			// account once it opens.
			session = openActiveSession(getActivity(), true, callback,
					PERMISSIONS);
		} else {
			Request.executeMeRequestAsync(session,
					new Request.GraphUserCallback() {

						public void onCompleted(GraphUser user, Response response) {
							mHandler.sendEmptyMessage(2);
							if (user != null) {
								String facebookId = "" + user.getId();
								String[] arr = new String[] {
										Constant.userinfoModel.getUserId(),
										facebookId, "link", "facebook" };
								new LinkingWithAccount().execute(arr);
								Log.e("FbUserId", "" + user.getId());
							}
						}
					});
		}
	}

	/**
	 * SUPPRESS_SSO keeps login out of the installed Facebook app. A new session is opened if a
	 * cached token was loaded or login UI is allowed; otherwise this returns null. The only call
	 * here passes true.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions)
				.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
				.setCallback(callback);
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}

	/**
	 * Posts the user id to the game-exit endpoint. On status "200" it wipes both preference
	 * editors and opens LoginActivity, finishing the current activity.
	 */
	class ExitGameTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		protected String doInBackground(String... params) {
			String response = null;
			JSONObject json = new JSONObject();
			try {
				json.put("userId", Constant.userinfoModel.getUserId());
			} catch (JSONException e) {

				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", json.toString()));
			try {
				response = ConnectionToServer.uploadData(list,
						Constant.GAME_EXIT);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		};

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
			}
			JSONObject obj = null;
			try {
				if (result != null) {
					obj = new JSONObject(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				try {
					// A reply missing "message" or "status" throws here and falls into the catch,
					// which shows "Please try again..".
					String message = obj.getString("message");
					String status = obj.getString("status");
					if (status != null) {
						if (status.equals("200")) {
							Toast.makeText(getActivity(), "" + message,
									Toast.LENGTH_LONG).show();
							// clear followed by commit removes every key these editors can reach,
							// including EDITABLE_STATUS, so the next login starts in view mode.
							editor.clear();
							editor.commit();
							editorApplication.clear();
							editorApplication.commit();
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							getActivity().finish();
						}else{
							Toast.makeText(getActivity(), "" + message,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "Please try again..",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "Please try again..",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), "Please try again..",
						Toast.LENGTH_LONG).show();
			}

		};

		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};
	};

}
