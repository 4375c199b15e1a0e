/*
 * Exercises the template chooser and its paid template packs under Robolectric against the test
 * CommunityServer. One test picks a template from the gallery and saves the card; the others check
 * a locked pack after its purchase is cancelled, after its dialog is put away with back, and after
 * it is paid. open builds each activity with setup and records its controller so tearDown can
 * destroy it, and buy answers a lock dialog, runs the InAppBilling screen and forwards its result.
 * tearDown also sets MarketBillingService.answerPaid back to false, so a test that turned it on
 * cannot affect the next. storeCard is package-visible and is used by CardPictureTouchTest as
 * well.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TemplateResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.MarketBillingService;

import community.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class CardResourceEditTemplateActivityTest {

	/**
	 * Controllers of all activities opened through open, destroyed in order by tearDown.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		MarketBillingService.answerPaid(false);
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** A stored card, as the editor saves one; returns its id. */
	static int storeCard(String name) {
		// A resource row is inserted first to get an id, then the card is stored under that id
		// with only a name set.
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		CardResource card = new CardResource((int) db.insertResource("cardResource"));
		card.setCardName(name);
		db.insertCardResource(card);
		db.close();
		return card.getResourceID();
	}

	private CardResourceViewActivity openCard(int cardID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardResourceViewActivity.class);
		intent.putExtra("cardID", cardID);
		return open(CardResourceViewActivity.class, intent);
	}

	private static String element(TemplateResource t) {
		// The pipe is escaped because split takes a regular expression. The third field is read as
		// the element, and data with fewer than three fields throws
		// ArrayIndexOutOfBoundsException.
		return t.getURLData().split("\\|")[2];
	}

	@Test
	public void choosingATemplateFromTheListStoresItsIdOnTheCard() throws Exception {
		CommunityServer.start();
		int cardID = storeCard("Ember");
		CardResourceViewActivity card = openCard(cardID);
		card.onOptionsItemSelected(new RoboMenuItem(R.id.templateIt));
		// The template menu item starts the chooser for a result. The chooser is built from that
		// same intent so its result can be handed back to the card.
		ShadowActivity.IntentForResult started = shadowOf(card).getNextStartedActivityForResult();
		CardResourceEditTemplateActivity templates = open(CardResourceEditTemplateActivity.class, started.intent);

		// American Gym opens on Colorless; the Fire button lists the Fire templates
		final Gallery gallery = (Gallery) templates.findViewById(R.id.templatesGl);
		// The gallery fills asynchronously from the server, so the test waits for the three
		// Colorless templates before switching elements.
		waitFor(() -> gallery.getAdapter().getCount() == 3);
		templates.findViewById(R.id.elementBtn4).performClick();
		waitFor(() -> gallery.getAdapter().getCount() == 2 && "Fire".equals(element((TemplateResource) gallery.getAdapter().getItem(1))));
		TemplateResource chosen = (TemplateResource) gallery.getAdapter().getItem(1);
		// The shown item must already carry a nonzero resource id and image bytes, since the saved
		// card is later checked against that id.
		assertTrue(chosen.getResourceID() != 0);
		assertNotNull(chosen.getBytes());

		gallery.performItemClick(null, 1, 1);
		assertTrue(templates.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
		// The chooser was built separately from the card, so its result code and intent are passed
		// to the card by hand.
		shadowOf(card).receiveResult(started.intent, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		card.onOptionsItemSelected(new RoboMenuItem(R.id.saveCardIt));

		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(templates);
		db.open();
		Cursor c = db.selectCardResource(cardID);
		assertEquals(chosen.getResourceID(), c.getInt(c.getColumnIndex("templateID")));
		// The icon column joins style and element with a '|', and the stage is stored
		// percent-encoded, with %20 for the space.
		assertEquals("Gym|Fire", c.getString(c.getColumnIndex("icon")));
		c.close();
		Cursor stage = db.selectPokeStageReturnEverything(chosen.getResourceID());
		assertEquals("Stage%202", stage.getString(stage.getColumnIndex("stage")));
		stage.close();
		db.close();
	}

	/** Answers a pack's lock dialog with OK and hands the purchase screen's answer back. */
	private void buy(CardResourceEditTemplateActivity templates, String product) {
		// Pressing the positive button and then idling lets the click's posted work start the
		// purchase screen before it is looked up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult purchase = shadowOf(templates).getNextStartedActivityForResult();
		assertEquals(InAppBilling.class.getName(), purchase.intent.getComponent().getClassName());
		assertEquals(product, purchase.intent.getStringExtra("param"));
		// The billing screen runs in full here, and its result code and intent depend on
		// MarketBillingService.answerPaid.
		InAppBilling billing = open(InAppBilling.class, purchase.intent);
		shadowOf(templates).receiveResult(purchase.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
	}

	/** How many times a pack's lock dialog has been shown. */
	private static int lockDialogs(Activity activity, int message) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it is excluded to count only lock
			// dialogs; the message text tells which pack a dialog was for.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && activity.getString(message).equals(shadowOf((AlertDialog) d).getMessage())) {
				n++;
			}
		}
		return n;
	}

	private CardResourceEditTemplateActivity templates() {
		return open(CardResourceEditTemplateActivity.class, new Intent(RuntimeEnvironment.getApplication(), CardResourceEditTemplateActivity.class));
	}

	@Test
	public void aLockedPackStaysLockedAfterACancelledPurchase() throws Exception {
		CommunityServer.start();
		CardResourceEditTemplateActivity templates = templates();
		templates.findViewById(R.id.japaneseBtn).performClick();
		assertEquals(1, lockDialogs(templates, R.string.dialog_message_jap_adv_locked));
		buy(templates, "japaneseadvance001");

		// no element of the pack can be chosen, and the next visit asks again
		assertEquals(View.GONE, templates.findViewById(R.id.elementBtn1).getVisibility());
		assertFalse(templates.getSharedPreferences("IS_JAP_ADVANCE_UNLOCKED", 0).getBoolean("isJapAdvUnlocked", false));
		templates.findViewById(R.id.americanBtn).performClick();
		templates.findViewById(R.id.japaneseBtn).performClick();
		// A count of 2 shows the lock dialog appears again on each return to a pack that was not
		// bought.
		assertEquals(2, lockDialogs(templates, R.string.dialog_message_jap_adv_locked));
	}

	@Test
	public void aLockedPackDialogPutAwayWithBackKeepsItLocked() throws Exception {
		CommunityServer.start();
		CardResourceEditTemplateActivity templates = templates();
		// the screen opens on American Gym with its element icons
		assertEquals(R.drawable.icon_fire, shadowOf(((ImageButton) templates.findViewById(R.id.elementBtn4)).getDrawable()).getCreatedFromResId());

		templates.findViewById(R.id.japaneseBtn).performClick();
		// Choosing the second style inside the Japanese pack brings up this pack's lock dialog.
		templates.findViewById(R.id.styleBtn2).performClick();
		assertEquals(1, lockDialogs(templates, R.string.dialog_message_jap_imakuni_locked));
		// Putting the dialog away with back, rather than with a button, must leave the pack locked
		// just as a cancel does.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, templates.findViewById(R.id.elementBtn1).getVisibility());
	}

	@Test
	public void aPaidPackIsReadBackAsUnlocked() throws Exception {
		CommunityServer.start();
		// Purchases are answered as paid from here until tearDown resets it.
		MarketBillingService.answerPaid(true);
		CardResourceEditTemplateActivity templates = templates();
		templates.findViewById(R.id.otherBtn).performClick();
		assertEquals(1, lockDialogs(templates, R.string.dialog_message_nouveau_locked));
		buy(templates, "nouveauset001");

		assertEquals(View.VISIBLE, templates.findViewById(R.id.elementBtn1).getVisibility());
		templates.findViewById(R.id.americanBtn).performClick();
		templates.findViewById(R.id.otherBtn).performClick();
		// The count stays at 1: once the pack is paid, returning to it shows its elements without
		// asking again.
		assertEquals(1, lockDialogs(templates, R.string.dialog_message_nouveau_locked));
		assertEquals(View.VISIBLE, templates.findViewById(R.id.elementBtn1).getVisibility());
	}
}
