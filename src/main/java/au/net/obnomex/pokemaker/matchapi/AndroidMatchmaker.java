/*
 * Builds a Matchmaker whose player id is the device id when one can be read.
 */
package au.net.obnomex.pokemaker.matchapi;

import android.telephony.TelephonyManager;

import au.net.obnomex.match.api.Matchmaker;
import au.net.obnomex.match.api.MatchmakerClient;

import java.util.UUID;

/**
 * The app's matchmaker: the player is the device, named by its device id. Where the device gives
 * none (no telephony, no permission), a random id stands in for this matchmaker's life.
 */
public class AndroidMatchmaker extends Matchmaker
{
	public AndroidMatchmaker(TelephonyManager telephonyManager, String gameId, String apiKey, MatchmakerClient client)
	{
		super(playerIdOf(telephonyManager), gameId, apiKey, client);
	}

	/**
	 * Static so it can run inside the super call, before the object exists. A null manager, a
	 * refused or unsupported read, or an empty id all lead to "player-" plus a new random UUID,
	 * made afresh on each call.
	 */
	@SuppressWarnings("deprecation")
	static String playerIdOf(TelephonyManager telephonyManager)
	{
		String deviceId = null;
		try {
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		} catch (SecurityException e) {
		} catch (UnsupportedOperationException e) {
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = "player-" + UUID.randomUUID();
		}
		return deviceId;
	}
}
