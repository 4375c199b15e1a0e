/*
 * Holds a player's ID and name as a plain package-private pair.
 */
package au.net.obnomex.pokemaker.service.gametable;

class PlayerDetail {
	String playerID;
	String playerName;
}
