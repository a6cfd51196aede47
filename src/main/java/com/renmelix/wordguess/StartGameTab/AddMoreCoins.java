/*
 * Shows the coin shop screen, runs Google Play in-app billing through IabHelper, and after a
 * purchase adds coins and reports the new total to the server. On start it loads an ad, finds the
 * buy and close buttons, and sets up billing. Once setup succeeds, it queries the inventory and
 * consumes any coin product the user still owns. A buy tap asks for confirmation, then launches
 * the purchase flow with a request code tied to that product. The billing result comes back
 * through onActivityResult, which adds coins by request code and starts UpdatePointsTask; that
 * task uploads the device's total and, on success, returns the user to the game.
 */
package com.renmelix.wordguess.StartGameTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.db.Dao;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoreCoins extends Fragment {

	// for debug handling mine is "InAppPurchasing"
	public static final String TAG = "InAppPurchasing";
	// for getting permission after the successful in-app purchasing. This code
	// is used to find which product the user has purchsed..
	public final static int REQUEST_CODE1 = 1001;
	/**
	 * Each request code pairs with one button and SKU in the click handler. It also picks the
	 * amount credited in onActivityResult: 1001 gives 500, 1002 gives 1500 and 1003 gives 5000.
	 */
	public final static int REQUEST_CODE2 = 1002;
	public final static int REQUEST_CODE3 = 1003;
	/**
	 * Passed to the IabHelper constructor as the app's billing public key.
	 */
	public static final String Base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * The three buy buttons used and btnCross are looked up in initView.
	 */
	Button btn_buy1, btn_buy2, btn_buy3,btn_buy4;
	/**
	 * Created in initData and then shared by setup, inventory query, purchase, consumption and
	 * onActivityResult.
	 */
	IabHelper mHelper;
	SharedPreferences pref;
	/**
	 * Read from default preferences under "loginuserid". It is null when nothing is stored and is
	 * sent to the server as it is.
	 */
	String userid;
	Button btnCross;
	/**
	 * Used for fragment navigation and as the context for Dao in the background task.
	 */
	MainActivity activity;
	View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.add_more_coins, null);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast assumes the host is MainActivity; any other host makes it throw
		// ClassCastException.
		activity = (MainActivity) getActivity();
		
		//initialize the google ads
		AdView adview = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		
		
		// Order matters: the buttons must be found before setListener attaches handlers, and
		// initData creates the helper before any purchase can be confirmed.
		initView();
		initData();
		setListener();
		
	}

	/**
	 * 
	 * Here we initialize Views
	 */
	private void initView() {

		btn_buy1 = (Button) view.findViewById(R.id.btn_buy1);
		btn_buy2 = (Button) view.findViewById(R.id.btn_buy2);
		btn_buy3 = (Button) view.findViewById(R.id.btn_buy3);
		btnCross = (Button) view.findViewById(R.id.btn_cross);
	}

	/**
	 * 
	 * Here we initialize the data
	 */
	private void initData() {

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userid = pref.getString("loginuserid", null);

		setInAppPurchasingAndExecuteInAppPurchasing();
		
	}

	private void setListener() {
		btn_buy1.setOnClickListener(click);
		btn_buy2.setOnClickListener(click);
		btn_buy3.setOnClickListener(click);
		btnCross.setOnClickListener(click);
	}

	//handle the click event
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Each buy button opens the confirm dialog with its own text, request code and SKU;
			// the cross button leaves this screen.
			switch (v.getId()) {
			case R.id.btn_buy1:
				showGetPointsDialog(getResources().getString(R.string.dialogtext1),REQUEST_CODE1,"secret_word_coin_1");
				break;
			case R.id.btn_buy2:
				showGetPointsDialog(getResources().getString(R.string.dialogtext2),REQUEST_CODE2,"secret_word_coin_2");
				break;
			case R.id.btn_buy3:
				showGetPointsDialog(getResources().getString(R.string.dialogtext3),REQUEST_CODE3,"secret_word_coin_3");
				break;
			case R.id.btn_cross:
				activity.popFragmentFromStack();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This dialig will show to confirm the in-app purchase
	 */
	private void showGetPointsDialog(String text,final int REQUEST_CODE,final String inappid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(text);
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty payload is enough because verifyDeveloperPayload accepts any purchase.
				String payload = "";
				// Without a helper, no purchase is started and the user gets a toast instead.
				if (mHelper != null) {
					mHelper.launchPurchaseFlow(getActivity(), inappid, REQUEST_CODE,mPurchaseFinishedListener, payload);
				} else {
					Toast.makeText(getActivity(), "Here is some error. Please try again later.",Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.show();
	}

	/**
	 * This method Set In-App Purchasing and Execute In-App Purchrase
	 * 
	 * mHelper=new IabHelper(); mHelper.startSetup();
	 * mHelper.queryInventoryAsync();
	 * 
	 * 
	 */
	public void setInAppPurchasingAndExecuteInAppPurchasing() {
		/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY */
		Log.d(TAG, "Creating IABHelper ");
		mHelper = new IabHelper(getActivity(),Base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		Log.d(TAG, "Starting Setup");
		// Setup runs asynchronously, and the inventory query starts only after setup reports
		// success.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished");
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem Setting up in app billing " + result);
					return;
				}
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		

	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d("Query Inventory finished***", TAG);
			if (result.isFailure()) {
				Log.d("Failed to query inventory**", TAG);
				return;
			} else {
				// Any coin SKU still owned, such as one bought but never consumed, is consumed so
				// it can be bought again. The three SKUs are checked one after another.
				Purchase getDealPur = inv.getPurchase("secret_word_coin_1");
				if (getDealPur != null	&& verifyDeveloperPayload(getDealPur)) {
					Log.d("Here Available", TAG);
					mHelper.consumeAsync(inv.getPurchase("secret_word_coin_1"),	mConsumeFinishedListener);
				}
				getDealPur = inv.getPurchase("secret_word_coin_2");
				if (getDealPur != null	&& verifyDeveloperPayload(getDealPur)) {
					Log.d("Here Available", TAG);
					mHelper.consumeAsync(inv.getPurchase("secret_word_coin_2"),	mConsumeFinishedListener);
				}
				getDealPur = inv.getPurchase("secret_word_coin_3");
				if (getDealPur != null	&& verifyDeveloperPayload(getDealPur)) {
					Log.d("Here Available", TAG);
					mHelper.consumeAsync(inv.getPurchase("secret_word_coin_3"),	mConsumeFinishedListener);
				}
			}
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("Consumption finished :", purchase + ", result : " + result);
			// This only logs; coins are credited in onActivityResult, not here.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
		}
	};

	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "+ purchase);
			// Failed purchases stop here, so nothing is consumed.
			if (result.isFailure()) {return;}
			else if (!verifyDeveloperPayload(purchase)) {
				return;
			}
			Log.d(TAG, "Purchase successful.");
			
			if (purchase.getSku().equalsIgnoreCase("secret_word_coin_1")) {
				//Start Here Points Consuming.
				Log.d(TAG, "Start Points Consumption");
				// flagEndAsync clears the helper's busy flag left by the purchase flow, so
				// consumeAsync is not refused as a second concurrent operation.
				mHelper.flagEndAsync();
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equalsIgnoreCase("secret_word_coin_2")) {
				//start here points Consuming
				Log.d(TAG, "Start Points Consumption");
				mHelper.flagEndAsync();
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equalsIgnoreCase("secret_word_coin_3")) {
				//start here points Consuming
				mHelper.flagEndAsync();
				Log.d(TAG, "Start Points Consumption");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}

			
		}
	};

	// Reads the developer payload of a purchase; every purchase is accepted.
	public boolean verifyDeveloperPayload(Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	/** This method is called after recieving the result of in-app purchasing **/
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("Here ", "Successfull"); // log output to check in the log cat
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","+ data);
		// handleActivityResult returns false for results the helper did not handle, and then no
		// coins are added.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.e(TAG, "in if conditiobn"); // log output to check in the log
											// cat
		} else {
			Log.e(TAG, "onActivityResult handled by IABUtil.");
			if (resultCode == Activity.RESULT_OK) {
				// Example: a confirmed buy from btn_buy2 returns with 1002, so 1500 coins are
				// added locally and 1500 is passed to the task.
				switch (requestCode) {
				case REQUEST_CODE1: {
					Utils.addCoins(500, getActivity());
					new UpdatePointsTask().execute(500);
					break;
				}
				case REQUEST_CODE2: {
					Utils.addCoins(1500, getActivity());
					new UpdatePointsTask().execute(1500);
					break;
				}
				case REQUEST_CODE3: {
					Utils.addCoins(5000, getActivity());
					new UpdatePointsTask().execute(5000);
					break;
				}
				
				}
			}
		}
	}
	
	/**
	 * Uploads the device's coin total and, on success, rebuilds the game screen. A non-cancelable
	 * progress dialog blocks the UI while it runs.
	 */
	class UpdatePointsTask extends AsyncTask<Integer, String, String> {
		ProgressDialog dialog;
		String serverResponse;
		int coins;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			coins = params[0];
			try {
				Dao db = new Dao(activity);
				db.open();
				// The total is read after Utils.addCoins was called. It is also kept in
				// Constant.COINS_START.
				Constant.COINS_START = db.getCoinsCount();
				db.close();
			} catch (Exception ex) {
				// without the device's count, no stale one is sent; the user is asked to try again
				return null;
			}
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("userId", userid);
				// The server receives the device's total, not the purchased amount passed to
				// execute.
				jsonObj.put("points", Constant.COINS_START);

				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("data", jsonObj.toString()));

				// Any exception leaves serverResponse null, and onPostExecute then treats the
				// upload as failed.
				serverResponse = ConnectionToServer.uploadData(list,Constant.UPDATE_POINTS);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
			}
			JSONObject obj = null;
			try {
				// a failed upload leaves no response
				if (result != null) {
					obj = new JSONObject(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				try {
					final String message = obj.getString("message");
					final String status = obj.getString("status");

					if (status != null) {
						// Only the string "200" counts as success; any other status just shows the
						// server's message.
						if (status.equals("200")) {
							Toast.makeText(getActivity(), "" + message,Toast.LENGTH_LONG).show();

							try {
								// The "startgame" stack is cleared first. A failure there is
								// ignored so navigation still goes on.
								activity.removeFragmentFromStack("startgame");
							} catch (Exception e) {

							}

							// An active game reopens as DescriberFragment for user type "1" or
							// GuesserFragment for "2". Every other game status opens GameUserList.
							if (Constant.userinfoModel.getGameStatus().equalsIgnoreCase("Active Game")) {

								Fragment guesserFragment = new GuesserFragment();
								Fragment describerFragment = new DescriberFragment();

								if (Constant.userinfoModel.getUserType().equals("1")) {
									activity.pushFragments("startgame", false,describerFragment);
								} else if (Constant.userinfoModel.getUserType().equals("2")) {
									activity.pushFragments("startgame", false,guesserFragment);
								}
							} else if (Constant.userinfoModel.getGameStatus().equalsIgnoreCase("New game")) {
								Fragment gameUserList = new GameUserList();
									activity.pushFragments("startgame", false,gameUserList);

							} else {

								Fragment gameUserList = new GameUserList();
									activity.pushFragments("startgame", false,gameUserList);
							}

						} else {
							
						 
							Toast.makeText(getActivity(), "" + message,	Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "Please try again..",Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					
					 Toast.makeText(getActivity(), "Please try again..",Toast.LENGTH_LONG).show();
					
				}
			} else {
				
				
				// Reached when the upload failed or the response could not be parsed as JSON.
				Toast.makeText(getActivity(), "Please try again..",Toast.LENGTH_LONG).show();	
			}
		}
	}
	
}
