/*
 * Robolectric tests for the buy-coins, statistics, ranking and settings screens. Each test builds
 * accounts and finished or active games by posting to the game server through Stand. It then opens
 * MainActivity, usually through tab(), and checks view texts, toasts and started activities, along
 * with the user's state read back by logging in again. Billing.paid() decides whether a purchase
 * counts as paid. The @After method sets it back to false and closes the screens, so a paid state
 * never carries into the next test. Coins stored on the device are read through Dao.
 */
package com.renmelix.wordguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.android.trivialdrivesample.util.Billing;
import com.renmelix.db.Dao;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.StartGameTab.AddMoreCoins;
import com.renmelix.wordguess.StartGameTab.GameUserList;
import com.renmelix.wordguess.StartGameTab.GuesserFragment;
import com.renmelix.wordguess.StatisticsTab.GameDetail;
import com.renmelix.wordguess.Utilities.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-19 and 21: buying coins and the statistics, ranking and settings tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {

	@After
	public void unpaid() {
		Billing.paid(false);
		Stand.closeAll();
	}

	// ------------------------------------------------------------ job 16: buy coins

	/** Coins below zero open the buy screen; a paid pack adds 500 coins on the device and server. */
	@Test
	public void buyingAPackAddsItsCoinsAndSendsThePoints() throws Exception {
		// coinsScreen sets the account to -20 points, which opens the buy screen.
		UserInfoModel user = Stand.account("Buyer");
		MainActivity main = coinsScreen(user);
		// The purchase is marked paid before the pack is tapped and confirmed.
		Billing.paid(true);
		buy(main, R.id.btn_buy1);
		// The purchase result is handed straight to the activity under request code 1001, the one
		// this test pairs with btn_buy1; a pack of 500 from -20 gives 480.
		main.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		Stand.waitUntil(() -> "Points updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(480, coins(main));
		// The server's copy must match the device's 480.
		assertEquals("480", Stand.login(user).getUserpoints());
		// After the update, the screen returns to the player list.
		Stand.waitUntil(() -> shown(main) instanceof GameUserList);
	}

	// ------------------------------------------------------------ job 17: statistics

	@Test
	public void statisticsListsAPlayedGameAndOpensItsChat() throws Exception {
		UserInfoModel describer = Stand.account("Teller"), guesser = Stand.account("Seeker");
		// In play() the guesser wins the game with the word, so the describer's statistics list
		// that game under the guesser's name.
		String word = play(describer, guesser);
		MainActivity main = tab(describer, R.id.rel_statistics);
		ListView games = main.findViewById(R.id.lst_gameplayuser);
		Stand.waitUntil(() -> games.getChildCount() > 0);
		assertEquals("Seeker", Stand.texts(games).get(0));
		// Tapping the row opens GameDetail, which is awaited until its chat shows the game's three
		// moves.
		games.performItemClick(games.getChildAt(0), 0, 0);
		Stand.waitUntil(() -> shown(main) instanceof GameDetail
				&& ((ListView) main.findViewById(R.id.lst_chatdetail)).getChildCount() == 3);
		assertTrue(Stand.texts(shown(main).getView()).containsAll(Arrays.asList("Seeker", word, "POINTS: 10")));
		assertEquals(Arrays.asList("Is it big?", "No", word),
				Stand.texts(main.findViewById(R.id.lst_chatdetail)));
	}

	// ------------------------------------------------------------ job 18: ranking

	@Test
	public void rankingShowsEachTopListAndOwnRankBelowIt() throws Exception {
		// Ten extra accounts make sure the ranking holds more users than just the two players.
		for (int i = 0; i < 10; i++) {
			Stand.account("Filler");
		}
		UserInfoModel describer = Stand.account("Coach"), guesser = Stand.account("Runner");
		play(describer, guesser);
		MainActivity main = tab(describer, R.id.rel_ranking);
		// Only for the guesser list must the describer sit outside the top rows and show as the
		// own-rank row below it.
		assertTrue(ranking(main, describer, "guesser"));
		main.findViewById(R.id.reldescriber).performClick();
		ranking(main, describer, "describer");
		main.findViewById(R.id.relall).performClick();
		ranking(main, describer, "all");
	}

	/** With no user details in memory (the process was restarted), a ranking tab tap fetches nothing. */
	@Test
	public void rankingTabWithoutUserDetailsDoesNothing() throws Exception {
		MainActivity main = Stand.main(Stand.account("Ghost"));
		// The user is cleared after the screen has opened, so only the later tab taps run without
		// user details.
		Constant.userinfoModel = null;
		main.findViewById(R.id.rel_ranking).performClick();
		Stand.waitUntil(() -> shown(main) != null && shown(main).getView() != null);
		main.findViewById(R.id.reldescriber).performClick();
		// One idle replaces a wait here, because no rows should ever arrive.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) main.findViewById(R.id.lst_ranking)).getChildCount());
	}

	// ------------------------------------------------------------ job 19: profile

	@Test
	public void profileEditsNameRoleAndPicture() throws Exception {
		UserInfoModel user = Stand.account("Painter");
		MainActivity main = tab(user, R.id.rel_setting);
		EditText name = main.findViewById(R.id.edt_username);
		assertEquals("Painter", name.getText().toString());
		// The name stays disabled until edit is tapped, and back throws away the typed name.
		assertFalse(name.isEnabled());
		main.findViewById(R.id.rel_edit).performClick();
		name.setText("Sculptor");
		main.findViewById(R.id.rel_back).performClick();
		assertEquals("Painter", name.getText().toString());

		main.findViewById(R.id.rel_edit).performClick();
		name.setText("Artist");
		((Spinner) main.findViewById(R.id.spn_usertyp)).setSelection(2);
		main.findViewById(R.id.userimageview).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btncamera).performClick();
		// The camera button starts an activity for a result, and an 8x8 bitmap in the "data" extra
		// is returned to it as the picture.
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Done saves the profile and disables the name again; a new login must show the name, the
		// role and a non-empty picture URL.
		main.findViewById(R.id.rel_done).performClick();
		Stand.waitUntil(() -> "Profile Updated Successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(name.isEnabled());
		UserInfoModel saved = Stand.login(user);
		assertEquals("Artist", saved.getUserfname());
		assertEquals("2", saved.getCurrentUserType());
		assertNotEquals("", saved.getUserProfilePicUrl());
	}

	// ------------------------------------------------------------ job 21: log out

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		MainActivity main = tab(Stand.account("Leaver"), R.id.rel_setting);
		main.findViewById(R.id.rel_logout).performClick();
		Stand.waitUntil(() -> "Logged out.".equals(ShadowToast.getTextOfLatestToast()));
		// Logout starts LoginActivity, finishes this screen and removes the stored loginuserid.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(main).getString("loginuserid", null));
	}

	// ------------------------------------------------------------ rules: buying, profile, logout

	/**
	 * Buying from the guesser's X-ray button: unpaid, nothing is added; paid but canceled, nothing
	 * either; paid, the coins are stored and sent and the game comes back.
	 */
	@Test
	public void midGameBuyingIsUnpaidUntilPaidThenReturnsToTheGame() throws Exception {
		UserInfoModel owner = Stand.account("Challenger"), player = Stand.account("Spender");
		// The player becomes the guesser in an active game with the owner describing.
		invite(owner, player);
		// The server's points are set to 10, and the fresh login below carries them, so X-ray
		// opens the buy screen.
		Stand.call(Constant.UPDATE_POINTS, o("userId", player.getUserId(), "points", "10"));
		MainActivity main = Stand.main(Stand.login(player));
		Stand.waitUntil(() -> shown(main) instanceof GuesserFragment);
		main.findViewById(R.id.btn_xray).performClick();
		Stand.waitUntil(() -> shown(main) instanceof AddMoreCoins);
		// Billing is still unpaid here, so even a RESULT_OK adds nothing.
		buy(main, R.id.btn_buy3);
		main.onActivityResult(1003, Activity.RESULT_OK, new Intent());
		Billing.paid(true);
		buy(main, R.id.btn_buy2);
		// Now paid, but canceled, so coins stay at 10 on both the device and the server.
		main.onActivityResult(1002, Activity.RESULT_CANCELED, new Intent());
		assertEquals(10, coins(main));
		assertEquals("10", Stand.login(player).getUserpoints());
		buy(main, R.id.btn_buy1);
		// Paid and OK: 10 + 500 = 510, stored on the device and sent to the server.
		main.onActivityResult(1001, Activity.RESULT_OK, new Intent());
		Stand.waitUntil(() -> "Points updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(510, coins(main));
		assertEquals("510", Stand.login(player).getUserpoints());
		// Once the queued work has run, the game screen is back.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof GuesserFragment);
	}

	/** In a game the profile refuses logout and a role change; a blank name is never sent. */
	@Test
	public void duringAGameLogoutAndRoleAreRefusedAndANameIsNeeded() throws Exception {
		UserInfoModel owner = Stand.account("Host"), player = Stand.account("Guest");
		invite(owner, player);
		// The profile is opened for a fresh login that carries the active game.
		MainActivity main = tab(Stand.login(player), R.id.rel_setting);
		main.findViewById(R.id.rel_logout).performClick();
		assertEquals("Please quit the current game and then only you can logout.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.rel_edit).performClick();
		((EditText) main.findViewById(R.id.edt_username)).setText(" ");
		main.findViewById(R.id.rel_done).performClick();
		assertEquals("Please enter your Username", ShadowToast.getTextOfLatestToast());
		((Spinner) main.findViewById(R.id.spn_usertyp)).setSelection(1);
		// The idle lets the spinner's selection listener run, and it refuses the change while the
		// game is active.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You can not change the Role when Game is in Active Mode.", ShadowToast.getTextOfLatestToast());
		UserInfoModel saved = Stand.login(player);
		assertEquals(Arrays.asList("Guest", "Active Game"), Arrays.asList(saved.getUserfname(), saved.getGameStatus()));
		// a new name alone keeps the stored role, and the server's copy of the profile still refuses logout
		((EditText) main.findViewById(R.id.edt_username)).setText("Guesser");
		main.findViewById(R.id.rel_done).performClick();
		// showedToast matches any toast shown, not only the latest one.
		Stand.waitUntil(() -> ShadowToast.showedToast("Profile Updated Successfully."));
		UserInfoModel renamed = Stand.login(player);
		assertEquals(Arrays.asList("Guesser", saved.getCurrentUserType()),
				Arrays.asList(renamed.getUserfname(), renamed.getCurrentUserType()));
		// Logout is refused again after the save, as the comment above expects.
		main.findViewById(R.id.rel_logout).performClick();
		assertEquals("Please quit the current game and then only you can logout.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** A gallery item that cannot be resolved, after a camera picture, leaves no recycled picture to draw. */
	@Test
	public void anUnresolvedGalleryPickLeavesNoRecycledPicture() throws Exception {
		MainActivity main = tab(Stand.account("Framer"), R.id.rel_setting);
		main.findViewById(R.id.rel_edit).performClick();
		// A camera picture comes first, then a gallery pick; both results carry the same bitmap
		// and the same data Uri.
		for (int source : new int[] { R.id.btncamera, R.id.btngallery }) {
			main.findViewById(R.id.userimageview).performClick();
			ShadowDialog.getLatestDialog().findViewById(source).performClick();
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
							.setData(Uri.parse("picked:item")));
		}
		Drawable shown = ((ImageView) main.findViewById(R.id.userimageview)).getDrawable();
		// Any drawable passes unless it is a bitmap that has already been recycled.
		assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
	}

	// ------------------------------------------------------------ helpers

	/** A user whose coins went below zero (-20): the main screen opens the buy-coins screen. */
	private static MainActivity coinsScreen(UserInfoModel user) throws Exception {
		// The points change happens on the server first, and a fresh login carries it into the
		// main screen.
		Stand.call(Constant.UPDATE_POINTS, o("userId", user.getUserId(), "points", "-20"));
		MainActivity main = Stand.main(Stand.login(user));
		Stand.waitUntil(() -> shown(main) instanceof AddMoreCoins);
		return main;
	}

	/** Taps a pack and confirms it in the popup. */
	private static void buy(MainActivity main, int pack) {
		main.findViewById(pack).performClick();
		// The newest alert dialog is the pack's confirmation, and the idle runs whatever its
		// button posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int coins(MainActivity main) {
		// The Dao is opened before the read and closed after it.
		Dao db = new Dao(main);
		db.open();
		int coins = db.getCoinsCount();
		db.close();
		return coins;
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
	}

	/** Opens the main screen and taps a tab. */
	private static MainActivity tab(UserInfoModel user, int tab) {
		MainActivity main = Stand.main(user);
		main.findViewById(tab).performClick();
		// Only a fragment with a view is awaited, whatever its type.
		Stand.waitUntil(() -> shown(main) != null && shown(main).getView() != null);
		return main;
	}

	/**
	 * Waits until the ranking tab shows the server's list of this type (its first rows) and, when
	 * the user is not among them, the user's own rank below it. Answers whether that row shows.
	 */
	private static boolean ranking(MainActivity main, UserInfoModel me, String type) throws Exception {
		JSONObject reply = Stand.call(Constant.GAME_RANKING, o("userId", me.getUserId(), "type", type));
		JSONArray top = reply.getJSONArray("topUsers");
		List<String> rows = new ArrayList<String>(), below = new ArrayList<String>();
		boolean inTop = false;
		for (int i = 0; i < top.length(); i++) {
			JSONObject row = top.getJSONObject(i);
			// Expected rows read rank, name, points, so the first top user with 10 points gives
			// "1.", that user's name and "10".
			rows.addAll(Arrays.asList((i + 1) + ".", row.getString("name"), row.getString("points")));
			inTop |= row.getString("userId").equals(me.getUserId());
		}
		// loggedUser is a JSON string nested in the reply, so it is parsed again.
		JSONObject mine = new JSONObject(reply.getString("loggedUser"));
		if (!inTop) {
			below.addAll(Arrays.asList(mine.getString("rank") + ".", mine.getString("name"), mine.getString("points")));
		}
		View list = main.findViewById(R.id.lst_ranking), bottom = main.findViewById(R.id.bottom_layout);
		Stand.waitUntil(() -> {
			List<String> shown = Stand.texts(list);
			// The shown rows only have to be a non-empty prefix of the expected ones, since the
			// ListView creates children only for the rows it lays out; the bottom row must be
			// empty when the user is in the top list.
			return !shown.isEmpty() && shown.size() <= rows.size() && shown.equals(rows.subList(0, shown.size()))
					&& Stand.texts(bottom).equals(below);
		});
		return !inTop;
	}

	/**
	 * Plays a short game through the server: an invitation accepted, one question answered No,
	 * then the guesser names the word and wins. Returns the word.
	 */
	private static String play(UserInfoModel describer, UserInfoModel guesser) throws Exception {
		String d = describer.getUserId(), g = guesser.getUserId(), game = invite(describer, guesser);
		String word = new JSONObject(Stand.call(Constant.GET_SECRET_WORD, o("gameId", game))
				.getString("wordDetail")).getString("word");
		// Each turn pairs the sender's id with a message: the guesser asks, the describer answers
		// No, then the guesser names the word.
		for (String[] turn : new String[][] { { g, "Is it big?" }, { d, "No" }, { g, word } }) {
			Stand.call(Constant.CONVERSATION_API, o("gameId", game, "userId", turn[0], "ownerId", d, "message",
					turn[1]));
		}
		return word;
	}

	/** The describer invites the guesser, who accepts; returns the game id. */
	private static String invite(UserInfoModel describer, UserInfoModel guesser) throws Exception {
		String d = describer.getUserId(), g = guesser.getUserId();
		// The describer is also the owner of the game.
		Stand.call(Constant.START_GAME_URL, o("ownerId", d, "describerId", d, "guesserId", g));
		String game = Stand.call(Constant.GAME_STATUS_FOR_CURRENT_USER, o("userId", g)).getString("gameId");
		// userType "2" goes with the guesser's acceptance.
		Stand.call(Constant.TAKE_ACTION_URL, o("userId", g, "ownerId", d, "action", "accept", "gameId", game,
				"userType", "2"));
		return game;
	}

	private static JSONObject o(String... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			// Arguments pair up as key, value; an odd count throws on the last key, and no
			// arguments give an empty object.
			o.put(kv[i], kv[i + 1]);
		}
		return o;
	}
}
