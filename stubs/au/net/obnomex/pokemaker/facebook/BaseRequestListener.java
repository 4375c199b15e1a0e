package au.net.obnomex.pokemaker.facebook;

import android.util.Log;

/**
 * Stand-in for the Facebook request listener: AsyncFacebookRunner calls onComplete with the
 * service's JSON answer, or onFacebookError when the request is refused. Both come off the UI
 * thread.
 */
public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);

	/**
	 * Gets a plain message here, whereas the Facebook sample's listener gets a FacebookError.
	 */
	public void onFacebookError(String message, Object state) {
		Log.e("Facebook", message);
	}
}
