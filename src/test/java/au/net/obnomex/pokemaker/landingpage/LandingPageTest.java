/*
 * Exercises the card list landing page under Robolectric against the app's own database. Cards are
 * written straight through the database adapter, then activities are built and driven by simulated
 * taps, menu choices and returned results. Each test opens a fresh adapter in setUp and closes it
 * in tearDown. AsyncTask work is forced to run inline, so list loads finish on the calling thread.
 * The tests cover the splash handoff, tag filtering, the free card limit, search suggestions and
 * results returned from the editor.
 */
package au.net.obnomex.pokemaker.landingpage;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import au.net.obnomex.pokemaker.SplashActivity;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.database.PokeMakerVirtualDatabaseHelper;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {

	private PokeMakerDatabaseAdapter db;

	@Before
	public void setUp() {
		// Running AsyncTask bodies on the calling thread means a list load started during setup
		// has already done its background step when the test reads the adapter; without this, rows
		// could arrive only after the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The adapter is shared by every storeCard call in a test and is closed again in tearDown.
		db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Inserts a resource row first so the card has a real id, then sets its name and a fixed icon
	 * and saves it with an optional tag; returns that id. A null tagName stores an untagged card.
	 */
	static int storeCard(PokeMakerDatabaseAdapter db, String name, String tagName) {
		CardResource card = new CardResource(0);
		// insertResource returns a long, narrowed here to int. The id is set before
		// insertCardResource so the saved card refers to this resource row.
		card.setResourceID((int) db.insertResource(card.getResourceType()));
		card.setCardName(name);
		card.setIcon("Standard|Fire");
		if (tagName != null) {
			TagResource tag = new TagResource();
			tag.setTagName(tagName);
			card.addTagResource(tag);
		}
		db.insertCardResource(card);
		return card.getResourceID();
	}

	private static ListView names(Activity landing) {
		// Idling first processes pending main-thread messages, such as adapter refreshes posted by
		// the inline load, so the list read below is current.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) landing.findViewById(R.id.namesLv);
	}

	private static String nameAt(ListView lv, int i) {
		return ((CardResource) lv.getAdapter().getItem(i)).getCardName();
	}

	@Test
	public void splashOpensLandingPageListingStoredCards() {
		// The cards are stored out of name order, so the assertions below show that the list sorts
		// by name: "Aqua" comes before "Zapper".
		storeCard(db, "Zapper", null);
		storeCard(db, "Aqua", null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN touch leaves the splash early; the test expects the started intent
		// to target the name list and the splash to be finishing.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CardResourceNameListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The landing page is built from the exact intent the splash started, as it would be when
		// launched.
		ListView lv = names(Robolectric.buildActivity(CardResourceNameListActivity.class, next).setup().get());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Aqua", nameAt(lv, 0));
		assertEquals("Zapper", nameAt(lv, 1));
	}

	@Test
	public void splashLeftForTheHomeScreenOpensNothingUntilItIsBack() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Pausing and stopping, then sleeping half a second past SPLASH_TIMEOUT, checks that the
		// timer launches nothing while the splash is in the background.
		splash.pause().stop();
		Thread.sleep(SplashActivity.SPLASH_TIMEOUT + 500);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// Coming back to the foreground must start the handoff again; waitFor polls until the
		// splash finishes.
		splash.restart().resume();
		waitFor(splash.get()::isFinishing);
		assertEquals(CardResourceNameListActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chosenTagListsOnlyThatTagsCards() {
		storeCard(db, "Ember", "Fire");
		storeCard(db, "Splash", "Water");
		CardResourceNameListActivity landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup().get();
		assertEquals(2, names(landing).getAdapter().getCount());

		// The tags menu item starts the tag list for a result. Its intent is passed on to the tag
		// activity so that activity sees the caller's extras.
		landing.onOptionsItemSelected(new RoboMenuItem(R.id.gotoTagsIt));
		Intent tagsIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
		ActivityController<CardResourceTagListActivity> tags = Robolectric.buildActivity(CardResourceTagListActivity.class, tagsIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lvTags = (ListView) tags.get().findViewById(R.id.tagsLv);
		assertEquals(3, lvTags.getAdapter().getCount()); // All Tags, Fire, Water
		// Position 2 is the third row: after "All Tags" come Fire and then Water, so this picks
		// Water, which is why only "Splash" is left afterwards.
		shadowOf(lvTags).performItemClick(2);
		assertTrue(tags.get().isFinishing());

		// Hands the tag list's result code and intent back to the landing page, as the framework
		// does once that activity finishes.
		shadowOf(landing).receiveResult(tagsIntent, shadowOf(tags.get()).getResultCode(), shadowOf(tags.get()).getResultIntent());
		ListView lv = names(landing);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Splash", nameAt(lv, 0));
	}

	@Test
	public void cardsPastFreeLimitHideBehindUnlockRow() {
		// The loop uses <=, so it stores FREE_CARD_LIMIT + 1 cards, one more than the limit. Names
		// are zero-padded to two digits, so string order matches numeric order.
		for (int i = 0; i <= CardResourceNameListActivity.FREE_CARD_LIMIT; i++) {
			storeCard(db, String.format("Card %02d", i), null);
		}
		CardResourceNameListActivity landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup().get();
		ListView lv = names(landing);
		// The limit's worth of cards plus one unlock row: the last card stored is hidden behind
		// that row.
		assertEquals(CardResourceNameListActivity.FREE_CARD_LIMIT + 1, lv.getAdapter().getCount());
		assertEquals("Card 19", nameAt(lv, CardResourceNameListActivity.FREE_CARD_LIMIT - 1));
		assertEquals("...unlock", nameAt(lv, CardResourceNameListActivity.FREE_CARD_LIMIT));

		// Tapping the unlock row shows a dialog; its neutral button starts InAppBilling with the
		// unlock product in the "param" extra. Idling after each step lets the dialog and then the
		// started activity be posted.
		shadowOf(lv).performItemClick(CardResourceNameListActivity.FREE_CARD_LIMIT);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent purchase = shadowOf(landing).getNextStartedActivity();
		assertEquals(InAppBilling.class.getName(), purchase.getComponent().getClassName());
		assertEquals("unlock001", purchase.getStringExtra("param"));
	}

	@Test
	public void typedPrefixSuggestsStoredNameWithItsCardID() {
		storeCard(db, "Gravelgut", null);
		int cardID = storeCard(db, "Flintowl", null);
		// Suggestions come from a separate index. Only Flintowl is added there, while Gravelgut
		// exists only in the card table.
		PokeMakerVirtualDatabaseHelper index = new PokeMakerVirtualDatabaseHelper(RuntimeEnvironment.getApplication()).open();
		index.insertCardNameAndID("Flintowl", cardID);
		index.close();

		String authority = "au.net.obnomex.pokemaker.database.PokeMakerSearchProvider";
		// Registering the provider under this authority lets the content resolver route the
		// suggestion URI to it.
		Robolectric.setupContentProvider(au.net.obnomex.pokemaker.database.PokeMakerSearchProvider.class, authority);
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/fli"), null, " ?", new String[] {"fli"}, null);
		assertNotNull(c);
		assertEquals("Flintowl", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The suggestion's intent extra data must be the id returned by storeCard, not just any
		// row id.
		assertEquals(cardID, c.getInt(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		// The suggestion's data id, appended to a cards path, gives the URI that arrives in an
		// ACTION_VIEW intent when the suggestion is chosen.
		Uri suggestion = Uri.parse("content://" + authority + "/cards/" + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		c.close();

		// A card tapped in the list and left unchanged, then the suggestion chosen and renamed.
		ActivityController<CardResourceNameListActivity> landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup();
		ListView lv = names(landing.get());
		shadowOf(lv).performItemClick(1);
		// The editor for the tapped card, Gravelgut at row 1, is cancelled, so that earlier tap
		// must not become the target of the later rename.
		shadowOf(landing.get()).receiveResult(shadowOf(landing.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// newIntent delivers the suggestion to the running landing page, which must open the
		// editor with that URI as its data.
		landing.newIntent(new Intent(Intent.ACTION_VIEW, suggestion));
		Intent opened = shadowOf(landing.get()).getNextStartedActivityForResult().intent;
		assertEquals(suggestion, opened.getData());
		// The rename result names the card by changedCardID. It must change Flintowl's row, not
		// Gravelgut's, and "Flintowl Prime" still sorts before "Gravelgut".
		shadowOf(landing.get()).receiveResult(opened, CardResourceNameListActivity.UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME, new Intent()
				.putExtra("changedCardID", cardID).putExtra("changedCardName", "Flintowl Prime").putExtra("changedCardIcon", "Standard|Fire"));
		// lv is the same ListView read earlier, so these reads see the adapter updated in place.
		assertEquals("Flintowl Prime", nameAt(lv, 0));
		assertEquals("Gravelgut", nameAt(lv, 1));
	}

	@Test
	public void newCardDeletedInTheEditorLeavesTheCardTappedBeforeListed() {
		storeCard(db, "Aqua", null);
		ActivityController<CardResourceNameListActivity> landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup();
		ListView lv = names(landing.get());
		// Tapping Aqua and cancelling its editor leaves a previously tapped card recorded on the
		// landing page.
		shadowOf(lv).performItemClick(0);
		shadowOf(landing.get()).receiveResult(shadowOf(landing.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		// the new card is saved, so it has an id, then deleted before the editor returns
		landing.get().findViewById(R.id.addCardBtn).performClick();
		// Inserts a resource row as a saved new card would have, giving a real id to report as
		// deleted.
		int newCardID = (int) db.insertResource("cardResource");
		// A delete result for that id must remove only the new card; Aqua, tapped earlier, must
		// stay as the single row.
		shadowOf(landing.get()).receiveResult(shadowOf(landing.get()).getNextStartedActivityForResult().intent,
				CardResourceNameListActivity.UPDATE_LANDING_PAGE_DELETE_CARD, new Intent().putExtra("deletedCardID", newCardID));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Aqua", nameAt(lv, 0));
	}
}
