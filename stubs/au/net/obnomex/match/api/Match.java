package au.net.obnomex.match.api;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the maker's match client library, which can't be had: one joined match. A sender
 * thread posts what this player sends, one request after another in the order given, so sends
 * never block the caller; a poller thread fetches what the server holds for this player (who
 * joined, data, who left) and calls the client on that thread.
 */
public class Match {

	private final String mMatchId;
	private final String mMyId;
	private final String mServerId;
	private final MatchmakerClient mClient;

	private final Set<String> mPlayers = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final LinkedBlockingQueue<String[]> mOutgoing = new LinkedBlockingQueue<String[]>();
	private volatile boolean mLeft = false;

	Match(String matchId, String myId, String serverId, MatchmakerClient client) {
		mMatchId = matchId;
		mMyId = myId;
		mServerId = serverId;
		mClient = client;
	}

	/** The other players in the match, in the order they joined. */
	public Set<String> getPlayers() {
		synchronized (mPlayers) {
			return new LinkedHashSet<String>(mPlayers);
		}
	}

	public boolean amITheServer() {
		return mMyId.equals(mServerId);
	}

	@SuppressWarnings("unchecked")
	public void sendMessageToPlayer(JSONObject message, String playerId) {
		JSONObject request = request();
		request.put("to", playerId);
		request.put("data", message);
		enqueue("send", request);
	}

	/** Sent to every other player; the sender does not get it back. */
	@SuppressWarnings("unchecked")
	public void broadcastMessage(JSONObject message) {
		JSONObject request = request();
		request.put("data", message);
		enqueue("send", request);
	}

	@SuppressWarnings("unchecked")
	JSONObject request() {
		JSONObject request = new JSONObject();
		request.put("match", mMatchId);
		request.put("player", mMyId);
		return request;
	}

	/** The body is written out now, so later changes by the caller don't travel. */
	void enqueue(String path, JSONObject body) {
		if (!mLeft) {
			mOutgoing.add(new String[] {path, body.toJSONString()});
		}
	}

	void leave() {
		if (!mLeft) {
			mOutgoing.add(new String[] {"leave", request().toJSONString()});
			mLeft = true;
		}
	}

	void begin() {
		Thread sender = new Thread("match-send-" + mMyId) {
			public void run() {
				for (;;) {
					String[] next;
					try {
						next = mOutgoing.take();
					} catch (InterruptedException e) {
						return;
					}
					try {
						Matchmaker.post(next[0], next[1]);
					} catch (IOException e) {
						System.err.println("Match: " + next[0] + " failed: " + e);
					}
					if ("leave".equals(next[0])) {
						return;
					}
				}
			}
		};
		Thread poller = new Thread("match-poll-" + mMyId) {
			public void run() {
				while (!mLeft) {
					JSONObject reply;
					try {
						reply = Matchmaker.get("poll", "match", mMatchId, "player", mMyId);
					} catch (IOException e) {
						pause();
						continue;
					}
					if (mLeft) {
						return;
					}
					if (!"OK".equals(reply.get("status"))) {
						// The server no longer knows this player: everyone is gone for us.
						mLeft = true;
						for (String playerId : getPlayers()) {
							mPlayers.remove(playerId);
							call("left", playerId, null);
						}
						return;
					}
					JSONArray events = (JSONArray) reply.get("events");
					for (int i = 0; events != null && i < events.size() && !mLeft; i++) {
						handle((JSONObject) events.get(i));
					}
				}
			}
		};
		sender.setDaemon(true);
		poller.setDaemon(true);
		sender.start();
		poller.start();
	}

	private void handle(JSONObject event) {
		String type = (String) event.get("type");
		String playerId = (String) event.get("player");
		if (playerId == null || playerId.equals(mMyId)) {
			return;
		}
		if ("joined".equals(type)) {
			JSONObject details = event.get("details") instanceof JSONObject
					? (JSONObject) event.get("details") : new JSONObject();
			if (call("accept", playerId, details)) {
				// Told before the player is counted, so the first join sees no players yet; a
				// getPlayers() on another thread meanwhile waits until the player is counted.
				synchronized (mPlayers) {
					call("joined", playerId, details);
					mPlayers.add(playerId);
				}
			}
		} else if ("data".equals(type)) {
			if (mPlayers.contains(playerId) && event.get("data") instanceof JSONObject) {
				call("data", playerId, (JSONObject) event.get("data"));
			}
		} else if ("left".equals(type)) {
			if (mPlayers.remove(playerId)) {
				call("left", playerId, null);
			}
		}
	}

	/** A fault in the game's callback is printed and the match goes on. */
	private boolean call(String what, String playerId, JSONObject json) {
		try {
			if ("accept".equals(what)) {
				return mClient.shouldAcceptJoinFromPlayer(playerId, json);
			} else if ("joined".equals(what)) {
				mClient.playerJoined(playerId, json);
			} else if ("data".equals(what)) {
				mClient.dataReceivedFromPlayer(playerId, json);
			} else {
				mClient.playerLeft(playerId);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void pause() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}
}
