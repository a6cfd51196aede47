/*
 * Robolectric tests that click through the sign-in screens and check the result both in the UI and
 * by calling the server directly through Stand.call. setUp takes the GameServer from
 * Stand.servers(). The Facebook session is cleared before and after each test, so a session left
 * by one test can't sign in the next. Accounts come from Stand.account, with the password
 * "secret", or from emails made unique with nanoTime. Results of the screens' background requests
 * are waited for through Stand.waitUntil, alert or settle, not read at once.
 */
package com.renmelix.wordguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.Session;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.Parser.Parser;
import com.renmelix.wordguess.Utilities.Constant;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** Jobs 1-5 (start, register, email login, forgot password, Facebook login) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * Holds the gallery test's picture file; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// Kept so that tests can read the reset code the server issued for an email.
		server = Stand.servers();
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
		// Only these four keys are set, by facebookLoginMakesUserThenFindsIt. The no-account
		// Facebook test expects none of them to be present.
		for (String key : new String[] { "id", "name", "username", "email" }) {
			System.clearProperty("facebook." + key);
		}
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void launcherShowsSplashThenLoginScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.renmelix.wordguess");
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// SplashActivity posts its hand-off 2000 ms later, so the looper is advanced that long
		// before the test checks that it finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		LoginActivity login = next(splash, LoginActivity.class);
		// Stand.texts gathers the visible texts of the whole view tree, so the three sign-in
		// choices are found by their labels, not by their ids.
		assertTrue(Stand.texts(login.getWindow().getDecorView()).containsAll(Arrays.asList("Facebook", "Twitter", "Email")));
	}

	@Test
	public void signUpWithCameraPictureCreatesAccount() throws Exception {
		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		// rel_signup on the email screen must open Registration.
		click(byEmail, R.id.rel_signup);
		Registration reg = next(byEmail, Registration.class);
		click(reg, R.id.btn_select_pic);
		// The picture dialog offers camera or gallery; choosing camera must start an IMAGE_CAPTURE
		// request for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btncamera).performClick();
		IntentForResult camera = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// Returns a 60x40 bitmap under the "data" extra, the way a camera thumbnail arrives; the
		// image view must then hold that same bitmap.
		shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, shownPicture(reg));

		// nanoTime makes the address new on each run, so the server can't already have it.
		String email = "cam" + System.nanoTime() + "@example.com";
		fillRegistration(reg, "Cam", email, "pw1", "pw1");
		click(reg, R.id.btn_registration);
		// ok waits for the success alert and taps OK; the screen is checked as finishing only
		// after that.
		ok("Registration Successful");
		assertTrue(reg.isFinishing());

		// Logs in directly at LOGIN_URL to see what the server stored. The profilePic address must
		// end in /pic/ followed by the new user id, which checks the upload on the server side.
		JSONObject user = userData(login(email, "pw1"));
		assertEquals("Cam", user.getString("name"));
		assertTrue(user.getString("profilePic").endsWith("/pic/" + user.getString("userId")));
	}

	@Test
	public void galleryPictureIsDecodedAtAQuarterAndSent() throws Exception {
		File file = tmp.newFile("pick.png");
		// A 400x200 PNG decoded at a quarter of each side must be shown as 100x50.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
		click(reg, R.id.btn_select_pic);
		ShadowDialog.getLatestDialog().findViewById(R.id.btngallery).performClick();
		IntentForResult gallery = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Uri.fromFile gives a path that Registration can resolve straight to the file.
		shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Bitmap shown = shownPicture(reg);
		assertEquals(100, shown.getWidth());
		assertEquals(50, shown.getHeight());
		// a second pick whose path can't be resolved leaves no recycled picture in the view
		click(reg, R.id.btn_select_pic);
		ShadowDialog.getLatestDialog().findViewById(R.id.btngallery).performClick();
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromParts("content", "photo", null)));
		Bitmap left = shownPicture(reg);
		assertTrue(left == null || !left.isRecycled());

		String email = "gal" + System.nanoTime() + "@example.com";
		fillRegistration(reg, "Gal", email, "pw", "pw");
		click(reg, R.id.btn_registration);
		// Here alert only waits for the message and does not tap OK; the login check that follows
		// needs only the server side.
		alert("Registration Successful");
		assertFalse(userData(login(email, "pw")).getString("profilePic").isEmpty());
	}

	@Test
	public void emailLoginReachesMainAndRemembersOnlyWhenAsked() throws Exception {
		// The test types "secret" as the password of the account Stand.account made.
		UserInfoModel account = Stand.account("Ann");
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(start, R.id.btn_email);
		LoginByEmail byEmail = next(start, LoginByEmail.class);
		type(byEmail, R.id.edt_username, account.getUserEmail());
		type(byEmail, R.id.edt_password, "secret");
		((CheckBox) byEmail.findViewById(R.id.checked_password)).setChecked(true);
		click(byEmail, R.id.btn_login);
		// mainUser waits for MainActivity to start and returns the UserInfoModel from its extras;
		// Constant.userinfoModel must hold the same user.
		assertEquals(account.getUserId(), mainUser(byEmail).getUserId());
		assertEquals(account.getUserId(), Constant.userinfoModel.getUserId());
		assertTrue(byEmail.isFinishing());

		// A newly built LoginByEmail shows the remembered values, so they outlive the first
		// activity.
		LoginByEmail again = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		assertEquals(account.getUserEmail(), text(again, R.id.edt_username));
		assertEquals("secret", text(again, R.id.edt_password));
		// the remembered password stays out of the app's backups
		assertEquals(0, again.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
		CheckBox remember = (CheckBox) again.findViewById(R.id.checked_password);
		assertTrue(remember.isChecked());
		// Unticking the box and logging in again must forget the values: the third screen starts
		// with an empty email and the box off.
		remember.setChecked(false);
		click(again, R.id.btn_login);
		// getLoginway records how the user signed in; an email login gives "email".
		assertEquals("email", mainUser(again).getLoginway());

		LoginByEmail third = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		assertEquals("", text(third, R.id.edt_username));
		assertFalse(((CheckBox) third.findViewById(R.id.checked_password)).isChecked());
	}

	@Test
	public void forgotPasswordCodeSetsNewPassword() throws Exception {
		String email = Stand.account("Fay").getUserEmail();
		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		click(byEmail, R.id.rel_forgetpassword);
		// The forgot-password dialog asks for the email. A valid email sends the request, and the
		// change-password dialog follows once the confirmation is dismissed.
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.edt_enterforgotpasswordemail)).setText(email);
		ask.findViewById(R.id.btn_forgotpassword).performClick();
		ok("A confirmation code has been sent to your email.");
		// After ok taps OK on the confirmation, the change-password dialog is the latest dialog
		// and must be showing.
		Dialog change = ShadowDialog.getLatestDialog();
		assertTrue(change.isShowing());
		((EditText) change.findViewById(R.id.edt_currentpassword)).setText(server.resetCode(email));
		((EditText) change.findViewById(R.id.edt_newpassword)).setText("fresh");
		((EditText) change.findViewById(R.id.edt_reenterpassword)).setText("fresh");
		change.findViewById(R.id.btn_changepassword).performClick();
		// The change is also checked on the server: the new password logs in with "200", and the
		// old "secret" is refused with "202".
		alert("Your password has been changed.");
		assertFalse(change.isShowing());
		assertEquals("200", login(email, "fresh").getString("status"));
		assertEquals("202", login(email, "secret").getString("status"));
	}

	@Test
	public void facebookLoginMakesUserThenFindsIt() throws Exception {
		// A new Facebook id on each run, so the first login has to create the user.
		String id = "fb" + System.nanoTime();
		// These properties supply the Facebook profile the login receives; tearDown clears them.
		System.setProperty("facebook.id", id);
		System.setProperty("facebook.name", "Fiona Book");
		System.setProperty("facebook.username", "fiona");
		System.setProperty("facebook.email", "fiona@example.com");
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(first, R.id.btn_fblogin);
		UserInfoModel made = mainUser(first);
		assertEquals(id, made.getUserfbid());
		assertEquals("Fiona Book", made.getUserfname());
		assertEquals("facebook", made.getLoginway());
		assertTrue(first.isFinishing());

		// A second login with the same id must find that user rather than make another, so the ids
		// match.
		LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(second, R.id.btn_fblogin);
		assertEquals(made.getUserId(), mainUser(second).getUserId());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void facebookLoginWithoutAccountStaysOnLoginScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_fblogin);
		// With no facebook.* properties set, settle gives any request time to finish before the
		// test checks that nothing started and no session is left.
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(Session.getActiveSession());
		assertFalse(login.isFinishing());
	}

	/** Parser.extractUserInformation on the server's real login reply: userData is JSON in a string. */
	@Test
	public void loginReplyParsing() throws Exception {
		UserInfoModel account = Stand.account("Pat");
		JSONObject reply = login(account.getUserEmail(), "secret");
		// The server sends userData as a JSON string inside the JSON reply, so the parser has to
		// parse it a second time.
		assertTrue(reply.get("userData") instanceof String);
		UserInfoModel parsed = Parser.extractUserInformation(reply);
		assertEquals(account.getUserId(), parsed.getUserId());
		// A new account's game status reads "New game", and its points equal
		// GameServer.START_POINTS as text.
		assertEquals("New game", parsed.getGameStatus());
		assertEquals(String.valueOf(GameServer.START_POINTS), parsed.getUserpoints());

		// The reply still parses without currentUsertype in userData and without sessionId, so
		// both are optional. The reply is copied through toString, so putting the changed userData
		// in does not alter reply itself.
		JSONObject data = userData(reply);
		data.remove("currentUsertype");
		reply.remove("sessionId");
		assertEquals("Pat", Parser.extractUserInformation(new JSONObject(reply.toString())
				.put("userData", data.toString())).getUserfname());
		// Leaving out any one of gameId, userRank and guesserPoints must make the parser return
		// null, not a partial user. Each round starts again from the full userData still held in
		// reply.
		for (String required : new String[] { "gameId", "userRank", "guesserPoints" }) {
			JSONObject less = userData(reply);
			less.remove(required);
			assertNull(required, Parser.extractUserInformation(new JSONObject(reply.toString())
					.put("userData", less.toString())));
		}
		// A reply with no userData, a "202" status, or no status at all also yields null.
		reply.remove("userData");
		assertNull(Parser.extractUserInformation(reply));
		assertNull(Parser.extractUserInformation(new JSONObject().put("status", "202")));
		assertNull(Parser.extractUserInformation(new JSONObject().put("message", "no status")));
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		UserInfoModel account = Stand.account("Wes");
		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		type(byEmail, R.id.edt_username, account.getUserEmail());
		type(byEmail, R.id.edt_password, "guess");
		click(byEmail, R.id.btn_login);
		AlertDialog error = alert("Wrong email or password.");
		// A wrong password must show the server's message in an alert titled "Error", with no
		// MainActivity started and the screen left open.
		assertEquals("Error", title(error));
		assertNull(shadowOf(byEmail).getNextStartedActivity());
		assertFalse(byEmail.isFinishing());

		// with the server out of reach the right password gets the try-again message
		error.dismiss();
		type(byEmail, R.id.edt_password, "secret");
		// Stand.offline runs the block while the server can't be reached, so even the right
		// password gets the generic try-again alert.
		Stand.offline(() -> {
			click(byEmail, R.id.btn_login);
			alert("There is some error.Please try again later.");
		});
		assertNull(shadowOf(byEmail).getNextStartedActivity());
	}

	@Test
	public void invalidEmailIsRefusedBeforeAnyRequest() throws Exception {
		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		// "ivy@" has no domain, so a toast refuses it, and no alert means no server reply was
		// shown.
		type(byEmail, R.id.edt_username, "ivy@");
		type(byEmail, R.id.edt_password, "secret");
		click(byEmail, R.id.btn_login);
		assertEquals("Please enter valid email-id.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String email = Stand.account("Ivy").getUserEmail();
		click(byEmail, R.id.rel_forgetpassword);
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.edt_enterforgotpasswordemail)).setText(email.replace("@", " at "));
		// Clears the earlier toast so the check sees only the one this click produces.
		ShadowToast.reset();
		ask.findViewById(R.id.btn_forgotpassword).performClick();
		assertEquals("Please enter valid email-id.", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		settle();
		assertNull(server.resetCode(email));

		Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
		// "ivy.example.com" has no @, so registration must be refused the same way.
		fillRegistration(reg, "Ivy", "ivy.example.com", "pw", "pw");
		ShadowToast.reset();
		click(reg, R.id.btn_registration);
		assertEquals("Please enter valid email-id.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void passwordsThatDifferAreRefused() throws Exception {
		String email = "dee" + System.nanoTime() + "@example.com";
		Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
		// "one" and "two" differ, so registration must stop at the toast.
		fillRegistration(reg, "Dee", email, "one", "two");
		click(reg, R.id.btn_registration);
		assertEquals("Confirm password do not match.", ShadowToast.getTextOfLatestToast());
		settle();
		// After settle, logging in with "one" still gets "202", so no account was created.
		assertEquals("202", login(email, "one").getString("status"));

		String known = Stand.account("Dan").getUserEmail();
		// Asks the server directly for a reset code, which the change dialog opened by
		// rel_changepassword then receives.
		Stand.call(Constant.FORGOT_PASSWORD, new JSONObject().put("type", "request").put("email", known));
		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		click(byEmail, R.id.rel_changepassword);
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.edt_currentpassword)).setText(server.resetCode(known));
		((EditText) change.findViewById(R.id.edt_newpassword)).setText("fresh");
		((EditText) change.findViewById(R.id.edt_reenterpassword)).setText("frseh");
		// "frseh" differs from "fresh", so the change must be refused by toast, and the old
		// "secret" must still log in with "200".
		change.findViewById(R.id.btn_changepassword).performClick();
		assertEquals("password do not match.", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("200", login(known, "secret").getString("status"));
	}

	@Test
	public void takenEmailAndWrongCodeShowServerMessage() throws Exception {
		String taken = Stand.account("Tom").getUserEmail();
		Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
		fillRegistration(reg, "Tom", taken, "pw", "pw");
		click(reg, R.id.btn_registration);
		// The duplicate-email message arrives as a toast only after the server replies, so the
		// test waits for it and the screen must stay open.
		Stand.waitUntil(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());

		LoginByEmail byEmail = Robolectric.buildActivity(LoginByEmail.class).setup().get();
		click(byEmail, R.id.rel_changepassword);
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.edt_currentpassword)).setText("000000x");
		((EditText) change.findViewById(R.id.edt_newpassword)).setText("fresh");
		((EditText) change.findViewById(R.id.edt_reenterpassword)).setText("fresh");
		change.findViewById(R.id.btn_changepassword).performClick();
		// A code the server never issued gets an Error alert, and the dialog stays open for
		// another try.
		assertEquals("Error", title(alert("Wrong confirmation code.")));
		assertTrue(change.isShowing());
	}

	// ------------------------------------------------------------------ helpers

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next started intent off the queue, checks its target class, and builds that
		// activity from it with setup().
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start MainActivity and returns the user it hands over. */
	private static UserInfoModel mainUser(Activity from) {
		// peekNextStartedActivity leaves the intent in the queue for getNextStartedActivity to
		// take on the next line.
		Stand.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		UserInfoModel user = (UserInfoModel) intent.getSerializableExtra("UserInfoModel");
		// A status of "200" in the handed-over model marks a successful login.
		assertEquals("200", user.getStatusCode());
		return user;
	}

	/** Waits for an alert showing the message. */
	private static AlertDialog alert(String message) {
		// Waits until the latest alert exists and its message matches. String.valueOf turns a null
		// message into "null" instead of throwing.
		Stand.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for an alert showing the message and taps its OK. */
	private static void ok(String message) {
		alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so whatever the OK handler posted runs before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Lets any request a refused form might have sent arrive. */
	private static void settle() throws InterruptedException {
		// Allows 300 ms for a request to arrive, then runs the posted work, before a check that
		// nothing changed.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shownPicture(Registration reg) {
		// Throws NullPointerException when the view has no drawable; a BitmapDrawable with no
		// bitmap returns null.
		return ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.img_userpic)).getDrawable()).getBitmap();
	}

	private static void fillRegistration(Registration reg, String name, String email, String pw, String again) {
		type(reg, R.id.edt_name, name);
		type(reg, R.id.edt_email, email);
		type(reg, R.id.edt_password, pw);
		type(reg, R.id.edt_reenterpassword, again);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static JSONObject login(String email, String password) throws Exception {
		// Builds an email login request with an empty device token and device type "1" and returns
		// the raw reply, so callers can read its status and userData.
		return Stand.call(Constant.LOGIN_URL, new JSONObject().put("type", "email").put("email", email)
				.put("password", password).put("deviceToken", "").put("deviceType", "1"));
	}

	private static JSONObject userData(JSONObject reply) throws Exception {
		// userData arrives as a string, so it is parsed again into a new JSONObject on each call;
		// edits to the result never reach the reply.
		return new JSONObject(reply.getString("userData"));
	}
}
