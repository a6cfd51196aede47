/*
 * Signs a user in with Twitter over OAuth 1.0a and then registers that user with the app's own
 * login server. onCreate builds a signpost consumer and provider and fetches a request token on a
 * worker thread. handler then loads the authorization page into m_webView, and CustomWebViewClient
 * catches the callback redirect. retrieveAccessToken swaps the verifier for an access token,
 * stores it in prefs and loads the twitter4j User. accessTokenHandler then starts
 * UploadDataOnServer, which posts the profile and, on status "200", opens MainActivity. The fields
 * url, uri and user carry results from worker threads to the main thread, which reads them only
 * after the matching Handler message arrives.
 */
package com.renmelix.wordguess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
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

import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class PrepareRequestTokenActivity extends Activity {
	
	final String TAG = getClass().getName();
	/**
	 * Assigned in onCreate and read by the access-token worker thread to persist the token pair,
	 * so onCreate must run before any callback is handled.
	 */
	public static SharedPreferences prefs;
	/**
	 * retrieveRequestToken leaves the request token on consumer, and the later access-token
	 * exchange signs with it, so both steps must use these same provider and consumer instances.
	 */
	private OAuthProvider provider;
	private OAuthConsumer consumer;
	
	// variables 
	private  ImageView m_imageHeader;
	
	// buttons
	public Button m_btnBack;
	
	// text views
	public TextView m_txtTitle;
	
	// edit texts
	public EditText m_editZipCode;
	
	// web view 
	public WebView m_webView ;
	
	// values and strings
	public String m_strCurrentAddress;
	
	// reg id
	private String regId;
	/**
	 * Read once in onCreate; the stored "registration_id" becomes regId, which is sent to the
	 * server as deviceToken.
	 */
	private SharedPreferences deviceRegistration;
	/**
	 * Created in UploadDataOnServer.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Both are set in initData; onPostExecute writes "loginuserid" through editor, which works
	 * because the upload only starts after initData has loaded the login page.
	 */
	public SharedPreferences  userinfoprefs;
	public  Editor editor;
	
	/**
	 * Handler
	 */
	private final Handler mTwitterHandler = new Handler();
	
	/**
	 * Dialog id constants
	 */
	private final int SHARE_DIALOG = 3;
	private final int ZIPCODE_DIALOG = 0;
	
	private double my_lat=0.0,my_lng=0.0;
	private static final FrameLayout.LayoutParams ZOOM_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	
	/**
	 * Written by the access-token worker thread just before it sends message 0, then read on the
	 * main thread by accessTokenHandler.
	 */
	User user;
	
	/**
	 * Set by CustomWebViewClient right before retrieveAccessToken reads its oauth_verifier
	 * parameter.
	 */
	Uri uri;
	private ProgressBar progressbar;
	
	/**
	 * Receives the outcome of retrieveRequestToken on the main thread, where it is safe to touch
	 * views: 0 means url now holds the authorization address, and any other value hides the
	 * spinner and shows a toast.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0)
			{
				try {
					initData();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			else
			{
				progressbar.setVisibility(View.GONE);
				Toast.makeText(PrepareRequestTokenActivity.this, "Here is some error.Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Authorization address returned by the provider; it is written on the worker thread and only
	 * read in initData after message 0.
	 */
	String url;
	public  OnClickListener m_click =  new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back_btn : onBackPressed();
				break;
			
			default:
				break;
			}
		}
	} ;
	

	
	/**
	 * The request-token call does network I/O, so it runs on a plain thread. Each of the four
	 * signpost exceptions reports 1 to handler instead of touching the UI directly.
	 */
	public void retrieveRequestToken(){
		new Thread() {
			
			@Override
			public void run() {
			try {
				// This callback address must match the prefix checked in CustomWebViewClient and
				// the scheme checked in onNewIntent, or the redirect is never recognized.
				url = provider.retrieveRequestToken(consumer, "x-oauthflow-twitter://callback");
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

	 /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // requestWindowFeature must come before setContentView, initView must run before
	        // setListener because it assigns m_btnBack, and retrieveRequestToken comes last because its
	        // success path loads m_webView.
	        try {
	        	
	        	 deviceRegistration = getSharedPreferences("RegistrationId", MODE_PRIVATE);
		   	      // The default "" means regId is empty rather than null when nothing is stored,
		   	      // and that empty string is what gets uploaded.
		   	      regId = deviceRegistration.getString("registration_id", "");
		   	      Log.e("Device id", ""+regId);
		   	      if (regId != null && regId.equals("")) {
		   	       // nothing is done when no registration id is stored
		   	      }
	        	
	        	consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
	     			   "YOUR_TWITTER_CONSUMER_SECRET");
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
	           // Any failure during setup is only logged, so the activity stays open with whatever
	           // views were set up before the error.
	           Log.e(TAG, "Error creating consumer / provider",e);
	        }

	        Log.i(TAG, "Starting task to retrieve request token.");
	        
	       
	    }

	/**
	 * Handles the callback when it arrives as a new Intent instead of inside the WebView. The
	 * exchange runs in RetrieveAccessTokenTask, and the activity finishes right away without
	 * waiting for that task.
	 */
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// This local shadows the static prefs field but reads the same default preferences file.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		/* Obtain uri from intent */
		Uri uri = intent.getData();
		/* If the Twitter callback has been received */
		if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
			Log.i(TAG, "Callback received : " + uri);
			Log.i(TAG, "Retrieving Access Token");
			RetrieveAccessTokenTask task = new RetrieveAccessTokenTask(this,consumer,provider,prefs);
			task.execute(uri);
			finish();
			
		}
	}
	   
	/**
	 * Shows a one-button confirmation dialog; the button only dismisses it.
	 */
	void thanks(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Thanks for Sharing!"); 
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if("".equals("Thanks for Sharing!"))
				{
					finish();
				}
				dialog.dismiss();
			}
		
	        });
	        
	        Dialog alertDialog = builder.create();
	        alertDialog.show();

	    }
	
	/**
	 * m_btnBack comes from initView, so that method must run first.
	 */
	public void setListener(){
		
		m_btnBack.setOnClickListener(m_click);
		
	}
	
	/**
	 * Runs on a new thread and reads uri, which CustomWebViewClient sets just before calling this.
	 * It reports back through accessTokenHandler, so the upload starts on the main thread.
	 */
	public void retrieveAccessToken(){
		new Thread() {
			
			public void run() {
				super.run();
				
		// The verifier comes from the callback query, for example
		// "...callback?oauth_token=abc&oauth_verifier=xyz" yields "xyz".
		String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		AccessToken accessToken = null;
		try{
		 // On success, consumer now holds the access token and secret. Each failure reports 1 and
		 // returns, so nothing is written to prefs.
		 provider.retrieveAccessToken(consumer, oauth_verifier);
		}
		catch (OAuthMessageSignerException e1) {
			e1.printStackTrace();
			accessTokenHandler.sendEmptyMessage(1);
			return;
		} catch (OAuthNotAuthorizedException e1) {
			e1.printStackTrace();
			accessTokenHandler.sendEmptyMessage(1);
			return;
		} catch (OAuthExpectationFailedException e1) {
			e1.printStackTrace();
			accessTokenHandler.sendEmptyMessage(1);
			return;
		} catch (OAuthCommunicationException e1) {
			e1.printStackTrace();
			accessTokenHandler.sendEmptyMessage(1);
			return;
		}
		// The pair is written with commit, read back, and re-applied to consumer, so the values in
		// memory match what is stored.
		Editor edit = prefs.edit();
		edit.putString("oauth_token", consumer.getToken());
		edit.putString("oauth_token_secret", consumer.getTokenSecret());
		edit.commit();
		
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		
		consumer.setTokenWithSecret(token, secret);
		accessToken = new AccessToken(token,secret);
		if(accessToken!=null)
		{
			 // The twitter4j client is given the same consumer key pair plus the new access token.
			 // showUser is a network call, which is why it stays on this worker thread.
			 Twitter twitter =  new TwitterFactory().getInstance();
			 twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
			 twitter.setOAuthAccessToken(accessToken);
			
			 try {
				 Log.e("Tokenid",""+accessToken.getUserId());
				user = twitter.showUser(accessToken.getUserId());
				accessTokenHandler.sendEmptyMessage(0);
			} catch (TwitterException e) {
				e.printStackTrace();
				accessTokenHandler.sendEmptyMessage(1);
			}
			 
		}
		
			}; 
		}.start();
		
	}

	
	/**
	 * Runs on the main thread, which is where AsyncTask.execute must be called. Message 0 uploads
	 * the user fetched above, and any other value shows an error toast.
	 */
	Handler accessTokenHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0)
			{
				new UploadDataOnServer().execute(user); 
			}
			else
			{
				Toast.makeText(PrepareRequestTokenActivity.this, "There is some error.Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	/**
	 * Called from handler once url is known. It prepares the preferences editor used after the
	 * upload and configures m_webView to show the login page.
	 */
	public void initData() throws Exception{
		
		userinfoprefs=PreferenceManager.getDefaultSharedPreferences(this);
		editor=userinfoprefs.edit();
		
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.loadUrl(url);
		m_webView.getSettings().setDomStorageEnabled(true);
		m_webView.setClickable(true);
		m_webView.setFocusable(true);
		m_webView.requestFocus(View.FOCUS_DOWN);
        // Down and up touches pull focus into the WebView so the login form's fields can take
        // keyboard input. Returning false lets the WebView still handle the touch itself.
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) 
            {
                switch (arg1.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                       if (!arg0.hasFocus()) 
                       {
                           arg0.requestFocus();
                       }
                       break;
                }
                return false;
            }
        });
        
        // WebView reports progress from 0 to 100, while the window progress bar expects 0 to
        // 10000, so it is scaled by 100; for example, 45 becomes 4500. At 100 the separate spinner
        // is hidden.
        m_webView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int progress) {
        		super.onProgressChanged(view, progress);
        		Log.e("progress",""+progress);
        		if(progress==100){
        			progressbar.setVisibility(View.GONE);
        		}
        		PrepareRequestTokenActivity.this.setProgress(progress * 100);
        	}
        });
        
        m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        
        FrameLayout layout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        // Starts the page at 50 percent scale.
        m_webView.setInitialScale(50);
	    
	} 
	
	
	public void initView(){
		
		m_btnBack = (Button)findViewById(R.id.back_btn);
		
		m_txtTitle = (TextView)findViewById(R.id.advert_title_txt);
		m_webView = (WebView)findViewById(R.id.advert_webview);
		// Installing the client here routes every navigation, including the authorization page's
		// final redirect, through shouldOverrideUrlLoading.
		m_webView.setWebViewClient(new CustomWebViewClient());
		
		m_imageHeader = (ImageView)findViewById(R.id.header_image);
		progressbar =(ProgressBar)findViewById(R.id.progressbar);
	}
	
	
	
    /**
     * Keeps all page loads inside m_webView and catches the OAuth callback before the WebView
     * tries to open its custom scheme.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A match stores the parsed callback in uri and starts the token exchange. Any other
			// address is loaded in the same view, and returning true in both cases stops the
			// default handling.
			if (url.startsWith("x-oauthflow-twitter://callback")) {
				try {
					uri = Uri.parse(url);
					retrieveAccessToken();
				} catch (Exception e) {
				    Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
				}
				
			} else {
				view.loadUrl(url);
			}
			
			return true;
		}

 
    }
    

    
    /**
     * Posts the Twitter profile and avatar bytes to the login server off the main thread. A modal
     * dialog blocks input until the result arrives.
     */
    class UploadDataOnServer extends AsyncTask<User, Void, UserInfoModel>{

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = new ProgressDialog(PrepareRequestTokenActivity.this);
    		// Set progress dialog title
    		progressDialog.setTitle("Loading...");
    		 // Set progress dialog message
    		progressDialog.setMessage("Please wait...");
    		progressDialog.setCancelable(false);
    		progressDialog.setCanceledOnTouchOutside(false);
    		progressDialog.show();
    		
    	}
    	
		@Override
		protected UserInfoModel doInBackground(User... params) {
			User user = params[0];
			JSONObject obj = new JSONObject();
			UserInfoModel serviceInfoObject=null;
			try{
				// Request fields: email is always empty and deviceType is the fixed string "1";
				// the name and userName fields below fall back to the numeric id when the profile
				// value is null or empty.
				obj.put("type", "twitter");
				obj.put("twitterId", user.getId());
				obj.put("email", "");
				obj.put("deviceToken", regId);
				obj.put("deviceType", "1");
				
				if(user.getName()!=null && !user.getName().equals("")){
					obj.put("name", user.getName());
				}else{
					obj.put("name", user.getId());
				}
				if(user.getScreenName()!=null && !user.getScreenName().equals("")){
					obj.put("userName", user.getScreenName());
				}else{
					obj.put("userName", user.getId());
				}
				
				byte[] userpic=null;
				// When there is no image address, a three-byte array keeps userpic non-null so the
				// post still runs. If loadImageFromUrl returns null, nothing is sent and the
				// result stays null.
				if(user.getProfileImageURL()!=null){
					userpic=Utils.loadImageFromUrl(user.getProfileImageURL());
				}else{
					userpic = new byte[3];
				}
				if(userpic!=null){
					String serviceResult = ConnectionToServer.executeHttpPostImage(Constant.LOGIN_URL, userpic,obj,""+user.getId());
					// A null or empty reply leaves serviceInfoObject null, which leads to the
					// generic error dialog.
					if(serviceResult!=null && serviceResult.length()>0){
						JSONObject ob = new JSONObject(serviceResult);
						serviceInfoObject=Parser.extractUserInformation(ob);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Any exception above also ends here with null.
			return serviceInfoObject;
		}
		
		@Override
		protected void onPostExecute(UserInfoModel result) {
		    super.onPostExecute(result);
		    if(progressDialog.isShowing()){
		    	progressDialog.dismiss();
		    	progressDialog.cancel();
		    }
		    if(result!=null){
		    	// The status code is compared as text, so only the exact string "200" counts as
		    	// success.
		    	if(result.getStatusCode().equals("200")){
		    		// The server's user id is persisted and the model is also kept in Constant for
		    		// other screens.
		    		editor.putString("loginuserid", result.getUserId());
		    		editor.commit();
		    		Constant.userinfoModel=result;
		    		Intent intent=new Intent(PrepareRequestTokenActivity.this,MainActivity.class);
		    		// CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and
		    		// removes activities above it instead of stacking a new copy.
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    		// Passing the model as an extra requires UserInfoModel to be Serializable or
		    		// Parcelable.
		    		intent.putExtra("UserInfoModel", result);
		    		startActivity(intent);
		    		finish();
		    	}else{
		    		showDialog("Error", result.getStatusMessage());
		    	}
		    }else{
		    	showDialog("Error","There is some error.Please try again later.");
		    }
		}
    	
    }
    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so every error
     * ends this screen.
     */
    private void showDialog(String title,String msg ){
		final AlertDialog.Builder builder = new AlertDialog.Builder(PrepareRequestTokenActivity.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
    
    /**
     * Performs the access-token exchange for the intent-delivered callback. It uses the provider,
     * consumer and prefs handed to its constructor instead of the activity's fields.
     */
    public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

    	private Context context;
    	private OAuthProvider provider;
    	private OAuthConsumer consumer;
    	private SharedPreferences prefs;
    	
    	public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs) {
    		this.context = context;
    		this.consumer = consumer;
    		this.provider = provider;
    		this.prefs = prefs;
    		
    	}
    	
		@Override
		protected Void doInBackground(Uri... params) {

			// The verifier is read with signpost's OAuth.OAUTH_VERIFIER parameter name.
			final String oauth_verifier = params[0].getQueryParameter(OAuth.OAUTH_VERIFIER);
		
			try {
				provider.retrieveAccessToken(consumer, oauth_verifier);
		    	
		    	final Editor edit = prefs.edit();
		    	edit.putString(OAuth.OAUTH_TOKEN, consumer.getToken());
		    	edit.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret());
		    	edit.commit();
		    	
		    	String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
		    	String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
		    	
		    	consumer.setTokenWithSecret(token, secret);
	        	
	    		// Runs only after the token has been stored; any exception in the exchange or here
	    		// is logged by the catch below, and the task returns nothing.
	    		executeAfterAccessTokenRetrieval();
	    	
			} catch (Exception e) {
				Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
			}
	        
			return null;
		}

		private void executeAfterAccessTokenRetrieval() {
			// getIntent returns the Intent that started the activity, not the callback Intent,
			// because onNewIntent does not call setIntent. With no extras, the lookup below
			// throws, and the catch in doInBackground logs it.
			Bundle bundle = getIntent().getExtras();
			
			String msg = bundle.getString("tweet_msg");
			String fileName = getIntent().getExtras().getString("fileName");
			if(fileName!=null){
				try {
					"".equalsIgnoreCase("");
				} catch (Exception e) {
					Log.e(TAG, "OAuth - Error sending to Twitter", e);
				}
			}
		}
    }

}
