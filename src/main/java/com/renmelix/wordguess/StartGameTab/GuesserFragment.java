/*
 * Runs the guesser's side of a word-guessing match: it loads the secret word and the chat history,
 * lets the player send guesses, and shows the end-of-game and out-of-tries dialogs. Once the views
 * are bound, one background thread fetches the word and hands it to the handler, which builds the
 * letter slots. An AsyncTask loads the earlier chat, and a Timer then polls the chat every five
 * seconds, with each result posted to the same handler. Sends, quitting, extending the game and
 * revealing letters each go through their own AsyncTask, which posts form data and updates the
 * shared chatList, listModel, serverMoveCount and moveCount fields. Revealed letter positions are
 * kept in the "wordpos" preferences, so a rebuilt screen shows them again until the end dialog is
 * closed.
 */
package com.renmelix.wordguess.StartGameTab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.db.Dao;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.Model.ChatList;
import com.renmelix.wordguess.Model.SecretWordModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, imageloader, options and playSoundTap are used without being declared here, so they
 * come through BaseFragments.
 */
public class GuesserFragment extends BaseFragments {

	/**
	 * These two values go in Message.arg1 so the single handler can tell a chat poll result from a
	 * secret-word result.
	 */
	public static final int REFRESH_DATA = 1200;
	public static final int GET_SECRET_WORD = 8080;
	private Button btnSend, btnquitGame;
	private EditText edtMsg;
	String gameId, userid;
	private TextView txtPlayingUser,txtNoOfTriesLeft;
	private ListView lstView;
	private LinearLayout linear_guessword;
	private ImageView btn_xray;
	ChatListAdapter adapter;
	private SharedPreferences mPrefs;
	private static final List<String> PERMISSIONS = Arrays.asList("email",
			"user_groups");
	MainActivity activity;
	ChatList listModel;
	String ownerid, msg;
	ArrayList<ChatList> chatList;
	/**
	 * Tries left, not moves made: updateMoveCount sets it to the limit minus the server's count,
	 * and each successful non-winning send lowers it by one.
	 */
	int moveCount;
	String[] arr;
	Dialog gameWinDialog;
	Button lostGameCancel, lostGameOk;
	Dialog lostDialog;
	int maxLimit;
	SecretWordModel model;
	/**
	 * Trimmed secret word; it stays null until the background fetch succeeds, and the reveal
	 * button will not act while it is null.
	 */
	String guessingWord;
	View view;
	/**
	 * Static, so every instance of this fragment shares the same "wordpos" preferences, keyed
	 * "pos<index>".
	 */
	public static SharedPreferences prefered;
	SharedPreferences.Editor editor;
	public static String SCHEDULE_SHARING = "sch";
	Timer timer;
	TimerTask timertask;
	/**
	 * Moves the server has recorded. SendMessage raises it on its worker thread before sending and
	 * replaces it with the server's value on the main thread afterwards.
	 */
	int serverMoveCount = 0;
	String FILENAME = "AndroidSSO_data";
	Bitmap bmp;
    byte[] image_data;
    String selectedImagePath;
    RelativeLayout relativeLayout1;
    byte[] data = null;
    Bitmap screenshot = null;
	/**
	 * 0 means the next describer answer may play a sound; set to 1 once one plays and back to 0
	 * when the guesser writes.
	 */
	int answerSoundPlayed=0;
    View winPopView;
    /**
     * One cell per character of the trimmed word, so list index i is word index i.
     */
    ArrayList<RelativeLayout> relayoutList;
    int userLastPos=0;

	/**
	 * Groups the views of one chat row; getView builds a new holder on every call.
	 */
	class ChatHolder {
		RelativeLayout describerView, guesserView;
		ImageView imgDescriber, imgGuesser;
		TextView txtDescriber, txtGuesser;
	}

