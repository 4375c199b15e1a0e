/*
 * Declares three callbacks, keyed by player UUID, for a player's incoming JSON state, arrival with
 * state, and departure.
 */
package au.net.obnomex.pokemaker.service.bluetooth.gametable;

import org.json.JSONObject;

public interface BluetoothMatchmakerClient {
	public void dataReceivedFromPlayer(String playerUUID, JSONObject playerState);
	
	public void playerJoined(String playerUUID, JSONObject playerState);
	
	public void playerLeft(String playerUUID);
}
