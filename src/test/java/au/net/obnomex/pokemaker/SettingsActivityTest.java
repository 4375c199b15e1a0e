/*
 * Robolectric tests of the unlock purchase: buyUnlock clicks the unlock button, runs the billing
 * activity on the intent it started, and hands its result back. The billing answer is static state
 * of MarketBillingService, set per test and reset after each. The unlock flag is read from shared
 * preferences.
 */
package au.net.obnomex.pokemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void tearDown() {
		// Resets the answer so a paid answer cannot carry into the next test.
		MarketBillingService.answerPaid(false);
	}

	private static boolean unlocked() {
		// The unlock flag the app keeps, false when never written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("UNLOCK", 0).getBoolean("unlock", false);
	}

	/** Clicks the unlock button, runs the purchase screen it opens, and hands its answer back. */
	private static InAppBilling buyUnlock(SettingsActivity settings) {
		settings.findViewById(R.id.unlockBtn).performClick();
		Intent purchase = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("unlock001", purchase.getStringExtra("param"));
		InAppBilling billing = Robolectric.buildActivity(InAppBilling.class, purchase).setup().get();
		// The billing activity decides and finishes within setup, so its result code and intent
		// are ready.
		assertTrue(billing.isFinishing());
		shadowOf(settings).receiveResult(purchase, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
		return billing;
	}

	@Test
	public void unpaidUnlockStaysLocked() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		InAppBilling billing = buyUnlock(settings);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
		assertEquals(settings.getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
		assertFalse(unlocked());

		// With nothing paid, restoring purchases must fail too and leave the flag unset.
		settings.findViewById(R.id.downloadBtn).performClick();
		assertEquals(settings.getString(R.string.toast_message_purchases_not_restored), ShadowToast.getTextOfLatestToast());
		assertFalse(unlocked());
	}

	@Test
	public void paidUnlockShowsEveryCard() {
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
		// Inserts FREE_CARD_LIMIT + 1 cards, one more than the free limit; with a limit of 10 that
		// is 11 cards, and the list must show all 11.
		for (int i = 0; i <= CardResourceNameListActivity.FREE_CARD_LIMIT; i++) {
			// The new resource row's id becomes the card's id.
			CardResource card = new CardResource((int) db.insertResource("CardResource"));
			card.setCardName("Card " + i);
			card.setIcon("Standard|Water");
			db.insertCardResource(card);
		}
		db.close();

		MarketBillingService.answerPaid(true);
		buyUnlock(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		assertTrue(unlocked());

		// AsyncTasks run on the calling thread; the idle then runs what they posted to the main
		// looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) landing.findViewById(R.id.namesLv);
		assertEquals(CardResourceNameListActivity.FREE_CARD_LIMIT + 1, lv.getAdapter().getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each listed card must carry a positive id, as read from its stored row.
			assertTrue(((CardResource) lv.getAdapter().getItem(i)).getResourceID() > 0);
		}
	}
}
