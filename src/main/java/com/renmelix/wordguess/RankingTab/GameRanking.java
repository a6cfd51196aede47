/*
 * Shows a ranking screen with three tabs. After inflation it loads a banner ad, binds the views
 * and, if Constant.userinfoModel holds a logged-in user, requests the "guesser" ranking. Tapping a
 * tab recolors the tab labels and starts a background request of type "guesser", "describer" or
 * "all". Each request sends userId and type as JSON to Constant.GAME_RANKING and parses the reply
 * into a RankingModel. Back on the UI thread the result replaces the shared arList that the
 * adapter reads, then the screen shows the list, a status message, or the user's own rank in a
 * bottom bar.
 */
package com.renmelix.wordguess.RankingTab;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renmelix.wordguess.Model.RankingModel;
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

public class GameRanking extends Fragment {
	View view;

	RankingModel rankingModel;
	PopulateRanking adapter;
	ArrayList<RankingModel> arList;
	TextView txtUserRankerName, txtUserRankingPoints, txtUserRankingNum,txtGuesserTab,txtDescriberTab,txtAllTab;
	private ListView lstRanking;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept in view so onActivityCreated and initView can look up its children
		// after inflation.
		view = inflater.inflate(R.layout.game_ranking, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AdView adview = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
		// Order matters: initView fills the view fields that initData and setListener dereference,
		// so calling either first would hit null references.
		initView();
		initData();
		 setListener();

	}

	private RelativeLayout describerRanking, guesserRanking, allRanking;
	private LinearLayout centerLay;
	private TextView txtLoadingStatus;
	private RelativeLayout bottomLayout;
	private ProgressBar progressbar;

	private void initView() {
		describerRanking = (RelativeLayout) view.findViewById(R.id.reldescriber);
		guesserRanking = (RelativeLayout) view.findViewById(R.id.relguesser);
		allRanking = (RelativeLayout) view.findViewById(R.id.relall);
		lstRanking = (ListView) view.findViewById(R.id.lst_ranking);
		bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		txtLoadingStatus = (TextView) view.findViewById(R.id.txt_showstatus);
		centerLay = (LinearLayout) view.findViewById(R.id.centr_lay);
		txtUserRankingNum = (TextView) view.findViewById(R.id.txt_userranking_num);
		txtUserRankerName = (TextView) view.findViewById(R.id.txt_userranker_name);
		txtUserRankingPoints = (TextView) view.findViewById(R.id.txt_userranking_points);
		
		txtGuesserTab = (TextView) view.findViewById(R.id.txt_gueesertab);
		txtDescriberTab = (TextView) view.findViewById(R.id.txt_describertab);
		txtAllTab = (TextView) view.findViewById(R.id.txt_overall);
	}

	private void initData() {
		// Without a logged-in user no adapter is attached and no request starts, so the list stays
		// empty; the tab listener repeats this check before each request.
		if (Constant.userinfoModel != null) {
			adapter = new PopulateRanking();
			lstRanking.setAdapter(adapter);
			 // Guesser is highlighted here because it is the tab whose ranking is requested first.
			 updateTextColor(txtGuesserTab, txtDescriberTab, txtAllTab);
			new ExecuteRanking().execute("guesser", Constant.userinfoModel.getUserId());
		}
	}
	 
	private void setListener(){
		describerRanking.setOnClickListener(mClick);
		guesserRanking.setOnClickListener(mClick);
		allRanking.setOnClickListener(mClick);
	}
	
	 /**
	  * Maps each tab container id to the ranking type string sent to the server, after
	  * highlighting that tab's label.
	  */
	 OnClickListener mClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Constant.userinfoModel == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.relguesser:
				updateTextColor(txtGuesserTab, txtDescriberTab, txtAllTab);
				new ExecuteRanking().execute("guesser", Constant.userinfoModel.getUserId());
				break;
			case R.id.reldescriber:
				updateTextColor(txtDescriberTab, txtGuesserTab, txtAllTab);
				new ExecuteRanking().execute("describer", Constant.userinfoModel.getUserId());
				break;
			case R.id.relall:
				updateTextColor(txtAllTab, txtGuesserTab, txtDescriberTab);
				new ExecuteRanking().execute("all", Constant.userinfoModel.getUserId());
				break;
			}
		}
	};
	
/**
 * The first argument is the selected tab and turns black, the other two turn white; for example,
 * tapping describer passes txtDescriberTab first.
 */
