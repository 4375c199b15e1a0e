/*
 * Shows the account registration web page full-screen in a WebView with JavaScript on, with a
 * modal progress dialog over it until a page finishes loading. The inner WebViewClient uses the
 * activity's dialog and error text. It dismisses the dialog when a page finishes and shows a local
 * no-connection message when loading fails. Flurry sessions cover the visible lifetime through
 * onStart and onStop.
 */
package au.net.obnomex.pokemaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

/*
 * Create Account Web View
 * Display the account registration page
 * 
 */

public class CreateAccountWebView extends Activity {
	WebView mWebView;
	ProgressDialog pgDiagWebView;
	String errorMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.createaccountwebview);
		
		pgDiagWebView = ProgressDialog.show(CreateAccountWebView.this, getString(R.string.loading_web_page), getString(R.string.please_wait), true);
	
		// Built once from a string resource, with white text so it reads on the dark background
		// that the error handler sets.
		errorMessage = "<font color='white'>" + getString(R.string.no_connection) +
		"</font>"; 
		mWebView = (WebView) findViewById(R.id.registerWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new RegisterWebViewClient());
		mWebView.setBackgroundColor(Color.parseColor("#330000"));
		mWebView.loadUrl("https://www.cardcommunity.example/?q=user/register");
		FlurryAgent.logEvent("Create Account Page");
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
	protected void onDestroy(){
		// Dismissed here as well, because onPageFinished may never run if the activity is closed
		// while the page is still loading.
		pgDiagWebView.dismiss();
		super.onDestroy();
	}
	
    /**
     * Back steps through the web view's history first and leaves the activity only when there is
     * no earlier page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
        	mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    final class RegisterWebViewClient extends WebViewClient {
        
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		pgDiagWebView.dismiss();
    	} 

    	public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
    		// Same background colour as at creation, so the error text keeps the look of the page.
    		view.setBackgroundColor(Color.parseColor("#330000"));
    		view.loadData(errorMessage, "text/html", "utf-8"); 
    	}

	}
    
}
