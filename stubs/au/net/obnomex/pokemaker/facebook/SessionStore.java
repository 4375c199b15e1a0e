package au.net.obnomex.pokemaker.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook session store: keeps the stand-in session's access token in the
 * app's shared preferences so that a later screen finds the user still signed in.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(TOKEN, null));
		return session.isSessionValid();
	}

	static void save(Facebook session, Context context) {
		// Only the token is stored here; the Facebook sample's store also keeps the session's
		// expiry time.
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken()).commit();
	}

	static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
