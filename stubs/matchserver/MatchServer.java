package matchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the match server at http://match.example:44444/ap/, a game's server that can't be
 * had (stubs/hosts points match.example at 127.0.0.1). It pairs the players of a game: a join goes
 * into the first open match of that game with room (the first to join a match is its server) or
 * opens a new one; everyone in the match is told who joined, each message is relayed in order to
 * the others (or to the one named) without echo, and the others are told when a player leaves or
 * has not polled for GONE_AFTER_MS. Requests: POST /ap/join, /ap/start, /ap/send, /ap/leave
 * (JSON bodies) and GET /ap/poll?match=M&player=P, held until something arrives for P.
 *
 * Start it from a test with MatchServer.start() (idempotent), or alone with
 * java -cp target/classes:json-simple-1.1.1.jar matchserver.MatchServer
 */
public final class MatchServer {

	public static final int PORT = 44444;
	static final long POLL_HOLD_MS = 5000;
	static final long GONE_AFTER_MS = 15000;

	private static HttpServer sServer;
	private static final Object LOCK = new Object();
	private static final List<Room> ROOMS = new ArrayList<Room>();
	private static final Map<String, Player> PLAYERS = new HashMap<String, Player>();
	private static int sNextRoom = 1;

	private MatchServer() {
	}

	static final class Room {
		final String id;
		final String game;
		final int maxPlayers;
		final String serverId;
		boolean started;
		final LinkedHashMap<String, Player> players = new LinkedHashMap<String, Player>();

		Room(String id, String game, int maxPlayers, String serverId) {
			this.id = id;
			this.game = game;
			this.maxPlayers = maxPlayers;
			this.serverId = serverId;
		}
	}

	static final class Player {
		final String id;
		final Room room;
		final Object details;
		final ArrayDeque<JSONObject> events = new ArrayDeque<JSONObject>();
		long lastSeen = System.currentTimeMillis();

		Player(String id, Room room, Object details) {
			this.id = id;
			this.room = room;
			this.details = details;
		}
	}

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			// Already listening (started by another class loader of this JVM).
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "match-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/ap/", MatchServer::handle);
		server.start();
		Thread reaper = new Thread(MatchServer::reap, "match-server-reaper");
		reaper.setDaemon(true);
		reaper.start();
		sServer = server;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Match server stand-in on 127.0.0.1:" + PORT + "/ap/");
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			String path = exchange.getRequestURI().getPath().substring("/ap/".length());
			if ("poll".equals(path)) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				reply = poll(query.get("match"), query.get("player"));
			} else {
				JSONObject body = (JSONObject) new JSONParser().parse(readBody(exchange.getRequestBody()));
				if ("join".equals(path)) {
					reply = join(body);
				} else if ("send".equals(path)) {
					reply = send(body);
				} else if ("start".equals(path)) {
					reply = start(body);
				} else if ("leave".equals(path)) {
					reply = leave(body);
				} else {
					reply = null;
				}
			}
		} catch (Exception e) {
			reply = status("ERR_BAD_REQUEST");
		}
		byte[] bytes = reply == null ? new byte[0] : reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject join(JSONObject body) {
		String game = (String) body.get("game");
		String playerId = (String) body.get("player");
		if (game == null || playerId == null) {
			return status("ERR_BAD_REQUEST");
		}
		int maxPlayers = body.get("maxPlayers") instanceof Number ? ((Number) body.get("maxPlayers")).intValue() : 2;
		synchronized (LOCK) {
			if (PLAYERS.containsKey(playerId)) {
				remove(PLAYERS.get(playerId));
			}
			Room room = null;
			for (Room r : ROOMS) {
				if (r.game.equals(game) && !r.started && r.players.size() < r.maxPlayers) {
					room = r;
					break;
				}
			}
			if (room == null) {
				if (!Boolean.TRUE.equals(body.get("create"))) {
					return status("NO_MATCH");
				}
				room = new Room("m" + (sNextRoom++), game, Math.max(2, maxPlayers), playerId);
				ROOMS.add(room);
			}
			Player newcomer = new Player(playerId, room, body.get("details"));
			for (Player other : room.players.values()) {
				newcomer.events.add(event("joined", other.id, "details", other.details));
				other.events.add(event("joined", newcomer.id, "details", newcomer.details));
			}
			room.players.put(playerId, newcomer);
			PLAYERS.put(playerId, newcomer);
			LOCK.notifyAll();
			JSONObject reply = status("OK");
			reply.put("match", room.id);
			reply.put("server", room.serverId);
			return reply;
		}
	}

	private static JSONObject send(JSONObject body) {
		synchronized (LOCK) {
			Player from = member(body);
			if (from == null) {
				return status("ERR_NOT_IN_MATCH");
			}
			String to = (String) body.get("to");
			for (Player other : from.room.players.values()) {
				if (other != from && (to == null || to.equals(other.id))) {
					other.events.add(event("data", from.id, "data", body.get("data")));
				}
			}
			LOCK.notifyAll();
			return status("OK");
		}
	}

	private static JSONObject start(JSONObject body) {
		synchronized (LOCK) {
			Player player = member(body);
			if (player == null) {
				return status("ERR_NOT_IN_MATCH");
			}
			player.room.started = true;
			return status("OK");
		}
	}

	private static JSONObject leave(JSONObject body) {
		synchronized (LOCK) {
			Player player = member(body);
			if (player != null) {
				remove(player);
			}
			return status("OK");
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject poll(String matchId, String playerId) throws InterruptedException {
		synchronized (LOCK) {
			Player player = PLAYERS.get(playerId);
			if (player == null || !player.room.id.equals(matchId)) {
				return status("ERR_NOT_IN_MATCH");
			}
			long until = System.currentTimeMillis() + POLL_HOLD_MS;
			player.lastSeen = System.currentTimeMillis();
			while (player.events.isEmpty() && PLAYERS.get(playerId) == player) {
				long left = until - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				LOCK.wait(left);
			}
			player.lastSeen = System.currentTimeMillis();
			if (PLAYERS.get(playerId) != player) {
				return status("ERR_NOT_IN_MATCH");
			}
			JSONArray events = new JSONArray();
			events.addAll(player.events);
			player.events.clear();
			JSONObject reply = status("OK");
			reply.put("events", events);
			return reply;
		}
	}

	/** Removes players who stopped polling, so the others hear that they are gone. */
	private static void reap() {
		for (;;) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (LOCK) {
				long now = System.currentTimeMillis();
				for (Player player : new ArrayList<Player>(PLAYERS.values())) {
					if (now - player.lastSeen > GONE_AFTER_MS) {
						remove(player);
					}
				}
			}
		}
	}

	/** Call holding LOCK. */
	private static void remove(Player player) {
		PLAYERS.remove(player.id);
		Room room = player.room;
		room.players.remove(player.id);
		for (Player other : room.players.values()) {
			other.events.add(event("left", player.id, null, null));
		}
		if (room.players.isEmpty()) {
			ROOMS.remove(room);
		}
		LOCK.notifyAll();
	}

	private static Player member(JSONObject body) {
		Player player = PLAYERS.get((String) body.get("player"));
		return player != null && player.room.id.equals(body.get("match")) ? player : null;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject event(String type, String playerId, String key, Object value) {
		JSONObject event = new JSONObject();
		event.put("type", type);
		event.put("player", playerId);
		if (key != null) {
			event.put(key, value);
		}
		return event;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject status(String status) {
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		return reply;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
