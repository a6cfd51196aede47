/*
 * Signs the user in to Twitter with OAuth inside an embedded WebView and then posts a tweet.
 * onCreate builds a signpost consumer and provider, looks up the views and starts a worker thread
 * that fetches a request token; handler brings the result back to the main thread, where initData
 * loads the authorization page. CustomWebViewClient catches the redirect to the callback scheme
 * and starts a second thread that exchanges the verifier for an access token, saves it in the
 * default preferences and looks up the user. accessTokenHandler then posts through TwitterUtils
 * and finishes with a result code. Both threads share one consumer, which carries the request
 * token from the first call into the second.
 */
package com.android.twitter;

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

import oauth.signpost.OAuth;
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

public class PrepareRequestTokenActivityforsharing extends Activity {
	

 /**
  * Default shared preferences, assigned in onCreate; after sign-in they hold the access token and
  * secret under the signpost OAuth keys, which TwitterUtils reads back.
  */
 public static SharedPreferences prefs;
 private SharedPreferences deviceRegistration;
 final String TAG = getClass().getName();
 /**
  * CustomWebViewClient matches this same text as a literal, so the two must stay equal or the
  * redirect would load as an ordinary page instead of ending the sign-in.
  */
 private static final String CALLBACK_URL = "x-oauthflow-twitter://callback";
 private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
 private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
 /**
  * The request, access and authorize endpoints are passed to CommonsHttpOAuthProvider in that
  * order in onCreate.
  */
 private static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
 private static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
 private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
 
 public String m_strCurrentAddress;
 
	private ProgressDialog progressDialog;
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	public EditText m_editZipCode;
	public WebView m_webView;
	public Button m_btnBack;
	private ImageView m_imageHeader;
	private ProgressBar progressbar;
	private String regId;
	public SharedPreferences userinfoprefs;
	public TextView m_txtTitle;
	public SharedPreferences.Editor editor;
	private final int SHARE_DIALOG = 3;
	private final int ZIPCODE_DIALOG =0;
	private double my_lat = 0, my_lng = 0;
	
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	private final Handler mTwitterHandler = new Handler();
	/**
	 * Written by the worker thread in retrieveRequestToken and read on the main thread in initData, only
	 * after handler gets message 0.
	 */
	String url;
	
