// Stand-in for the Facebook SDK's Request. The me-request answers the account the session signed
// in; a photo upload is recorded in Request.posts (its message and the picture's size) and
// answered with the new post's id. Callbacks run later on the main thread.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** A photo the stand-in has posted. */
	public static class Post {
		public final String message;
		public final int width, height;

		Post(String message, int width, int height) {
			this.message = message;
			this.width = width;
			this.height = height;
		}
	}

	/** Every photo posted in this run, oldest first. */
	public static final List<Post> posts = new ArrayList<Post>();

	private final Session session;
	private final Bitmap image;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, Bitmap image, Callback callback) {
		this.session = session;
		this.image = image;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, image, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public static void executeBatchAsync(Request... requests) {
		for (final Request request : requests) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Response response = request.upload();
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			});
		}
	}

	private Response upload() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("No open session"));
		}
		if (image == null) {
			return new Response(null, new FacebookRequestError("No picture to upload"));
		}
		JSONObject json = new JSONObject();
		synchronized (posts) {
			posts.add(new Post(parameters.getString("message"), image.getWidth(), image.getHeight()));
			try {
				json.put("id", String.valueOf(posts.size()));
			} catch (JSONException e) {
				// only thrown for numbers that are not finite
				throw new IllegalStateException(e);
			}
		}
		return new Response(new GraphObject(json), null);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(session.user, new Response(session.user, null));
				} else {
					callback.onCompleted(null, new Response(null, new FacebookRequestError("No open session")));
				}
			}
		});
	}
}
