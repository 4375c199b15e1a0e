package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the card community server, which can't be had here. A small working replacement
 * with real storage (in memory, for as long as it runs): the cards it lists, searches and hands
 * out are the ones uploaded to it, and the accounts that may upload are the ones made on its
 * account page.
 *
 * It listens on 127.0.0.1, where stubs/hosts points the names the app uses: port 80 (http,
 * www.cardshare.example, cards.example, www.pokecards.example) and port 443 (https,
 * www.cardcommunity.example, key store stubs/community/cardcommunity.jks, password changeit;
 * another path can be given with -Dcommunity.keystore). Both ports answer every request:
 *
 * GET  /searchTags.php                   {"tags":[tid,...]}: every tag that a card carries
 * GET  /searchTags.php?tids=T            {"cards":{"nids":[..],"changed":[..]},"tags":[related tids]}
 * POST /getTags.php  tids=3,7 or [3, 7]  {"names":[...]} in the order asked
 * GET  /getCards.php?nids=1,2            {"cards":[{"status":"OK","card":{...}},...]}
 * GET  /getRecent.php?offset=N           newest first, PAGE_SIZE cards a page
 * GET  /getTopRated.php?offset=N         highest rating first (then name), PAGE_SIZE a page
 * GET  /search.php?text=Q[&offset=N]     cards whose name holds Q (any case): {"cards":{"nids":[..]}}
 * GET  /getPicture.php?nid=N             the card's picture and transform; counts a download
 * GET  /templates2/{c}-{s}/a{c}-{s}-{element}-{type}-{stage}.png  plain PNG, one colour per element
 * GET  /thumbs/N.png, /tiny/N.png        the thumbnail uploaded with card N
 * POST /uploadCard.php  meta, thumb, login (URL-encoded JSON each)
 *                                        {"status":"OK","nid":N} or ERR_LOGIN, ERR_MISSING_DATA,
 *                                        ERR_UPLOAD_FILE
 * GET  /?q=user/register                 account page: a plain form (name, pass)
 * POST /?q=user/register                 makes the account
 *
 * Offsets count from 1 (0 also means the first card); past the end the answer is
 * {"status":"ERR_OUT_OF_RANGE"}. A card's rating is the number of times it was downloaded, at most
 * 5 (stars).
 *
 * start() is static and idempotent; main() starts it by hand.
 */
public final class CommunityServer {

	public static final int PAGE_SIZE = 10;
	static final String HTTP_HOST = "http://www.cardshare.example";

	private static boolean owned;
	private static final Object LOCK = new Object();

	private static final List<Card> cards = new ArrayList<Card>();
	private static final Map<String, Long> tagIDs = new LinkedHashMap<String, Long>();
	private static final Map<Long, String> tagNames = new HashMap<Long, String>();
	private static final Map<String, String> accounts = new HashMap<String, String>();
	private static long nextNid = 1;
	private static long nextTid = 1;
	private static long lastChanged;

	private CommunityServer() {
	}

	static final class Card {
		long nid;
		long changed;
		JSONObject meta;
		byte[] thumb;
		int downloads;
		List<Long> tids = new ArrayList<Long>();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Community server on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
		new CountDownLatch(1).await();
	}

	/**
	 * Starts both listeners once; later calls return at once. When the ports are taken by a
	 * running copy (from another class loader of the same JVM, or another JVM on this machine),
	 * that copy serves, and the next call tries again to start its own.
	 */
	public static void start() {
		synchronized (LOCK) {
			for (int tries = 0; !owned; tries++) {
				try {
					listen();
				} catch (BindException e) {
					if (answers()) {
						return;
					}
					// a copy that is just starting or stopping gets a few seconds to settle
					if (tries == 20) {
						throw new IllegalStateException("ports 80/443 are taken by something else", e);
					}
					try {
						Thread.sleep(250);
					} catch (InterruptedException stop) {
						throw new IllegalStateException(stop);
					}
				} catch (Exception e) {
					throw new IllegalStateException("community server did not start", e);
				}
			}
		}
	}

