/*
 * Wraps the store's billing calls so that every product the store reports as bought is written to
 * the PurchaseDatabase. setContext must come before either request method, because it opens the
 * database and stores the context used for preferences. unbind closes the database again.
 */
package au.net.obnomex.pokemaker.apppurchase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

/**
 * Asks the store's billing service for purchases and restores, and records what it says was
 * bought in the PurchaseDatabase. A restored unlock sets the app's unlock preference.
 */
public class BillingService extends Service {

	private Context mContext;
	private PurchaseDatabase mPurchaseDatabase;

	public void setContext(Context context) {
		mContext = context;
		mPurchaseDatabase = new PurchaseDatabase(context);
	}

	/** Returns true when the store answered that the product was paid for. */
	public boolean requestPurchase(String productId) {
		boolean paid = MarketBillingService.requestPurchase(productId);
		if (paid) {
			mPurchaseDatabase.insertPurchasedItem(productId);
		}
		return paid;
	}

	/** Returns true when the store gave back at least one bought product. */
	public boolean restoreTransactions() {
		boolean restored = false;
		// insertPurchasedItem ignores an id that is already stored, so restoring twice still
		// leaves one row per product.
		for (String productId : MarketBillingService.restoreTransactions()) {
			mPurchaseDatabase.insertPurchasedItem(productId);
			if ("unlock001".equals(productId)) {
				// commit writes the preference to storage before it returns.
				mContext.getSharedPreferences("UNLOCK", 0).edit().putBoolean("unlock", true).commit();
			}
			restored = true;
		}
		return restored;
	}

	public void unbind() {
		if (mPurchaseDatabase != null) {
			mPurchaseDatabase.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
