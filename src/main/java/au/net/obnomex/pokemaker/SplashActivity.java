/*
 * Shows the splash layout and moves on to CardResourceNameListActivity after SPLASH_TIMEOUT
 * milliseconds or at the first touch, whichever comes first. onResume starts a fresh Timer each
 * time and onPause cancels it, so the countdown restarts whenever the screen comes back to the
 * front. Both paths go through the synchronized proceed, whose isFinishing check lets only the
 * first caller start the next activity.
 */
package au.net.obnomex.pokemaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash Activity
 * - Splash Screen
 */

public class SplashActivity extends Activity {

	/**
	 * Four seconds, given in milliseconds as Timer.schedule expects.
	 */
	public static final int SPLASH_TIMEOUT = 4000;
	
	private Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		FlurryAgent.logEvent("Start Pokemaker");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        /* Start a timer to be shown for the SPLASH_TIMEOUT milliseconds while the splash is in front */
        timer = new Timer();
        timer.schedule( new TimerTask() {

            @Override
            public void run() { 
                /*Launch PokeMaker*/
            	proceed();
            }

        },SPLASH_TIMEOUT);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			proceed();
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Can be called from the timer thread or the UI thread. After finish(), a second caller sees
	 * isFinishing as true and does nothing.
	 */
	private synchronized void proceed() {
		if (!isFinishing()) {
			Intent mainMenuIntent = new Intent(SplashActivity.this, CardResourceNameListActivity.class);
			SplashActivity.this.startActivity(mainMenuIntent);
			SplashActivity.this.finish();
		}
	}
	
	
	protected void onPause() {
		super.onPause();
		timer.cancel();
	}
	

}
