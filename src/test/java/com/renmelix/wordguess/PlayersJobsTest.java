/*
 * Robolectric tests for the list of players in MainActivity: listing and searching, inviting with
 * a role choice, answering an invitation, and the GCM pushes these actions send. row and button
 * read the list straight from the ListView adapter by player name and return null while a row is
 * absent, so Stand.waitUntil can poll until a label such as INVITE, PENDING or CONFIRM appears.
 * deliver takes the last push the GameServer recorded for a user, replays it as the GCM broadcast,
 * runs the GcmIntentService the receiver starts, and returns the notification title, so tests can
 * assert the wording of each push. Several checks also read Constant.userinfoModel, the shared
 * static user the app updates.
 */
package com.renmelix.wordguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelix.wordguess.Model.UserInfoModel;
import com.renmelix.wordguess.StartGameTab.GuesserFragment;
import com.renmelix.wordguess.Utilities.Constant;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** Jobs 7, 9, 10, 11: pushes, the player list, inviting and answering an invitation. */
@RunWith(RobolectricTestRunner.class)
public class PlayersJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		Stand.closeAll();
	}

	/** The action button (INVITE, PENDING, CONFIRM) of the listed player with this name, or null. */
	private static TextView row(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// Each row is built with a null convertView, so every call inflates a fresh view from the
		// adapter's current data. The loop returns the first row whose name matches, and null if
		// the list is not shown yet, has no adapter, or has no such name.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			if (((TextView) v.findViewById(R.id.txt_name)).getText().toString().equals(name)) {
				return (TextView) v.findViewById(R.id.btn_action);
			}
		}
		return null;
	}

	private static String button(MainActivity main, String name) {
		TextView b = row(main, name);
		return b == null ? null : b.getText().toString();
	}

	/** Delivers the game server's latest push to this user as GCM does: a broadcast to the receiver. */
	private String deliver(GameServer server, UserInfoModel to) throws Exception {
		JSONObject push = null;
		// Keeps the last matching push rather than the first, so an earlier push to the same user
		// is skipped. If no push matches, push stays null and push.keys() below throws a
		// NullPointerException.
		for (JSONObject p : server.pushes()) {
			if (p.getString("to").equals(to.getUserId())) {
				push = p;
			}
		}
		// The action and category are the ones a GCM broadcast carries, so the app's receiver
		// picks the intent up.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.renmelix.wordguess");
		for (Iterator<String> keys = push.keys(); keys.hasNext();) {
			String key = keys.next();
			// to and deviceToken address the push and are not payload; every other field becomes a
			// string extra, as GCM delivers data.
			if (!key.equals("to") && !key.equals("deviceToken")) {
				intent.putExtra(key, push.getString(key));
			}
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications first means the size() == 1 wait counts only this push, and
		// getNotification(0) reads its notification.
		nm.cancelAll();
		app.sendBroadcast(intent);
		Stand.waitUntil(() -> true);
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver starts GcmIntentService", started);
		// Robolectric records a started service without running it, so the test builds
		// GcmIntentService from the recorded intent and runs one start command by hand.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		Stand.waitUntil(() -> shadowOf(nm).size() == 1);
		// the service hands back the wake lock the receiver took
		Stand.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void job7LaunchStoresRegistrationIdAndInvitationPushTurnsRowToConfirm() throws Exception {
		// Launching the login screen stores a GCM registration id in the RegistrationId
		// preferences; the wait lasts until it is non-empty.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Stand.waitUntil(() -> !app.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE)
				.getString("registration_id", "").isEmpty());

		GameServer server = Stand.servers();
		UserInfoModel ann = Stand.account("PushAnn"), bob = Stand.account("PushBob");
		MainActivity main = Stand.main(bob);
		// Waiting for INVITE first shows that the CONFIRM seen later comes from the delivered push
		// and not from the list's first load.
		Stand.waitUntil(() -> "INVITE".equals(button(main, "PushAnn")));
		String gameId = Stand.invite(ann, bob);
		assertEquals("PushAnn invite you to play Secret word", deliver(server, bob));
		Stand.waitUntil(() -> "CONFIRM".equals(button(main, "PushAnn")));
		assertEquals(gameId, Constant.userinfoModel.getGameid());
	}

	@Test
	public void pushesForAcceptDeclineAndResult() throws Exception {
		GameServer server = Stand.servers();
		UserInfoModel owner = Stand.account("PushOwner"), dee = Stand.account("PushDee"),
				acc = Stand.account("PushAcc");
		// The invitation exists before the screen opens, so the owner's row starts as PENDING.
		Stand.invite(owner, dee);
		MainActivity main = Stand.main(owner);
		Stand.waitUntil(() -> "PENDING".equals(button(main, "PushDee")));
		Stand.answer(dee, "decline");
		// The decline push carries the decliner's name, and the row returns to INVITE, so the
		// owner can invite that player again.
		assertEquals("PushDee decline your request to play secret word game.", deliver(server, owner));
		Stand.waitUntil(() -> "INVITE".equals(button(main, "PushDee")));

		String gameId = Stand.invite(owner, acc);
		Stand.answer(acc, "accept");
		assertEquals("PushAcc ready to play secret word game.", deliver(server, owner));
		assertEquals(gameId, Constant.userinfoModel.getGameid());

		String word = new JSONObject(Stand.call(Constant.GET_SECRET_WORD, new JSONObject().put("gameId", gameId))
				.getString("wordDetail")).getString("word");
		// The guesser sends the exact secret word as a message with moveCount 0. The resulting
		// push to the owner is titled with just the guesser's name.
		Stand.call(Constant.CONVERSATION_API, new JSONObject().put("gameId", gameId)
				.put("userId", acc.getUserId()).put("ownerId", owner.getUserId()).put("message", word)
				.put("moveCount", "0"));
		assertEquals("PushAcc", deliver(server, owner));
	}

	@Test
	public void job9ListsPlayersAndSearchesFromThreeLetters() throws Exception {
		UserInfoModel me = Stand.account("Lister");
		Stand.account("Quokkaone");
		Stand.account("Quokkatwo");
		MainActivity main = Stand.main(me);
		Stand.waitUntil(() -> row(main, "Quokkaone") != null && row(main, "Quokkatwo") != null);
		ListView list = (ListView) main.findViewById(R.id.listView);
		int all = list.getAdapter().getCount();
		// More than two rows means the list holds other players besides the two Quokka accounts,
		// so the narrowing to 2 below is a real filter.
		assertTrue(all > 2);
		((TextView) main.findViewById(R.id.edt_search)).setText("Quo");
		// Three letters typed are enough for the list to narrow to exactly the two names that
		// start with Quo.
		Stand.waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("INVITE", button(main, "Quokkatwo"));
	}

	@Test
	public void job10InviteChoosesRoleFirstThenRowTurnsPending() throws Exception {
		GameServer server = Stand.servers();
		UserInfoModel me = Stand.account("Inviter"), other = Stand.account("Invitee");
		// The user type is "0" before any invitation; choosing the role in the dialog's positive
		// button makes it "1", and the push sent to the invitee names the role as Describer.
		assertEquals("0", me.getUserType());
		MainActivity main = Stand.main(me);
		Stand.waitUntil(() -> "INVITE".equals(button(main, "Invitee")));
		row(main, "Invitee").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose your Role?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stand.waitUntil(() -> "PENDING".equals(button(main, "Invitee")));
		assertEquals("1", Constant.userinfoModel.getUserType());
		JSONObject push = server.pushes().get(server.pushes().size() - 1);
		assertEquals(other.getUserId(), push.getString("to"));
		assertEquals("Describer", push.getString("userType"));
		assertEquals("Invitation sent to Invitee.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job11AcceptOpensGuesserScreen() throws Exception {
		UserInfoModel owner = Stand.account("Asker"), me = Stand.account("Accepter");
		Stand.invite(owner, me);
		MainActivity main = Stand.main(me);
		// The invitee's row reads CONFIRM. Its positive button is titled Accept?; it opens the
		// guesser screen, and the server then reports Active Game for this user.
		Stand.waitUntil(() -> "CONFIRM".equals(button(main, "Asker")));
		row(main, "Asker").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Accept?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stand.waitUntil(() -> main.getSupportFragmentManager()
				.findFragmentById(R.id.frame_layout) instanceof GuesserFragment);
		assertEquals("Active Game", Stand.call(Constant.GAME_STATUS_FOR_CURRENT_USER,
				new JSONObject().put("userId", me.getUserId())).getString("gameStatus"));
	}

	@Test
	public void declineResetsRowToInvite() throws Exception {
		UserInfoModel owner = Stand.account("Asker2"), me = Stand.account("Decliner");
		Stand.invite(owner, me);
		MainActivity main = Stand.main(me);
		Stand.waitUntil(() -> "CONFIRM".equals(button(main, "Asker2")));
		row(main, "Asker2").performClick();
		// The negative button declines: the row goes back to INVITE and the server reports New
		// game for this user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Stand.waitUntil(() -> "INVITE".equals(button(main, "Asker2")));
		assertEquals("New game", Stand.call(Constant.GAME_STATUS_FOR_CURRENT_USER,
				new JSONObject().put("userId", me.getUserId())).getString("gameStatus"));
	}
}
