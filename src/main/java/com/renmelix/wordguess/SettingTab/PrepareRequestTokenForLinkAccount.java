/*
 * Links a Twitter account through OAuth inside an embedded WebView and hands the account's numeric
 * user id back to the activity that started it. onCreate builds the signpost consumer and
 * provider, then retrieveRequestToken fetches the authorization URL on a worker thread and signals
 * handler, whose initData loads that URL into m_webView. CustomWebViewClient watches for the
 * callback URL and stores it in uri before starting retrieveAccessToken. That worker exchanges the
 * verifier for an access token, saves it in the default shared preferences, looks the user up with
 * twitter4j and signals accessTokenHandler. On success accessTokenHandler sets the activity result
 * and finishes.
 */
package com.renmelix.wordguess.SettingTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelix.wordguess.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class PrepareRequestTokenForLinkAccount extends Activity {
	private ImageView m_imageHeader;
	public Button m_btnBack;
	public TextView m_txtTitle;

	private ProgressDialog progressDialog;
	private SharedPreferences deviceRegistration;
	private String regId;
	/**
	 * Holds the runtime class name, so log entries carry the concrete class.
	 */
	final String TAG = getClass().getName();
	/**
	 * Static, so every instance shares it; onCreate assigns it before retrieveAccessToken writes
	 * the token pair into it.
	 */
	public static SharedPreferences prefs;
	/*
	 * Your Twitter Consumer Key and Secret
	 */
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private final int SHARE_DIALOG = 3;
	private final int ZIPCODE_DIALOG = 0;

	/*
	 * Provider Objects to Authenticate with Twitter
	 */
	private OAuthProvider provider;
	private OAuthConsumer consumer;
	public EditText m_editZipCode;
	private double my_lat = 0;
	private double my_lng = 0;
	public String m_strCurrentAddress;
	private final Handler mTwitterHandler = new Handler();
	Uri uri;

	public WebView m_webView;
	private ProgressBar progressbar;
	public SharedPreferences userinfoprefs;
	/**
	 * Runs the network call off the main thread. Message 0 means the authorization URL is ready in
	 * url; 1 means any signpost failure. The callback string passed here must match the prefix
	 * CustomWebViewClient tests for, or the redirect is never caught.
	 */
	public void retrieveRequestToken() {
		new Thread() {
			@Override
			public void run() {
				
				try {
					// url is set before the message is sent, so initData finds it when the handler
					// runs.
					url = provider.retrieveRequestToken(consumer,
							"x-oauthflow-twitter://callback");
					handler.sendEmptyMessage(0);
				} catch (OAuthMessageSignerException e) {
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();

	}

	String url;
	User user;
	/**
	 * Created with the activity, so it runs on the main thread where views may be touched.
	 * Exceptions from initData are only printed, and no toast appears for them.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrepareRequestTokenForLinkAccount.this,"Here is some error.Please try again later.", Toast.LENGTH_LONG).show();
			}

		}
	};
	
	/**
	 * Order matters: requestWindowFeature must precede setContentView, initView must bind
	 * m_btnBack before setListener uses it, and retrieveRequestToken comes last because its result
	 * is shown in m_webView. Any exception is logged and the activity stays open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			deviceRegistration = getSharedPreferences("RegistrationId", MODE_PRIVATE);
			// Defaults to an empty string when no registration id was stored; the value is only
			// logged here.
			regId = deviceRegistration.getString("registration_id", "");
			
			Log.e("Device id", "" + regId);
			if (regId != null && !regId.equals("")) {
				
			}
			// Both must exist before retrieveRequestToken, whose thread reads them.
			consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,CONSUMER_SECRET);
			provider = new CommonsHttpOAuthProvider(
					"https://api.twitter.com/oauth/request_token",
					"https://api.twitter.com/oauth/access_token",
					"https://api.twitter.com/oauth/authorize");

			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			requestWindowFeature(Window.FEATURE_PROGRESS);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.twitter_webview);
			initView();
			setListener();
			retrieveRequestToken();
		} catch (Exception e) {
			Log.e(TAG, "Error creating consumer / provider", e);

		}
		Log.i(TAG, "Starting task to retrieve request token.");
	}
	
	void thanks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Thanks for sharing");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String title = "Thanks for sharing";
				if ("".equals(title)) {
					finish();
				}
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	public void setListener() {
		m_btnBack.setOnClickListener(m_click);
	}

	/**
	 * Only the back button is handled; clicks from any other id are ignored.
	 */
	public View.OnClickListener m_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				onBackPressed();
				break;
			default:
				break;

			}
		}
	};
	/**
	 * A what of 0 must carry the user id as a Long in obj, because the cast unboxes it. Any other
	 * what shows a toast and keeps the activity open so the user can retry.
	 */
	Handler accessTokenHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				long userid = (Long) msg.obj;
				Intent i = new Intent();
				i.putExtra("twitterUserId", userid);
				// The caller reads the id from the "twitterUserId" extra.
				setResult(RESULT_OK,i);
				finish();
			} else {
				Toast.makeText(PrepareRequestTokenForLinkAccount.this, "There is some error.Please try again later.",
						Toast.LENGTH_LONG).show();
			}

		}
	};
	/**
	 * Depends on uri having been set by CustomWebViewClient before this call. Each OAuth failure
	 * posts 1 and returns, so no token is written to prefs.
	 */
	public void retrieveAccessToken(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				String oauth_verifier = uri
						.getQueryParameter("oauth_verifier");
				try {
					provider.retrieveAccessToken(consumer, oauth_verifier);
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
					accessTokenHandler.sendEmptyMessage(1);
					return;
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
					accessTokenHandler.sendEmptyMessage(1);
					return;
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
					accessTokenHandler.sendEmptyMessage(1);
					return;
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
					accessTokenHandler.sendEmptyMessage(1);
					return;
				}

				
				// commit writes synchronously, so the reads just below return the values stored
				// here.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("oauth_token", consumer.getToken());
				edit.putString("oauth_token_secret", consumer.getTokenSecret());
				edit.commit();

				String token = prefs.getString("oauth_token", "");
				String secret = prefs.getString("oauth_token_secret", "");

				consumer.setTokenWithSecret(token, secret);

				// twitter4j takes the user id from the part of the token before its first hyphen;
				// for example, a token beginning "12345-" gives user id 12345.
				AccessToken accessToken = new AccessToken(token, secret);
				if (accessToken != null) {
					Twitter twitter = new TwitterFactory().getInstance();

					twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
					twitter.setOAuthAccessToken(accessToken);
					try {
						// Fetching the profile confirms the token works before success is
						// reported; a TwitterException posts 1 instead.
						user = twitter.showUser(accessToken.getUserId());
						// Message.obtain() leaves what at 0, so accessTokenHandler takes its success branch. The
						// user id travels in obj as a Long.
						Message msg = Message.obtain();
						msg.obj = accessToken.getUserId();
						msg.arg1 = 0;
						accessTokenHandler.sendMessage(msg);
					} catch (TwitterException e) {
						e.printStackTrace();
						accessTokenHandler.sendEmptyMessage(1);
					}
				}
			}
		}.start();
	}

	/**
	 * Does the same token exchange as retrieveAccessToken. It must be executed with the callback Uri as
	 * its first argument. Failures are only logged.
	 */
	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

		/**
		 * These fields shadow the activity's own provider, consumer and prefs, so the task uses
		 * only the objects passed to its constructor.
		 */
		private Context context;
		private OAuthProvider provider;
		private OAuthConsumer consumer;
		private SharedPreferences prefs;

		public RetrieveAccessTokenTask(Context context,
				OAuthConsumer consumer, OAuthProvider provider,
				SharedPreferences prefs) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
		}

		@Override
		protected Void doInBackground(Uri... params) {
			String oauth_verifier = params[0].getQueryParameter("oauth_verifier");
			try {
				provider.retrieveAccessToken(consumer, oauth_verifier);

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("oauth_token", consumer.getToken());
				edit.putString("oauth_token_secret", consumer.getTokenSecret());
				edit.commit();

				String token = prefs.getString("oauth_token", "");
				String secret = prefs.getString("oauth_token_secret", "");

				consumer.setTokenWithSecret(token, secret);

				executeAfterAccessTokenRetrieval();
				
			} catch (Exception e) {
				Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
			}
			return null;
		}
		private void executeAfterAccessTokenRetrieval() {
			// If the launching intent has no extras, getExtras() returns null. The resulting
			// exception reaches the catch in doInBackground and is only logged.
			String tweet_msg = getIntent().getExtras().getString("tweet_msg");
			String fileName = getIntent().getExtras().getString("fileName");
			
			if(fileName!=null ){
				try {
					if ("".equalsIgnoreCase("")) {
					} else {
						
					}
				} catch (Exception e) {
					Log.e(TAG, "OAuth - Error sending to Twitter", e);
				}
			}
				
	    }
	}
	/**
	 * Runs on the main thread after the request token arrives. JavaScript and DOM storage are
	 * enabled so the authorization page can run its scripts.
	 */
	public void initData() throws Exception {
		userinfoprefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = userinfoprefs.edit();
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.loadUrl(url);
		m_webView.getSettings().setDomStorageEnabled(true);

		m_webView.setClickable(true);
		m_webView.setFocusable(true);
		m_webView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on touch down and up so that form fields in the page can take
		// keyboard input. Returning false lets the WebView still handle the event itself.
		m_webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;

			}
		});
		m_webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);
				Log.e("progress", ""+newProgress);
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				}
				// The window progress bar runs from 0 to 10000, so page progress is scaled by 100;
				// for example, 42 percent becomes 4200.
				setProgress(newProgress * 100);
			}

		});
		m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	    FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		// An initial scale of 50 shows the page at half size.
		m_webView.setInitialScale(50);
	}

	public SharedPreferences.Editor editor;

	/**
	 * Must run after setContentView, since it looks views up in the twitter_webview layout.
	 * Installing CustomWebViewClient here means the callback redirect is intercepted from the
	 * first page load on.
	 */
	public void initView() {

		m_btnBack = (Button)findViewById(R.id.back_btn);
		m_txtTitle = (TextView) findViewById(R.id.advert_title_txt);
		m_webView = (WebView) findViewById(R.id.advert_webview);
		m_webView.setWebViewClient(new CustomWebViewClient());
		m_imageHeader = (ImageView) findViewById(R.id.header_image);
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		
	}

	/**
	 * Cannot be cancelled; pressing Ok closes the whole activity.
	 */
	private void showDialog(String title, String msg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(title);
		alertbox.setMessage(msg);
		alertbox.setCancelable(false);

		alertbox.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertbox.show();
	}
	/**
	 * Returning true keeps the WebView from handling a navigation itself. Other URLs are loaded
	 * explicitly in the same view, so every page stays inside the app.
	 */
	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.startsWith("x-oauthflow-twitter://callback")) {

				try {

					// The callback URL itself is never loaded. It is parsed so retrieveAccessToken
					// can read its oauth_verifier parameter.
					uri = Uri.parse(url);

					retrieveAccessToken();

				} catch (Exception e) {
					
					Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
				}

			}
				else
				{
		view.loadUrl(url);
				}

	return true;
			
		}
	}

	/**
	 * Layout parameters spanning the full width with wrapped height, pinned to the bottom of a
	 * FrameLayout.
	 */
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	

}
