package au.net.obnomex.pokemaker.facebook;

/**
 * Stand-in for the Facebook sign-in client, which can't be had on this host. It holds the
 * session that the app checks: LoginButton signs in (always granted here) and out,
 * SessionStore keeps the session between screens, AsyncFacebookRunner posts with it.
 */
public class Facebook {

	private String accessToken;

	public Facebook(String appId) {
	}

	/**
	 * Only checks that a token is present; the Facebook SDK's client also requires the token not
	 * to have expired.
	 */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
