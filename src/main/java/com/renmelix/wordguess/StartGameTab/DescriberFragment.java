/*
 * Runs the describer's side of an active word-guessing match. It shows the secret word as
 * underlined letter cells, the chat between describer and guesser and the tries left, and lets the
 * describer answer the guesser's last message with Yes, No or Related. initData starts three
 * things: a plain thread that fetches the secret word, an AsyncTask that loads the earlier chat,
 * and a Timer that polls the chat list. Their results reach views only on the main thread, through
 * handler or onPostExecute. The poll and the first load replace listModel and chatList with the
 * server's copy, while a sent reply is appended. When a response marks the match complete,
 * showGameWinPopUp shows a win, loss or quit popup whose buttons share the result or return to the
 * game list.
 */
package com.renmelix.wordguess.StartGameTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelix.wordguess.GameApplication;
import com.renmelix.wordguess.Interface.Observer;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with GameApplication as an Observer in initData and unregisters in
 * onDestroyView; update hands each notification to the main thread through observerHandler.
 */
public class DescriberFragment extends BaseFragments implements Observer
{
	/**
	 * Secret word set by the fetch thread in initData. It stays null until that thread returns, or
	 * for good if the fetch fails, and showGameWinPopUp then falls back to the chat's word name.
	 */
	SecretWordModel model;
	/**
	 * Tag carried in Message.arg1 so handler can tell poll results apart from the secret-word
	 * result tagged GET_SECRET_WORD.
	 */
	public static final int REFRESH_DATA = 1200;
	/**
	 * Created in initData and cancelled by the win or quit popup and by onDestroyView; a cancelled
	 * Timer accepts no new tasks.
	 */
	Timer timer;
	TimerTask timertask;
	private ListView lstview;
	private LinearLayout guessWordLayout;
	ChatListAdapter adapter;
	private Button btnNo, btnYes, btnRelated;
	/**
	 * Arguments for the most recent SendMessage, in the order doInBackground reads them: game id,
	 * user id, owner id, reply text, then a fifth value.
	 */
	String[] arr;
	private TextView txtTriesCount;
	/**
	 * Rows shown by ChatListAdapter. It is null until the first load or poll succeeds, so the
	 * adapter reports zero rows and the answer buttons do nothing.
	 */
	ArrayList<ChatList> chatList;
	String gameId, userid, ownerid;

	/**
	 * moveCount is the number of tries left, as shown in txtTriesCount; serverMoveCount is the
	 * server's count of moves made, raised by one before each send and then overwritten by the
	 * server's reply.
	 */
	int moveCount, serverMoveCount;
	private ImageView btnReportabuse;
	private Button btnquitGame;
	GameApplication gApp;
	private TextView txtPlayingUser;
	/**
	 * Latest successful ChatList response; its guesser id is compared with the author of the last
	 * row to decide whether the describer may answer.
	 */
	ChatList listModel;
	public static final int GET_SECRET_WORD = 8080;
	/**
	 * Holds the last reply text sent, and later the popup text that the Facebook and LinkedIn
	 * sharing options post.
	 */
	String msg;
	View rootView;
	MainActivity activity;
	/**
	 * Created when the fragment object is built on the main thread, so handleMessage runs there;
	 * this is why the fetch thread and the Timer thread post to it rather than touching views.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A null poll result or a status other than "200" is dropped without a message,
			// leaving the list as it was.
			if (msg.arg1 == REFRESH_DATA)
			{
				ChatList model = (ChatList) msg.obj;
				if (model != null)
				{
					if (model.getStatus().equals("200"))
					{
						listModel = model;
						// The adapter reads the chatList field on every call, so reassigning the
						// field and then calling notifyDataSetChanged is enough to redraw the
						// list.
						chatList = listModel.getChatListing();
						// Once the server marks the match complete, the popup is shown instead of
						// scrolling to the last row. This check runs again on every later poll until
						// the timer is cancelled.
						if (listModel.isMatchComplete())
						{
							adapter.notifyDataSetChanged();
							showGameWinPopUp(model);
						} else
						{
							adapter.notifyDataSetChanged();
							lstview.setSelection(lstview.getCount() - 1);
						}
					}
				}
			} else if (msg.arg1 == GET_SECRET_WORD)
			{
				SecretWordModel model = (SecretWordModel) msg.obj;
				if (model != null)
				{
					// The word is trimmed and upper-cased before layout: " apple " becomes
					// "APPLE", which gives five cells.
					if (model.getStatus().equals("200") && model.getWord() != null)
					{
						setGuessWord(model.getWord().trim().toUpperCase());
					}
				}
			}
		}
	};
	String abuseMessage;
	SharedPreferences.Editor editor;
	/**
	 * Static, so every instance shares the same reference; it is reassigned in each initData.
	 */
	public static SharedPreferences prefered;
	/**
	 * isLostpopupShown decides what the popup's close button does: when true it only dismisses the
	 * popup, when false it also leaves this screen.
	 */
	boolean isLostpopupShown = false;
	/**
	 * Stays true until the loss popup has been shown once, and is set back to true by the win
	 * branch.
	 */
	boolean isGamePopUp = true;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Stores the host as MainActivity because navigation, sharing, sound and timer calls go
		// through it; a host of any other type fails this cast.
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the root view's layout attributes are not resolved against
		// the container.
		rootView = inflater.inflate(R.layout.describer_screen, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		com.google.ads.AdView adview = (com.google.ads.AdView) rootView.findViewById(R.id.adView);
		com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
		adview.loadAd(adRequest);

		// Order matters: initView finds the views that initData uses (for example
		// lstview.setAdapter), and setListener attaches click handlers to them.
		initView();
		initData();
		setListener();
	}

