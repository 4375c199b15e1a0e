/*
 * Seeds a local community server for the tests through plain HTTP calls. start launches the
 * server, registers one fixed account and returns a run-unique word. upload builds a card as JSON
 * and posts it with that account's login, and get fetches any page. Tests add the returned word to
 * card and tag names so their data does not collide with that of other tests on the same server.
 * Every request goes through read, which returns the body as text whether the status is a success
 * or an error.
 */
package au.net.obnomex.pokemaker.pokemunity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import community.CommunityServer;

/**
 * Seeds the community replacement the way the app does: an account made on its account page,
 * then cards posted to uploadCard.php (meta, thumb, login as URL-encoded JSON).
 */
final class CommunityUploads {

	static final String USER = "tester";
	static final String PASS = "secret";
	/**
	 * A counter appended to the start word, so two starts in one run differ even when their
	 * nanoTime remainders match.
	 */
	private static final AtomicInteger RUN = new AtomicInteger();

	private CommunityUploads() {
	}

	/** Starts the server, makes the test account, and returns a word no other test uses. */
	static String start() throws Exception {
		CommunityServer.start();
		// The reply is not checked, so registering the same account again on a later start does no
		// harm: any error body is just discarded.
		post("https://www.cardcommunity.example/?q=user/register", "name=" + USER + "&pass=" + PASS);
		// The word is "u", then nanoTime mod 100000, then the counter; for example, a remainder of
		// 4321 on the third call gives "u43213".
		return "u" + System.nanoTime() % 100000 + RUN.incrementAndGet();
	}

	/** Uploads a Fire card with one attack (damage 30, weight 10); returns the server's reply. */
	@SuppressWarnings("unchecked")
	static String upload(String name, String attack, String... tags) throws Exception {
		// This relative path resolves against the working directory, so the tests must run from
		// the directory that holds src.
		String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		JSONObject stage = new JSONObject();
		stage.put("stage", "Stage 1");
		stage.put("type", "Normal");
		stage.put("element", "Fire");
		stage.put("style", "Gym");
		stage.put("country", "American");
		JSONObject att = new JSONObject();
		att.put("name", attack);
		att.put("descr", "Hits hard.");
		att.put("damage", "30");
		att.put("energy", "Fire|Colorless");
		att.put("weight", "10");
		JSONArray attacks = new JSONArray();
		attacks.add(att);
		JSONArray tagList = new JSONArray();
		for (String t : tags) {
			tagList.add(t);
		}
		JSONObject transform = new JSONObject();
		// Scale entries a and d at 1, with b, c, tx and ty at 0, form an identity transform.
		for (String k : new String[] {"a", "d"}) transform.put(k, 1.0);
		for (String k : new String[] {"b", "c", "tx", "ty"}) transform.put(k, 0.0);
		JSONObject meta = new JSONObject();
		meta.put("name", name);
		meta.put("hp", "70");
		meta.put("retreat", "Colorless");
		meta.put("pokeStage", stage);
		meta.put("attacks", attacks);
		meta.put("tags", tagList);
		meta.put("picture", png);
		meta.put("pictureTransform", transform);
		JSONObject thumb = new JSONObject();
		thumb.put("thumb", png);
		JSONObject login = new JSONObject();
		login.put("user", USER);
		login.put("pass", PASS);
		// Each form field holds its JSON object text, URL-encoded twice by twice.
		return post("https://www.cardcommunity.example/uploadCard.php",
				"meta=" + twice(meta) + "&thumb=" + twice(thumb) + "&login=" + twice(login));
	}

	private static String twice(JSONObject o) throws Exception {
		// Double encoding: decoding the form once leaves the once-encoded JSON as the field value.
		// For example, a space becomes "+" and then "%2B".
		return URLEncoder.encode(URLEncoder.encode(o.toJSONString(), "UTF-8"), "UTF-8");
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return read(c);
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		// For statuses of 400 and above, HttpURLConnection gives the body only through the error
		// stream, and getInputStream throws, so the branch keeps error replies readable.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		in.close();
		return body.toString("UTF-8");
	}
}
