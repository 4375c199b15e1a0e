package au.net.obnomex.pokemaker.facebook;

/**
 * Stand-in for the Facebook sample's Utility holder: the signed-in user's id.
 */
public class Utility {

	public static String userUID;
}
