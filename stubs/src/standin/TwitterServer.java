/*
 * Stand-in for Twitter's API at https://api.twitter.com, as signpost 1.2.1.2 and twitter4j 4.0.7
 * call it for Twitter login, account linking and tweeting. It is not Twitter: a plain HTTPS server
 * with in-memory state. OAuth signatures are not checked, but only tokens it issued are accepted.
 *   POST oauth/request_token, GET oauth/authorize (signs in ?screen_name=, else the twitter.user
 *   property, default "player", and redirects to the callback with a verifier), POST
 *   oauth/access_token (token "<userId>-..."), GET 1.1/users/show.json, POST
 *   1.1/statuses/update.json and 1.1/statuses/update_with_media.json (multipart media[]), and the
 *   profile image. Received statuses are listed by tweets().
 * The app reaches it through settings: -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=stubs/twitter-standin.jks (that store also holds this server's key).
 * It listens on 127.0.0.1, port 443 unless -Dtwitter.port says otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All requests go through the synchronized handle, which parses the query, the OAuth Authorization
 * header and any form or multipart body, then dispatches on the path. Accounts, tokens and tweets
 * live in static maps, so every instance shares them and start clears them. A request token
 * becomes an access token only after authorize has set its verifier, and the API calls need that
 * access token.
 */
public class TwitterServer {

	/** A status the stand-in received; mediaSize is -1 when no media came with it. */
	public static class Tweet {
		public final long userId;
		public final String screenName, text;
		public final int mediaSize;

		Tweet(Account a, String text, int mediaSize) {
			userId = a.id;
			screenName = a.name;
			this.text = text;
			this.mediaSize = mediaSize;
		}
	}

	static class Account {
		final long id;
		final String name;

		Account(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Token {
		String secret, callback, verifier;
		Account account;
	}

	private static final Map<String, Account> accounts = new HashMap<>();
	private static final Map<String, Token> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
	private static final List<Tweet> tweets = new ArrayList<>();
	private static final SecureRandom random = new SecureRandom();
	private static String imageBase;
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private TwitterServer(int port) throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore", "stubs/twitter-standin.jks");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				send(x, 500, "text/plain", String.valueOf(e));
			}
		});
		server.setExecutor(pool);
		imageBase = "https://api.twitter.com" + (port == 443 ? "" : ":" + port) + "/profile_images/";
	}

	/** Starts a stand-in with fresh state on 127.0.0.1:port. */
	public static synchronized TwitterServer start(int port) throws Exception {
		accounts.clear();
		requestTokens.clear();
		accessTokens.clear();
		tweets.clear();
		TwitterServer s = new TwitterServer(port);
		s.server.start();
		return s;
	}

	/** Starts it on the port set by the twitter.port property (443 by default). */
	public static TwitterServer start() throws Exception {
		return start(Integer.getInteger("twitter.port", 443));
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static synchronized List<Tweet> tweets() {
		return new ArrayList<>(tweets);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Twitter stand-in on 127.0.0.1:" + Integer.getInteger("twitter.port", 443));
	}

	private static synchronized void handle(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> oauth = new HashMap<>(), params = form(x.getRequestURI().getRawQuery(), new HashMap<>());
		String auth = x.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		while (m.find()) {
			oauth.put(m.group(1), decode(m.group(2)));
		}
		Map<String, byte[]> parts = type.startsWith("multipart/") ? multipart(body, type) : new HashMap<>();
		if (type.startsWith("application/x-www-form-urlencoded")) {
			form(new String(body, StandardCharsets.UTF_8), params);
		}
		if (path.equals("/oauth/request_token")) {
			Token t = new Token();
			t.secret = newId();
			t.callback = oauth.get("oauth_callback");
			String token = newId();
			requestTokens.put(token, t);
			send(x, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + t.secret
					+ "&oauth_callback_confirmed=true");
			return;
		}
		if (path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			Token t = requestTokens.get(token);
			if (t == null || t.callback == null) {
				send(x, 401, "text/plain", "Invalid request token.");
				return;
			}
			String name = params.getOrDefault("screen_name", System.getProperty("twitter.user", "player"));
			// Twitter shows a sign-in page and only signs in existing users, but here authorize
			// signs the name in at once and creates an account on first use, numbered 1000 upward
			// in creation order.
			t.account = accounts.computeIfAbsent(name, n -> new Account(1000L + accounts.size(), n));
			t.verifier = newId();
			x.getResponseHeaders().set("Location", t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token="
					+ token + "&oauth_verifier=" + t.verifier);
			send(x, 302, "text/plain", "");
			return;
		}
		if (path.equals("/oauth/access_token")) {
			Token t = requestTokens.get(oauth.get("oauth_token"));
			if (t == null || t.verifier == null || !t.verifier.equals(oauth.get("oauth_verifier"))) {
				send(x, 401, "text/plain", "Invalid request token or verifier.");
				return;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String token = t.account.id + "-" + newId();
			t.secret = newId();
			accessTokens.put(token, t);
			send(x, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + t.secret
					+ "&user_id=" + t.account.id + "&screen_name=" + URLEncoder.encode(t.account.name, "UTF-8"));
			return;
		}
		if (path.startsWith("/profile_images/")) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 48 * 48; i++) {
				img.setRGB(i % 48, i / 48, path.hashCode());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(x, 200, "image/png", png.toByteArray());
			return;
		}
		Token t = accessTokens.get(oauth.get("oauth_token"));
		if (t == null) {
			send(x, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		if (path.equals("/1.1/users/show.json")) {
			Account a = null;
			for (Account b : accounts.values()) {
				if (String.valueOf(b.id).equals(params.get("user_id")) || b.name.equalsIgnoreCase(params.get("screen_name"))) {
					a = b;
				}
			}
			if (a == null) {
				send(x, 404, "application/json", "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
			} else {
				send(x, 200, "application/json", user(a));
			}
			return;
		}
		if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
			byte[] media = parts.get("media[]");
			String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : params.get("status");
			if (text == null || path.contains("media") && media == null) {
				send(x, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter.\"}]}");
				return;
			}
			tweets.add(new Tweet(t.account, text, media == null ? -1 : media.length));
			// Twitter's tweet ids are large generated numbers, but here the id is the tweet's
			// position in the list since the last start, so the first tweet gets 1.
			send(x, 200, "application/json", "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size() + "\",\"text\":"
					+ quote(text) + ",\"user\":" + user(t.account) + "}");
			return;
		}
		send(x, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
	}

	private static String user(Account a) {
		String img = quote(imageBase + a.id + "_normal.png");
		return "{\"id\":" + a.id + ",\"id_str\":\"" + a.id + "\",\"name\":" + quote(a.name) + ",\"screen_name\":"
				+ quote(a.name) + ",\"profile_image_url\":" + img + ",\"profile_image_url_https\":" + img + "}";
	}

	private static Map<String, byte[]> multipart(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<>();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String p : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int head = p.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(p);
			if (head > 0 && m.find() && m.start() < head) {
				parts.put(m.group(1), p.substring(head + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static Map<String, String> form(String s, Map<String, String> into) {
		for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = p.indexOf('=');
			into.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return into;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c < ' ' || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	private static String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}
