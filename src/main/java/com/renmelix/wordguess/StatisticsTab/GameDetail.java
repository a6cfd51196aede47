/*
 * Shows the chat transcript of one finished game. The calling screen passes the game's
 * StasticsGameListing in the fragment arguments. initData fills the points and username fields,
 * attaches an empty ChatListAdapter and starts LoadChatList. That task posts the game and user ids
 * to the server, and its result becomes chatListUser, which the adapter then draws as describer or
 * guesser rows. initView has to run before initData, because initData writes to the views that
 * initView looks up.
 */
package com.renmelix.wordguess.StatisticsTab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.Model.ChatList;
import com.renmelix.wordguess.Model.StasticsGameListing;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.StartGameTab.BaseFragments;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetail extends BaseFragments{
	private View view;
	/**
	 * Argument key under which GameStatistics stores the clicked StasticsGameListing; initData
	 * reads the same key back.
	 */
	public static final String GAME_DETAIL_MODEL="GAMEDETAILMODEL";
	private TextView txtUsername,txtWordName,txtPoints;
	private ImageView userpic;
	private RelativeLayout backButton;
	String gameid,points,username,wordName;
	StasticsGameListing model;
	MainActivity activity;
	private LinearLayout centerLay;
	private ListView chatList;
	private ProgressBar progressbar;
	private TextView txtLoadingStatus;
	/**
	 * Rows set by LoadChatList.onPostExecute; it stays null until the response arrives, so the
	 * adapter reports zero rows meanwhile.
	 */
	ArrayList<ChatList>chatListUser;
	ChatListAdapter adapter;
	ChatList listModel;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.statistics_detail, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AdView adview=(AdView)view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		initView();
		initData();
		// Runs last because it needs backButton, which initView assigns.
		setListener();
	}


	private void setListener() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pushes a fresh GameStatistics onto the "statistics" tab, and that fragment
				// starts its own list load instead of restoring an earlier one.
				activity.pushFragments("statistics", true, new GameStatistics());
			}
		});
	}


	private void initView() {
		txtUsername=(TextView)view.findViewById(R.id.txt_username);
		txtWordName=(TextView)view.findViewById(R.id.txt_wordname);
		txtPoints=(TextView)view.findViewById(R.id.txt_points);
		userpic=(ImageView)view.findViewById(R.id.user_pic);
		backButton=(RelativeLayout)view.findViewById(R.id.back_button);
		chatList=(ListView)view.findViewById(R.id.lst_chatdetail);

		progressbar=(ProgressBar)view.findViewById(R.id.progressbar);
		txtLoadingStatus=(TextView)view.findViewById(R.id.txt_showstatus);
		centerLay=(LinearLayout)view.findViewById(R.id.centr_lay);
	}


	private void initData() {
		// Cached here so the back button can call pushFragments later.
		activity=(MainActivity)getActivity();
		Bundle bundle=getArguments();
		// Without arguments no field is filled and no request is made.
		if(bundle!=null){
			model=(StasticsGameListing)bundle.getSerializable(GAME_DETAIL_MODEL);

			gameid=model.getGameid();
			points=model.getPoints();
			username=model.getUsername();
			// A null or empty game id skips both the text fields and the chat request.
			if(gameid!=null&&!gameid.equals("")){
				txtPoints.setText("POINTS: "+points);
				txtUsername.setText(""+username);
				// The adapter is attached before the task starts, so notifyDataSetChanged in
				// onPostExecute redraws this list.
				adapter=new ChatListAdapter();
				chatList.setAdapter(adapter);
				new LoadChatList().execute();
			}
		}


	}
	class ChatListAdapter extends BaseAdapter{
		@Override
		public int getCount() {

			// Gives 0 for both a null and an empty list, so the list can be drawn before any data
			// exists.
			return chatListUser!=null&&chatListUser.size()>0?chatListUser.size():0;
		}
		@Override
		public Object getItem(int position) {

			return chatListUser.get(position);
		}
		@Override
		public long getItemId(int position) {

			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder and row are inflated on every call, and convertView is never reused, so
			// no tag is stored.
			ChatHolder holder=new  ChatHolder();
			convertView=LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_item, null);
			holder.describerView=(RelativeLayout)convertView.findViewById(R.id.describer_view);
			holder.guesserView=(RelativeLayout)convertView.findViewById(R.id.guesser_view);
			holder.imgDescriber=(ImageView)convertView.findViewById(R.id.describer_view_pic);
			holder.imgGuesser=(ImageView)convertView.findViewById(R.id.guesser_view_pic);
			holder.txtDescriber=(TextView)convertView.findViewById(R.id.describer_view_text);
			holder.txtGuesser=(TextView)convertView.findViewById(R.id.guesser_view_text);
			ChatList model=chatListUser.get(position);
			// The user type chooses which half of the row shows; for any other value neither
			// branch runs and both halves keep their inflated visibility.
			if(model.getUsertype().equals("DESCRIBER")){//describer
				holder.guesserView.setVisibility(View.GONE);
				holder.describerView.setVisibility(View.VISIBLE);
				holder.txtDescriber.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(), holder.imgDescriber);
			}else if(model.getUsertype().equals("GUESSER")){
				holder.describerView.setVisibility(View.GONE);
				holder.guesserView.setVisibility(View.VISIBLE);
				holder.txtGuesser.setText(model.getMessage());
				imageloader.displayImage(model.getProfilepic(), holder.imgGuesser);
			}
			return convertView;
		}

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and touch the views; only doInBackground
	 * does the network call.
	 */
	class LoadChatList extends AsyncTask<Void,Void,ChatList>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			centerLay.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			txtLoadingStatus.setVisibility(View.VISIBLE);
		}

		@Override
		protected ChatList doInBackground(Void... params) {
			JSONObject ob=new JSONObject();
			ChatList model = null;
			try {

				// The request is one form field "data" holding JSON, such as
				// {"gameId":"12","userId":"5"} for game 12 and user 5.
				ob.put("gameId", gameid);
				ob.put("userId", Constant.userinfoModel.getUserId());
				ArrayList<NameValuePair>arLst=new ArrayList<NameValuePair>();
				arLst.add(new BasicNameValuePair("data", ob.toString()));
				String response=ConnectionToServer.uploadData(arLst, Constant.GET_CHAT_LIST);
				// A null response, a JSONException or an IOException all leave model null, and
				// onPostExecute shows the error text for that.
				if(response!=null){
					JSONObject chatJson=new JSONObject(response);
					model=Parser.getChatList(chatJson);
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
			if(result!=null){
				// The "200" here is the status field of the parsed body, not the HTTP code.
				if(result.getStatus().equals("200")){
					listModel=result;
					chatListUser=listModel.getChatListing();
					// Only a non-empty list hides the loading overlay; an empty list or a non-200
					// status keeps the overlay up, with the spinner hidden and a no-chat message.
					if(chatListUser!=null&&chatListUser.size()>0){
						centerLay.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						// The word name is shown only when chat rows exist.
						if(listModel.getWordname()!=null){
							txtWordName.setText(""+listModel.getWordname());
						}
					}else{
						progressbar.setVisibility(View.GONE);
						txtLoadingStatus.setText("There is no chat List.");
					}
				}else{
					progressbar.setVisibility(View.GONE);
					txtLoadingStatus.setText("There is no chat List.");
				}
			}else{
				progressbar.setVisibility(View.GONE);
				txtLoadingStatus.setText("There is some error.Please try again later.");
			}
		}

	}


	/**
	 * Per-row view references filled in getView; one is built for each row.
	 */
	class ChatHolder{
		RelativeLayout describerView,guesserView;
		ImageView imgDescriber,imgGuesser;
		TextView txtDescriber,txtGuesser;
	}
}