	/**
	 * Builds {gameId, userId}, posts it as the form field "data" and parses the reply. It returns
	 * null when there is no response or a JSON or IO error occurs. It blocks, so it is run only
	 * from the polling timer thread.
	 */
	public ChatList loadServerData() {
		JSONObject ob = new JSONObject();
		ChatList model = null;
		try {
			ob.put("gameId", gameId);
			ob.put("userId", userid);
			ArrayList<NameValuePair> arLst = new ArrayList<NameValuePair>();
			arLst.add(new BasicNameValuePair("data", "" + ob.toString()));
			String response = ConnectionToServer.uploadData(arLst,
					Constant.GET_CHAT_LIST);
			if (response != null) {
				JSONObject chatJson = new JSONObject(response);
				model = Parser.getChatList(chatJson);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * The timer must already exist, so initData creates it before calling this.
	 */
	public void refreshChatData() {
		timertask = new TimerTask() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				ChatList model = loadServerData();
				msg.obj = model;
				msg.arg1 = REFRESH_DATA;
				handler.sendMessage(msg);
			}
		};
		// First poll after 10000 ms, then every 5000 ms; the task runs on the Timer thread and
		// only passes the result on to the handler.
		timer.schedule(timertask, 10000L, 5000L);
	}

	/**
	 * Created as a field with no Looper argument, so it is bound to the thread that builds the
	 * fragment. Its handleMessage is where the view updates happen.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == REFRESH_DATA) {
				ChatList model = (ChatList) msg.obj;
				if (model != null) {
					if (model.getStatus().equals("200")) {
						listModel = model;
						chatList = listModel.getChatListing();
						adapter.notifyDataSetChanged();
						// Jumps to the newest message after each poll.
						lstView.setSelection(lstView.getCount() - 1);
						
						if (chatList!=null && chatList.size()>0){
							int totalData = chatList.size();
							String lastSenderId =chatList.get(totalData-1).getUserid();
							
							// play the describer's answer sound once per new answer
							if (lastSenderId.equals(listModel.getDescriberid())) {
								// Example: describer answers "yes", the sound plays and the
								// counter becomes 1. Later polls with the same last message stay
								// silent until a guesser message resets it. Any describer text
								// counts, even one with no sound.
								if(answerSoundPlayed==0){
									answerSoundPlayed++;
									if(chatList.get(totalData-1).getMessage().equalsIgnoreCase("yes")){
										playSoundTap(activity,R.raw.yes);
									}else if(chatList.get(totalData-1).getMessage().equalsIgnoreCase("No")){
										playSoundTap(activity,R.raw.no);
									}else if(chatList.get(totalData-1).getMessage().equalsIgnoreCase("related")){
										playSoundTap(activity,R.raw.related);
									}
								}
							}else{
								answerSoundPlayed=0;
							}
						}
						
						// A quit flag from the server ends the game on this side too;
						// showWinPopUpView cancels the timer, so polling stops.
						if (model.getIsQuit() != null
								&& model.getIsQuit().equals("1")) {
							showWinPopUpView(model);
						}
					}
				}
			}else if (msg.arg1 == GET_SECRET_WORD) {
				SecretWordModel model = (SecretWordModel) msg.obj;
					if (model != null) {
						if (model.getStatus().equals("200")) {
							if (model.getWord() != null
									&& !model.getWord().equals("")) {
								try {
									// The trimmed word is kept for the reveal feature, and the
									// same trimmed text sizes the slots, so their indices line up.
									guessingWord = model.getWord().trim();
									setGuessWord(model.getWord().trim());
								} catch (Exception e) {
								}
							}
						}
					}
			}
		}
	};

	/**
	 * Asks the server for this game's word. On status 200 the "wordDetail" value is itself a JSON
	 * string and is parsed a second time to read word, description and wordId. On any other status
	 * only the status is set. It returns null when no response arrives.
	 */
	public SecretWordModel fetchSecretWord() {
		SecretWordModel model = null;
		JSONObject ob = new JSONObject();
		try {
			ob.put("gameId", gameId);
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("data", ob.toString()));
			String response = ConnectionToServer.uploadData(nvp,
					Constant.GET_SECRET_WORD);
			if (response != null) {
				model = new SecretWordModel();
				JSONObject obj = new JSONObject(response);
				if (obj.getString("status").equals("200")) {
					String wordDetail = obj.getString("wordDetail");
					JSONObject jo = new JSONObject(wordDetail);
					model.setStatus(obj.getString("status"));
					model.setWord(jo.getString("word"));
					model.setWord_description(jo.getString("description"));
					model.setWordid(jo.getString("wordId"));

				} else {
					model.setStatus(obj.getString("status"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return model;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with no parent; the view is kept in a field because the later setup methods
		// look up their widgets from it.
		view = inflater.inflate(R.layout.guesser_screen, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The order matters: initViews binds the widgets that initData uses, such as the list and
		// the word row, and setListener attaches handlers to them.
		activity = (MainActivity) getActivity();
		AdView adview = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		initViews();
		initData();
		setListener();
	}

	private void initViews() {
		btnquitGame = (Button) view.findViewById(R.id.btnquitGame);
		txtNoOfTriesLeft=(TextView)view.findViewById(R.id.txt_no_of_tries);
		lstView = (ListView) view.findViewById(R.id.lst);
		linear_guessword = (LinearLayout) view.findViewById(R.id.linear_txt);
		btnSend = (Button) view.findViewById(R.id.btn_send);
		edtMsg = (EditText) view.findViewById(R.id.edt_sendmsg);
		btn_xray = (ImageView) view.findViewById(R.id.btn_xray);

		txtPlayingUser = (TextView) view.findViewById(R.id.txt_playingname);
		// Writes to a static label owned by MainActivity so the tab shows that a game is active.
		MainActivity.startgameTabtxt.setText("ActiveGame");
	}

	private void initData() {

		Constant.userinfoModel.setGameStatus("ActiveGame");
		// Holds the positions of letters already revealed by x-ray vision.
		prefered = getActivity().getSharedPreferences("wordpos", Context.MODE_PRIVATE);
		editor = prefered.edit();
		activity.cancelTimerTask();
		// A cancelled Timer cannot be reused, so each new screen makes its own one for
		// refreshChatData.
		timer = new Timer();
		if (Constant.userinfoModel != null) {
			gameId = Constant.userinfoModel.getGameid();
			userid = Constant.userinfoModel.getUserId();
			ownerid = Constant.userinfoModel.getOwenerid();
			adapter = new ChatListAdapter();
			lstView.setAdapter(adapter);
			
			// The word is fetched on a plain thread and its result goes back through the handler,
			// because setGuessWord adds views.
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					model = fetchSecretWord();
					msg.obj = model;
					msg.arg1 = GET_SECRET_WORD;
					handler.sendMessage(msg);
				};
			}.start();
			// The first load shows a blocking progress dialog, while the timer polls after it run
			// silently.
			showPreviousChatting();
			try {
				refreshChatData();
			} catch (Exception e1) {

			}
		}
	}

	public void setListener() {

		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty or whitespace-only text is ignored. Nothing is sent until the first chat
				// load has set listModel and chatList.
				if (edtMsg.getText().toString().trim().length() > 0) {
					
					// Turns alternate: the guesser may open an empty chat, but otherwise the last
					// message has to come from the describer.
					if (listModel != null && chatList != null) {
						if (chatList.size() > 0) {
							// the guesser may only write after the describer has answered
							if (listModel.getDescriberid().equals(
									chatList.get(chatList.size() - 1)
											.getUserid())) {
								arr = new String[] {
										gameId,
										userid,
										ownerid,
										edtMsg.getText().toString().trim(),
										"4" };
								new SendMessage().execute(arr);
							}else{
								Toast.makeText(getActivity(), "You can not send message until Describer not send.", Toast.LENGTH_LONG).show();
							}
						} else {
							arr = new String[] { gameId, userid, ownerid,
									edtMsg.getText().toString().trim(), "4" };
							new SendMessage().execute(arr);
						}
					}
				}
			}
		});

		btn_xray.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null x-ray flag does nothing. "0" means not yet used. Any other value shows
				// the already-used toast.
				if(Constant.userinfoModel.getXrayVision()!=null){
					if(Constant.userinfoModel.getXrayVision().equals("0")){
						// Needs the word loaded and at least 25 coins; if either is missing, the
						// add-coins screen opens instead.
						if (guessingWord != null && Constant.COINS_START>=25) {
							new XrayVisiontask().execute();
						} else {
							Fragment addCoinsScreen = new AddMoreCoins();
							activity.pushFragments("startgame", true,
								addCoinsScreen);
					}
					}else{
						Toast.makeText( activity, "You have already taken XRAY vision.", Toast.LENGTH_SHORT).show();
					}
				}
			}

			
		});

		btnquitGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlertMessage("Quit!",
						"Are you realy want to quit the game?");

			}
		});
	}
	/**
	 * Asks for confirmation; only "Yes" starts QuitGameTask, which also returns to the game list
	 * when the server agrees.
	 */
	public void showAlertMessage(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
					new QuitGameTask().execute();
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	// reveals two random letters of a long word, or one letter of a short word
	protected void useXrayVision(String guessingWord) {
		

		// Words longer than five characters get two distinct random indices. The loop stops as
		// soon as the set holds two, and the length bound keeps short inputs from looping forever.
		if(guessingWord.length()>5){
			Set<Integer> set=new HashSet<Integer>();
			Random random=new Random();
			while(set.size()<guessingWord.length()) {
				   set.add(random.nextInt(guessingWord.length()));
				   if(set.size()==2){
					   break;
				   }
				 }
			if (relayoutList!=null && relayoutList.size()>0){
				for(int i=0;i<relayoutList.size();i++){
				if(set.contains(i)){
					RelativeLayout layout=relayoutList.get(i);
					// Child 0 is the letter TextView, because setGuessWord adds it before the
					// underline.
					View view=layout.getChildAt(0);
					if (view instanceof TextView) {
						TextView txtview = (TextView) view;
						txtview.setText("" + guessingWord.toUpperCase().charAt(i));
						// Stored as pos<i> = i, so putXrayWords can redraw the letter after the
						// slots are rebuilt. Example: indices {1, 6} in "ELEPHANT" show L and N
						// and save pos1=1 and pos6=6.
						editor.putInt("pos" + i, i);
						editor.commit();
					}
				}
				

				
			}
				linear_guessword.invalidate();
			}
		}else{
		// Short words reveal a single index between 0 and length - 1; a space at that index shows
		// as blank.
		int charPosition=rndChar(guessingWord);
		if (relayoutList!=null && relayoutList.size()>0){
			for(int i=0;i<relayoutList.size();i++){

				if(i==charPosition){
					RelativeLayout layout=relayoutList.get(i);
					View view=layout.getChildAt(0);
					if (view instanceof TextView) {
						TextView txtview = (TextView) view;
						txtview.setText("" + guessingWord.toUpperCase().charAt(i));
						editor.putInt("pos" + i, i);
						editor.commit();
					}
				}
			}
			linear_guessword.invalidate();
		}
		}
	}

	// shows again the letters revealed earlier, as stored in the preferences
	private void putXrayWords() {
		int position=0;
		if (relayoutList!=null && relayoutList.size()>0){
			for(int i=0;i<relayoutList.size();i++){
				// 99 is the default for a missing key; a slot is filled only when the stored value
				// equals its own index.
				position=prefered.getInt("pos" + i, 99);
					if(position==i){
						
						View view=relayoutList.get(i).getChildAt(0);
						if (view instanceof TextView) {
							TextView txtview = (TextView) view;
							txtview.setText("" + guessingWord.toUpperCase().charAt(i));
						}
					}
			}
			linear_guessword.invalidate();
		}
	}

	private int rndChar(String guessingWord) {
		Random random = new Random();
		
		return random.nextInt(guessingWord.length());
	}

	private void showWinPopUpView(ChatList result) {

		// Stops polling so the end dialog is not rebuilt on every refresh.
		if (timer != null) {
			timer.cancel();
			timer.purge();

		}
		activity.fetchCurrentActiveUserForGame();
		try {
			String winpoints = "NO";
			if (result.getGamewin_points() != null
					&& !result.getGamewin_points().equals("")) {
				winpoints = result.getGamewin_points();
			}
			if (result.getTotal_points() != null
					&& !result.getTotal_points().equals("")) {
				// The server's total becomes the local coin count, and only the difference is
				// passed to Utils.addCoins. Example: server 120, local 100 gives addCoins(20) and
				// COINS_START = 120.
				Utils.addCoins(Integer.parseInt(result.getTotal_points()) - Constant.COINS_START, getActivity());
				Constant.COINS_START=Integer.parseInt(result.getTotal_points());
				}
			gameWinDialog = new Dialog(getActivity());
			gameWinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.guesser_winpopup, null);
			TextView txt_wintxt = (TextView) view.findViewById(R.id.txt_wintxt);
			// moveCount is tries left and is not lowered for the winning send, so one is added
			// back. Example: limit 25 with 20 left gives 6 attempts.
			int attemptCount = Integer.parseInt(result.getMaxAllowed()) - moveCount;
			attemptCount = attemptCount + 1;
			if(result.getIsQuit().equals("1")){
				msg = "This Game has been Quit.Please Tap on the cross Button to go back.";
			}else{
			// Uses the fetched secret word when there is one, otherwise the server message.
			// winpoints stays "NO" when the server sends no points.
			msg = "I GUESSED THIS WORD "+(model != null ? model.getWord() : result.getMessage()).toUpperCase()+" IN "+attemptCount+" ATTEMPTS AND EARNED "+winpoints+" POINTS.";
			
			}
			txt_wintxt.setText(msg);
			gameWinDialog.setCancelable(false);
			gameWinDialog.setCanceledOnTouchOutside(false);
			gameWinDialog.setContentView(view);
			if (!gameWinDialog.isShowing()) {
				gameWinDialog.show();
			}
			setViewAndListener(view);
		} catch (Exception e) {

		}

	}

	View.OnClickListener socialSharingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tweet_sharing:
	            // The screenshot is taken from the end dialog's root layout, which
	            // setViewAndListener stored.
	            if(relativeLayout1!=null){
	                screenshot=Utils.deviceScreenShot(activity, relativeLayout1);
	            }
	            String root = Environment.getExternalStorageDirectory().toString();
	            File myDir = new File(root + "/saved_images");
	            myDir.mkdirs();
	            String fname = "twitter.jpg";
	            File file = new File(myDir, fname);
	            // Replaces any earlier image so only the latest screenshot is shared under that
	            // name.
	            if (file.exists())
	                file.delete();
	            try {
	                FileOutputStream out = new FileOutputStream(file);
	                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
	                out.flush();
	                out.close();

	            } catch (Exception e) {
	                e.printStackTrace();
	            }
				// Only the file name is passed; the activity is expected to find it under
				// saved_images.
				activity.twitterFunction(getResources().getString(R.string.sharing)+"https://play.google.com/store/apps/details?id=com.renmelix.wordguess", fname);
				break;
				
			case R.id.fb_sharing:
				if(relativeLayout1!=null){
		                screenshot=Utils.deviceScreenShot(activity, relativeLayout1);
		            }
				// Posting waits on the activity's connection check; without a connection the
				// button does nothing.
				if (activity.checkInternet() ) {
					activity.postOnFacebook(msg+getResources().getString(R.string.sharing)+"https://play.google.com/store/apps/details?id=com.renmelix.wordguess", screenshot);
	            }
				break;
				
			case R.id.linkedin_sharing:
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, msg+"https://play.google.com/store/apps/details?id=com.renmelix.wordguess");
				startActivity(Intent.createChooser(sharingIntent,
						"Share via"));
				break;
				
			case R.id.btnclose:
				// Clearing the preferences removes the revealed letter positions, so the next game
				// starts with empty slots.
				prefered.edit().clear().commit();
				if (gameWinDialog.isShowing()) {
					gameWinDialog.cancel();
					gameWinDialog.dismiss();
				}
				// Removes this fragment and shows a new game list in the start-game tab.
				activity.removeFragmentFromStack("GUESSER");
				activity.gameUserList = new GameUserList();
				activity.pushFragments("startgame", true, new GameUserList());
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The four buttons share one listener that tells them apart by view id. relativeLayout1 is
	 * kept for the screenshots.
	 */
	private void setViewAndListener(View view) {
		relativeLayout1=(RelativeLayout)view.findViewById(R.id.relativeLayout1);
		Button btnclose = (Button) view.findViewById(R.id.btnclose);
		ImageView tweetSharing = (ImageView) view.findViewById(R.id.tweet_sharing);
		ImageView fbSharing = (ImageView) view.findViewById(R.id.fb_sharing);
		ImageView linkedinSharing = (ImageView) view
				.findViewById(R.id.linkedin_sharing);

		btnclose.setOnClickListener(socialSharingListener);
		tweetSharing.setOnClickListener(socialSharingListener);
		fbSharing.setOnClickListener(socialSharingListener);
		linkedinSharing.setOnClickListener(socialSharingListener);
	}

	class ChatListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null or empty list shows no rows.
			return (chatList != null && chatList.size() > 0) ? chatList.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated for every position, and convertView is not used.
			ChatHolder holder = new ChatHolder();
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.chat_list_item, null);
			holder.describerView = (RelativeLayout) view
					.findViewById(R.id.describer_view);
			holder.guesserView = (RelativeLayout) view
					.findViewById(R.id.guesser_view);

			holder.imgDescriber = (ImageView) view
					.findViewById(R.id.describer_view_pic);
			holder.imgGuesser = (ImageView) view
					.findViewById(R.id.guesser_view_pic);

			holder.txtDescriber = (TextView) view
					.findViewById(R.id.describer_view_text);
			holder.txtGuesser = (TextView) view
					.findViewById(R.id.guesser_view_text);
			ChatList model = chatList.get(position);

			// Describer and guesser messages are shown on opposite halves of the same row layout.
			// Any other user type leaves both halves as the layout defines them.
			if (model.getUsertype().equals("DESCRIBER")) {

				holder.guesserView.setVisibility(View.GONE);
				holder.describerView.setVisibility(View.VISIBLE);
				holder.txtDescriber.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(),
						holder.imgDescriber, options);

			} else if (model.getUsertype().equals("GUESSER")) {
				holder.describerView.setVisibility(View.GONE);
				holder.guesserView.setVisibility(View.VISIBLE);
				holder.txtGuesser.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(),
						holder.imgGuesser, options);
			}

			return view;
		}

	}

	/**
	 * Same request as loadServerData, but it shows a progress dialog and also fills the player
	 * names and the move counter.
	 */
	class LoadPreviousChatting extends AsyncTask<String, Integer, ChatList> {
		ProgressDialog dialog;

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
		protected ChatList doInBackground(String... params) {

			JSONObject ob = new JSONObject();
			ChatList model = null;
			try {
				ob.put("gameId", gameId);
				ob.put("userId", userid);
				ArrayList<NameValuePair> arLst = new ArrayList<NameValuePair>();
				arLst.add(new BasicNameValuePair("data", "" + ob.toString()));
				String response = ConnectionToServer.uploadData(arLst,
						Constant.GET_CHAT_LIST);
				if (response != null) {
					JSONObject chatJson = new JSONObject(response);
					model = Parser.getChatList(chatJson);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return model;
		}

		@Override
		protected void onPostExecute(ChatList result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {

				if (result.getStatus().equals("200")) {
					listModel = result;
					if (listModel != null) {
						txtPlayingUser.setText("You("
								+ listModel.getGuesserName()
								+ ") are playing with "
								+ listModel.getDescriberName());

						chatList = listModel.getChatListing();
						adapter.notifyDataSetChanged();
					}

					if (result.getMovecount() != null
							&& !result.getMovecount().equals("")) {
						// The server's move count is stored here so the next SendMessage numbers
						// its move from it.
						serverMoveCount = Integer.parseInt(result.getMovecount());
						updateMoveCount(Integer.parseInt(result.getMovecount()),
								Integer.parseInt(result.getMaxAllowed()));
					}
					if (result.getIsQuit() != null
							&& result.getIsQuit().equals("1")) {
						showWinPopUpView(result);
					}

				} else {

					showToast("There is no  Chat List.");
				}
			} else {
				showToast("There is some error.Please try again later.");

			}
		}

	}

	private void showPreviousChatting() {
		new LoadPreviousChatting().execute();
	}

	/**
	 * Sends one guess. params holds gameId, userId, ownerId and the message in that order.
	 */
	class SendMessage extends AsyncTask<String, Integer, ChatList> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait");
			dialog.setMessage("sending...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected ChatList doInBackground(String... params) {
			try {
				// Reloads the coin balance from the local database so the current points go with
				// the move; failures leave the old value.
				Dao db=new Dao(getActivity());
				db.open();
				Constant.COINS_START=db.getCoinsCount();
				db.close();
			} catch (Exception e) {

			}
			ChatList model = null;
			String gameid = params[0];
			String userid = params[1];
			String ownerid = params[2];
			String msg = params[3];
			JSONObject obj = new JSONObject();
			String response = null;
			try {
				obj.put("gameId", gameid);
				obj.put("userId", userid);
				obj.put("ownerId", ownerid);
				obj.put("message", msg);
				// Example: 3 recorded moves means this message is sent as moveCount "4". It is
				// incremented before the request, so a failed send still raises it until the next
				// server value.
				serverMoveCount=serverMoveCount+1;
				obj.put("moveCount", ""+serverMoveCount);
				obj.put("points", ""+Constant.COINS_START);

				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("data", obj.toString()));

				response = ConnectionToServer.uploadData(nvp,
						Constant.CONVERSATION_API);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (response != null) {
					model = Parser.getChatModel(new JSONObject(response));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return model;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ChatList result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}

			if (result != null) {

				if (result.getStatus().equals("200")) {

					// A normal reply is appended at once so the guess appears before the next
					// poll, which then replaces the whole list.
					if (!result.isMatchComplete()) {
						if (result.getMovecount()!=null && !result.getMovecount().equals("")){
							serverMoveCount=Integer.parseInt(result.getMovecount());
						}
						listModel = result;
						chatList.add(listModel);
						adapter.notifyDataSetChanged();
						lstView.setSelection(lstView.getCount() - 1);
						// One try used; the line below then resets the display from the server's
						// count and opens the lost dialog when the limit is reached.
						moveCount = moveCount - 1;
						if (result.getMovecount()!=null && !result.getMovecount().equals(""))
							updateMoveCount(Integer.parseInt(result.getMovecount()),
									Integer.parseInt(result.getMaxAllowed()));
					}
					else {
						// A completed match goes straight to the end dialog without lowering
						// moveCount.
						playSoundTap(activity,R.raw.success);
						showWinPopUpView(result);
					}

					// The input is cleared only on status 200, so a rejected or failed guess stays
					// in the field.
					edtMsg.setText("");
				} else if (result.getStatus().equals("205")) {
					showToast("There is some bad words.Please remove the following.."
							+ result.getBadword());
				} else {
					showToast("There is some error.Please try again later.");
				}

			} else {
				showToast("There is some error.Please try again later.");
			}
		}

	}

	/**
	 * Posts only the game id; the fragment's own gameId field is read on the worker thread.
	 */
	class QuitGameTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		String response;

		@Override
		protected String doInBackground(String... params) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("gameId", gameId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", jobj.toString()));
			try {
				response = ConnectionToServer.uploadData(list,
						Constant.QUIT_GAME);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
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
				if (result != null) {
					obj = new JSONObject(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				try {
					String message = obj.getString("message");
					String status = obj.getString("status");

					if (status != null) {
						// Status 200 closes the game and returns to the list; any other status
						// only shows the server's message. A reply without "message" or "status"
						// throws and shows the retry toast.
						if (status.equals("200")) {
							Toast.makeText(getActivity(), "" + message,
									Toast.LENGTH_LONG).show();
							activity.removeFragmentFromStack("GUESSER");
							activity.gameUserList = new GameUserList();
							activity.pushFragments("startgame", true, new GameUserList());
						} else {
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
		}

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

	}

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a modal dialog that cannot be cancelled. Its buttons act on the limit that
	 * setLostDialogListener stores.
	 */
	private void showLostDialog(int maxLimit) {
		lostDialog = new Dialog(getActivity());
		lostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.show_lost_dialog, null);
		TextView txt_description = (TextView) view
				.findViewById(R.id.txt_description);
		// A limit of exactly 25 offers the paid extension; any other limit shows a plain loss.
		if (maxLimit == 25) {
			String lossText = "YOU CAN CONTINUE THE CURRENT GAME WITH 25 MORE TRIES FOR THAT 50 POINTS WILL BE DEDUCTED FROM YOUR ACCOUNT CLICK OK TO CONTINUE.";
			txt_description.setText(lossText);
		} else {
			String lossText = "You have lost the Game.";
			txt_description.setText(lossText);
		}

		lostDialog.setCancelable(false);
		lostDialog.setCanceledOnTouchOutside(false);
		lostDialog.setContentView(view);
		lostDialog.show();
		setLostDialogListener(view, maxLimit);
	}

	private void setLostDialogListener(View view, int maxLimit) {

		// Stored in a field because mClick reads it later to choose what OK does.
		this.maxLimit = maxLimit;
		lostGameOk = (Button) view.findViewById(R.id.btn_ok);
		lostGameCancel = (Button) view.findViewById(R.id.btn_cancel);
		lostGameCancel.setOnClickListener(mClick);
		lostGameOk.setOnClickListener(mClick);

	}

	private void updateMoveCount(int movecount, int maxLimit) {
		// Example: limit 25 with 24 used shows 1; with 25 used it shows 0 and opens the lost
		// dialog.
		moveCount = maxLimit - movecount;
		txtNoOfTriesLeft.setText(""+moveCount);
		if (movecount == maxLimit) {
			showLostDialog(maxLimit);
		}
	}

	View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.btn_ok:

				// Above 25 the game is over and OK returns to the list; at 25 or below OK tries
				// the extension.
				if (maxLimit > 25) {
					activity.removeFragmentFromStack("GUESSER");
					activity.gameUserList = new GameUserList();
					activity.pushFragments("startgame", true,new GameUserList());
				} else {
					// extending the game costs 50 points
					if (Constant.COINS_START >= 50) {
						new ExtendgameTask().execute();
					} else {
						lostDialog.dismiss();
						lostDialog.cancel();
						Fragment addCoinsScreen = new AddMoreCoins();
						activity.pushFragments("startgame", true,
								addCoinsScreen);
					}
				}

				break;
			// Cancel gives up the game, refreshes the active user and returns to the list.
			case R.id.btn_cancel:
				if (lostDialog != null) {
					lostDialog.dismiss();
					lostDialog.cancel();
					activity.fetchCurrentActiveUserForGame();

					activity.removeFragmentFromStack("GUESSER");
					activity.gameUserList = new GameUserList();
					activity.pushFragments("startgame", true,
							new GameUserList());
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Asks the server to extend the game. On success this fragment is replaced by a new
	 * GuesserFragment, which loads the new limits from the server.
	 */
	class ExtendgameTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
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
					String message = obj.getString("message");
					String status = obj.getString("status");

					if (status != null) {
						if (status.equals("200")) {
							Toast.makeText(getActivity(), "" + message,
									Toast.LENGTH_LONG).show();
							lostDialog.dismiss();
							lostDialog.cancel();
							// A failed removal is ignored so the new fragment is still pushed.
							try {
								activity.removeFragmentFromStack("GUESSER");
								
							} catch (Exception e) {
								
							}
							Fragment guesserFragment = new GuesserFragment();
							activity.pushFragments("startgame", true,
									guesserFragment);

						} else {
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
		}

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
		protected String doInBackground(String... params) {
			// Refreshes the local coin count before the request, as SendMessage does.
			try {
				Dao db=new Dao(activity);
				db.open();
				Constant.COINS_START=db.getCoinsCount();
				db.close();
			} catch (Exception e) {

			}
			String response = null;
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("gameId", Constant.userinfoModel.getGameid());
				jobj.put("userId", userid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", jobj.toString()));
			try {
				response = ConnectionToServer.uploadData(list,
						Constant.EXTENT_GAME);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

	}
	/**
	 * Posts the user and game ids to buy a reveal; letters are shown only if the server answers
	 * status 200.
	 */
	class XrayVisiontask extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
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
					String message = obj.getString("message");
					String status = obj.getString("status");

					if (status != null) {
						if (status.equals("200")) {
							// Marks the reveal as used locally, so the button shows the
							// already-used toast from now on.
							Constant.userinfoModel.setXrayVision("1");
							Toast.makeText(getActivity(), "" + message,
									Toast.LENGTH_LONG).show();
							if (guessingWord != null) {
								useXrayVision(guessingWord);
							}
						} else {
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
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait");
			dialog.setMessage("sending...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

	

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			JSONObject obj = new JSONObject();
			try {
				obj.put("userId", userid);
				obj.put("gameId", Constant.userinfoModel.getGameid());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", obj.toString()));
			try {
				response = ConnectionToServer.uploadData(list,
						Constant.XRAY_VISION);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

	}

	// builds one underlined slot per letter of the secret word
	private void setGuessWord(String word) {
		// A new list replaces the old one, so reveal indices refer only to the slots built here.
		relayoutList=new ArrayList<RelativeLayout>();
		for (int i = 0; i < word.length(); i++) {

			// Equal weights share the row width evenly between characters.
			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			cellParams.weight = 1.0f;
			RelativeLayout wordLayout = new RelativeLayout(getActivity());
			TextView textView = new TextView(getActivity());
			textView.setText("");
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The letter view is added first so it stays child 0, which the reveal code reads.
			wordLayout.addView(textView, textParams);
			View divider = new View(getActivity());
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 8);
			dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Spaces get an invisible underline so the gaps between words show; the 8 px bar and 5
			// px margins are in pixels.
			if (word.charAt(i) == ' ') {
				divider.setBackgroundColor(Color.TRANSPARENT);
			} else {
				divider.setBackgroundColor(Color.WHITE);
			}
			dividerParams.leftMargin = 5;
			dividerParams.rightMargin = 5;

			wordLayout.addView(divider, dividerParams);
			
			linear_guessword.addView(wordLayout, cellParams);
			
			relayoutList.add(wordLayout);
			
		}
		// Slots exist only after this loop, so saved reveals are restored last.
		putXrayWords();
	}
	/**
	 * Stops the polling timer and closes the end dialog when the view goes away.
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
		}
		if (gameWinDialog != null) {
			if (gameWinDialog.isShowing()) {
				gameWinDialog.cancel();
			}
			gameWinDialog.dismiss();
		}
	}

}
