/*
 * Handles each push that GcmBroadcastReceiver forwards, on the IntentService worker thread. For
 * ordinary messages the code extra decides how a new InivitationModel is filled. Codes 1001, 1003
 * and 1004 hand the model to GameApplication, whose setter stores it and notifies observers with
 * an event name. Code 1002 instead copies game id, owner id and user type into
 * Constant.userinfoModel. Each of the four codes then posts a system notification through
 * generateNotification, and completing the wakeful intent at the end releases the receiver's wake
 * lock.
 */
package com.renmelix.wordguess;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmelix.wordguess.Model.InivitationModel;
import com.renmelix.wordguess.Utilities.Constant;

public class GcmIntentService extends IntentService {

    private NotificationManager notificationManager;
    GameApplication gApp;
    InivitationModel model;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cast throws ClassCastException unless the application object is a GameApplication.
        gApp = (GameApplication) getApplication();
        // A new model per intent, so an object an observer fetched for an earlier push is not
        // changed by this one.
        model = new InivitationModel();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(GcmIntentService.this);

        // getMessageType sorts the intent into send error, deleted messages or a normal message;
        // only the last carries game data.
        String messageType = gcm.getMessageType(intent);
        // Intents with no extras skip all handling but still reach completeWakefulIntent below.
        if (extras != null && !extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Toast.makeText(getApplicationContext(), "Some Error", Toast.LENGTH_LONG).show();

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Toast.makeText(getApplicationContext(), "Some Error 2", Toast.LENGTH_LONG)
                        .show();
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.e("Notification MEssage", extras.toString()
                        + extras.getString("name"));
                if (extras != null) {
                    Log.e("Data", "" + extras.toString());
                    // The code extra picks the branch; a code that is none of the four is only
                    // logged and raises no notification.
                    if (extras.getString("code").equals("1001")) {// 1001 => invitation
                        model.setGameId(extras.getString("gameId"));
                        model.setNotificationCode(extras.getString("code"));
                        model.setUserName(extras.getString("name"));
                        model.setUserType(extras.getString("userType"));
                        String ownerid = extras.getString("ownerId");
                        model.setOwnerid(ownerid);
                        // The model is stored before the notification is built, so observers
                        // handling INVITATIONDATA can read it back through getInvitationForUser.
                        gApp.setInvitationForUser(model);
                        generateNotification(model);
                    } else if (extras.getString("code").equals("1003")) {// 1003 => invitation declined
                        String username = extras.getString("name");
                        String msg = extras.getString("message");
                        String ownerid = extras.getString("ownerId");
                        model.setNotificationCode(extras.getString("code"));
                        model.setUserName(username);
                        model.setUserType(extras.getString("userType"));
                        model.setMsg(msg);
                        model.setOwnerid(ownerid);
                        // Observers get CANCELGAMEREQUEST and read this model through
                        // getCancelGameReq.
                        gApp.setCancelGameRequest(model);
                        generateNotification(model);
                    } else if (extras.getString("code").equals("1002")) {// 1002 => invitation accepted
                        String gameid = extras.getString("gameId");
                        String ownerid = extras.getString("ownerId");
                        String username = extras.getString("name");
                        String usertype = extras.getString("userType");
                        model.setGameId(gameid);
                        model.setNotificationCode(extras.getString("code"));
                        model.setUserName(username);
                        model.setUserType(usertype);
                        model.setOwnerid(ownerid);
                        model.setMsg("Accept");
                        // This branch notifies no observer; it records the accepted game in the
                        // shared logged-in user model, when LoginTask has set one.
                        if (Constant.userinfoModel != null) {
                            Constant.userinfoModel.setGameid(gameid);
                            Constant.userinfoModel.setOwenerid(ownerid);
                            Constant.userinfoModel.setUserType(usertype);
                        }
                        generateNotification(model);
                    } else if (extras.getString("code").equals("1004")) {// 1004 => game won or lost
                        String gameid = extras.getString("gameId");
                        String msg = extras.getString("message");
                        model.setGameId(gameid);
                        model.setMsg(msg);
                        model.setNotificationCode(extras.getString("code"));
                        model.setUserName(extras.getString("name"));
                        // Observers get GAMEWINSTATUS and read this model through getWinstatus.
                        gApp.setWinStatus(model);

                        generateNotification(model);

                    }

                }
            }
        }
        // Releases the wake lock that startWakefulService took in GcmBroadcastReceiver; it runs
        // after the branches above.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Chooses title and tap target by notification code: 1001, 1002 and 1004 open SplashActivity,
     * 1003 has no tap target, and an unknown code leaves an empty title.
     */
    private void generateNotification(InivitationModel invitation) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pIntent = null;
        String msg = "";
        // another user invites to play a game
        if (invitation.getNotificationCode().equals("1001")) {
            // Request code 0 and flags 0 on an intent for the same activity mean a matching
            // PendingIntent is reused if one already exists.
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    SplashActivity.class), 0);

            msg = invitation.getUserName() + " invite you to play Secret word";

        } else if (invitation.getNotificationCode().equals("1003")) {// request declined
            pIntent = null;

            msg = invitation.getUserName()
                    + " decline your request to play secret word game.";

        } else if (invitation.getNotificationCode().equals("1002")) {// request accepted
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    SplashActivity.class), 0);
            msg = invitation.getUserName() + " ready to play secret word game.";
        } else if (invitation.getNotificationCode().equals("1004")) {
            pIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    SplashActivity.class), 0);
            // For 1004 the title is only the name extra; the message stored in the model is not
            // shown.
            msg = invitation.getUserName();
        }
        Uri sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(msg).setSmallIcon(R.drawable.logo)
                .setContentIntent(pIntent);
        // The vibration pattern alternates off and on durations in milliseconds: wait 1000,
        // vibrate 1000, wait 1000, vibrate 1000, wait 1000.
        builder.setAutoCancel(true).setVibrate(
                new long[]{1000, 1000, 1000, 1000, 1000}).setSound(sound);
        // Every notification uses id 0, so a newer push replaces the one still showing.
        notificationManager.notify(0, builder.build());
    }
}
