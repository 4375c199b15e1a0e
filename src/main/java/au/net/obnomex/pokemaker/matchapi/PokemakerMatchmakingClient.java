/*
 * Logs matchmaking events and runs a simple ping/pong exchange between players. When this side is
 * the server, each player who joins starts the match, and the first join also launches one
 * background thread that broadcasts PING every five seconds. When it is not the server, every
 * packet it receives is answered with PONG to the sender. setMatch and setMatchmaker must be
 * called before these callbacks fire, because packet handling reads match without a null check.
 */
package au.net.obnomex.pokemaker.matchapi;

import au.net.obnomex.match.api.Match;
import au.net.obnomex.match.api.Matchmaker;
import au.net.obnomex.match.api.MatchmakerClient;

import org.json.simple.JSONObject;

public class PokemakerMatchmakingClient implements MatchmakerClient
{
	protected Match match;
	protected Matchmaker matchmaker;
	/**
	 * Stays null until the first server-side join and is never reset, so each client starts at
	 * most one ping thread.
	 */
	private Thread pingThread;
	
	@Override
	public void dataReceivedFromPlayer(String playerId, JSONObject packet)
	{
		System.out.println("Got packet:  sender=" + playerId + ", data=" + packet.toJSONString());
		if (!match.amITheServer()) {
			JSONObject message = new JSONObject();
			message.put("text", "PONG!");
			match.sendMessageToPlayer(message, playerId);
		}
	}

	@Override
	public JSONObject getPlayerDetails()
	{
		System.out.println("Sending empty player details");
		return null;
	}

	@Override
	public void playerJoined(String playerId, JSONObject packet)
	{
		System.out.println("Player joined:  id=" + playerId + ", info=" + packet.toJSONString());
		// Only the server reacts to a join: it starts the match, and the first join starts the
		// one ping thread, a daemon, so it does not keep the program alive.
		if (match != null && match.amITheServer()) {
			matchmaker.startMatch(match);
			if (pingThread == null) {
				pingThread = new DataSendThread(match);
				pingThread.setDaemon(true);
				pingThread.start();
			}
		}
	}

	@Override
	public void playerLeft(String playerId)
	{
		System.out.println("Player disconnected:  id=" + playerId);
	}

	@Override
	public boolean shouldAcceptJoinFromPlayer(String playerId, JSONObject packet)
	{
		System.out.println("Player wants to join:  id=" + playerId + ", info=" + packet.toJSONString());
		return true;
	}

	public Match getMatch()
	{
		return match;
	}

	public void setMatch(Match match)
	{
		this.match = match;
	}

	public Matchmaker getMatchmaker()
	{
		return matchmaker;
	}

	public void setMatchmaker(Matchmaker matchmaker)
	{
		this.matchmaker = matchmaker;
	}
	
	/**
	 * Holds its own reference to the match it was given at creation, so a later setMatch does not
	 * change which match is pinged.
	 */
	private static class DataSendThread extends Thread
	{
		private Match match;
		
		public DataSendThread(Match match)
		{
			this.match = match;
		}
		
		@Override
		public void run()
		{
			// Broadcasts PING every 5 s; an exception, interruption included, is printed and ends
			// the thread.
			for (;;) {
				try {
					Thread.sleep(5000);
					JSONObject message = new JSONObject();
					message.put("text", "PING!");
					match.broadcastMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
}
