package au.net.obnomex.match.api;

import org.json.simple.JSONObject;

/**
 * Stand-in for the maker's match client library, which can't be had: the callbacks a game gives
 * to its Matchmaker. They are called on the match's own thread, never on the UI thread.
 */
public interface MatchmakerClient {

	public void dataReceivedFromPlayer(String playerId, JSONObject data);

	/** Details sent to the others when this player joins; null sends none. */
	public JSONObject getPlayerDetails();

	public void playerJoined(String playerId, JSONObject details);

	public void playerLeft(String playerId);

	public boolean shouldAcceptJoinFromPlayer(String playerId, JSONObject details);
}