	/**
	 * Runs the network call on a new thread because Android forbids network access on the main
	 * thread. The thread sends 0 to handler on success and 1 on any of the four signpost
	 * exceptions.
	 */
	public void retrieveRequestToken() {
		Thread thread = new Thread() {
			@Override
			public void run() {
					try {
						// Besides returning the URL, this stores the request token in consumer,
						// which retrieveAccessToken later needs.
						url = provider.retrieveRequestToken(consumer,CALLBACK_URL);// returns the authorization URL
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
			};
			
			thread.start();
	}
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views; what
	 * 0 means the authorization URL is ready, anything else is a failure.
	 */
	Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 if (msg.what == 0) {
				 try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			 }else{
				 progressbar.setVisibility(ProgressBar.GONE);
				 Toast.makeText(PrepareRequestTokenActivityforsharing.this, "Here is some error.Please try again later.", Toast.LENGTH_LONG).show();
			 }
		 };
	
};
	
	
/**
 * requestWindowFeature must come before setContentView, or Android throws. initView must run
 * before setListener and retrieveRequestToken, since both rely on the views it looks up. Any exception here
 * is only logged.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	try {
		
		// Reads registration_id from the private "RegistrationId" file, defaulting to an empty
		// string; the value is only logged.
		deviceRegistration = getSharedPreferences("RegistrationId", MODE_PRIVATE);
		regId = deviceRegistration.getString("registration_id", "");
		Log.e("Device id", regId+"");
		if (regId == null || regId.equals("")) {
		}

		consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY , CONSUMER_SECRET );
		provider = new CommonsHttpOAuthProvider(REQUEST_URL,
				ACCESS_URL, AUTHORIZE_URL);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// Locking to portrait keeps a rotation from recreating the activity, which would build a
		// new consumer and restart the sign-in.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.twitter_webview);
		initView();
		setListener();
		retrieveRequestToken();
	} catch (Exception e) {
		Log.e(TAG, "Error creating consumer / provider",
				e);
	}

	Log.i(TAG, "Starting task to retrieve request token.");

}
/**
 * Set by CustomWebViewClient just before retrieveAccessToken reads the verifier from it.
 */
Uri uri;
/**
 * Exchanges the verifier for an access token off the main thread and reports to accessTokenHandler.
 */
public void retrieveAccessToken() {
	Thread thread = new Thread() {
		public void run() {
			super.run();
			String oauth_verifier;
			// uri was assigned on the main thread before start(), so this thread sees it; the
			// verifier comes from the oauth_verifier query parameter of the callback URL.
			oauth_verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
		      try {
				// On success the consumer now holds the access token and secret in place of the
				// request token.
				provider.retrieveAccessToken(consumer, oauth_verifier);
			} catch (OAuthMessageSignerException e1) {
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
			   
		     // commit writes synchronously on this worker thread, so the keys are stored before
		     // the handler posts the tweet through TwitterUtils, which reads the same two keys.
		     SharedPreferences.Editor edit = prefs.edit();
		     edit.putString(OAuth.OAUTH_TOKEN, consumer.getToken());
		     edit.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret());
		     edit.commit();
		     
		     String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
		     String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
		     consumer.setTokenWithSecret(token, secret);
		     
		     // twitter4j derives getUserId from the token string, so no extra request is made
		     // here.
		     AccessToken accessToken= new AccessToken(token,secret);
			if (accessToken!=null) {
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				twitter.setOAuthAccessToken(accessToken);
				try {
					// This network call decides the outcome: returning normally sends a success
					// message, a TwitterException sends 1.
					user=twitter.showUser(accessToken.getUserId());
					// Message.obtain() leaves what at 0, which accessTokenHandler treats as success. arg1 and obj
					// are never read there.
					Message message=Message.obtain();
					 message.obj=accessToken.getUserId();
					 message.arg1=0;
					 accessTokenHandler.sendMessage(message);
				} catch (TwitterException e) {
					e.printStackTrace();
					accessTokenHandler.sendEmptyMessage(1);
				}
			 
			}
			
			
		}
	};
	thread.start();
}
User user;
/**
 * Runs on the main thread. A non-empty "fileName" extra posts that file from saved_images.
 * Otherwise it posts the default message with the logo. A signed-in user ends the activity with
 * RESULT_OK, on which MainActivity sends the tweet again; a failed sign-in ends it with
 * RESULT_CANCELED.
 */
Handler accessTokenHandler = new Handler(){
	public void handleMessage(android.os.Message msg) {
		if (msg.what==0) {
			// The starting intent must carry extras, or getExtras returns null before either
			// branch runs.
			String tweetMsg=getIntent().getExtras().getString("tweet_msg");
			String fileName= getIntent().getExtras().getString("fileName");
			// A null or empty "fileName" takes the default branch; for example "" posts the fixed
			// message with the logo.
			if (fileName != null && !"".equalsIgnoreCase(fileName)) {
				try {
					// Exceptions from either post are only printed, and the activity still ends
					// with RESULT_OK.
					TwitterUtils.sendTweet(prefs,tweetMsg,fileName);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{

				try {
					TwitterUtils.sendTweet(PrepareRequestTokenActivityforsharing.this,prefs,TwitterUtils.getTweetMsg(),getContentResolver());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			Intent i=new Intent();
			setResult(RESULT_OK, i);
			finish();
		}else{
			 Toast.makeText(PrepareRequestTokenActivityforsharing.this, "There is some error.Please try again later.", Toast.LENGTH_LONG).show();
			 Intent i=new Intent();
			 setResult(RESULT_CANCELED, i);
			 finish();
		}
	};
};

void thanks(){
	   AlertDialog.Builder builder= new AlertDialog.Builder(PrepareRequestTokenActivityforsharing.this);
	   builder.setTitle("Thanks for sharing");
	   builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			if("".equals("Thanks for sharing")){
				finish();
			}
			
			arg0.dismiss();
		}
	});
	   Dialog dialog=builder.create();
	   dialog.show();
	}

/**
 * onclick Item
 */
public void setListener() {
	// Only the back button gets a listener; m_click dispatches by view id.
	m_btnBack.setOnClickListener(m_click);

}

public View.OnClickListener m_click = new View.OnClickListener() {

	@Override
	public void onClick(View arg0) {
		// Any id other than back_btn is ignored.
		switch (arg0.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;

		default:
			break;
		}

	}
};

/**
 * Called on the main thread from handler once url holds the authorization URL; JavaScript is
 * enabled before loading because the sign-in page needs it.
 */
public void initData() throws Exception{
	userinfoprefs= PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivityforsharing.this);
	editor= userinfoprefs.edit();
	m_webView.getSettings().setJavaScriptEnabled(true); 
	m_webView.loadUrl(url); 
	m_webView.getSettings().setDomStorageEnabled(true);
	m_webView.setClickable(true); 
	m_webView.setFocusable(true);
	m_webView.requestFocus(View.FOCUS_DOWN);
	
	// Requesting focus on down and up lets text fields in the page get the keyboard; returning
	// false leaves the touch for the WebView to handle.
	m_webView.setOnTouchListener(new View.OnTouchListener() {
		  @Override
		  public boolean onTouch(View arg0, MotionEvent arg1) {
		      switch (arg1.getAction()) {
		          case MotionEvent.ACTION_DOWN:
		          case MotionEvent.ACTION_UP:
		              if (!arg0.hasFocus()) {
		                  arg0.requestFocus();
		              }
		              break;
		      }
		      return false;
		  }
		});

		// WebView reports 0 to 100, while the window progress feature expects 0 to 10000, so
		// progress 45 becomes 4500; at 100 the in-layout progress bar is hidden.
		m_webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				Log.e("progress",progress+"");
				if (progress==100) {
					progressbar.setVisibility(ProgressBar.GONE);
				}
				setProgress(progress * 100);
			}
		});
		m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		final FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		// The argument is a percentage, so the page starts at half scale.
		m_webView.setInitialScale(50);
}

