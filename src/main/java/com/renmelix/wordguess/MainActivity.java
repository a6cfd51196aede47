/*
 * Hosts four tabs (start game, statistics, ranking and settings), each with its own stack of
 * fragments, and shows one fragment at a time in a single frame layout. Tapping a tab either shows
 * the top of that tab's stack or creates its first fragment; back pops the current tab's stack or
 * finishes the activity. On creation, the user model from the launching intent sets the coin count
 * through a local database and chooses the first start-game screen. While no game is active, a
 * timer polls the server and hands each result to a main-thread handler; an active game swaps the
 * start-game stack to a describer or guesser screen and stops the polling. Sharing to Facebook and
 * Twitter keeps the pending message in fields until a session or stored authorisation exists.
 */
package com.renmelix.wordguess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.twitter.PrepareRequestTokenActivityforsharing;
import com.android.twitter.TwitterUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.renmelix.db.Dao;
import com.renmelix.wordguess.Model.CurrentGameStatus;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.RankingTab.GameRanking;
import com.renmelix.wordguess.SettingTab.GameSetting;
import com.renmelix.wordguess.StartGameTab.AddMoreCoins;
import com.renmelix.wordguess.StartGameTab.DescriberFragment;
import com.renmelix.wordguess.StartGameTab.GameUserList;
import com.renmelix.wordguess.StartGameTab.GuesserFragment;
import com.renmelix.wordguess.StatisticsTab.GameStatistics;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity  {

	private RelativeLayout startGame, statistics, ranking, settings;
	/**
	 * Keyed by the four tab tags set in initViews, each mapping to a stack whose top is the
	 * fragment shown for that tab. A lookup with any other key returns null.
	 */
	private HashMap<String, Stack<Fragment>> allTabFragments;
	String selectedImagePath;
	Bitmap bmp;
	byte[] image_data;

	/**
	 * currentTab is the tag of the selected tab, read by popFragmentFromStack and
	 * updateTabInformation. msg holds the Facebook message that is waiting for a session to open.
	 */
	String currentTab, msg;

	/**
	 * prefs is the default preference file that TwitterUtils reads for stored authorisation.
	 * prefered is the "describerpopup" file, where a "firstTime" flag is set to true.
	 */
	public static SharedPreferences prefs, prefered;

	private RelativeLayout confirm_view;
	private TextView txt_confirm_msg;
	Timer timer;
	TimerTask task;
	SharedPreferences.Editor editor;
	Animation animation;
	Animation botom_to_top;
	public Fragment gameUserList;
	/**
	 * Static so other classes can switch the start tab's label between "StartGame" and
	 * "ActiveGame".
	 */
	public static TextView startgameTabtxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The order matters: initData highlights tabs and sets the label, so the views must
		// already be bound, and the listeners are attached last.
		initViews();
		initData();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		startGame = (RelativeLayout) findViewById(R.id.rel_startgame);
		statistics = (RelativeLayout) findViewById(R.id.rel_statistics);
		ranking = (RelativeLayout) findViewById(R.id.rel_ranking);
		settings = (RelativeLayout) findViewById(R.id.rel_setting);
		startgameTabtxt=(TextView)findViewById(R.id.startgameTabtxt);
		startgameTabtxt.setText("StartGame");
		confirm_view = (RelativeLayout) findViewById(R.id.show_confirm_view);
		txt_confirm_msg = (TextView) findViewById(R.id.txt_confirm_msg);

		// Set tag for identification
		startGame.setTag("startgame");
		statistics.setTag("statistics");
		ranking.setTag("ranking");
		settings.setTag("setting");
		// Matches the start-game fragment that initData may push, so back and updateTabInformation
		// act on that stack first.
		currentTab = "startgame";

	}

	private Fragment guesserFragment;
	private Fragment describerFragment;
	private Fragment addCoinsScreen;
	/**
	 * Created on the main thread, so handleMessage runs there even when a message comes from a
	 * network callback. Message 1 shows a progress dialog and message 2 cancels the dialog held in
	 * this field.
	 */
	Handler mHandler = new Handler() {
		ProgressDialog progressDialog;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setMessage("Please wait");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				break;
			case 2:
				// A message 2 that arrives with no dialog showing does nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				break;
			}
		}
	};

	private void initData() {
		prefered = getSharedPreferences("describerpopup", Context.MODE_PRIVATE);
		editor=prefered.edit();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The top-to-bottom animation reveals the confirm view; when it ends, the bottom-to-top
		// animation starts, and that one hides the view when it ends.
		animation = AnimationUtils.loadAnimation(this,R.anim.anim_top_to_bottom);
		animation.setAnimationListener(animationListener);
		botom_to_top = AnimationUtils.loadAnimation(this,R.anim.anim_bottom_to_top);
		botom_to_top.setAnimationListener(botom_to_top_listener);
		allTabFragments = new HashMap<String, Stack<Fragment>>();
		allTabFragments.put("startgame", new Stack<Fragment>());
		allTabFragments.put("statistics", new Stack<Fragment>());
		allTabFragments.put("ranking", new Stack<Fragment>());
		allTabFragments.put("setting", new Stack<Fragment>());

		// With no model in the intent, nothing is pushed and no coins are synced, so the frame
		// stays empty until a tab is tapped.
		UserInfoModel usermodel= (UserInfoModel) getIntent().getSerializableExtra("UserInfoModel");
		if(usermodel!=null){
			if(usermodel.getUserpoints()!=null && !usermodel.getUserpoints().equals("")){
				// parseInt throws NumberFormatException for non-numeric points, and nothing in
				// this method catches it.
				Constant.COINS_START = Integer.parseInt(usermodel.getUserpoints());
			}
			// The coin row is inserted when the table is empty and overwritten otherwise, then
			// read back, so COINS_START ends as the stored value. Any database exception is
			// swallowed and the parsed value is kept.
			try {
				Dao db = new Dao(this);
				db.open();
				int coinrow = db.getCoinRowCount();
				if (coinrow == 0) {
					db.insertCoinscount(Constant.COINS_START);
					Log.e("coins", "inserted" + coinrow);
				} else {
					db.updateCoinscount(Constant.COINS_START);
				}
				Constant.COINS_START = db.getCoinsCount();
				db.close();
			} catch (Exception e) {
			}
			// Unlike the earlier check, an empty points string passes here, so a screen is still
			// chosen.
			if(usermodel.getUserpoints()!=null){

				updateTabIconWhenSelected(startGame, statistics, ranking, settings);
				// A negative balance is checked before the game status, so with points "-5" the
				// add-coins screen is shown even for an active game.
				if (Constant.COINS_START < 0) {
					editor.putBoolean("firstTime", true);
					editor.commit();
					addCoinsScreen = new AddMoreCoins();
					pushFragments("startgame", true, addCoinsScreen);
				} else if(usermodel.getGameStatus().equalsIgnoreCase("Active Game")){
					guesserFragment = new GuesserFragment();
					describerFragment = new DescriberFragment();
					// User type "1" shows the describer screen and "2" the guesser screen. Any
					// other value pushes nothing, but the label still becomes "ActiveGame".
					if(usermodel.getUserType().equals("1")){
						startgameTabtxt.setText("ActiveGame");
						pushFragments("startgame", true, describerFragment);
					}else if(usermodel.getUserType().equals("2")){
						startgameTabtxt.setText("ActiveGame");
						pushFragments("startgame", true, guesserFragment);
					}
					startgameTabtxt.setText("ActiveGame");

				}
				else if(usermodel.getGameStatus().equalsIgnoreCase("New game")){
					editor.putBoolean("firstTime", true);
					editor.commit();
					fetchCurrentActiveUserForGame();
					gameUserList = new GameUserList();
					pushFragments("startgame", true, gameUserList);
				}
				else {
					editor.putBoolean("firstTime", true);
					editor.commit();
					fetchCurrentActiveUserForGame();
					gameUserList=new GameUserList();
					pushFragments("startgame", true, gameUserList);
				}
			}


		}
	}

	public void setListener() {
		startGame.setOnClickListener(mClick);
		statistics.setOnClickListener(mClick);
		ranking.setOnClickListener(mClick);
		settings.setOnClickListener(mClick);
	}

	/**
	 * The clicked view's tag picks the stack. An empty stack gets a new root fragment. Otherwise
	 * the existing top is shown again without a push, so the tab comes back where it was left.
	 */
	View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Stack<Fragment> currentTabStack = allTabFragments.get(v.getTag());
			if (currentTabStack.size() == 0) {
				switch (v.getId()) {
				case R.id.rel_startgame:
					currentTab = "startgame";
					// The first argument gets the selected background and the other three get the
					// unselected one.
					updateTabIconWhenSelected(startGame, statistics, ranking,
							settings);
					pushFragments("startgame", true, new GameUserList());
					break;
				case R.id.rel_statistics:
					currentTab = "statistics";
					updateTabIconWhenSelected(statistics, startGame, ranking,
							settings);
					pushFragments("statistics", true, new GameStatistics());
					break;
				case R.id.rel_ranking:
					currentTab = "ranking";
					updateTabIconWhenSelected(ranking, startGame, statistics,
							settings);
					pushFragments("ranking", true, new GameRanking());
					break;
				case R.id.rel_setting:
					currentTab = "setting";
					updateTabIconWhenSelected(settings, startGame, statistics,
							ranking);
					pushFragments("setting", true, new GameSetting());
					break;
				}
			} else {
				switch (v.getId()) {
				case R.id.rel_startgame:
					currentTab = "startgame";
					updateTabIconWhenSelected(startGame, statistics, ranking,
							settings);
					pushFragments("startgame", false, null);
					break;
				case R.id.rel_statistics:
					currentTab = "statistics";
					updateTabIconWhenSelected(statistics, startGame, ranking,
							settings);
					pushFragments("statistics", false, null);
					break;
				case R.id.rel_ranking:
					currentTab = "ranking";
					updateTabIconWhenSelected(ranking, startGame, statistics,
							settings);
					pushFragments("ranking", false, null);
					break;
				case R.id.rel_setting:
					currentTab = "setting";
					updateTabIconWhenSelected(settings, startGame, statistics,
							ranking);
					pushFragments("setting", false, null);
					break;
				}
			}
		}
	};

	@SuppressLint("NewApi")
	public void updateTabIconWhenSelected(RelativeLayout selectedTab,
			RelativeLayout unselectedTab1, RelativeLayout unselectedTab2,
			RelativeLayout unselectedTab3) {

		// View.setBackground needs API level 16, and the annotation silences the lint check for
		// it.
		selectedTab.setBackground(getResources().getDrawable(
				R.drawable.select));
		unselectedTab1.setBackground(getResources().getDrawable(
				R.drawable.un_select));
		unselectedTab2.setBackground(getResources().getDrawable(
				R.drawable.un_select));
		unselectedTab3.setBackground(getResources().getDrawable(
				R.drawable.un_select));
	}

	/**
	 * With shouldAdd, fragment becomes the new top of the tag's stack and is shown. Without it,
	 * fragment is replaced by the current top when one exists. The tag must be one of the four keys,
	 * or the stack lookup returns null.
	 */
	public void pushFragments(String tag, boolean shouldAdd, Fragment fragment) {
		// Fragments are swapped with replace and never added to the manager's back stack, so back
		// navigation relies only on allTabFragments.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Stack<Fragment> currentTabStack = allTabFragments.get(tag);
		if (shouldAdd) {
			currentTabStack.add(fragment);
			allTabFragments.put(tag, currentTabStack);
		} else {
			// With shouldAdd false and an empty stack, the fragment passed in is used as is.
			// mClick passes null only when the stack is not empty.
			if (currentTabStack.size() > 0) {
				fragment = currentTabStack.get(currentTabStack.size() - 1);
			}
		}
		ft.replace(R.id.frame_layout, fragment);
		// Allows the commit after the state has been saved, for example when the polling handler
		// fires, at the cost of the change not being restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * The key argument is not read. The top of the start-game stack is always dropped and the
	 * displayed fragment is left unchanged, so the caller must show another fragment.
	 */
	public void removeFragmentFromStack(String key) {
		Stack<Fragment> startGameStack = allTabFragments.get("startgame");
		if (startGameStack != null) {
			if (startGameStack.size() > 0) {
				if (startGameStack.size() > 0) {
					startGameStack.remove(startGameStack.size() - 1);
				}
				allTabFragments.put("startgame", startGameStack);

			}
		}
	}

	/**
	 * Works on the current tab. For example, with [GameUserList, AddMoreCoins] a first back shows
	 * GameUserList, and a second back empties the stack and finishes the activity.
	 */
	public void popFragmentFromStack() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Stack<Fragment> currentTabStack = allTabFragments.get(currentTab);
		if (currentTabStack != null && currentTabStack.size() > 0) {
			currentTabStack.pop();// pop up the previous
			if (currentTabStack.size() > 0) {

				// get previous for push
				Fragment fr = currentTabStack.get(currentTabStack.size() - 1);

				ft.replace(R.id.frame_layout, fr);// set fragment to framelayout

				ft.commit();

			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			confirm_view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			confirm_view.startAnimation(botom_to_top);
		}
	};

	Animation.AnimationListener botom_to_top_listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			confirm_view.setVisibility(View.GONE);
		}
	};

	/**
	 * f is the fragment now in the frame. Each result is forwarded only when f has the type
	 * expected for its request code, and is dropped otherwise.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.frame_layout);
		switch (requestCode) {
		case 1001:
			if(f instanceof AddMoreCoins){
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 1002:
		case 1003:
			if(f instanceof AddMoreCoins){
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 8585:
			if(f instanceof GameSetting){
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 8080:
			if(f instanceof GameSetting){
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 1234:
			if(f instanceof GameSetting){
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		// Request code 12345 is the one twitterFunction uses for the authorisation screen. On a
		// RESULT_OK return, the tweet is attempted again and is sent directly if authorisation was
		// stored meanwhile; a cancelled screen is not opened again.
		case 12345:
			if (resultCode == RESULT_OK) {
				Toast.makeText(this,"Tweet Sending...",Toast.LENGTH_LONG).show();
				twitterFunction(getResources().getString(R.string.sharing)+"https://play.google.com/store/apps/details?id=com.renmelix.wordguess","twitter.jpg");
			}
			// The result goes to the user list whatever the result code, after any retry of the
			// tweet above.
			if(f instanceof GameUserList){
				
				Toast.makeText(this,"In Activity",Toast.LENGTH_LONG).show();
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;	
		default:
			// Other codes are taken to be Facebook login results, which let the session finish
			// opening. With no active session, the call throws and the exception is only printed.
			try {
				Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		popFragmentFromStack();
	}

	/**
	 * Receives poll results from the timer thread on the main thread. arg1 of 1 carries a model
	 * that fetchActiveUser parsed with status "200". Only a status of "Active Game" acts: polling
	 * stops, the confirm banner animates in, the game fields are copied into the shared
	 * Constant.userinfoModel, and then the start-game stack is rebuilt.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				CurrentGameStatus model = (CurrentGameStatus) msg.obj;
				if (model.getStatus().equals("200")) {
					if (model.getGamestatus().equalsIgnoreCase("Active Game")) {
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}

						txt_confirm_msg.setText("This user has confirm your request.Please play with user");
						confirm_view.startAnimation(animation);
						Constant.userinfoModel.setGameid(model.getGameid());
						Constant.userinfoModel.setGameStatus(model.getGamestatus());
						Constant.userinfoModel.setOwenerid(model.getOwnerid());
						Constant.userinfoModel.setUserType(model.getUsertype());
						Constant.userinfoModel.setXrayVision(model.getXrayVision());
						updateTabInformation();
					}
				}
			}
		};
	};

	/**
	 * Does nothing while a timer exists, so repeated calls never start a second poller. The task
	 * first runs after 8000 ms and then with a 5000 ms delay between runs (about 8 s, 13 s, 18
	 * s…). It runs on the timer's thread, so the network call stays off the UI thread.
	 */
	public void fetchCurrentActiveUserForGame() {

		if (timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// A pooled message's arg1 starts at 0, so the else branch only makes the
					// failure case explicit to the handler.
					Message msg = Message.obtain();
					CurrentGameStatus model = fetchActiveUser();
					if (model != null) {
						msg.obj = model;
						msg.arg1 = 1;
					} else {
						msg.arg1 = 0;
					}
					handler.sendMessage(msg);
				}
			};
			timer.schedule(task, 8000, 5000);
		}
	}

	/**
	 * Sends {"userId": …} as the form field "data" and parses the reply. A model is returned only
	 * for status "200" with all seven keys present. A null reply, another status, a missing key
	 * (getString throws JSONException) or an IOException all return null.
	 */
	private CurrentGameStatus fetchActiveUser() {
		CurrentGameStatus model = null;
		JSONObject ob = new JSONObject();
		try {
			ob.put("userId", Constant.userinfoModel.getUserId());
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("data", ob.toString()));
			String response = ConnectionToServer.uploadData(nvp,
					Constant.GAME_STATUS_FOR_CURRENT_USER);
			Log.e("response Play game", "" + response);
			if (response != null) {
				JSONObject statusJson = new JSONObject(response);
				if (statusJson.getString("status").equals("200")) {
					model = new CurrentGameStatus();
					model.setGameid(statusJson.getString("gameId"));
					model.setGamestatus(statusJson.getString("gameStatus"));
					model.setOwnerid(statusJson.getString("ownerId"));
					model.setStatus(statusJson.getString("status"));
					model.setUsertype(statusJson.getString("userType"));
					model.setXrayVision(statusJson.getString("xrayVision"));
					model.setName(statusJson.getString("name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Fresh describer and guesser fragments are made. If the start tab is selected, its stack is
	 * cleared and the new screen is pushed and shown at once. Otherwise the screen is only placed
	 * in the stack with no transaction, so the next tap on the start tab shows it. A user type
	 * other than "1" or "2" leaves the stack empty, and the next tap then builds a GameUserList.
	 */
	private void updateTabInformation() {
		guesserFragment = new GuesserFragment();
		describerFragment = new DescriberFragment();
		if (currentTab.equals("startgame")) {
			Stack<Fragment> startGameFragments = allTabFragments.get("startgame");
			startGameFragments.clear();
			allTabFragments.put("startgame", startGameFragments);

			if (Constant.userinfoModel.getUserType().equals("1")) {
				pushFragments("startgame", true, describerFragment);
			} else if (Constant.userinfoModel.getUserType().equals("2")) {
				pushFragments("startgame", true, guesserFragment);
			}
		} else {
			
			Stack<Fragment> startGameFragments = allTabFragments.get("startgame");
			startGameFragments.clear();
			if (Constant.userinfoModel.getUserType().equals("1")) {
				startGameFragments.add(describerFragment);
			} else if (Constant.userinfoModel.getUserType().equals("2")) {
				startGameFragments.add(guesserFragment);
			}
		}
		startgameTabtxt.setText("ActiveGame");
		cancelTimerTask();
	}

	/**
	 * Clearing the field lets fetchCurrentActiveUserForGame start a new Timer later, since a
	 * cancelled Timer cannot schedule tasks again.
	 */
	public void cancelTimerTask() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling thread so it cannot post results for a destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	// Facebook sharing
	private static final List<String> PERMISSIONS = Arrays.asList("email",
			"user_groups");


	public static String SCHEDULE_SHARING="sch";

	byte[] data = null;
	Bitmap screenshot = null;

	/**
	 * method for opening session.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		// SUPPRESS_SSO makes login use the web dialog instead of an installed app. postOnFacebook
		// passes allowLoginUI as true, so from there a session is always set active and opened.
		// The result arrives later through callback.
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
	 * this method is for posting on user's wall.
	 */
	public void postOnFacebook(String msg, Bitmap bitmap) {
		// msg and the bitmap are stored first because, with no open session yet, the post is made
		// later by the status callback from these fields.
		this.msg = msg;
		screenshot = bitmap;
		Session session = Session.getActiveSession();
		// With no open session, posting waits for callback; otherwise the progress dialog is shown
		// and the photo is posted now.
		if (session == null || !session.isOpened()) {
			session = openActiveSession(MainActivity.this, true, callback,
					PERMISSIONS);
		} else {
			mHandler.sendEmptyMessage(1);
			publishStory(session, msg);
		}
	}

	/**
	 * callback for facebook graph api request.
	 */
	Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
		// Hides the progress dialog before anything else. It returns early if the activity is
		// finishing or there is no response. An error is only logged, and the toast follows
		// otherwise.
		@Override
		public void onCompleted(Response response) {
			try {
				mHandler.sendEmptyMessage(2);
				if (MainActivity.this.isFinishing() || response == null) {
					return;
				}
				if (response.getError() != null) {
					Log.e("tag",
							"photo upload problem. Error=" + response.getError());
					Object graphResponse = response.getGraphObject()
							.getProperty("id");
					if ((graphResponse != null)
							&& (graphResponse instanceof String)
							&& (((String) graphResponse).length() <= 0)) {
						String fbPhotoAddress = "https://www.facebook.com/photo.php?fbid="
								+ graphResponse;
						Log.e("tag", fbPhotoAddress);
					} else {
						Log.e("tag", "failed photo upload/no response");
					}
				}
				Toast.makeText(MainActivity.this,
						"Message Shared Succesfully.", Toast.LENGTH_LONG)
						.show();

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	String FILENAME = "AndroidSSO_data";
	private SharedPreferences mPrefs;

	/**
	 * method for publishing on facebook wall.
	 * 
	 * @param session
	 * @param message
	 */

    void publishStory(Session session, String message) {
        if (session != null) {

           try {
       		// Uploads the screenshot field, so postOnFacebook must set it first. The active session is
       		// used rather than the argument.
       		Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), screenshot, uploadPhotoRequestCallback);
       		Bundle postParams = request.getParameters();
            postParams.putString("message", message);
            request.setParameters(postParams);
            Request.executeBatchAsync(request);
           } catch (Exception e) {
        	   e.printStackTrace();
		}
        }
    }

	/**
	 * callback for facebook login and other session.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
		// An error clears the active session and its token, so the next share starts a fresh
		// login. Any reported state with the session open posts the pending msg and screenshot
		// fields.
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (exception != null) {
				Session.setActiveSession(null);
				session.closeAndClearTokenInformation();
				exception.printStackTrace();
			} else {
				Log.e("state", "state " + state.name());
				Log.e("access token", "access token received");
				if (session.isOpened() ) {
					mHandler.sendEmptyMessage(1);
					publishStory(session, msg);
				}
			}
		}
	};

	/**
	 * Builds and shows an alert with the given title, message and one OK button.
	 */
	public void showMessage(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ("".equals(title)) {
							dialog.dismiss();
						}
					}
				});

		Dialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * checking connectivity of internet and generate message based on that.
	 * 
	 * @return
	 */

	public boolean checkInternet() {
		// Only a null active network counts as offline; in that case a toast is shown and false is
		// returned.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null) {
			Toast.makeText(MainActivity.this, "No internet Connection",
					Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	// Twitter
	String twitterMessage;
	private final Handler mTwitterHandler = new Handler();

	/**
	 * The message is kept in twitterMessage for sendTweet. Without stored authorisation in prefs,
	 * the authorisation screen is opened with the message and file name, and its result comes back
	 * to onActivityResult under 12345.
	 */
	public void twitterFunction(String message, String filename) {

		twitterMessage = message;
		if (TwitterUtils.isAuthenticated(prefs)) {
			sendTweet(filename);
		} else {
			Intent i = new Intent(getApplicationContext(),
					PrepareRequestTokenActivityforsharing.class);
			i.putExtra("tweet_msg", twitterMessage);
			i.putExtra("fileName", filename);
			startActivityForResult(i, 12345);
		}
	}

	public void sendTweet(final String filename) {

		// The tweet is sent on a new thread to keep network work off the UI thread. On success,
		// the toast is posted through mTwitterHandler, which was created on the main thread with
		// the activity. A false result runs an empty block, and exceptions are only printed.
		final Thread t = new Thread() {
			public void run() {

				try {
					boolean status = TwitterUtils.sendTweet(prefs,
							twitterMessage, filename);
					if (status)
						mTwitterHandler.post(mUpdateTwitterNotification);
					else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Posted to the main thread after TwitterUtils.sendTweet reports success.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "tweet sent.", Toast.LENGTH_LONG).show();
		}
	};

}
