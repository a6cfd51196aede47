/*
 * Robolectric tests that play one two-player game per test, driving one player's screen while the
 * other player's moves are posted straight to the game server. startGame() builds the game through
 * Stand: it creates two accounts, has the describer invite, has the guesser accept, then logs both
 * in again and fetches the secret word. Each test calls open(), which shows MainActivity for one
 * user and waits until the describer or guesser fragment has its name line and word cells. Tests
 * then check what Robolectric's shadows recorded (toasts, dialogs, list rows) against the server's
 * state, read back through status(), chat() and messages().
 */
package com.renmelix.wordguess.StartGameTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelix.db.Dao;
import com.renmelix.wordguess.MainActivity;
import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.R;
import com.renmelix.wordguess.Stand;
import com.renmelix.wordguess.Utilities.Constant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/**
 * Jobs 13 and 14: a game between two fresh accounts, played on the describer's and the guesser's
 * screens; the other player's moves go to the game server as that player's app sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayJobsTest {

	/**
	 * startGame() replaces all four fields on every call, including the repeated calls made by
	 * xrayLetterOfShortWordStaysWhenScreenReopens.
	 */
	private UserInfoModel describer, guesser;
	private String gameId, word;

	/** Dee invites Gus as describer (as GameUserList sends it), Gus accepts; both log in again. */
	@Before
	public void startGame() throws Exception {
		// Stand numbers each email with a running counter, so every startGame() call gets two new,
		// distinct accounts.
		describer = Stand.account("Dee");
		guesser = Stand.account("Gus");
		Stand.call(Constant.START_GAME_URL, new JSONObject().put("describerId", describer.getUserId())
				.put("guesserId", guesser.getUserId()).put("ownerId", describer.getUserId()));
		// Until the guesser answers, the guesser's status reply names the game that was just
		// started.
		gameId = status(guesser).getString("gameId");
		// userType "2" goes with the guesser's acceptance, and the server confirms with the
		// message "accepted".
		assertEquals("accepted", Stand.call(Constant.TAKE_ACTION_URL, new JSONObject()
				.put("userId", guesser.getUserId()).put("ownerId", describer.getUserId()).put("action", "accept")
				.put("gameId", gameId).put("userType", "2")).getString("message"));
		// The users parsed by account() predate the game, so both log in again to get users parsed
		// from the server's state after the acceptance.
		describer = Stand.login(describer);
		guesser = Stand.login(guesser);
		// wordDetail arrives as a JSON string nested inside the reply, so it is parsed a second
		// time to read the word.
		word = new JSONObject(Stand.call(Constant.GET_SECRET_WORD, new JSONObject().put("gameId", gameId))
				.getString("wordDetail")).getString("word");
	}

	@After
	public void close() {
		Stand.closeAll();
	}

	// ---------------------------------------------------------------- job 13: describer

	@Test
	public void describerSeesWordListsGuessAnswersReportsAndGetsWinPopup() throws Exception {
		View root = open(describer).getView();
		// Each word cell holds one visible letter, so joining the texts of the cells must spell
		// the secret word in upper case.
		assertEquals(word.toUpperCase(), String.join("", Stand.texts(root.findViewById(R.id.describer_word_parent))));
		assertEquals("You(Dee) are playing with Gus", text(root, R.id.txt_playingname));

		// The guess reaches the describer's screen only when that screen next reads from the
		// server, hence the wait on the list.
		say(guesser, "fruit");
		View list = root.findViewById(R.id.lst_describer);
		Stand.waitUntil(() -> Stand.texts(list).contains("fruit"));
		root.findViewById(R.id.btn_yes).performClick();
		Stand.waitUntil(() -> Stand.texts(list).contains("Yes"));
		assertEquals("[fruit, Yes]", messages().toString());
		// Tries start at 25, and one guess answered Yes leaves 24.
		assertEquals("24", text(root, R.id.des_txt_no_of_tries));

		root.findViewById(R.id.btnReportabuse).performClick();
		Stand.waitUntil(() -> "Thanks, your report has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The newest report the server holds must name this game, the describer as reporter and
		// the guesser as the reported user; joining the three values checks them in one assert.
		JSONObject report = Stand.servers().reports().get(Stand.servers().reports().size() - 1);
		assertEquals(gameId + describer.getUserId() + guesser.getUserId(),
				report.getString("gameId") + report.getString("reporterId") + report.getString("userId"));

		// This second guess is the word itself, which is why the popup reads 2 attempts.
		say(guesser, word);
		Stand.waitUntil(() -> popupText() != null);
		assertEquals("I HELPED IN GUESSING THE WORD " + word.toUpperCase() + " IN 2 ATTEMPTS AND EARNED 10 POINTS.",
				popupText());
		// the list behind the popup is told of the winning guess too
		assertEquals(3, ((ListView) list).getCount());
	}

	@Test
	public void describerQuitsTheGame() throws Exception {
		// main() returns the activity hosting the fragment, which confirmQuit needs to watch the
		// screen change.
		MainActivity a = main(open(describer));
		confirmQuit(a);
		assertEquals("1", chat(guesser).getString("isQuit"));
	}

	@Test
	public void describerToldWhenGuesserQuit() throws Exception {
		// The quit is posted before the screen opens, so the describer's first read already finds
		// the game quit.
		Stand.call(Constant.QUIT_GAME, new JSONObject().put("gameId", gameId));
		MainActivity a = main(open(describer));
		Stand.waitUntil(() -> popupText() != null);
		assertEquals("This Game has been Quit.Please Tap on the cross Button to go back.", popupText());
		// The popup's close button leads back to the player list.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnclose).performClick();
		Stand.waitUntil(() -> shown(a) instanceof GameUserList);
	}

	@Test
	public void describerNetworkFailuresShowErrors() throws Exception {
		// A guess must already be there, or btn_yes is refused by the turn rule instead of failing
		// on the network.
		say(guesser, "fruit");
		View root = open(describer).getView();
		// Each fails() call resets the toasts first, so a toast left by an earlier button cannot
		// satisfy the next wait.
		Stand.offline(() -> {
			fails(root, R.id.btn_yes, "There is some error.Please try again later.");
			fails(root, R.id.btnReportabuse, "Please try again..");
			fails(root, R.id.btnquitGame, "Please try again..");
		});
	}

	@Test
	public void describerSeesLossPopupWhenTriesRunOut() throws Exception {
		// play(MAX_MOVES - 1) uses all but one try, so the guesser's "last" is the move that runs
		// the game out.
		play(GameServer.MAX_MOVES - 1);
		say(guesser, "last");
		open(describer);
		Stand.waitUntil(() -> popupText() != null);
		assertEquals("You Lost the game and deducted -10 points", popupText());
	}

	// ---------------------------------------------------------------- job 14: guesser

	@Test
	public void guesserGuessesInTurnAndWinsWithTheWord() throws Exception {
		View root = open(guesser).getView();
		assertEquals("You(Gus) are playing with Dee", text(root, R.id.txt_playingname));
		assertEquals("25", text(root, R.id.txt_no_of_tries));
		// The guess is sent through the screen itself, and the try counter falling to 24 shows the
		// server accepted it.
		guess(root, "fruit");
		Stand.waitUntil(() -> "24".equals(text(root, R.id.txt_no_of_tries)));
		assertEquals("[fruit]", messages().toString());

		// The guesser may only send again after the describer answers, so the No has to be on the
		// list before the next guess.
		say(describer, "No");
		Stand.waitUntil(() -> Stand.texts(root.findViewById(R.id.lst)).contains("No"));
		guess(root, word);
		Stand.waitUntil(() -> popupText() != null);
		assertEquals("I GUESSED THIS WORD " + word.toUpperCase() + " IN 2 ATTEMPTS AND EARNED 10 POINTS.", popupText());
		// The server's chat reply marks the game with wordMatch "yes" once the word has been
		// guessed.
		assertEquals("yes", chat(guesser).getString("wordMatch"));
		// the device's coins become the server's new total
		Dao db = new Dao(root.getContext());
		db.open();
		assertEquals(GameServer.START_POINTS + 10, db.getCoinsCount());
		db.close();
	}

	@Test
	public void guesserTakesXrayVisionThenQuits() throws Exception {
		GuesserFragment g = open(guesser);
		g.getView().findViewById(R.id.btn_xray).performClick();
		Stand.waitUntil(() -> "X-ray vision is on.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", status(guesser).getString("xrayVision"));
		String seen = letters(g);
		// Each letter of the word becomes a class of that letter or _ (for example CAT gives
		// [C_][A_][T_]), so every cell is either its own letter or hidden; the second test
		// requires at least one letter to show.
		assertTrue(seen, seen.matches(word.toUpperCase().replaceAll(".", "[$0_]")) && !seen.matches("_+"));

		confirmQuit(main(g));
		assertEquals("1", chat(describer).getString("isQuit"));
	}

	@Test
	public void xrayLetterOfShortWordStaysWhenScreenReopens() throws Exception {
		// Each startGame() call replaces word, so the loop ends as soon as the game's word has at
		// most five letters.
		while (word.length() > 5) {
			startGame(); // the stand-in deals its words in turn
		}
		GuesserFragment g = open(guesser);
		g.getView().findViewById(R.id.btn_xray).performClick();
		Stand.waitUntil(() -> "X-ray vision is on.".equals(ShadowToast.getTextOfLatestToast()));
		String seen = letters(g);
		// Exactly one letter shows, with hidden cells on either side.
		assertTrue(seen, seen.matches("_*[A-Z]_*"));
		// A fresh login and a new screen must show that letter in the same cell.
		assertEquals(seen, letters(open(Stand.login(guesser))));
	}

	@Test
	public void guesserOutOfTriesExtendsTheGameForFiftyPoints() throws Exception {
		play(GameServer.MAX_MOVES - 1);
		GuesserFragment g = open(guesser);
		MainActivity a = main(g);
		View root = g.getView();
		// After MAX_MOVES - 1 rounds, one try is left.
		assertEquals("1", text(root, R.id.txt_no_of_tries));
		guess(root, "last");
		Stand.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_description) != null);
		Dialog lost = ShadowDialog.getLatestDialog();
		assertEquals("YOU CAN CONTINUE THE CURRENT GAME WITH 25 MORE TRIES FOR THAT 50 POINTS WILL BE DEDUCTED FROM"
				+ " YOUR ACCOUNT CLICK OK TO CONTINUE.", text(lost.findViewById(android.R.id.content), R.id.txt_description));
		// Accepting the offer must bring back a new guesser screen with 25 tries, which is why all
		// three conditions are awaited together.
		lost.findViewById(R.id.btn_ok).performClick();
		Stand.waitUntil(() -> "You have 25 more tries.".equals(ShadowToast.getTextOfLatestToast())
				&& shown(a) instanceof GuesserFragment && shown(a).getView() != null
				&& "25".equals(text(shown(a).getView(), R.id.txt_no_of_tries)));
		// The allowance grows from 25 to 50, 25 more tries.
		assertEquals("50", chat(guesser).getString("maxAllowed"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void turnRules() throws Exception {
		// Before the guesser has sent anything, the describer's No is refused on the spot.
		open(describer).getView().findViewById(R.id.btn_no).performClick();
		refused("You can not send message until Guesser not sent");

		View g = open(guesser).getView();
		guess(g, "fruit");
		Stand.waitUntil(() -> "24".equals(text(g, R.id.txt_no_of_tries)));
		// A second guess before the describer has answered the first is refused.
		guess(g, "pear");
		refused("You can not send message until Describer not send.");

		// A new login and screen let the describer answer; after Related, a further answer is
		// refused until the guesser sends again.
		View d = open(Stand.login(describer)).getView();
		d.findViewById(R.id.btn_related).performClick();
		Stand.waitUntil(() -> Stand.texts(d.findViewById(R.id.lst_describer)).contains("Related"));
		d.findViewById(R.id.btn_yes).performClick();
		refused("You can not send message until Guesser not sent");
		// Only the accepted moves reach the server.
		assertEquals("[fruit, Related]", messages().toString());
	}

	@Test
	public void emptyGuessSendsNothingAndBadWordShowsServersWord() throws Exception {
		View root = open(guesser).getView();
		// A blank guess must show no toast; shownToastCount of 1 later proves only the bad-word
		// toast appeared.
		guess(root, "   ");
		guess(root, "you damn thing");
		Stand.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The word named in the toast comes from the server's reply.
		assertEquals("There is some bad words.Please remove the following..damn", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("[]", messages().toString());
	}

	@Test
	public void xrayRefusedWithTooFewCoins() throws Exception {
		// Only the local user object drops to 20 coins, and that alone makes the screen open the
		// buy screen instead of turning X-ray on.
		guesser.setUserpoints("20");
		GuesserFragment g = open(guesser);
		MainActivity a = main(g);
		g.getView().findViewById(R.id.btn_xray).performClick();
		Stand.waitUntil(() -> shown(a) instanceof AddMoreCoins);
		// Status still reports xrayVision "0", so the X-ray was never turned on.
		assertEquals("0", status(guesser).getString("xrayVision"));
	}

	@Test
	public void extensionRefusedBelowFiftyCoins() throws Exception {
		play(GameServer.MAX_MOVES - 1);
		// 40 coins is below the 50 the extension costs, so OK leads to the buy screen and
		// maxAllowed stays 25.
		guesser.setUserpoints("40");
		GuesserFragment g = open(guesser);
		MainActivity a = main(g);
		guess(g.getView(), "last");
		Stand.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Stand.waitUntil(() -> shown(a) instanceof AddMoreCoins);
		assertEquals("25", chat(guesser).getString("maxAllowed"));
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the main screen for the user as the login screens do; waits for the game screen's chat and word. */
	@SuppressWarnings("unchecked")
	private <T extends BaseFragments> T open(UserInfoModel user) {
		// The wait needs the name line and at least one word cell, because the describer and
		// guesser screens fill these from separate server replies; the unchecked cast to T throws
		// at the caller if the wrong fragment type is expected.
		MainActivity a = Stand.main(user);
		Stand.waitUntil(() -> {
			Fragment f = shown(a);
			View v = f instanceof DescriberFragment || f instanceof GuesserFragment ? f.getView() : null;
			return v != null && text(v, R.id.txt_playingname).startsWith("You(")
					&& ((ViewGroup) v.findViewById(f instanceof DescriberFragment
							? R.id.describer_word_parent : R.id.linear_txt)).getChildCount() > 0;
		});
		return (T) shown(a);
	}

	private static MainActivity main(Fragment f) {
		return (MainActivity) f.getActivity();
	}

	private static Fragment shown(MainActivity a) {
		// frame_layout holds whichever screen MainActivity currently shows.
		return a.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void guess(View guesserScreen, String text) {
		((EditText) guesserScreen.findViewById(R.id.edt_sendmsg)).setText(text);
		guesserScreen.findViewById(R.id.btn_send).performClick();
	}

	/** Taps quit and confirms: the toast and the player list follow. */
	private static void confirmQuit(MainActivity a) {
		shown(a).getView().findViewById(R.id.btnquitGame).performClick();
		// The quit button opens a confirmation, and only its positive button sends the quit.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stand.waitUntil(() -> shown(a) instanceof GameUserList);
		assertEquals("You have quit the game.", ShadowToast.getTextOfLatestToast());
	}

	/** The guesser's word cells: each letter shown, or _ for a hidden one. */
	private static String letters(GuesserFragment g) {
		ViewGroup cells = (ViewGroup) g.getView().findViewById(R.id.linear_txt);
		String seen = "";
		for (int i = 0; i < cells.getChildCount(); i++) {
			// Each cell is a ViewGroup whose first child shows the letter, so a word with only its
			// second letter shown reads as _A__.
			CharSequence letter = ((TextView) ((ViewGroup) cells.getChildAt(i)).getChildAt(0)).getText();
			seen += letter.length() == 0 ? "_" : letter;
		}
		return seen;
	}

	/** Taps the button (and confirms a quit) while the server is down: the toast tells of the failure. */
	private static void fails(View screen, int button, String toast) {
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		// Quit asks for confirmation before it calls the server, so that dialog must be confirmed
		// for the failure toast to appear.
		if (button == R.id.btnquitGame) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Stand.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The toast tells the rule, and no "sending..." dialog shows. */
	private static void refused(String toast) {
		// This reads the latest toast with no wait, so the refusal has to be shown during the tap
		// itself.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String popupText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The value is null while no win or loss popup is showing, which keeps waitUntil polling.
		View t = d == null || !d.isShowing() ? null : d.findViewById(R.id.txt_wintxt);
		return t == null ? null : ((TextView) t).getText().toString();
	}

	private JSONObject status(UserInfoModel u) throws Exception {
		return Stand.call(Constant.GAME_STATUS_FOR_CURRENT_USER, new JSONObject().put("userId", u.getUserId()));
	}

	private JSONObject chat(UserInfoModel u) throws Exception {
		return Stand.call(Constant.GET_CHAT_LIST, new JSONObject().put("gameId", gameId).put("userId", u.getUserId()));
	}

	/** The messages the server holds for the game. */
	private List<String> messages() throws Exception {
		JSONArray rows = chat(describer).getJSONArray("chatListing");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			out.add(rows.getJSONObject(i).getString("message"));
		}
		return out;
	}

	/** The other player's move, as that player's app sends it. */
	private void say(UserInfoModel u, String message) throws Exception {
		// Every move carries moveCount "0", points "100" and the describer as owner, and the
		// server must answer status "200".
		assertEquals("200", Stand.call(Constant.CONVERSATION_API, new JSONObject().put("gameId", gameId)
				.put("userId", u.getUserId()).put("ownerId", describer.getUserId()).put("message", message)
				.put("moveCount", "0").put("points", "100")).getString("status"));
	}

	/** Wrong guesses, each answered "No". */
	private void play(int moves) throws Exception {
		for (int i = 0; i < moves; i++) {
			// The guesses differ (guess0, guess1 and so on), and each is answered No, so every
			// round uses up one try.
			say(guesser, "guess" + i);
			say(describer, "No");
		}
	}
}
