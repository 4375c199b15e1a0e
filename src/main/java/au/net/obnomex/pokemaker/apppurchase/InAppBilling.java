/*
 * Runs the whole purchase inside onCreate and finishes at once, so the screen is never shown; the
 * caller learns the outcome only from the result code.
 */
package au.net.obnomex.pokemaker.apppurchase;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

/**
 * Purchase screen: buys the product named by the extra "param" through the BillingService and
 * answers UNLOCKCODE when it was paid, RESULT_CANCELED (with a message) when it was not.
 */
public class InAppBilling extends Activity {

	private BillingService mBillingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		if (mBillingService.requestPurchase(getIntent().getStringExtra("param"))) {
			setResult(CardResourceNameListActivity.UNLOCKCODE);
		} else {
			Toast.makeText(this, getString(R.string.purchase_not_paid), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		}
		// Both branches set a result before this point, so the caller always gets UNLOCKCODE or
		// RESULT_CANCELED.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database that setContext opened in onCreate.
		mBillingService.unbind();
	}
}
