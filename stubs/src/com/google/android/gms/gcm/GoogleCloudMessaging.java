// Stand-in for Play Services GCM (com.google.android.gms.gcm.GoogleCloudMessaging): hands out a
// fresh registration id and reads the type of a delivered push from its "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Each call answers a new registration id; no server is reached, so it never fails.
	 */
	public String register(String... senderIds) throws IOException {
		return "standin-" + UUID.randomUUID();
	}

	/**
	 * A push without a "message_type" extra is an ordinary message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