	private void initView()
	{
		btnNo = (Button) rootView.findViewById(R.id.btn_no);
		btnYes = (Button) rootView.findViewById(R.id.btn_yes);
		btnRelated = (Button) rootView.findViewById(R.id.btn_related);
		lstview = (ListView) rootView.findViewById(R.id.lst_describer);
		guessWordLayout = (LinearLayout) rootView.findViewById(R.id.describer_word_parent);
		txtTriesCount = (TextView) rootView.findViewById(R.id.des_txt_no_of_tries);

		btnReportabuse = (ImageView) rootView.findViewById(R.id.btnReportabuse);
		btnquitGame = (Button) rootView.findViewById(R.id.btnquitGame);
		txtPlayingUser = (TextView) rootView.findViewById(R.id.txt_playingname);
		MainActivity.startgameTabtxt.setText("ActiveGame");
	}

	private void initData()
	{
		// The popup's content is inflated once here and reused by every popup that
		// showGameWinPopUp opens; txt_wintxt is the text view it fills.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.guesser_winpopup, null);
		txt_wintxt = (TextView) view.findViewById(R.id.txt_wintxt);

		activity.cancelTimerTask();
		Constant.userinfoModel.setGameStatus("ActiveGame");

		prefered = getActivity().getSharedPreferences("describerpopup", Context.MODE_PRIVATE);
		editor = prefered.edit();

		// Everything below needs the game, user and owner ids. When there is no user info, nothing
		// loads and timer stays null.
		if (Constant.userinfoModel != null)
		{
			gameId = Constant.userinfoModel.getGameid();
			userid = Constant.userinfoModel.getUserId();
			ownerid = Constant.userinfoModel.getOwenerid();
			timer = new Timer();
			adapter = new ChatListAdapter();
			lstview.setAdapter(adapter);

			// Runs the network call off the main thread and posts the result with the
			// GET_SECRET_WORD tag, so setGuessWord builds views on the main thread.
			new Thread()
			{

				@Override
				public void run()
				{
					Message msg = Message.obtain();
					// Writes the model field from this background thread; showGameWinPopUp reads
					// it later on the main thread.
					model = fetchSecretWord();
					msg.obj = model;
					msg.arg1 = GET_SECRET_WORD;
					handler.sendMessage(msg);
				}

			}.start();
			gApp = (GameApplication) getActivity().getApplication();
			gApp.addObserver(this);

			// One dialog is created here and reused for every win, loss or quit popup.
			gameWinDialog = new Dialog(getActivity());
			gameWinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The first load and the poll both start now. The first poll fires only after ten
			// seconds, so LoadPreviousChatting normally answers first, but both write listModel
			// and chatList.
			new LoadPreviousChatting().execute();
			refreshChatData();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void setListener()
	{
		btnNo.setOnClickListener(mClick);
		btnRelated.setOnClickListener(mClick);
		btnYes.setOnClickListener(mClick);
		btnReportabuse.setOnClickListener(mClick);
		btnquitGame.setOnClickListener(mClick);
	}

	private void showToast(String msg)
	{
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Yes, No and Related send only when the last chat row was written by the guesser: rows
	 * [describer, guesser] allow a reply, rows [guesser, describer] show a toast. They do nothing
	 * while listModel or chatList is null. Report abuse needs at least one message.
	 */
	View.OnClickListener mClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btnReportabuse:
				if (listModel != null && chatList != null)
				{
					if (chatList.size() > 0)
					{
						new ReportAbuseTask().execute();
					} else
					{
						Toast.makeText(getActivity(), "There is no message yet to report.", Toast.LENGTH_SHORT).show();
					}
				} else
				{
					Toast.makeText(getActivity(), "There is no message yet to report.", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btnquitGame:
				showAlertMessage("Quit!", "Are you realy want to quit the game?");
				break;

			case R.id.btn_yes:
				if (listModel != null && chatList != null)
				{
					if (chatList.size() > 0)
					{
						// Compares the guesser id of the latest response with the author of the
						// newest row, so the describer answers at most once per guesser message.
						if (listModel.getGuesserid().equals(chatList.get(chatList.size() - 1).getUserid()))
						{
							arr = new String[] { gameId, userid, ownerid, "Yes", "4" };
							new SendMessage().execute(arr);
						} else
						{
							Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.btn_no:
				if (listModel != null && chatList != null)
				{
					if (chatList.size() > 0)
					{
						if (listModel.getGuesserid().equals(chatList.get(chatList.size() - 1).getUserid()))
						{

							arr = new String[] { gameId, userid, ownerid, "No", "4" };
							new SendMessage().execute(arr);
						} else
						{
							Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.btn_related:
				if (listModel != null && chatList != null)
				{
					if (chatList.size() > 0)
					{
						if (listModel.getGuesserid().equals(chatList.get(chatList.size() - 1).getUserid()))
						{
							arr = new String[] { gameId, userid, ownerid, "Related", "4" };
							new SendMessage().execute(arr);
						} else
						{
							Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(getActivity(), "You can not send message until Guesser not sent", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Tries left are the limit minus moves made: a limit of 20 with 7 moves shows 13. The value is
	 * shown as computed.
	 */
	private void updateMoveCount(int movecount, int maxLimit)
	{
		moveCount = maxLimit - movecount;
		txtTriesCount.setText("" + moveCount);
	}

	/**
	 * Reads the fragment's chatList field on every call instead of keeping a copy, so the list
	 * follows whichever ChatList was assigned last.
	 */
	class ChatListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			if (chatList != null && chatList.size() > 0)
				return chatList.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each row layout holds both a describer half and a guesser half; usertype "DESCRIBER"
			// or "GUESSER" hides one and fills the other, and any other usertype leaves both
			// halves as the layout defines them, with no text set.
			ChatHolder holder = new ChatHolder();
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_item, null);
			holder.describerView = (RelativeLayout) view.findViewById(R.id.describer_view);
			holder.guesserView = (RelativeLayout) view.findViewById(R.id.guesser_view);

			holder.imgDescriber = (ImageView) view.findViewById(R.id.describer_view_pic);
			holder.imgGuesser = (ImageView) view.findViewById(R.id.guesser_view_pic);

			holder.txtDescriber = (TextView) view.findViewById(R.id.describer_view_text);
			holder.txtGuesser = (TextView) view.findViewById(R.id.guesser_view_text);

			ChatList model = chatList.get(position);
			if (model.getUsertype().equals("DESCRIBER"))
			{
				holder.guesserView.setVisibility(View.GONE);
				holder.describerView.setVisibility(View.VISIBLE);
				holder.txtDescriber.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(), holder.imgDescriber, options);
			} else if (model.getUsertype().equals("GUESSER"))
			{
				holder.describerView.setVisibility(View.GONE);
				holder.guesserView.setVisibility(View.VISIBLE);
				holder.txtGuesser.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(), holder.imgGuesser, options);

				if (model.getMessage() != null)
				{
					// Keeps the text of the guesser row drawn most recently, so which message it
					// holds depends on the order the list draws its rows.
					abuseMessage = model.getMessage();
				}
			}
			return view;
		}

	}

	/**
	 * Groups the views of one chat row; getView fills a new one for each row it draws.
	 */
	class ChatHolder
	{
		TextView txtDescriber, txtGuesser;
		RelativeLayout describerView, guesserView;
		ImageView imgDescriber, imgGuesser;
	}

	// Sends the describer's reply
	class SendMessage extends AsyncTask<String, Integer, ChatList>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait");
			dialog.setMessage("sending...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected ChatList doInBackground(String... params)
		{
			// Any JSON or IO failure leaves response null, so null is returned and onPostExecute
			// shows the general error toast.
			ChatList model = null;
			String gameid = params[0];
			String userid = params[1];
			String ownerid = params[2];
			// Stores the reply text in the fragment's msg field from the background thread;
			// onPostExecute checks it before playing the answer sound.
			msg = params[3];
			String chatType = params[4];
			String response = null;
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("gameId", gameid);
				obj.put("userId", userid);
				obj.put("ownerId", ownerid);
				obj.put("message", msg);
				// The count sent is the previous count plus one: 6 goes out as "7". If the send
				// fails, the raised value stays until a later successful reply or load replaces
				// it.
				serverMoveCount = serverMoveCount + 1;
				obj.put("moveCount", "" + serverMoveCount);
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("data", obj.toString()));
				response = ConnectionToServer.uploadData(nvp, Constant.CONVERSATION_API);
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (response != null)
					model = Parser.getChatModel(new JSONObject(response));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(ChatList result)
		{
			super.onPostExecute(result);
			// The progress dialog is closed before the result is checked, so the failure paths
			// close it too.
			if (dialog.isShowing())
			{
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null)
			{
				if (result.getStatus().equals("200"))
				{
					if (result.getMovecount() != null && !result.getMovecount().equals(""))
					{
						serverMoveCount = Integer.parseInt(result.getMovecount());
					}
					// The reply's own ChatList becomes listModel and is appended as a row. The
					// newest row is then the describer's, so the answer buttons stay blocked until
					// a poll brings a newer guesser message.
					listModel = result;
					chatList.add(listModel);
					adapter.notifyDataSetChanged();
					lstview.setSelection(lstview.getCount() - 1);

					// Update count
					moveCount--;
					if (result.getMovecount() != null && !result.getMovecount().equals(""))
						updateMoveCount(Integer.parseInt(result.getMovecount()), Integer.parseInt(result.getMaxAllowed()));

					if (msg != null)
					{
						playSoundTap(activity, R.raw.describer_answer);
					}
				} else
				{
					showToast("There is no  Chat List.");
				}
			} else
			{
				showToast("There is some error.Please try again later.");
			}
		}
	}

	// Fetching previous chatting
	class LoadPreviousChatting extends AsyncTask<String, Integer, ChatList>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected ChatList doInBackground(String... params)
		{
			JSONObject ob = new JSONObject();
			ChatList model = null;
			try
			{
				ob.put("gameId", gameId);
				ob.put("userId", userid);
				ArrayList<NameValuePair> arLst = new ArrayList<NameValuePair>();
				arLst.add(new BasicNameValuePair("data", "" + ob.toString()));
				String response = ConnectionToServer.uploadData(arLst, Constant.GET_CHAT_LIST);
				if (response != null)
				{
					JSONObject chatJson = new JSONObject(response);
					model = Parser.getChatList(chatJson);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(ChatList result)
		{
			super.onPostExecute(result);
			if (dialog.isShowing())
			{
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null)
			{
				if (result.getStatus().equals("200"))
				{
					listModel = result;
					// Sets guesserId on the main thread, so reporting can name the guesser before
					// the first poll returns.
					guesserId = listModel.getGuesserid();
					txtPlayingUser.setText("You(" + listModel.getDescriberName() + ") are playing with " + listModel.getGuesserName());
					// If the match is already complete, only the popup is shown; chatList is not
					// assigned here and the list stays empty until a poll fills it.
					if (listModel.isMatchComplete())
					{
						showGameWinPopUp(result);
					} else
					{
						chatList = listModel.getChatListing();
						adapter.notifyDataSetChanged();
						// Syncs serverMoveCount with the server so that the next send continues
						// from the server's count rather than from zero.
						if (result.getMovecount() != null && !result.getMovecount().equals(""))
						{
							serverMoveCount = Integer.parseInt(result.getMovecount());
						}

						if (result.getMovecount() != null && !result.getMovecount().equals(""))
						{
							updateMoveCount(Integer.parseInt(result.getMovecount()), Integer.parseInt(result.getMaxAllowed()));
						}
					}
				} else
				{
					showToast("There is no  Chat List.");
				}
			} else
			{
				showToast("There is some error.Please try again later.");
			}
		}
	}

	// Lays out one underlined cell per character of the secret word; spaces get no underline
	private void setGuessWord(String word)
	{

		// All cells share one params object with weight 1, so each character gets an equal share
		// of the row's width: a five-letter word gives five equal cells.
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		for (int i = 0; i < word.length(); i++)
		{
			cellParams.weight = 1;
			RelativeLayout wordLayout = new RelativeLayout(getActivity());
			TextView textView = new TextView(getActivity());
			textView.setText("" + word.charAt(i));
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			wordLayout.addView(textView, textParams);

			View divider = new View(getActivity());
			// An 8-pixel bar at the bottom of each cell forms the underline; the 5-pixel side
			// margins keep neighbouring underlines from touching.
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 8);
			dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// A space keeps its cell but gets a transparent bar, so "ICE CREAM" shows nine cells
			// with eight underlines and a visible gap.
			if (word.charAt(i) == ' ')
			{
				divider.setBackgroundColor(Color.TRANSPARENT);
			} else
			{
				divider.setBackgroundColor(Color.WHITE);
			}
			dividerParams.leftMargin = 5;
			dividerParams.rightMargin = 5;
			wordLayout.addView(divider, dividerParams);
			guessWordLayout.addView(wordLayout, cellParams);
		}
	}

	private RelativeLayout createSingleView(String word, int i)
	{
		RelativeLayout wordLayout = new RelativeLayout(getActivity());
		TextView textView = new TextView(getActivity());
		textView.setText("" + word.charAt(i));
		textView.setTextSize(18);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		wordLayout.addView(textView, textParams);

		View divider = new View(getActivity());
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 8);
		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		divider.setBackgroundColor(Color.WHITE);
		dividerParams.leftMargin = 5;
		dividerParams.rightMargin = 5;
		wordLayout.addView(divider, dividerParams);

		return wordLayout;
	}

	// Fetches the secret word details from the server
	public SecretWordModel fetchSecretWord()
	{
		SecretWordModel model = null;
		JSONObject ob = new JSONObject();
		try
		{
			ob.put("gameId", gameId);
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("data", ob.toString()));
			String response = ConnectionToServer.uploadData(nvp, Constant.GET_SECRET_WORD);
			if (response != null)
			{
				// The model is created as soon as any response arrives, so a non-200 status yields
				// a model with only its status set, which handler ignores.
				model = new SecretWordModel();
				JSONObject obj = new JSONObject(response);
				if (obj.getString("status").equals("200"))
				{

					// wordDetail is a JSON string nested inside the response and is parsed a
					// second time. The status is set only after it parses, and handler also
					// requires a non-null word, so a partly parsed model shows nothing.
					String wordDetail = obj.getString("wordDetail");
					JSONObject wordJson = new JSONObject(wordDetail);
					model.setStatus(obj.getString("status"));
					model.setWord(wordJson.getString("word"));
					model.setWord_description(wordJson.getString("description"));
					model.setWordid(wordJson.getString("wordId"));
				} else
				{
					model.setStatus(obj.getString("status"));
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return model;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unregistering stops GameApplication from calling update after the view is gone, and
		// cancelling the timer stops polls from reaching handler.
		gApp.removeObserver(this);
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (gameWinDialog != null)
		{
			if (gameWinDialog.isShowing())
				gameWinDialog.cancel();
			// dismiss is called whether or not the popup is showing.
			gameWinDialog.dismiss();
		}
	}

	// Quits the current game on the server
	class QuitGameTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		String response;

		@Override
		protected String doInBackground(String... params)
		{
			JSONObject jobj = new JSONObject();
			try
			{
				// If the put fails, the request still goes out, carrying an empty JSON object.
				jobj.put("gameId", gameId);
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("data", jobj.toString()));

			try
			{
				response = ConnectionToServer.uploadData(list, Constant.QUIT_GAME);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (dialog.isShowing())
			{
				dialog.cancel();
				dialog.dismiss();
			}

			JSONObject obj = null;
			try
			{
				if (result != null)
					obj = new JSONObject(result);
			} catch (JSONException e)
			{

				e.printStackTrace();
			}
			if (obj != null)
			{
				String message;
				try
				{
					// The message is read before the status, so a response that lacks "message"
					// lands in the catch and shows the retry toast even when the status is
					// present.
					message = obj.getString("message");
					String status = obj.getString("status");
					if (status != null)
					{
						if (status.equals("200"))
						{
							Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
							// On success, this screen is taken off the describer stack and the
							// start-game tab shows a new game list.
							activity.removeFragmentFromStack("DESCRIBER");
							activity.gameUserList = new GameUserList();
							activity.pushFragments("startgame", true, new GameUserList());
						} else
						{
							Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e)
				{

					e.printStackTrace();
					Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Reports the guesser in the current game. guesserId is set by the first chat load and by the
	 * polling thread; "userId" is left out only while neither has returned.
	 */
	class ReportAbuseTask extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog;

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (dialog.isShowing())
			{
				dialog.cancel();
				dialog.dismiss();
			}

			JSONObject obj = null;
			try
			{
				if (result != null)
					obj = new JSONObject(result);
			} catch (JSONException e)
			{

				e.printStackTrace();
			}
			if (obj != null)
			{
				String message;
				try
				{
					message = obj.getString("message");
					String status = obj.getString("status");
					if (status != null)
					{
						if (status.equals("200"))
						{
							// On a "200" status the shared user info gets XrayVision "1" before
							// the server's message is shown.
							Constant.userinfoModel.setXrayVision("1");
							Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
						} else
						{
							Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e)
				{

					e.printStackTrace();
					Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String response = null;
			JSONObject json = new JSONObject();
			try
			{
				json.put("reporterId", userid);
				json.put("gameId", gameId);
				if (guesserId != null)
					json.put("userId", guesserId);
			} catch (Resources.NotFoundException e1)
			{
				e1.printStackTrace();
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("data", json.toString()));
			try
			{
				response = ConnectionToServer.uploadData(nvp, Constant.REPORT_ABUSE);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return response;
		}
	}

	/**
	 * Written by LoadPreviousChatting on the main thread and by the poll on the Timer thread, and
	 * read by ReportAbuseTask in the background.
	 */
	String guesserId;

	/**
	 * The first run is 10 s after scheduling, then every 5 s. run executes on the Timer thread, so
	 * the network call is allowed there, and results go to handler. guesserId is also written from this
	 * thread.
	 */
	public void refreshChatData()
	{
		timertask = new TimerTask()
		{
			public void run()
			{
				Message msg = Message.obtain();
				// The network call blocks only the Timer thread; a null result still goes to
				// handler, which ignores it.
				ChatList model = loadServerData();
				if (model != null)
				{
					guesserId = model.getGuesserid();
				}
				msg.obj = model;
				msg.arg1 = REFRESH_DATA;
				handler.sendMessage(msg);
			}
		};
		// Timer.schedule with a period uses fixed delay, so a poll that runs long pushes the later
		// polls back instead of bunching them up.
		timer.schedule(timertask, 10000, 5000);
	}

	/**
	 * Sends the same request as LoadPreviousChatting and returns null on any IO or JSON failure or
	 * on an empty response.
	 */
	public ChatList loadServerData()
	{
		JSONObject ob = new JSONObject();
		ChatList model = null;

		try
		{
			ob.put("gameId", gameId);
			ob.put("userId", userid);
			ArrayList<NameValuePair> arLst = new ArrayList<NameValuePair>();
			arLst.add(new BasicNameValuePair("data", "" + ob.toString()));
			String response = ConnectionToServer.uploadData(arLst, Constant.GET_CHAT_LIST);
			if (response != null)
			{
				JSONObject chatJson = new JSONObject(response);
				model = Parser.getChatList(chatJson);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Called by GameApplication, possibly off the main thread; the object is passed on unchanged
	 * with arg1 0.
	 */
	@Override
	public void update(Object obj)
	{
		Message msg = Message.obtain();
		msg.obj = obj;
		msg.arg1 = 0;
		observerHandler.sendMessage(msg);
	}

	Handler observerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String message = (String) msg.obj;
			if (msg.arg1 == 0)
			{
				message.equals("GAMEWINSTATUS");
			}
		}
	};

	/**
	 * This can be called repeatedly, once per poll while the match stays complete. isGamePopUp
	 * keeps the loss popup from reopening. The win and quit branches cancel the timer, so they
	 * run at most once per poll cycle.
	 */
	private void showGameWinPopUp(final ChatList result)
	{
		// winpoints stays "NO" when the response has no win points, so the win text then reads
		// "EARNED NO POINTS".
		String winpoints = "NO";

		try
		{
			if (result.getGamewin_points() != null && !result.getGamewin_points().equals(""))
			{
				winpoints = result.getGamewin_points();
			}

			// Adds only the difference from COINS_START and then moves COINS_START up: a start of
			// 100 and a total of 130 adds 30, and a repeat poll with 130 adds 0. Any parse failure
			// skips both steps without a message.
			if (result.getTotal_points() != null && !result.getTotal_points().equals(""))
			{
				Utils.addCoins(Integer.parseInt(result.getTotal_points()) - Constant.COINS_START, getActivity());
				Constant.COINS_START = Integer.parseInt(result.getTotal_points());
			}

		} catch (Exception e)
		{

		}

		// Attempts used are the limit minus tries left, plus one: a limit of 20 with 13 tries left
		// gives 8. A null limit gives 1.
		int attemptCount = 0;
		if (result.getMaxAllowed() != null)
			attemptCount = Integer.parseInt(result.getMaxAllowed()) - moveCount;
		attemptCount = attemptCount + 1;

		// On a quit game, polling stops and the popup tells of the quit; closing it leaves the game.
		if (result.getIsQuit().equals("1"))
		{
			// The timer is cancelled but not cleared, so onDestroyView later cancels it once more.
			if (timer != null)
			{
				timer.cancel();
				timer.purge();
			}
			msg = "This Game has been Quit.Please Tap on the cross Button to go back.";
			// false here makes the close button leave this screen after a quit.
			isLostpopupShown = false;
			txt_wintxt.setText(msg);
			gameWinDialog.setCancelable(false);
			gameWinDialog.setCanceledOnTouchOutside(false);
			gameWinDialog.setContentView(view);
			if (!gameWinDialog.isShowing())
			{
				gameWinDialog.show();
			}
			setViewAndListener(view);
		}
		else
		{
			int points = 0;
			if (result.getGamewin_points() != null && !result.getGamewin_points().equals(""))
			{
				points = Integer.parseInt(result.getGamewin_points());
			}
			// Negative win points mean the describer lost.
			if (points < 0)
			{
				Log.e("Less than 10", "ok");
				msg = "You Lost the game and deducted " + winpoints + " points";
				// Polling keeps running in the loss branch, and the close button only dismisses
				// the popup, so the describer stays on this screen.
				if (isGamePopUp)
				{
					Log.e("In Pref Condition", " >>>>>>>>>>>>Yes");
					isGamePopUp = false;
					isLostpopupShown = true;
					txt_wintxt.setText(msg);
					gameWinDialog.setCancelable(false);
					gameWinDialog.setCanceledOnTouchOutside(false);
					gameWinDialog.setContentView(view);
					if (!gameWinDialog.isShowing())
					{
						gameWinDialog.show();
					}

				} else
				{
					Log.e("In Pref Condition", " >>>>>>>>>>>>No");
				}
				setViewAndListener(view);
			} else
			{
				Log.e("Less than 10", "NO");
				// The win branch resets isGamePopUp and saves "firsttime" as true in the
				// describerpopup preferences before it stops polling.
				isGamePopUp = true;
				editor.putBoolean("firsttime", true);
				editor.commit();

				if (timer != null)
				{
					timer.cancel();
					timer.purge();
				}

				// Uses the secret word from fetchSecretWord (the chat's word while that has not
				// arrived), and the attempt count computed above.
				msg = "I HELPED IN GUESSING THE WORD " + (model != null ? model.getWord() : result.getWordname()).toUpperCase() + " IN " + attemptCount + " ATTEMPTS AND EARNED " + winpoints + " POINTS.";

				isLostpopupShown = false;
				txt_wintxt.setText(msg);
				playSoundTap(activity, R.raw.success);

				gameWinDialog.setCancelable(false);
				gameWinDialog.setCanceledOnTouchOutside(false);
				gameWinDialog.setContentView(view);

				if (!gameWinDialog.isShowing())
				{
					gameWinDialog.show();
				}
				setViewAndListener(view);
			}
		}
	}

	/**
	 * Looks up the popup's buttons on each call and points all four at socialSharingListener;
	 * relativeLayout1 is the area captured for sharing screenshots.
	 */
	private void setViewAndListener(View view)
	{
		relativeLayout1 = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		Button btnclose = (Button) view.findViewById(R.id.btnclose);
		ImageView tweetSharing = (ImageView) view.findViewById(R.id.tweet_sharing);
		ImageView fbSharing = (ImageView) view.findViewById(R.id.fb_sharing);
		ImageView linkedinSharing = (ImageView) view.findViewById(R.id.linkedin_sharing);
		btnclose.setOnClickListener(socialSharingListener);
		tweetSharing.setOnClickListener(socialSharingListener);
		fbSharing.setOnClickListener(socialSharingListener);
		linkedinSharing.setOnClickListener(socialSharingListener);
	}

	/**
	 * Handles the four popup buttons; the Twitter and Facebook options capture relativeLayout1
	 * first, and each option appends the store link to its text.
	 */
	View.OnClickListener socialSharingListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.tweet_sharing:
				if (relativeLayout1 != null)
				{
					screenshot = Utils.deviceScreenShot(activity, relativeLayout1);
				}
				// Saves the screenshot as saved_images/twitter.jpg on external storage, replacing
				// any earlier file, at JPEG quality 90; only the file name is passed to
				// twitterFunction.
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/saved_images");
				myDir.mkdirs();
				String fname = "twitter.jpg";
				File file = new File(myDir, fname);
				if (file.exists())
					file.delete();
				try
				{
					FileOutputStream out = new FileOutputStream(file);
					screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				activity.twitterFunction(getResources().getString(R.string.sharing) + "https://play.google.com/store/apps/details?id=com.renmelix.wordguess", fname);
				break;

			case R.id.fb_sharing:
				if (relativeLayout1 != null)
				{
					screenshot = Utils.deviceScreenShot(activity, relativeLayout1);
				}

				// Posts to Facebook only when checkInternet returns true, with the popup text, the
				// sharing string, the store link and the screenshot.
				if (activity.checkInternet())
					activity.postOnFacebook(msg + getResources().getString(R.string.sharing) + "https://play.google.com/store/apps/details?id=com.renmelix.wordguess", screenshot);
				break;

			case R.id.linkedin_sharing:
				// Shares plain text with no image through the system chooser: the app name as
				// subject and the popup text plus the store link as body.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, msg + "https://play.google.com/store/apps/details?id=com.renmelix.wordguess");

				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				break;

			// After a loss the popup is only dismissed; after a win or quit, this screen is also
			// replaced by a new game list.
			case R.id.btnclose:
				if (isLostpopupShown)
				{
					if (gameWinDialog.isShowing())
					{
						gameWinDialog.cancel();
						gameWinDialog.dismiss();
					}
				} else
				{
					if (gameWinDialog.isShowing())
					{
						gameWinDialog.cancel();
						gameWinDialog.dismiss();
					}

					activity.removeFragmentFromStack("DESCRIBER");
					activity.gameUserList = new GameUserList();
					activity.pushFragments("startgame", true, new GameUserList());
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Popup state kept by the fragment: view and txt_wintxt are built once in initData, and
	 * relativeLayout1 and screenshot are filled when the popup's buttons are set up and used.
	 */
	Dialog gameWinDialog;
	View view;
	TextView txt_wintxt;
	RelativeLayout relativeLayout1;
	Bitmap screenshot;

	/**
	 * Yes closes the dialog and starts QuitGameTask; No only closes it.
	 */
	public void showAlertMessage(String title, String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				dialog.dismiss();
				new QuitGameTask().execute();
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
