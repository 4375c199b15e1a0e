package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which is not on this host. It answers every
 * purchase as unpaid, so nothing is ever bought and a restore finds nothing. Only a test's own
 * call to answerPaid may make it answer paid; the products bought then are what a restore returns.
 */
public final class MarketBillingService {

	private static boolean answerPaid;
	private static final List<String> purchased = new ArrayList<String>();

	private MarketBillingService() {
	}

	/** For tests only: makes the following purchases answer paid (true) or unpaid (false). */
	public static synchronized void answerPaid(boolean paid) {
		answerPaid = paid;
		if (!paid) {
			purchased.clear();
		}
	}

	/** Returns true when the purchase of the product was paid. */
	public static synchronized boolean requestPurchase(String productId) {
		if (answerPaid && !purchased.contains(productId)) {
			purchased.add(productId);
		}
		return answerPaid;
	}

	/** Returns the ids of the products that this user has paid for. */
	public static synchronized List<String> restoreTransactions() {
		return new ArrayList<String>(purchased);
	}
}
