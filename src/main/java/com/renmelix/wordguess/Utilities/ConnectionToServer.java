package com.renmelix.wordguess.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts requests to the game server and hands back the reply body as text. Both calls block, so
 * run them off the UI thread.
 */
public class ConnectionToServer {

	/**
	 * Form field of a multipart request that carries the picture.
	 */
	private static final String IMAGE_PART = "image";

	/**
	 * Posts the pairs as a url-encoded form. Returns the body, or null when the reply has none.
	 */
	public static String uploadData(List<NameValuePair> nvp, String url) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
		return execute(post);
	}

	/**
	 * Posts data under the field "data" and, when image is not null, the picture as a file part
	 * named name + ".jpg". Returns the body, or null when the reply has none.
	 */
	public static String executeHttpPostImage(String url, byte[] image, JSONObject data, String name)
			throws Exception {
		HttpPost post = new HttpPost(url);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("data", new StringBody(data.toString(), Charset.forName(HTTP.UTF_8)));
		if (image != null) {
			entity.addPart(IMAGE_PART, new ImageBody(image, name + ".jpg"));
		}
		post.setEntity(entity);
		return execute(post);
	}

	private static String execute(HttpPost post) throws IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			return entity != null ? EntityUtils.toString(entity, HTTP.UTF_8) : null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * A file part holding the picture bytes; httpmime 4.0.1 has no byte array part. Its length is
	 * known, so the request is not sent chunked, and it can be written again on a retry.
	 */
	private static class ImageBody extends InputStreamBody {

		private final byte[] image;

		ImageBody(byte[] image, String filename) {
			super(new ByteArrayInputStream(image), "image/jpeg", filename);
			this.image = image;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(image);
		}

		@Override
		public long getContentLength() {
			return image.length;
		}
	}
}