/** initView */
public void initView() {
	// Each id must exist in twitter_webview, or findViewById returns null and later calls on that
	// view throw.
	m_btnBack = (Button) findViewById(R.id.back_btn);
	m_txtTitle= (TextView) findViewById(R.id.advert_title_txt);
	m_webView = (WebView) findViewById(R.id.advert_webview);
	// The client is set here, before any URL loads, so the callback redirect is caught from the
	// first page on.
	m_webView.setWebViewClient(new CustomWebViewClient());
	m_imageHeader=(ImageView) findViewById(R.id.header_image);
	progressbar= (ProgressBar) findViewById(R.id.progressbar);
}	






	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> 
	{
	     private Context context;
	     private OAuthProvider provider;
	     private OAuthConsumer consumer;
	     private SharedPreferences prefs;
	
	     public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer,
	     OAuthProvider provider, SharedPreferences prefs) 
	     {
	          this.context = context;
	          this.consumer = consumer;
	          this.provider = provider;
	          this.prefs = prefs;
	     }
	
	     @Override
	     protected Void doInBackground(Uri... params) 
	     {
	          final Uri uri = params[0];
	          final String oauth_verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
	
	          try 
	          {
	               provider.retrieveAccessToken(consumer, oauth_verifier);
	
	               final SharedPreferences.Editor edit = prefs.edit();
	               edit.putString(OAuth.OAUTH_TOKEN, consumer.getToken());
	               edit.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret());
	               edit.commit();
	
	               String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
	               String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
	
	               consumer.setTokenWithSecret(token, secret);
	               executeAfterAccessTokenRetrieval();
	          }
	          catch (Exception e) 
	          {
	               Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
	          }
	
	          return null;
	     }
	
	     private void executeAfterAccessTokenRetrieval() 
	     {
	          getIntent().getExtras().getString("tweet_msg");
	  		String fileName= getIntent().getExtras().getString("fileName");
	  		
	          try
	          {
	              	  if(fileName != null && !"".equalsIgnoreCase(""))
		        	  {
		        	  }
	                  else
	                  {
	                  }
	          }             
	          catch (Exception e) 
	          {
	               Log.e(TAG, "OAuth - Error sending to Twitter", e);
	          
	          }
	  	
	     }
	}

				
	/**
	 * Returns true for every URL, so no page leaves this WebView. The callback URL is never
	 * loaded. Its verifier is handed to retrieveAccessToken, and every other URL is reloaded in the same
	 * view.
	 */
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

	private void showDialog(String head, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PrepareRequestTokenActivityforsharing.this);
		builder.setTitle(head);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						PrepareRequestTokenActivityforsharing.this.finish();					}
				});
		builder.show();
	}
	
}
