/*
 * Robolectric tests that open MainActivity for accounts built through Stand and check which
 * fragment sits in R.id.frame_layout, the start-game tab label, and the coin row in the device
 * database. Each test sets up the server-side game state through Stand before Stand.main opens the
 * screen, because the first fragment is chosen as the activity starts; the polling tests instead
 * change that state while the screen is open and wait for it to switch by itself. The test methods
 * read the frame through shown and the database through device, and Stand.closeAll runs after
 * every test.
 */
package com.renmelix.wordguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renmelix.db.Dao;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.RankingTab.GameRanking;
import com.renmelix.wordguess.StartGameTab.AddMoreCoins;
import com.renmelix.wordguess.StartGameTab.DescriberFragment;
import com.renmelix.wordguess.StartGameTab.GameUserList;
import com.renmelix.wordguess.StartGameTab.GuesserFragment;
import com.renmelix.wordguess.StatisticsTab.GameStatistics;
import com.renmelix.wordguess.Utilities.Constant;
import com.renmelix.wordguess.Utilities.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8 and 12: the main screen's first screen, tabs, coin sync and polling for an accepted invitation. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	@After
	public void close() {
		Stand.closeAll();
	}

	/**
	 * Returns whatever fragment currently fills the frame_layout container, or null when none has
	 * been added yet.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
	}

	/** The coin count and row count the device database holds. */
	private static int[] device() {
		// Opens and closes its own Dao on every call, so a test that calls device() twice reads
		// the database twice. Index 0 is the coin count and index 1 the number of coin rows.
		Dao db = new Dao(RuntimeEnvironment.getApplication());
		db.open();
		int[] r = { db.getCoinsCount(), db.getCoinRowCount() };
		db.close();
		return r;
	}

	@Test
	public void job8NewPlayerSeesPlayerListWithCoinsOnTheDevice() throws Exception {
		// A new account with no game: the list of players comes first, the tab reads StartGame,
		// and the device row holds 100 coins.
		MainActivity main = Stand.main(Stand.account("Newcomer"));
		assertTrue(shown(main) instanceof GameUserList);
		assertEquals("StartGame", MainActivity.startgameTabtxt.getText().toString());
		assertEquals(100, device()[0]);
	}

	@Test
	public void firstScreenByLoginStateAndCoinRowUpdated() throws Exception {
		UserInfoModel describer = Stand.account("Starter"), guesser = Stand.account("Joiner");
		// The invitation is accepted before either player logs in, so both already have an active
		// game when MainActivity starts: the inviter gets the describer screen, the invitee the
		// guesser screen.
		Stand.invite(describer, guesser);
		Stand.answer(guesser, "accept");
		assertTrue(shown(Stand.main(Stand.login(describer))) instanceof DescriberFragment);
		assertEquals("ActiveGame", MainActivity.startgameTabtxt.getText().toString());
		assertTrue(shown(Stand.main(Stand.login(guesser))) instanceof GuesserFragment);

		UserInfoModel poor = Stand.account("Broke");
		// The server's points are set to -5 before login, so the screen opens on AddMoreCoins. The
		// device then holds -5 in exactly one row, which shows the existing row is overwritten
		// rather than a second one added.
		Stand.call(Constant.UPDATE_POINTS, new JSONObject().put("userId", poor.getUserId()).put("points", "-5"));
		assertTrue(shown(Stand.main(Stand.login(poor))) instanceof AddMoreCoins);
		assertEquals(-5, device()[0]);
		assertEquals(1, device()[1]);
	}

	@Test
	public void daoCoinRowAndAddCoins() {
		Dao db = new Dao(RuntimeEnvironment.getApplication());
		db.open();
		// Robolectric gives each test a fresh application, so the coin table starts empty: the
		// count reads 0, and an update touches 0 rows and creates none.
		assertEquals(0, db.getCoinsCount());
		assertEquals(0, db.updateCoinscount(7));
		assertEquals(0, db.getCoinRowCount());
		db.insertCoinscount(40);
		// Once a row exists, updateCoinscount sets the value rather than adding to it: 40 becomes
		// -3, and 1 row is reported changed.
		assertEquals(1, db.updateCoinscount(-3));
		assertEquals(-3, db.getCoinsCount());
		db.close();
		// addCoins adds to the stored value, so -3 + 28 = 25, still in one row.
		Utils.addCoins(28, RuntimeEnvironment.getApplication());
		assertEquals(25, device()[0]);
		assertEquals(1, device()[1]);
		// Deleting the database file drops the row, so the next addCoins has nothing to add to and
		// leaves a single row holding 60.
		RuntimeEnvironment.getApplication().deleteDatabase(Dao.DATABASE_NAME);
		Utils.addCoins(60, RuntimeEnvironment.getApplication());
		assertEquals(60, device()[0]);
		assertEquals(1, device()[1]);
	}

	@Test
	public void tabsKeepTheirOwnBackStacks() throws Exception {
		MainActivity main = Stand.main(Stand.account("Tabber"));
		// Keeps the first start-game fragment so later assertSame checks can prove the same
		// instance returns, not a rebuilt one.
		Fragment list = shown(main);
		main.findViewById(R.id.rel_statistics).performClick();
		// A condition that is already true, used as a settle step between a tab click and reading
		// the frame.
		Stand.waitUntil(() -> true);
		Fragment stats = shown(main);
		assertTrue(stats instanceof GameStatistics);
		main.findViewById(R.id.rel_startgame).performClick();
		Stand.waitUntil(() -> true);
		assertSame(list, shown(main));
		AddMoreCoins coins = new AddMoreCoins();
		// Pushes AddMoreCoins on top of the start-game tab's stack. The later checks show each tab
		// keeps its own top fragment: statistics returns to the same stats instance and start-game
		// to coins.
		main.pushFragments("startgame", true, coins);
		main.findViewById(R.id.rel_ranking).performClick();
		Stand.waitUntil(() -> true);
		assertTrue(shown(main) instanceof GameRanking);
		main.findViewById(R.id.rel_statistics).performClick();
		Stand.waitUntil(() -> true);
		assertSame(stats, shown(main));
		main.findViewById(R.id.rel_startgame).performClick();
		Stand.waitUntil(() -> true);
		assertSame(coins, shown(main));
		// Back pops coins and returns to the list; a second back at the root of the stack finishes
		// the activity instead of popping.
		main.onBackPressed();
		Stand.waitUntil(() -> true);
		assertSame(list, shown(main));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void job12PollSwitchesToTheGameOnceTheInviteeAccepts() throws Exception {
		UserInfoModel owner = Stand.account("Waiter"), other = Stand.account("Comer");
		MainActivity main = Stand.main(owner);
		String gameId = Stand.invite(owner, other);
		Stand.waitUntil(() -> true);
		// While the invitee has not answered, the screen stays on the list of players.
		assertTrue(shown(main) instanceof GameUserList);
		Stand.answer(other, "accept");
		// The screen is not driven here; only its own poll can swap in the describer screen, set
		// the confirm text, store the game id in Constant.userinfoModel and relabel the tab.
		Stand.waitUntil(() -> shown(main) instanceof DescriberFragment);
		assertEquals("This user has confirm your request.Please play with user",
				((TextView) main.findViewById(R.id.txt_confirm_msg)).getText().toString());
		assertEquals(gameId, Constant.userinfoModel.getGameid());
		assertEquals("ActiveGame", MainActivity.startgameTabtxt.getText().toString());
	}

	@Test
	public void pollSwitchesToTheGameWhileTheScreenIsStopped() throws Exception {
		UserInfoModel owner = Stand.account("Sleeper"), other = Stand.account("Waker");
		MainActivity main = Stand.main(owner);
		// The newest controller in Stand.opened is the one Stand.main just created for this
		// screen.
		ActivityController<?> screen = Stand.opened.get(Stand.opened.size() - 1);
		Stand.invite(owner, other);
		Stand.answer(other, "accept");
		// The screen is paused, its state saved and then stopped, yet the tab label still changes,
		// so the poll keeps running while the screen is stopped. The describer screen is only
		// expected after start and resume.
		screen.pause().saveInstanceState(new Bundle()).stop();
		Stand.waitUntil(() -> "ActiveGame".equals(MainActivity.startgameTabtxt.getText().toString()));
		screen.start().resume();
		Stand.waitUntil(() -> shown(main) instanceof DescriberFragment);
	}
}
