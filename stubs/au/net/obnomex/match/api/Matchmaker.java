package au.net.obnomex.match.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the maker's match client library, which can't be had: joins, starts and leaves
 * matches of one game at the match server whose base URL is in the system property
 * au.net.obnomex.match.url (the app sets it). Requests are plain HTTP with JSON bodies:
 * join, start, send, leave (POST) and poll (GET, held by the server until something arrives).
 */
public class Matchmaker {

	public static final String URL_PROPERTY = "au.net.obnomex.match.url";

	private final String mPlayerId;
	private final String mGameId;
	private final String mApiKey;
	private final MatchmakerClient mClient;

	public Matchmaker(String playerId, String gameId, String apiKey, MatchmakerClient client) {
		mPlayerId = playerId;
		mGameId = gameId;
		mApiKey = apiKey;
		mClient = client;
	}

	/**
	 * Joins an open match of this game with room for maxPlayers, or opens one when there is none
	 * and createIfNone is set. Blocks for the request; returns null when the server can't be
	 * reached or has no match to give.
	 */
	@SuppressWarnings("unchecked")
	public Match autoJoinMatch(int maxPlayers, boolean createIfNone) {
		JSONObject request = new JSONObject();
		request.put("game", mGameId);
		request.put("apiKey", mApiKey);
		request.put("player", mPlayerId);
		request.put("maxPlayers", maxPlayers);
		request.put("create", createIfNone);
		request.put("details", mClient.getPlayerDetails());
		try {
			JSONObject reply = post("join", request);
			if (!"OK".equals(reply.get("status"))) {
				return null;
			}
			Match match = new Match((String) reply.get("match"), mPlayerId,
					(String) reply.get("server"), mClient);
			match.begin();
			return match;
		} catch (IOException e) {
			return null;
		}
	}

	/** The server closes the match to newcomers. Does not block. */
	public void startMatch(Match match) {
		if (match != null) {
			match.enqueue("start", match.request());
		}
	}

	/** Leaves the match after what was already sent; the others are told. Does not block. */
	public void cancelMatch(Match match) {
		if (match != null) {
			match.leave();
		}
	}

	// HTTP

	static String baseUrl() {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null) {
			throw new IllegalStateException(URL_PROPERTY + " is not set");
		}
		return url.endsWith("/") ? url : url + "/";
	}

	static JSONObject post(String path, JSONObject body) throws IOException {
		return post(path, body.toJSONString());
	}

	static JSONObject post(String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(con);
	}

	static JSONObject get(String path, String... params) throws IOException {
		StringBuilder url = new StringBuilder(baseUrl()).append(path);
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		return read(con);
	}

	private static JSONObject read(HttpURLConnection con) throws IOException {
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("match server answered " + con.getResponseCode());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					bytes.write(buf, 0, n);
				}
			}
			Object parsed = new JSONParser().parse(bytes.toString("UTF-8"));
			if (!(parsed instanceof JSONObject)) {
				throw new IOException("match server sent no JSON object");
			}
			return (JSONObject) parsed;
		} catch (ParseException e) {
			throw new IOException("match server sent bad JSON", e);
		} finally {
			con.disconnect();
		}
	}
}
