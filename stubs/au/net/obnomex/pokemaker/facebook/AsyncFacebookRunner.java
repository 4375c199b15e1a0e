package au.net.obnomex.pokemaker.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook asynchronous Graph client. A request runs on its own thread: with a
 * valid session its parameters (a photo post's "picture" bytes and "caption", say) are kept in
 * this process's list of posts and the listener gets {"id":"<n>"}, n being the post's number;
 * without a session, or with nothing to post, the listener gets onFacebookError.
 */
public class AsyncFacebookRunner {

	private static final List<Bundle> POSTS = new ArrayList<Bundle>();

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final BaseRequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError("No valid session: log in first", state);
				} else if (parameters == null || parameters.isEmpty()) {
					listener.onFacebookError("Nothing to post to " + graphPath, state);
				} else {
					// Here the post is only kept in this process's memory under a made-up id,
					// whereas the Facebook SDK's runner sends the request to the Graph API and
					// passes on its answer.
					int id;
					synchronized (POSTS) {
						POSTS.add(new Bundle(parameters));
						id = POSTS.size();
					}
					listener.onComplete("{\"id\":\"" + id + "\"}", state);
				}
			}
		}.start();
	}
}
