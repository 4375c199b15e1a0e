package au.net.obnomex.pokemaker.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import au.net.obnomex.pokemaker.R;

import java.util.UUID;

/**
 * Stand-in for the Facebook log-in button: a click signs in when there is no session (the
 * stand-in always grants it, with a new access token) and signs out when there is one.
 */
public class LoginButton extends Button {

	private Facebook mFb;
	private Activity mActivity;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(final Activity activity, final Facebook fb) {
		mActivity = activity;
		mFb = fb;
		showState();
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mFb.isSessionValid()) {
					mFb.setAccessToken(null);
					SessionStore.clear(mActivity);
				} else {
					// Here signing in is granted at once with a made-up token, whereas the
					// Facebook sample's button opens the authorize dialog.
					mFb.setAccessToken(UUID.randomUUID().toString());
					SessionStore.save(mFb, mActivity);
				}
				showState();
			}
		});
	}

	private void showState() {
		setText(mFb.isSessionValid() ? R.string.facebook_log_out : R.string.facebook_log_in);
	}
}
