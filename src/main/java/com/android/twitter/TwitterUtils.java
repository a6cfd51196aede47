/*
 * Static helpers that build a twitter4j client from the token and secret stored under the signpost
 * OAuth keys in the given preferences, check that client, and post tweets, optionally with an
 * image from the saved_images folder on external storage. Each method makes its own Twitter
 * instance. The shared static clickflag turns false after any successful post.
 */
package com.android.twitter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renmelix.wordguess.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import oauth.signpost.OAuth;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
	
	/**
	 * Starts true and is set false only after updateStatus returns in either sendTweet; nothing
	 * here sets it back to true.
	 */
	public static boolean clickflag = true;

	/**
	 * The result only reflects whether building the client and calling getAuthorization throws;
	 * nothing is posted.
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {

		try {
			String token = prefs.getString(OAuth.OAUTH_TOKEN, null);
			String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, null);
			
			AccessToken accessToken = new AccessToken(token, secret);
	        Twitter twitter = new TwitterFactory().getInstance();
	        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	        twitter.setOAuthAccessToken(accessToken);
			twitter.getAuthorization();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the user id derived from the stored token, or 0 when any step throws.
	 */
	public static long getTwitterUserId(SharedPreferences prefs) {
		try {
			String token = prefs.getString(OAuth.OAUTH_TOKEN, null);
			String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, null);
			
			AccessToken accessToken = new AccessToken(token, secret);
	        Twitter twitter = new TwitterFactory().getInstance();
	        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	        twitter.setOAuthAccessToken(accessToken);
			twitter.getAuthorization();
			return accessToken.getUserId();
		} catch (Exception ex) {
			return 0;
		}
	}

	
	public static String getTweetMsg(){
		return "You can download this new game at. https://play.google.com/store/apps/details?id=com.renmelix.wordguess";
	
	}
	
	/**
	 * When external storage is mounted, inserts a MediaStore row for saved_images/filename, writes
	 * the logo PNG through the resolver, then posts. With the file on disk it attaches the image;
	 * otherwise it posts text only. Failures in posting are rethrown to the caller.
	 */
	public static void sendTweet(Context context,SharedPreferences prefs, String msg ,ContentResolver cr) throws Exception {
		OutputStream outStream=null;
		Uri uri =null;
		final String DIRECTORY = "/saved_images";
		// Time 12345 gives "logo.png12345png", so each call uses a new name.
		String filename = "logo.png" + new Date().getTime() + "png";
		
		ContentValues values = new ContentValues();
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			values.put(MediaStore.Images.ImageColumns.DATA,
					new File(Environment.getExternalStorageDirectory() + DIRECTORY,
							filename).toString());
			values.put(MediaStore.Images.ImageColumns.TITLE, filename);
			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try {
				outStream = cr.openOutputStream(uri);
				Bitmap bmp = ((BitmapDrawable) context.getResources().getDrawable(
						R.drawable.logo)).getBitmap();
				if (bmp != null) {
					// For PNG, which is lossless, Android ignores the quality value.
					bmp.compress(Bitmap.CompressFormat.PNG, 95, outStream);
				}
				outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
		     String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
		     String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
		     
		     
		     AccessToken accessToken = new AccessToken(token, secret);
		     Twitter twitter = new TwitterFactory().getInstance();
		     twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		     twitter.setOAuthAccessToken(accessToken);
		
		
				try {
					
					File root = Environment.getExternalStorageDirectory();
					File folder = new File(root.getAbsolutePath() + DIRECTORY);
					File imageFile = new File(folder, filename);
					// If storage was not mounted or the image was not written, the file is absent
					// and the text-only branch runs.
					if (imageFile.exists()) {
						
						StatusUpdate statusUpdate = new StatusUpdate(msg);
						statusUpdate.setMedia(imageFile);// set the image to be uploaded here.
					twitter.updateStatus(statusUpdate);
					clickflag = false;
					}
					else
					{
						
						twitter.updateStatus(msg);
						clickflag = false;				
					}
				} catch (Exception e) {
					// Exceptions from posting reach the caller and clickflag keeps its value.
					e.getStackTrace();
					throw e;
				}
		
	}
	
	/**
	 * Unlike the other overload, exceptions never reach the caller: it returns true after a post
	 * and false on any exception.
	 */
	public static boolean sendTweet(SharedPreferences prefs, String msg,String fileName) throws Exception {
		
		String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
		String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
		
		
		AccessToken accessToken = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(accessToken);
		
		
		try {
			
			String root = Environment.getExternalStorageDirectory().toString();
			File folder = new File(root + "/saved_images");
			File imageFile = new File(folder,fileName );
			// The name must resolve inside saved_images: "a.png" passes, while "../a.png" resolves
			// to the storage root and falls back to text only.
			if (isInFolder(folder, imageFile) && imageFile.exists()) {
			
			StatusUpdate statusUpdate = new StatusUpdate(msg);
			statusUpdate.setMedia(imageFile);// set the image to be uploaded here.
		twitter.updateStatus(statusUpdate);
		clickflag = false;
		}
		else
		{
			twitter.updateStatus(msg);
				clickflag = false;		
		}
		
		
		}catch(Exception e){
			e.getStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; adding the separator stops a sibling such
	 * as saved_images2 from matching the prefix of saved_images.
	 */
	private static boolean isInFolder(File folder, File child) throws IOException {
		String base = folder.getCanonicalPath();
		String path = child.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}
	
}
