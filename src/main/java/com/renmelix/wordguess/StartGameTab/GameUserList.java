/*
 * Shows the users a player can start a word-guessing game with, and drives the invite, role-choice
 * and accept/decline exchanges with the server for each of them. The list is loaded once the
 * activity is created and is replaced by server searches once three or more characters are typed.
 * Each row's button text comes from the row's game status and decides what a tap does. Server
 * calls run in AsyncTasks that chain into one another and update rows in place through the
 * matchmodelAndUpdate methods. Invitation and cancellation events arrive through the observer
 * callback and are routed to a Handler. The lifecycle order matters: onAttach sets the activity,
 * onCreate sets the application, onCreateView sets the view and context, and onActivityCreated
 * uses all of them.
 */
package com.renmelix.wordguess.StartGameTab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.wordguess.GameApplication;
import com.renmelix.wordguess.Interface.Observer;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.Model.InivitationModel;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUserList extends BaseFragments implements Observer {

	/**
	 * Root layout inflated in onCreateView; initView and the ad setup look up children in it.
	 */
	private View view;
	/**
	 * Logged-in user id read from the default preferences in initData; null when no login is
	 * stored.
	 */
	String userid;
	/**
	 * Rows backing the adapter. A 200 listing or search response replaces the whole list, and the
	 * update methods swap single entries at their index.
	 */
	ArrayList<UserInfoModel> userlist;
	private ListView listView;
	private EditText edt_search;
	/**
	 * Last parsed listing result, written by both GetUserListingtask and SearchTask.
	 */
	UserInfoModel statusModel;
	UserListAdapter adapter;
	Context context;
	LayoutInflater inflater;
	/**
	 * Only the most recently started search is kept here, so onPause can cancel just that one.
	 */
	SearchTask task = null;
	MainActivity mainAc;
	SharedPreferences pref;
	GameApplication gApp;
	/**
	 * Static "describerpopup" preferences; initData sets their firstTime flag back to true every
	 * time the list is built.
	 */
	public static SharedPreferences prefered;
	SharedPreferences.Editor editor;
	/**
	 * Static "wordpos" preferences; initData clears them each time the list is built.
	 */
	public static SharedPreferences wordPosPrefs;
	SharedPreferences.Editor wordPosEditor;
	
	/**
	 * Created without a looper argument, so it binds to the looper of the thread that constructs
	 * the fragment. update() only posts message codes here, and the row changes then run on that
	 * thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 0 is a new invitation. The game id and owner id are copied into the shared user
			// model, and then the owner's row is switched to a CONFIRM button.
			if (msg.what == 0) {
				Toast.makeText(getActivity(), "Ui update here", Toast.LENGTH_LONG).show();
				InivitationModel model = gApp.getInvitationForUser();

				String ownerid = model.getOwnerid();
				Constant.userinfoModel.setGameid(model.getGameId());
				Constant.userinfoModel.setOwenerid(ownerid);
				matchmodelAndUpdate(ownerid, model.getGameId(),model.getUserType());
			}
			else if (msg.what == 1) {
				
				// Code 1 is a cancelled game request. The owner's row goes back to New game.
				InivitationModel model = gApp.getCancelGameReq();

				String ownerid = model.getOwnerid();
				updateViewWhenCancelGame(ownerid, model.getUserType());
			}
		}
	};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a MainActivity, or this cast throws ClassCastException.
		this.mainAc = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for observer registration in initData and for reading invitation data in the
		// handler.
		this.gApp = (GameApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The context is saved here because dialogs, toasts and the adapter's inflater all use it
		// later.
		view = inflater.inflate(R.layout.game_user_list, null);
		context = getActivity();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built from the context stored in onCreateView; getView inflates every row with it.
		inflater = LayoutInflater.from(context);
		AdView adview = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		// initView has to run first because setListener uses edt_search and the tasks started by
		// initData set adapters on listView.
		initView();
		initData();
		setListener();
	}

	private void initView() {
		listView = (ListView) view.findViewById(R.id.listView);
		edt_search = (EditText) view.findViewById(R.id.edt_search);

	}

	private void initData() {
		// Resets the tab label and marks the shared user model as starting a new game.
		mainAc.fetchCurrentActiveUserForGame();
		MainActivity.startgameTabtxt.setText("StartGame");
		Constant.userinfoModel.setGameStatus("NewGame");
		prefered =getActivity().getSharedPreferences("describerpopup", Context.MODE_PRIVATE);
		 editor =prefered.edit();
		wordPosPrefs =getActivity().getSharedPreferences("wordpos", Context.MODE_PRIVATE);
		 wordPosEditor =wordPosPrefs.edit();
		 
		 // Word-position data is wiped and the popup flag is set back to true every time this
		 // screen is built.
		 wordPosEditor.clear();
		 wordPosEditor.commit();
		editor.putBoolean("firstTime", true);
		editor.commit();
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// When no id is stored, no listing is requested and the list stays empty.
		userid = pref.getString("loginuserid", null);

		if(gApp!=null)
		{
			// Registered here and removed in onDestroyView, so events only reach a fragment that
			// still has its view.
			gApp.addObserver(this);
		}
		
		if (userid != null) {
			new GetUserListingtask().execute(userid);
		}

	}

	private void setListener() {
		edt_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field rather than s and trims it. Each change that leaves three or
				// more characters starts a new request. For example, typing "ab" sends nothing,
				// "abc" sends one request and "abcd" sends another, and each finished search
				// rebuilds the list.
				String searchTerm = edt_search.getText().toString().trim();
				if (searchTerm.length() >= 3) {
					task = new SearchTask();
					task.execute(searchTerm);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void showMessage(String title, String message) {
		// A single OK button that only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();

			}
		});

		dialog.show();
	}

	public void showAlertMessage(String title, String message,
			String posMessage, String negmessage,
			final UserInfoModel model,
			final boolean isfromInvite) {
		// isfromInvite picks between two flows. When true, the dialog is a role choice: the
		// positive button means role "1" and the negative means "2", and then ChangeRoleTask runs.
		// When false, it is an accept/decline prompt sent through TakeActiontask.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(posMessage,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						if (isfromInvite) {
							model.setLoggedinUseracceptedRole("1");
							new ChangeRoleTask().execute(model);
						} else {
							// Only the accept path stops MainActivity's timer; declining leaves it
							// running.
							mainAc.cancelTimerTask();
							new TakeActiontask("accept").execute(model);
						}
					}
				});
		dialog.setNegativeButton(negmessage,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
						if (isfromInvite) {
							model.setLoggedinUseracceptedRole("2");
							new ChangeRoleTask().execute(model);
						} else {
							new TakeActiontask("decline").execute(model);
						}
					}
				});
		dialog.show();
	}

	/**
	 * Saves the chosen role on the server. On status 200 it copies the role into the shared user
	 * model and then starts UserInvitetask with the same model, so the invite is only sent after
	 * the role is stored.
	 */
	class ChangeRoleTask extends AsyncTask<UserInfoModel, Void, String> {
		ProgressDialog pd;
		String serverResponse, userType;
		UserInfoModel _model;

		@Override
		protected String doInBackground(UserInfoModel... model) {
			_model = model[0];
			// Captured before the request so that onPostExecute knows which role was asked for.
			userType = _model.getLoggedinUseracceptedRole();
			JSONObject obj = new JSONObject();
			try {
				obj.put("userId", userid);
				obj.put("userType", _model.getLoggedinUseracceptedRole());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", obj.toString()));
			try {
				// An IOException leaves serverResponse null, which onPostExecute reports as
				// "Network error!".
				serverResponse = ConnectionToServer.uploadData(list,
						Constant.CHANGE_ROLE_URL);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd.isShowing()) {
				pd.cancel();
				pd.dismiss();
			}
			String statuscode = null;
			String statusMessage = null;
			
			if (result != null) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					// If either key is missing, JSONException leaves statuscode null, and this is
					// reported as a network error below.
					statuscode = json.getString("status");
					statusMessage = json.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statuscode == null) {
					Toast.makeText(context, "Network error!",
							Toast.LENGTH_SHORT).show();
				} else if (statuscode.equalsIgnoreCase("200")) {
					Toast.makeText(context, statusMessage,Toast.LENGTH_SHORT)
							.show();
					// Only "1" and "2" are copied; the invite below runs even for any other value.
					if(userType.equals("1")){
						Constant.userinfoModel.setUserType("1");
					}else if(userType.equals("2")){
						Constant.userinfoModel.setUserType("2");
					}
					new UserInvitetask().execute(_model);
					
				} else if (statuscode.equalsIgnoreCase("202")) {
					Toast.makeText(context, statusMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, statusMessage,
							Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(context, "Network error!", Toast.LENGTH_SHORT)
						.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is made here and is dismissed in onPostExecute.
			pd = new ProgressDialog(context);
			pd.setIndeterminate(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading..");
			pd.setCancelable(false);
			pd.show();
		}
	}

	// ------->Update View when Cancel game request from the owner<--------

	@Override
	public void update(Object obj) {
		// Any other string is ignored. The two known events are only posted as message codes, and
		// the data is read later from GameApplication.
		String value = (String) obj;
		if (value.equals("INVITATIONDATA")) {
			handler.sendEmptyMessage(0);
		}
		else if(value.equals("CANCELGAMEREQUEST"))
		{
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Finds the first row whose user id equals ownerid and sets it back to "New game", which shows
	 * INVITE again. The row's role becomes "1" when userType is "1" and "2" for any other value.
	 * Nothing happens when the owner is not in the list.
	 */
	public void updateViewWhenCancelGame(String ownerid,String userType) {
		if (userlist != null && userlist.size() > 0) {
			for (int i = 0; i < userlist.size(); i++) {
				String id=userlist.get(i).getUserId();
				if (id.equals(ownerid)) {
					UserInfoModel _model = userlist.get(i);
					// Removing and re-adding at the same index keeps the same object in the same
					// position.
					userlist.remove(i);
					userlist.add(i, _model);
					if (_model != null) {
						_model.setGameStatus("New game");
					}
					if (adapter != null) {
						// The role is only updated while an adapter exists, which happens after
						// the first listing or search completes.
						if(userType.equals("1")){
							_model.setUserType("1");
						}else{
							_model.setUserType("2");
						}
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}
	
	// ----------update view when describer or guesser comes----------------
	public void matchmodelAndUpdate(UserInfoModel model,String userType) {
		// Replaces the row with the same user id by the given model object. It then gives that row
		// the role opposite to userType: "2" gives "1", and anything else gives "2". For example,
		// if the logged-in user is Describer ("1"), the invited row is shown as Guesser.
		if (userlist != null && userlist.size() > 0) {
			for (int i = 0; i < userlist.size(); i++) {
				String id=userlist.get(i).getUserId();
				if (id.equals(model.getUserId())) {
					userlist.remove(i);
					userlist.add(i, model);
					if (adapter != null) {
						if(userType.equals("2")){
							model.setUserType("1");
						}else{
							model.setUserType("2");
						}
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	/**
	 * Marks the owner's row "Confirm game" and stores the game and owner ids on it, so a later
	 * accept can send them to TakeActiontask.
	 */
	public void matchmodelAndUpdate(String ownerid, String gameid,String userType) {
		if (userlist != null && userlist.size() > 0) {
			for (int i = 0; i < userlist.size(); i++) {
				String id=userlist.get(i).getUserId();
				if (id.equals(ownerid)) {
					UserInfoModel _model = userlist.get(i);
					if (_model != null) {
						_model.setGameStatus("Confirm game");
						_model.setGameid(gameid);
						_model.setOwenerid(ownerid);
					}
					
					userlist.remove(i);
					userlist.add(i, _model);
					if (adapter != null) {
						// This overload receives the role as the word "Describer" and maps it to
						// "1". Any other value maps to "2".
						if(userType.equals("Describer")){
							_model.setUserType("1");
						}else{
							_model.setUserType("2");
						}
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	/**
	 * Reads userlist directly by position; rows are never fetched through getItem.
	 */
	private class UserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero when no list has been loaded yet, for example after a failed first request.
			int count = 0;
			if (userlist != null) {
				count = userlist.size();
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int pos, View view, ViewGroup arg2) {
			Holder holder;
			// Rows are reused. A recycled view keeps its holder, so only the texts set below
			// change.
			if (view == null) {
				holder = new Holder();
				view = inflater.inflate(R.layout.list_content, null);
				holder.userimage = (ImageView) view.findViewById(R.id.userimage);
				holder.btn_action = (TextView) view.findViewById(R.id.btn_action);
				holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
				holder.txt_role = (TextView) view.findViewById(R.id.txt_role);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			final UserInfoModel model = userlist.get(pos);
			if (model != null) {
				if (model.getUsreName() != null) {
					// Appending "" makes a null name print as the text null instead of throwing.
					holder.txt_name.setText(model.getName() + "");
				}
				if (model.getUserType() != null) {
					// Role codes: "0" is unassigned, "1" is Describer and "2" is Guesser. Any
					// other code leaves the recycled view's earlier text.
					if (model.getUserType().equals("0")) {
						holder.txt_role.setText("role not assigned");
					}
					else if (model.getUserType().equals("1")) {
						holder.txt_role.setText("Describer");
					}else if (model.getUserType().equals("2")) {
						holder.txt_role.setText("Guesser");
					}
				}
				// The status string sets the button: "New game" gives INVITE, "Confirm game" gives
				// CONFIRM and "Pending game" gives PENDING. The row model is stored as the button
				// tag so the click handler can read it.
				if (model.getGameStatus() != null) {
					if (model.getGameStatus().equalsIgnoreCase("New game")) {
						holder.btn_action.setText("INVITE");
						holder.btn_action.setBackground(getResources()
								.getDrawable(R.drawable.but_listing));
						holder.btn_action.setTag(model);
					} else if (model.getGameStatus().equalsIgnoreCase("Confirm game")) {
						holder.btn_action.setText("CONFIRM");
						holder.btn_action.setBackground(getResources()
								.getDrawable(R.drawable.but_confrim));
						holder.btn_action.setTag(model);
					} else if (model.getGameStatus().equalsIgnoreCase("Pending game")) {
						holder.btn_action.setText("PENDING");
						holder.btn_action.setBackground(getResources()
								.getDrawable(R.drawable.but_listing));
						holder.btn_action.setTag(model);
					}

					// The click handler decides by the button's current text. PENDING matches
					// neither branch, so tapping it does nothing.
					final Holder clickHolder = holder;
					holder.btn_action.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(clickHolder.btn_action.getText().equals("INVITE")){
								UserInfoModel model=(UserInfoModel)clickHolder.btn_action.getTag();
								// The logged-in user's own role decides the invite flow. With "0"
								// the user picks a role first. With "1" or "2" that role is used
								// directly and the invite goes out at once.
								if(Constant.userinfoModel.getUserType().equals("0")){   
									showAlertMessage("Choose your Role?",
											"Do you want to play as..","Describer",
											"Guesser", model, true);
								}else if(Constant.userinfoModel.getUserType().equals("1")){
									model.setLoggedinUseracceptedRole("1");
									new UserInvitetask().execute(model);
								}else if(Constant.userinfoModel.getUserType().equals("2")){
									model.setLoggedinUseracceptedRole("2");
									new UserInvitetask().execute(model);
								}
							}else if(clickHolder.btn_action.getText().equals("CONFIRM")){
								UserInfoModel model=(UserInfoModel)clickHolder.btn_action.getTag();
								// A CONFIRM tap always asks to accept or decline. Only the message
								// changes: generic text when the user has no role yet, and the
								// inviter's name otherwise.
								if(Constant.userinfoModel.getUserType().equals("0")){   
									showAlertMessage("Accept?", "GamePlay Request", "Accept",
											"Decline", model, false);
								}else if(Constant.userinfoModel.getUserType().equals("1")){
									showAlertMessage("Accept?", model.getName()+"", "Accept",
											"Decline", model, false);
								}else if(Constant.userinfoModel.getUserType().equals("2")){
									showAlertMessage("Accept?", model.getName()+"", "Accept",
											"Decline", model, false);
								}
							}
						}
					});
				}
				// Runs for every non-null row, whatever its status.
				imageloader.displayImage(model.getUserProfilePicUrl(),holder.userimage);
			}
			return view;
		}

		class Holder {
			ImageView userimage;
			TextView btn_action, txt_name, txt_role;
		}
	}

	/**
	 * Get the list of users for game
	 */
	class GetUserListingtask extends AsyncTask<String, String, UserInfoModel> {
		/**
		 * On status 200 it replaces userlist. Any other status keeps the current list and only
		 * rebuilds the adapter, and a null result also shows a network toast.
		 */
		ProgressDialog pd;
		String serverResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected UserInfoModel doInBackground(String... params) {
			String userId = params[0];
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject();
				jsonObj.put("userId", userId);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("data", jsonObj.toString()));
				serverResponse = ConnectionToServer.uploadData(list,
						Constant.USER_LISTING_URL);
				// A response that is missing leaves statusModel as it was, which is null before
				// the first successful load; a failed request or parse returns null.
				if (serverResponse != null) {
					statusModel = Parser
							.parseuserListing(new JSONObject(serverResponse));
				}
			} catch (Exception e) {
				return null;
			}
			return statusModel;
		}

		@Override
		protected void onPostExecute(UserInfoModel result) {
			super.onPostExecute(result);
			if (pd.isShowing()) {
				pd.cancel();
				pd.dismiss();
			}
			if (result != null) {
				// Only a 200 status changes the data. Every other branch just attaches a fresh
				// adapter over the existing userlist.
				if (result.getStatusCode().equalsIgnoreCase("200")) {
					userlist = result.getList();
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else if (result.getStatusCode().equalsIgnoreCase("202")) {
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else if (result.getStatusCode().equalsIgnoreCase("202")) {
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(context, "Network error!", Toast.LENGTH_SHORT).show();
				adapter = new UserListAdapter();
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Sends a game invite and, on success, turns the row to PENDING.
	 */
	class UserInvitetask extends AsyncTask<UserInfoModel, Integer, String> {
		String serverResponse;
		ProgressDialog pd;
		UserInfoModel _model;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setIndeterminate(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading..");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(UserInfoModel... model) {
			_model = model[0];
			JSONObject obj = new JSONObject();
			try {
				// Role "1" makes the logged-in user the describer and the tapped user the guesser,
				// and "2" reverses this. For example, user 5 choosing "2" to invite user 9 sends
				// guesserId 5 and describerId 9.
				if(_model.getLoggedinUseracceptedRole().equals("1")){
					obj.put("describerId", userid);
					obj.put("guesserId", _model.getUserId());
				}
				else if(_model.getLoggedinUseracceptedRole().equals("2")){
					obj.put("guesserId", userid);
					obj.put("describerId",_model.getUserId());
				}
				// The owner is always the user who sends the invite.
				obj.put("ownerId", userid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", obj.toString()));
			try {
				serverResponse = ConnectionToServer.uploadData(list,
						Constant.START_GAME_URL);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd.isShowing()) {
				pd.cancel();
				pd.dismiss();
			}
			String statuscode = null;
			String statusMessage = null;
			if (result != null) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					statuscode = json.getString("status");
					statusMessage = json.getString("message");
					// This replaces the shared user model before the status is checked, so any
					// response that parses updates it. A missing status or message key skips it.
					Constant.userinfoModel = Parser.parseLoginuserType(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statuscode != null) {
					if (statuscode.equalsIgnoreCase("200")) {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
						if(_model!=null){
							// The row's role is then set opposite to the user's new role.
							_model.setGameStatus("Pending game");
							matchmodelAndUpdate(_model, Constant.userinfoModel.getUserType());
						}
					} else if (statuscode.equalsIgnoreCase("202")) {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(context, "Network error!",
							Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(context, "Network error!", Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * actionType is "accept" or "decline", as passed by showAlertMessage. The request carries the
	 * user, owner, game id and the row's role.
	 */
	class TakeActiontask extends AsyncTask<UserInfoModel, Void, String> {
		ProgressDialog pd;
		String actionType;
		UserInfoModel _model;

		public TakeActiontask(String action) {
			this.actionType = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(UserInfoModel... model) {
			_model = model[0];
			String serverResponse = null;
			JSONObject obj = new JSONObject();
			try {
				// Concatenation sends the ids as strings.
				obj.put("userId", ""+Constant.userinfoModel.getUserId());
				obj.put("ownerId", ""+_model.getOwenerid());
				obj.put("action", actionType);
				obj.put("gameId", _model.getGameid());
				obj.put("userType", _model.getUserType());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", obj.toString()));
			try {
				Log.e("list accept request",""+list.toString());
				serverResponse = ConnectionToServer.uploadData(list,Constant.TAKE_ACTION_URL);
				Log.e("server response",""+serverResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return serverResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd.isShowing()) {
				pd.cancel();
				pd.dismiss();
			}
			String statuscode = null;
			String statusMessage = null;
			if (result != null) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					statuscode = json.getString("status");
					statusMessage = json.getString("message");
					Constant.userinfoModel = Parser.parseLoginuserType(json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statuscode != null) {
					if (statuscode.equalsIgnoreCase("200")) {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
						// An "accepted" message, compared ignoring case, opens the screen for the
						// user's role: "1" opens DescriberFragment and "2" opens GuesserFragment,
						// after removing this list from the stack. Any other 200 message sets the
						// row back to New game.
						if (statusMessage.equalsIgnoreCase("accepted")) {
							Constant.userinfoModel.setGameid(_model.getGameid());
							Constant.userinfoModel.setOwenerid(_model.getOwenerid());
							if (Constant.userinfoModel.getUserType().equals("1")) {
								Fragment fr = new DescriberFragment();
								mainAc.removeFragmentFromStack("GAMEUSERLIST");
								mainAc.pushFragments("startgame", true, fr);
							} else if (Constant.userinfoModel.getUserType().equals("2")) {
								Fragment fr = new GuesserFragment();
								mainAc.removeFragmentFromStack("GAMEUSERLIST");
								mainAc.pushFragments("startgame", true, fr);
							}
						} else {
							if(_model!=null){
								_model.setGameStatus("New game");
								matchmodelAndUpdate(_model, Constant.userinfoModel.getUserType());
							}
						}
					} else if (statuscode.equalsIgnoreCase("202")) {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, statusMessage,
								Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(context, "Network error!",
							Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(context, "Network error!", Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * Search the user from the list
	 */
	class SearchTask extends AsyncTask<String, Void, UserInfoModel> {
		/**
		 * Works like the listing call but shows no progress dialog. If the request or parse fails,
		 * the statusModel parsed earlier is returned unchanged.
		 */
		String serverResponse;

		@Override
		protected UserInfoModel doInBackground(String... params) { // api calling
			String term = params[0];
			JSONObject json = new JSONObject();
			try {
				if (userid != null)
					json.put("userId", userid);
				json.put("searchTerm", term);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", json.toString()));
			try {
				serverResponse = ConnectionToServer.uploadData(list,
						Constant.SEARCH_USERLIST_URL);
			} catch (IOException e) {
				e.printStackTrace();
			} // parse the server response

			// A null response skips parsing and keeps the earlier statusModel.
			if (serverResponse != null) {
				try {
					statusModel = Parser.parseuserListing(new JSONObject(
							serverResponse));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return statusModel;
		}

		@Override
		protected void onPostExecute(UserInfoModel result) {
			super.onPostExecute(result);
			if (result != null) {
				// A 200 result replaces the list; any other result keeps the current rows under a
				// fresh adapter.
				if (result.getStatusCode().equalsIgnoreCase("200")) {
					userlist = result.getList();
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else if (result.getStatusCode().equalsIgnoreCase("202")) {
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new UserListAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			} else {
				adapter = new UserListAdapter();
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onPause() {
		// Cancelling stops only the most recent search. AsyncTask skips onPostExecute for a
		// cancelled task, so that search leaves the list untouched.
		super.onPause();
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING)
				task.cancel(true);
		}
	}

	@Override
	public void onDestroyView() {
		// After this the application's events no longer reach this fragment.
		super.onDestroyView();
		if(gApp!=null)
		{
			gApp.removeObserver(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with RESULT_OK shows the toast; other results are ignored.
		if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
			Toast.makeText(getActivity(), "Now here", Toast.LENGTH_LONG).show();
		}
	}
}