	private static void listen() throws Exception {
		SSLContext ssl = sslContext();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		HttpsServer https;
		try {
			https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		} catch (IOException e) {
			http.stop(0);
			throw e;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		owned = true;
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", new Handler());
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "community-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/searchTags.php").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			boolean ok = c.getResponseCode() == 200;
			c.disconnect();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("community.keystore");
		if (path == null) {
			path = "stubs/community/cardcommunity.jks";
			if (!new File(path).exists() && System.getProperty("javax.net.ssl.trustStore") != null) {
				path = System.getProperty("javax.net.ssl.trustStore");
			}
		}
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ===================================================================== requests

	static final class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				Map<String, String> p = params(ex);
				String path = ex.getRequestURI().getPath();
				Object reply;
				synchronized (LOCK) {
					if ("/".equals(path) && "user/register".equals(p.get("q"))) {
						register(ex, p);
						return;
					} else if (path.startsWith("/templates2/") && path.endsWith(".png")) {
						send(ex, 200, "image/png", template(path.substring(path.lastIndexOf('/') + 1)));
						return;
					} else if (path.matches("/(thumbs|tiny)/\\d+\\.png")) {
						Card c = find(Long.parseLong(path.replaceAll("\\D", "")));
						if (c == null) {
							send(ex, 404, "text/plain", "no such card".getBytes(StandardCharsets.UTF_8));
						} else {
							send(ex, 200, "image/png", c.thumb);
						}
						return;
					}
					switch (path) {
					case "/searchTags.php": reply = searchTags(p.get("tids")); break;
					case "/getTags.php": reply = getTags(p.get("tids")); break;
					case "/getCards.php": reply = getCards(p.get("nids")); break;
					case "/getRecent.php": reply = page(recentOrder(), p.get("offset"), true); break;
					case "/getTopRated.php": reply = page(topRatedOrder(), p.get("offset"), true); break;
					case "/search.php": reply = page(search(p.get("text")), p.get("offset"), false); break;
					case "/getPicture.php": reply = picture(p.get("nid")); break;
					case "/uploadCard.php": reply = upload(p); break;
					default:
						send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				send(ex, 200, "application/json; charset=utf-8", String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void decodeForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ===================================================================== lists

	@SuppressWarnings("unchecked")
	private static JSONObject searchTags(String tids) {
		JSONObject reply = new JSONObject();
		JSONArray tags = new JSONArray();
		if (tids == null || tids.trim().isEmpty()) {
			for (Long tid : tagIDs.values()) {
				if (!withTag(tid).isEmpty()) {
					tags.add(tid);
				}
			}
			reply.put("tags", tags);
			return reply;
		}
		List<Long> asked = idList(tids);
		List<Card> found = new ArrayList<Card>();
		for (Card c : recentOrder()) {
			for (Long tid : asked) {
				if (c.tids.contains(tid)) {
					found.add(c);
					break;
				}
			}
		}
		for (Card c : found) {
			for (Long tid : c.tids) {
				if (!asked.contains(tid) && !tags.contains(tid)) {
					tags.add(tid);
				}
			}
		}
		reply.put("cards", nidsAndChanged(found));
		reply.put("tags", tags);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject getTags(String tids) {
		JSONArray names = new JSONArray();
		for (Long tid : idList(tids)) {
			String name = tagNames.get(tid);
			names.add(name == null ? "" : name);
		}
		JSONObject reply = new JSONObject();
		reply.put("names", names);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject getCards(String nids) {
		JSONArray list = new JSONArray();
		for (Long nid : idList(nids)) {
			Card c = find(nid);
			JSONObject entry = new JSONObject();
			if (c == null) {
				entry.put("status", "ERR_NOT_FOUND");
				entry.put("nid", nid);
			} else {
				entry.put("status", "OK");
				entry.put("card", cardJson(c));
			}
			list.add(entry);
		}
		JSONObject reply = new JSONObject();
		reply.put("cards", list);
		return reply;
	}

	private static List<Card> recentOrder() {
		List<Card> list = new ArrayList<Card>(cards);
		list.sort(Comparator.comparingLong((Card c) -> c.nid).reversed());
		return list;
	}

	private static List<Card> topRatedOrder() {
		List<Card> list = new ArrayList<Card>(cards);
		list.sort(Comparator.comparingLong((Card c) -> rating(c)).reversed()
				.thenComparing((Card c) -> name(c))
				.thenComparing(Comparator.comparingLong((Card c) -> c.nid).reversed()));
		return list;
	}

	private static List<Card> search(String text) {
		String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		List<Card> list = new ArrayList<Card>();
		for (Card c : recentOrder()) {
			if (!q.isEmpty() && name(c).toLowerCase(Locale.ROOT).contains(q)) {
				list.add(c);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject page(List<Card> ordered, String offset, boolean withStatus) {
		long first = offset == null || offset.trim().isEmpty() ? 0 : Long.parseLong(offset.trim());
		int from = (int) Math.max(0, first - 1);
		JSONObject reply = new JSONObject();
		if (from >= ordered.size()) {
			reply.put("status", "ERR_OUT_OF_RANGE");
			return reply;
		}
		if (withStatus) {
			reply.put("status", "OK");
		}
		reply.put("cards", nidsAndChanged(ordered.subList(from, Math.min(ordered.size(), from + PAGE_SIZE))));
		return reply;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject nidsAndChanged(List<Card> list) {
		JSONArray nids = new JSONArray();
		JSONArray changed = new JSONArray();
		for (Card c : list) {
			nids.add(c.nid);
			changed.add(c.changed);
		}
		JSONObject o = new JSONObject();
		o.put("nids", nids);
		o.put("changed", changed);
		return o;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject picture(String nid) {
		Card c = find(Long.parseLong(nid.trim()));
		JSONObject reply = new JSONObject();
		if (c == null) {
			reply.put("status", "ERR_NOT_FOUND");
			return reply;
		}
		c.downloads++;
		JSONObject card = new JSONObject();
		card.put("nid", c.nid);
		card.put("picture", c.meta.get("picture") == null ? "" : c.meta.get("picture"));
		if (c.meta.get("pictureTransform") instanceof JSONObject) {
			card.put("pictureTransform", c.meta.get("pictureTransform"));
		}
		reply.put("card", card);
		return reply;
	}

	// ===================================================================== cards

	private static final String[] TEXT_FIELDS = {"name", "flavor", "hp", "pokedex", "weakness",
			"weaknessSuffix", "resistance", "resistanceSuffix", "retreat", "language"};
	private static final String[] STAGE_FIELDS = {"stage", "type", "element", "style", "country"};
	private static final String[] ATTACK_FIELDS = {"name", "descr", "damage", "weight", "energy"};

	@SuppressWarnings("unchecked")
	private static JSONObject cardJson(Card c) {
		JSONObject card = new JSONObject();
		card.put("nid", c.nid);
		card.put("changed", c.changed);
		card.put("rating", rating(c));
		card.put("tinyURL", HTTP_HOST + "/tiny/" + c.nid + ".png");
		card.put("thumbURL", HTTP_HOST + "/thumbs/" + c.nid + ".png");
		for (String f : TEXT_FIELDS) {
			if (c.meta.get(f) != null) {
				card.put(f, String.valueOf(c.meta.get(f)));
			}
		}
		JSONArray tags = new JSONArray();
		for (Long tid : c.tids) {
			tags.add(tagNames.get(tid));
		}
		card.put("tags", tags);
		card.put("pokeStage", strings((JSONObject) c.meta.get("pokeStage"), STAGE_FIELDS));
		JSONArray attacks = new JSONArray();
		if (c.meta.get("attacks") instanceof JSONArray) {
			for (Object a : (JSONArray) c.meta.get("attacks")) {
				attacks.add(strings((JSONObject) a, ATTACK_FIELDS));
			}
		}
		card.put("attacks", attacks);
		return card;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject strings(JSONObject from, String[] fields) {
		JSONObject o = new JSONObject();
		for (String f : fields) {
			if (from.get(f) != null) {
				o.put(f, String.valueOf(from.get(f)));
			}
		}
		return o;
	}

	private static long rating(Card c) {
		return Math.min(5, c.downloads);
	}

	private static String name(Card c) {
		return String.valueOf(c.meta.get("name"));
	}

	private static Card find(long nid) {
		for (Card c : cards) {
			if (c.nid == nid) {
				return c;
			}
		}
		return null;
	}

	private static List<Card> withTag(Long tid) {
		List<Card> list = new ArrayList<Card>();
		for (Card c : cards) {
			if (c.tids.contains(tid)) {
				list.add(c);
			}
		}
		return list;
	}

	/** "3,7,9", "3, 7" or "[4, 9]" */
	private static List<Long> idList(String ids) {
		List<Long> list = new ArrayList<Long>();
		if (ids == null) {
			return list;
		}
		for (String s : ids.replace("[", "").replace("]", "").split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(Long.parseLong(s.trim()));
			}
		}
		return list;
	}

	// ===================================================================== upload

	@SuppressWarnings("unchecked")
	private static Object upload(Map<String, String> p) {
		JSONObject login = json(p.get("login"));
		JSONObject meta = json(p.get("meta"));
		JSONObject thumb = json(p.get("thumb"));
		String status = null;
		byte[] thumbBytes = null;
		if (login == null || login.get("user") == null
				|| !String.valueOf(login.get("pass")).equals(accounts.get(String.valueOf(login.get("user"))))) {
			status = "ERR_LOGIN";
		} else if (meta == null || meta.get("name") == null || String.valueOf(meta.get("name")).trim().isEmpty()
				|| !(meta.get("pokeStage") instanceof JSONObject)
				|| strings((JSONObject) meta.get("pokeStage"), STAGE_FIELDS).size() < STAGE_FIELDS.length) {
			status = "ERR_MISSING_DATA";
		} else {
			try {
				thumbBytes = Base64.getDecoder().decode(String.valueOf(thumb.get("thumb")));
			} catch (RuntimeException e) {
				thumbBytes = null;
			}
			if (thumbBytes == null || thumbBytes.length == 0) {
				status = "ERR_UPLOAD_FILE";
			}
		}
		JSONObject reply = new JSONObject();
		if (status != null) {
			reply.put("status", status);
			return reply;
		}
		Card c = new Card();
		c.nid = nextNid++;
		c.changed = lastChanged = Math.max(lastChanged + 1, System.currentTimeMillis() / 1000);
		c.meta = meta;
		c.thumb = thumbBytes;
		if (meta.get("tags") instanceof JSONArray) {
			for (Object t : (JSONArray) meta.get("tags")) {
				String name = String.valueOf(t).trim();
				if (name.isEmpty()) {
					continue;
				}
				Long tid = tagIDs.get(name);
				if (tid == null) {
					tid = nextTid++;
					tagIDs.put(name, tid);
					tagNames.put(tid, name);
				}
				if (!c.tids.contains(tid)) {
					c.tids.add(tid);
				}
			}
		}
		cards.add(c);
		// the app reads the status out of the text before the first comma, so it comes first
		return "{\"status\":\"OK\",\"nid\":" + c.nid + "}";
	}

	private static JSONObject json(String urlEncoded) {
		if (urlEncoded == null) {
			return null;
		}
		try {
			Object o = new JSONParser().parse(URLDecoder.decode(urlEncoded, StandardCharsets.UTF_8));
			return o instanceof JSONObject ? (JSONObject) o : null;
		} catch (Exception e) {
			return null;
		}
	}

	// ===================================================================== accounts

	private static void register(HttpExchange ex, Map<String, String> p) throws IOException {
		String message;
		int status = 200;
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String name = p.get("name") == null ? "" : p.get("name").trim();
			String pass = p.get("pass") == null ? "" : p.get("pass");
			if (name.isEmpty() || pass.isEmpty()) {
				status = 400;
				message = "<p>Please give a name and a password.</p>" + FORM;
			} else if (accounts.containsKey(name)) {
				status = 409;
				message = "<p>That name is taken.</p>" + FORM;
			} else {
				accounts.put(name, pass);
				message = "<p>Account created for " + escape(name) + ". You can now upload cards.</p>";
			}
		} else {
			message = FORM;
		}
		String page = "<!DOCTYPE html><html><head><title>Create account</title></head><body><h1>Create account</h1>"
				+ message + "</body></html>";
		send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static final String FORM = "<form method=\"post\" action=\"/?q=user/register\">"
			+ "<p><label>Name <input name=\"name\"></label></p>"
			+ "<p><label>Password <input name=\"pass\" type=\"password\"></label></p>"
			+ "<p><input type=\"submit\" value=\"Create account\"></p></form>";

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ===================================================================== template images

	private static final Map<String, Integer> ELEMENT_COLOURS = new HashMap<String, Integer>();
	static {
		ELEMENT_COLOURS.put("Fire", 0xE53935);
		ELEMENT_COLOURS.put("Water", 0x1E88E5);
		ELEMENT_COLOURS.put("Grass", 0x43A047);
		ELEMENT_COLOURS.put("Lightning", 0xFDD835);
		ELEMENT_COLOURS.put("Psychic", 0x8E24AA);
		ELEMENT_COLOURS.put("Fighting", 0x8D6E63);
		ELEMENT_COLOURS.put("Darkness", 0x424242);
		ELEMENT_COLOURS.put("Metal", 0x90A4AE);
		ELEMENT_COLOURS.put("Colorless", 0xEEEEEE);
		ELEMENT_COLOURS.put("Dragon", 0xFF8F00);
		ELEMENT_COLOURS.put("Bug", 0x9E9D24);
	}

	/** a{country}-{style}-{element}-{type}-{stage}.png: a solid image in the element's colour */
	private static byte[] template(String file) {
		String[] parts = file.substring(0, file.length() - ".png".length()).split("-");
		String element = parts.length >= 5 ? parts[parts.length - 3] : "";
		Integer rgb = ELEMENT_COLOURS.get(element);
		return png(300, 420, rgb != null ? rgb : (element.hashCode() & 0x7F7F7F) | 0x404040);
	}

	static byte[] png(int width, int height, int rgb) {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0;
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
				.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
