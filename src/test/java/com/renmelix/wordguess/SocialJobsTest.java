/*
 * Robolectric tests for Twitter sign-in at login, sharing from the win popup, and linking or
 * unlinking Facebook, Twitter and email in settings. setUp calls Stand.servers and clears the
 * active Facebook Session; tearDown also clears the facebook.* system properties, which tests set
 * so the Facebook id a link stores is known in advance. signIn plays the browser for any Twitter
 * sign-in screen, token reads the stored oauth_token, and login and Stand.login read an account's
 * server-side copy, which is where the link statuses are checked.
 */
package com.renmelix.wordguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.twitter.PrepareRequestTokenActivityforsharing;
import com.facebook.Request;
import com.facebook.Session;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.SettingTab.PrepareRequestTokenForLinkAccount;
import com.renmelix.wordguess.Utilities.ConnectionToServer;
import com.renmelix.wordguess.Utilities.Constant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;

/** Jobs 6, 15 and 20: Twitter login, sharing from the win popup, linking accounts in settings. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	@Before
	public void setUp() throws Exception {
		Stand.servers();
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		Stand.closeAll();
		Session.setActiveSession(null);
		for (String p : new String[] { "id", "name", "username", "email" }) {
			System.clearProperty("facebook." + p);
		}
	}

	/** Plays the browser: opens the authorize page the WebView was given, signing in name, and hands the redirect on. */
	private static void signIn(WebView web, String name) throws Exception {
		Stand.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The URL is the one the WebView loaded; screen_name is appended, and that name becomes
		// the signed-in account's Twitter screen name, as twitterLoginReachesMainScreen asserts.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + name)
				.openConnection();
		// Redirects are not followed, so the 302's Location, the callback URL, can be handed to
		// the WebViewClient exactly as the WebView would see it.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
	}

	private static UserInfoModel login(JSONObject data) throws Exception {
		// Posts to LOGIN_URL with an empty deviceToken and deviceType "1" and parses the reply.
		// put changes the caller's JSONObject, so reusing one object across calls only rewrites
		// the same two keys.
		return Parser.extractUserInformation(new JSONObject(ConnectionToServer.executeHttpPostImage(Constant.LOGIN_URL,
				null, data.put("deviceToken", "").put("deviceType", "1"), "x")));
	}

	private static String token() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("oauth_token", "");
	}

	private static List<TwitterServer.Tweet> tweetsBy(String name) {
		List<TwitterServer.Tweet> all = TwitterServer.tweets();
		// Keeps only the tweets posted under this screen name, so tweets from other tests or names
		// don't affect the counts.
		all.removeIf(t -> !t.screenName.equals(name));
		return all;
	}

	/** Job 6: the Twitter button, the stand-in's sign-in, LOGIN_URL, then the main screen for that account. */
	@Test
	public void twitterLoginReachesMainScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_twitterlogin).performClick();
		PrepareRequestTokenActivity twitter = Robolectric
				.buildActivity(PrepareRequestTokenActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		signIn(twitter.m_webView, "tw_login");
		// peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
		// that follows still returns it.
		Stand.waitUntil(() -> shadowOf(twitter).peekNextStartedActivity() != null);
		Intent main = shadowOf(twitter).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		UserInfoModel user = (UserInfoModel) main.getSerializableExtra("UserInfoModel");
		assertEquals("tw_login", user.getUsreName());
		assertEquals("twitter", user.getLoginway());
		// The stored token starts with the Twitter user id and a dash, tying it to the account
		// that signed in.
		assertTrue(token().startsWith(user.getUsertwid() + "-"));
		assertTrue(twitter.isFinishing());
	}

	/** Job 15: a won game's popup tweets (signing in first, then directly), posts to Facebook and opens the chooser. */
	@Test
	public void shareFromWinPopup() throws Exception {
		UserInfoModel describer = Stand.account("Dee"), guesser = Stand.account("Gus");
		// Sets up a game with the describer as owner and the guesser accepting as user type "2".
		// This puts the guesser in an active game when logging in, with the secret word known.
		Stand.call(Constant.START_GAME_URL, new JSONObject().put("ownerId", describer.getUserId())
				.put("describerId", describer.getUserId()).put("guesserId", guesser.getUserId()));
		String gameId = Stand.call(Constant.GAME_STATUS_FOR_CURRENT_USER,
				new JSONObject().put("userId", guesser.getUserId())).getString("gameId");
		Stand.call(Constant.TAKE_ACTION_URL, new JSONObject().put("userId", guesser.getUserId())
				.put("ownerId", describer.getUserId()).put("action", "accept").put("gameId", gameId).put("userType", "2"));
		String word = new JSONObject(Stand.call(Constant.GET_SECRET_WORD, new JSONObject().put("gameId", gameId))
				.getString("wordDetail")).getString("word");
		MainActivity main = Stand.main(Stand.login(guesser));
		Stand.waitUntil(() -> String.valueOf(((TextView) main.findViewById(R.id.txt_playingname)).getText())
				.contains("are playing with"));
		((EditText) main.findViewById(R.id.edt_sendmsg)).setText(word);
		main.findViewById(R.id.btn_send).performClick();
		Stand.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tweet_sharing) != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		String won = ((TextView) popup.findViewById(R.id.txt_wintxt)).getText().toString();
		assertTrue(won, won.startsWith("I GUESSED THIS WORD " + word.toUpperCase()));

		// The first tweet click has no token yet, so it opens the sharing sign-in screen. Two
		// tweets are expected in the end: one sent after that sign-in finishes and one from the
		// second click, which tweets directly with the stored token.
		popup.findViewById(R.id.tweet_sharing).performClick();
		PrepareRequestTokenActivityforsharing share = Robolectric.buildActivity(
				PrepareRequestTokenActivityforsharing.class, shadowOf(main).getNextStartedActivity()).setup().get();
		signIn(share.m_webView, "gus_tw");
		Stand.waitUntil(share::isFinishing);
		popup.findViewById(R.id.tweet_sharing).performClick();
		Stand.waitUntil(() -> tweetsBy("gus_tw").size() == 2 && "tweet sent.".equals(ShadowToast.getTextOfLatestToast()));
		for (TwitterServer.Tweet t : tweetsBy("gus_tw")) {
			assertTrue(t.text, t.text.contains("Play Secret Word with me: https://play.google.com/"));
			assertTrue(t.mediaSize > 0);
		}

		System.setProperty("facebook.id", "social-share");
		Session closed = new Session.Builder(RuntimeEnvironment.getApplication()).build();
		closed.closeAndClearTokenInformation();
		Session.setActiveSession(closed); // a closed session left active gives way to a new login
		// The post count before the click marks where the new post lands, so posts.get(posts)
		// reads the one this click made.
		int posts = Request.posts.size();
		popup.findViewById(R.id.fb_sharing).performClick();
		Stand.waitUntil(() -> Request.posts.size() > posts);
		Request.Post post = Request.posts.get(posts);
		assertTrue(post.message, post.message.startsWith(won + " Play Secret Word with me: "));
		assertTrue(post.width > 0);
		Stand.waitUntil(() -> "Message Shared Succesfully.".equals(ShadowToast.getTextOfLatestToast()));

		// The linkedin_sharing view opens a chooser that wraps an ACTION_SEND intent whose text
		// starts with the win message.
		popup.findViewById(R.id.linkedin_sharing).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(won));
	}

	/** Jobs 15 and 20: a denied sign-in (a callback with no verifier) shows one error and stores no token. */
	@Test
	public void deniedTwitterSignInStoresNoToken() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(PrepareRequestTokenActivityforsharing.class,
				PrepareRequestTokenForLinkAccount.class)) {
			WebView web = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.advert_webview);
			Stand.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
			int toasts = ShadowToast.shownToastCount();
			// A callback carrying denied and no verifier. Each of the two sign-in screens must
			// show exactly one toast and leave the oauth_token preference empty.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "x-oauthflow-twitter://callback?denied=1");
			// Nothing in particular marks the end here, so the test waits a fixed second before
			// counting toasts.
			long settle = System.currentTimeMillis() + 1000;
			Stand.waitUntil(() -> System.currentTimeMillis() > settle);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("", token());
		}
	}

	/** Job 15: backing out of the Twitter sign-in screen does not open it again. */
	@Test
	public void cancelledTwitterSignInIsNotReopened() throws Exception {
		MainActivity main = Stand.main(Stand.account("Quitter"));
		// With no token stored, sharing starts the sign-in screen. Returning RESULT_CANCELED from
		// it must not start another activity.
		main.twitterFunction("Play Secret Word with me", "twitter.jpg");
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivityforsharing.class.getName(), start.getComponent().getClassName());
		shadowOf(main).receiveResult(start, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static MainActivity settings(UserInfoModel user) {
		MainActivity main = Stand.main(user);
		main.findViewById(R.id.rel_setting).performClick();
		// The settings screen is ready once its rel_edit view exists.
		Stand.waitUntil(() -> main.findViewById(R.id.rel_edit) != null);
		return main;
	}

	private static void edit(MainActivity main, Button link) {
		// Clicking rel_edit is expected to enable the link buttons, which the assertion checks
		// before the link is clicked.
		main.findViewById(R.id.rel_edit).performClick();
		assertTrue(link.isEnabled());
		link.performClick();
	}

	/** Job 20: an email account links Facebook and Twitter (through the link sign-in screen), then unlinks Twitter. */
	@Test
	public void linkFacebookAndTwitterInSettings() throws Exception {
		System.setProperty("facebook.id", "social-link");
		UserInfoModel user = Stand.account("Lin");
		MainActivity main = settings(user);
		Button fb = main.findViewById(R.id.btn_linkwithfb), tw = main.findViewById(R.id.btn_linkwithtwitter);
		edit(main, fb);
		// With facebook.id set, linking completes without a sign-in screen, and the button turns
		// to UnLink.
		Stand.waitUntil(() -> fb.getText().toString().equals("UnLink with Facebook"));

		edit(main, tw);
		Intent start = shadowOf(main).getNextStartedActivity();
		PrepareRequestTokenForLinkAccount link = Robolectric.buildActivity(PrepareRequestTokenForLinkAccount.class, start)
				.setup().get();
		signIn(link.m_webView, "lin_tw");
		// The link screen finishes on its own after the callback. Its result carries
		// twitterUserId, which is read with 0 as the default when missing.
		Stand.waitUntil(link::isFinishing);
		long id = shadowOf(link).getResultIntent().getLongExtra("twitterUserId", 0);
		assertTrue(token().startsWith(id + "-"));
		// The link screen's result code and intent are handed to main by hand, as the system would
		// on return, and only then does the button read UnLink with Twitter.
		shadowOf(main).receiveResult(start, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
		Stand.waitUntil(() -> tw.getText().toString().equals("UnLink with Twitter"));
		// The server copy shows both links: Twitter with the signed-in user id, and Facebook with
		// the id set at the start.
		UserInfoModel server = Stand.login(user);
		assertEquals("1", server.getTwlinkstatus());
		assertEquals("" + id, server.getUsertwid());
		assertEquals("1", server.getFblinkstatus());
		assertEquals("social-link", server.getUserfbid());

		// A second click on the linked Twitter button unlinks it, and the server status drops to
		// "0".
		edit(main, tw);
		Stand.waitUntil(() -> tw.getText().toString().equals("Link with Twitter"));
		assertEquals("0", Stand.login(user).getTwlinkstatus());
	}

	/** A closed Facebook session left active gives way to a new login, and the account is linked. */
	@Test
	public void linkFacebookOverAClosedSession() throws Exception {
		System.setProperty("facebook.id", "social-closed");
		// A closed session is left active before the click; linking must still open a new login
		// and store social-closed on the server.
		Session closed = new Session.Builder(RuntimeEnvironment.getApplication()).build();
		closed.closeAndClearTokenInformation();
		Session.setActiveSession(closed);
		UserInfoModel user = Stand.account("Clo");
		MainActivity main = settings(user);
		Button fb = main.findViewById(R.id.btn_linkwithfb);
		edit(main, fb);
		Stand.waitUntil(() -> fb.getText().toString().equals("UnLink with Facebook"));
		assertEquals("social-closed", Stand.login(user).getUserfbid());
	}

	/** Job 20: a Facebook account links an email through the link_email dialog (an invalid one refused), then unlinks it. */
	@Test
	public void linkEmailInSettings() throws Exception {
		// The account logs in as a Facebook user, so email is the service left to link.
		JSONObject fb = new JSONObject().put("type", "facebook").put("facebookId", "social-mail").put("userName", "mal")
				.put("name", "Mal");
		MainActivity main = settings(login(fb));
		Button email = main.findViewById(R.id.btn_linkwithemail);
		edit(main, email);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = dialog.findViewById(R.id.edt_enterforgotpasswordemail);
		// An address without @ is refused with a toast. The valid one then links, the server
		// reports "1", and a second edit unlinks it back to "0".
		address.setText("mal-at-example");
		dialog.findViewById(R.id.btn_forgotpassword).performClick();
		assertEquals("Please enter valid email-id.", ShadowToast.getTextOfLatestToast());
		address.setText("mal@example.com");
		dialog.findViewById(R.id.btn_forgotpassword).performClick();
		Stand.waitUntil(() -> email.getText().toString().equals("UnLink with Email"));
		assertEquals("1", login(fb).getEmaillinkstatus());

		edit(main, email);
		Stand.waitUntil(() -> email.getText().toString().equals("Link with Email"));
		assertEquals("0", login(fb).getEmaillinkstatus());
	}
}