public	void updateTextColor(TextView txtChange,TextView notChange1,TextView notChange2)
	{
		txtChange.setTextColor(Color.BLACK);
		notChange1.setTextColor(Color.WHITE);
		notChange2.setTextColor(Color.WHITE);
	}
	
	
	class ExecuteRanking extends AsyncTask<String, Void, RankingModel> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the loading state and hides the user's rank bar; clearing arList empties the
			// previous model's list in place, so the visible list blanks while loading.
			centerLay.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.VISIBLE);
			txtLoadingStatus.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			if (arList!=null) {
				arList.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected RankingModel doInBackground(String... params) {
			// model stays null when building the JSON fails, when the upload throws IOException,
			// or when the response is null or empty; onPostExecute treats null as an error.
			RankingModel model = null;
			String type = params[0];
			String userid = params[1];

			JSONObject ob = new JSONObject();
			try {
				ob.put("userId", userid);
				ob.put("type", type);
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				// The whole JSON object, holding both userId and type, travels as the single form
				// field named "data".
				nvp.add(new BasicNameValuePair("data", ob.toString()));
				try {
					String response = ConnectionToServer.uploadData(nvp, Constant.GAME_RANKING);
					if (response != null && !response.equals("")) {
						// A non-JSON response makes the JSONObject constructor throw
						// JSONException, which the outer catch handles, leaving model null.
						model = Parser.getTop10Ranking(new JSONObject(response));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return model;
		}

		@Override
		protected void onPostExecute(RankingModel result) {
			super.onPostExecute(result);
			progressbar.setVisibility(View.GONE);
		
			if (result != null) {
				// Only status "200" counts as success; any other code empties the list and shows
				// "No Ranking List.".
				if (result.getStatuscode().equals("200")) {
					rankingModel = result;
					// arList now points at the model's own list, which the adapter reads directly,
					// so the notifyDataSetChanged below redraws from it.
					arList = rankingModel.getRankList();

					if (arList != null && arList.size() > 0) {
						centerLay.setVisibility(View.GONE);
						txtLoadingStatus.setVisibility(View.GONE);
					} else {
						// centerLay stays visible from onPreExecute, so this message shows in it
						// in place of the list.
						txtLoadingStatus.setVisibility(View.VISIBLE);
						txtLoadingStatus.setText("No Ranking List.");
					}

					adapter.notifyDataSetChanged();
					// show the logged user's own rank below the list when they are not in the top list
					if (!rankingModel.isLoggedUserInTopRanking()) {
						// "0" hides the bar; "1" or any other value shows the user's name, their
						// rank with a trailing period such as "15." and their points.
						if (rankingModel.getIsPlayedOneTime().equals("1")) {
							bottomLayout.setVisibility(View.VISIBLE);
							txtUserRankerName.setText(rankingModel.getLoggedName());
							txtUserRankingNum.setText(rankingModel.getLoggedRanking() + ".");
							txtUserRankingPoints.setText(rankingModel.getLoggedPoints());

						} else if (rankingModel.getIsPlayedOneTime().equals("0")) {
							bottomLayout.setVisibility(View.GONE);
						} else {
							bottomLayout.setVisibility(View.VISIBLE);
							txtUserRankerName.setText(rankingModel.getLoggedName());
							txtUserRankingNum.setText(rankingModel.getLoggedRanking() + ".");
							txtUserRankingPoints.setText(rankingModel.getLoggedPoints());
						}
					}

				} else {
					if (arList!=null) {
						arList.clear();
						adapter.notifyDataSetChanged();
					}
					txtLoadingStatus.setVisibility(View.VISIBLE);
					txtLoadingStatus.setText("No Ranking List.");
				}

			} else {
				// A null result means the upload or the parse failed, as opposed to the server
				// answering with a non-200 status.
				txtLoadingStatus.setVisibility(View.VISIBLE);
				txtLoadingStatus.setText("There is some error.Please try again later.");
			}
		}
	}

	/**
	 * Caches a row's three TextViews and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	class Holder {
		TextView txt_ranking_num, txt_ranker_name, txt_ranking_points;
	}

	class PopulateRanking extends BaseAdapter {

		@Override
		public int getCount() {
			// A null or empty list yields zero rows, so getView is never asked for a position in a
			// missing list.
			return (arList != null && arList.size() > 0) ? arList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return arList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {

				holder = new Holder();
				// Rows are inflated only when the ListView has no recycled view to offer;
				// otherwise the cached Holder is reused.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ranking_list_item, null);
				holder.txt_ranker_name = (TextView) convertView.findViewById(R.id.txt_ranker_name);
				holder.txt_ranking_points = (TextView) convertView.findViewById(R.id.txt_ranking_points);
				holder.txt_ranking_num = (TextView) convertView.findViewById(R.id.txt_ranking_num);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			RankingModel model = arList.get(position);
			holder.txt_ranker_name.setText(model.getName());
			holder.txt_ranking_points.setText(model.getPoints());
			// The rank gets a trailing period, so rank 3 shows as "3.", matching the bottom bar's
			// format.
			holder.txt_ranking_num.setText(model.getRanking() + ".");

			return convertView;
		}

	}

}
