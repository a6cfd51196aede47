/*
 * Lists the games the signed-in user has played and opens one game's chat when a row is tapped.
 * ExecutePlayingUser posts the user id to the server and parses the reply into gameUserLst. The
 * PopulatePlayingUserList adapter draws that list. The click listener indexes the same list,
 * serializes the chosen entry into a Bundle and pushes GameDetail on the "statistics" tab. Nothing
 * loads if Constant.userinfoModel is null.
 */
package com.renmelix.wordguess.StatisticsTab;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.Model.StasticsGameListing;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.StartGameTab.BaseFragments;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStatistics extends BaseFragments{
	private ListView lstView;
	private View view;
	MainActivity act;
	private PopulatePlayingUserList adapter;
	
	private ProgressBar progressbar;
	private TextView txtLoadingStatus;
	
	private LinearLayout centerLay;
	
	/**
	 * Set in onPostExecute; it is null until then, so getCount reports 0.
	 */
	private  ArrayList<StasticsGameListing>gameUserLst;
	
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; the reference is later used for
		// pushFragments.
		act=(MainActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.statistics, null);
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
		setListener();
	}


	private void initView() {
		lstView=(ListView)view.findViewById(R.id.lst_gameplayuser);
		progressbar=(ProgressBar)view.findViewById(R.id.progressbar);
		txtLoadingStatus=(TextView)view.findViewById(R.id.txt_showstatus);
		centerLay=(LinearLayout)view.findViewById(R.id.centr_lay);
	}
	

	private void initData() {		
		// With no user info no adapter is attached and no request starts, so the list and overlay
		// stay as laid out.
		if(Constant.userinfoModel!=null){
			adapter=new PopulatePlayingUserList();
			lstView.setAdapter(adapter);
			new ExecutePlayingUser().execute();
		}
		
	}
	private void setListener() {
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked position; it indexes gameUserLst, the same list the adapter
				// draws, so row and model match.
				StasticsGameListing model=gameUserLst.get(arg2);
				Bundle bundle=new Bundle();
				// Uses GameDetail's own key, which its initData reads back.
				bundle.putSerializable(GameDetail.GAME_DETAIL_MODEL, model);
				Fragment fr=new GameDetail();
				fr.setArguments(bundle);
				act.pushFragments("statistics", true, fr);	
			}
		});
		
	}


	/*
	 * Loads the list of games played by the current user.
	 */
	class ExecutePlayingUser extends AsyncTask<Void,Void,StasticsGameListing>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			centerLay.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			txtLoadingStatus.setVisibility(View.VISIBLE);
		}

		@Override
		protected StasticsGameListing doInBackground(Void... params) {
			StasticsGameListing model = null;
			JSONObject ob=new JSONObject();
			try {
				// The request body is the form field "data" holding JSON, such as {"userId":"5"}.
				ob.put("userId", Constant.userinfoModel.getUserId());
				ArrayList<NameValuePair>nvp=new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("data", ob.toString()));
				String response=ConnectionToServer.uploadData(nvp, Constant.STASTICS_GAME_LISTING);
				// A null or empty reply is not parsed, so model stays null and the error text is
				// shown.
				if(response!=null&&!response.equals("")){
					JSONObject obj=new JSONObject(response);
					model=Parser.getGameListing(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(StasticsGameListing result) {
			super.onPostExecute(result);		
			if(result!=null){
				// Compares the status code string from the parsed body; any other value shows the
				// no-game message.
				if(result.getStatuscode().equals("200")){
					gameUserLst=result.getGameListing();
					if(gameUserLst!=null&&gameUserLst.size()>0){
						// Only a non-empty list hides the overlay and refreshes the adapter.
						centerLay.setVisibility(View.GONE);
						gameUserLst=result.getGameListing();
						adapter.notifyDataSetChanged();
					}else{
						progressbar.setVisibility(View.GONE);
						txtLoadingStatus.setText("There is no game List.");
					}
				}else{
					progressbar.setVisibility(View.GONE);
					txtLoadingStatus.setText("There is no game List.");
				}
			}else{
				progressbar.setVisibility(View.GONE);
				txtLoadingStatus.setText("There is some error.Please try again later.");
				
			}
		}
		
	}
	
	
	/*
	 * Adapter for the list of played games.
	 */
	class PopulatePlayingUserList extends BaseAdapter{
		@Override
		public int getCount() {
			// Gives 0 for both null and empty, so the list can draw before the load finishes.
			return gameUserLst!=null&&gameUserLst.size()>0?gameUserLst.size():0;
		}
		@Override
		public Object getItem(int position) {
			return gameUserLst.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A row is inflated only when there is no recycled view; the holder is stored as the
			// tag so reused rows skip findViewById.
			if(convertView==null){
				holder=new Holder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.statistics_list_item, null);
				holder.txtUsername=(TextView)convertView.findViewById(R.id.txt_place);
				holder.txtName=(TextView)convertView.findViewById(R.id.txt_username);
				holder.txtTime=(TextView)convertView.findViewById(R.id.txt_time);
				holder.userpic=(ImageView)convertView.findViewById(R.id.user_pic);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			StasticsGameListing model=gameUserLst.get(position);
			holder.txtUsername.setText(model.getUsername());
			holder.txtName.setText(model.getName());
			imageloader.displayImage(model.getProfilepic(),holder.userpic);
			// The value from Utils.getDateObject is turned into text by string concatenation
			// before display.
			holder.txtTime.setText(""+Utils.getDateObject(model.getCreateTime()));
			return convertView;
		}
	}
	/**
	 * Caches one row's views between getView calls through the row's tag.
	 */
	class Holder{
		TextView txtUsername,txtName,txtTime;
		ImageView userpic;
	}
	
}
