/*
 * Tests the single-player game table opened from the landing page's menu, over cards written
 * directly to the database. The static helpers storeCard, openTable and idle are also used by
 * GameTableOnlineTest. AsyncTasks run inline, and timed touch handling is reached through settle.
 * Each test stores its cards and calls open. It then acts through the deck dialog, or through
 * touch events on a dealt card's image view. It checks CurrentCard state, layout margins, the
 * undealt count and the intents that were started.
 */
package au.net.obnomex.pokemaker.gametable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.gameboard.ChangeTagResourceActivity;
import au.net.obnomex.pokemaker.gameboard.SearchForCardResourceActivity;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The game table alone, from the landing page's menu, on cards stored beforehand. */
@RunWith(RobolectricTestRunner.class)
public class GameTableTest {

	/**
	 * Kept as fields so tearDown can close the table, if one was opened, and the database after
	 * every test.
	 */
	private PokeMakerDatabaseAdapter db;
	private ActivityController<GameTableActivity> controller;
	private GameTableActivity table;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		db.close();
	}

	/**
	 * Stores a card with a plain red thumbnail, the picture the table deals. The tag gets its ID on
	 * the first card, so passing the same tag again links the same tag.
	 */
	static int storeCard(PokeMakerDatabaseAdapter db, String name, TagResource tag) {
		// The placeholder ID of 0 is replaced at once by the row that insertResource creates for
		// the card's own resource type.
		CardResource card = new CardResource(0);
		card.setResourceID((int) db.insertResource(card.getResourceType()));
		card.setCardName(name);
		Bitmap thumb = Bitmap.createBitmap(40, 56, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setCardThumbnail(png.toByteArray());
		if (tag != null) {
			card.addTagResource(tag);
		}
		db.insertCardResource(card);
		// Returns the ID so tests can match dealt cards to the cards they stored.
		return card.getResourceID();
	}

	private static TagResource tag(String name) {
		TagResource tag = new TagResource();
		tag.setTagName(name);
		return tag;
	}

	/** The landing page's Table menu item starts the table. */
	static ActivityController<GameTableActivity> openTable() {
		// The landing page is fully set up so that its menu handling works.
		CardResourceNameListActivity landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup().get();
		landing.onOptionsItemSelected(new RoboMenuItem(R.id.gotoTableIt));
		// The table is built from the exact intent the menu started, so it receives whatever
		// extras the menu sent.
		Intent intent = shadowOf(landing).getNextStartedActivity();
		assertEquals(GameTableActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GameTableActivity> table = Robolectric.buildActivity(GameTableActivity.class, intent).setup();
		idle();
		return table;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real time pass (touch timers, animations) while the main looper runs. */
	static void settle(long millis) throws InterruptedException {
		// The loop runs at least once. Each pass sleeps 20 ms of wall time and advances 50 ms of
		// looper time, so looper time runs ahead: settle(700) makes about 35 passes and roughly
		// 1.75 s of looper time.
		long until = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		} while (System.currentTimeMillis() < until);
	}

	private void open() {
		controller = openTable();
		table = controller.get();
	}

	private void deckOption(int buttonID) {
		// The deck button opens the dialog whose button is then pressed.
		table.findViewById(R.id.deck).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(buttonID).performClick();
		idle();
	}

	private List<CurrentCard> cards() {
		// The table's cards currently dealt; tests check their count and CurrentCard fields.
		return table.cardManagement.getDealtCardsVector();
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/**
	 * Deals the top card and checks that it starts face down at its original place. A held press
	 * then turns it face up, and lifting the finger keeps it face up.
	 */
	@Test
	public void cardDealtFaceDownTurnsFaceUpOnLongPress() throws Exception {
		int id = storeCard(db, "Ember", null);
		open();
		deckOption(R.id.topCardBtn);
		settle(700);
		assertEquals(1, cards().size());
		CurrentCard card = cards().get(0);
		assertEquals(id, card.cardID);
		assertFalse(card.IsCardFacingFront());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.currentImgView.getLayoutParams();
		// The view's margins hold the card's original position on the table.
		assertEquals(card.rOriginalPosition.left, lp.leftMargin);
		assertEquals(card.rOriginalPosition.top, lp.topMargin);

		card.currentImgView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// The press is held for 900 ms of real time with no lift, which is long enough to count as
		// a long press.
		settle(900);
		assertTrue(card.IsCardFacingFront());
		card.currentImgView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		settle(100);
		// Lifting after the long press does not flip the card back.
		assertTrue(card.IsCardFacingFront());
	}

	@Test
	public void faceUpToggleDealsRandomCardFaceUp() throws Exception {
		storeCard(db, "Ember", null);
		storeCard(db, "Splash", null);
		open();
		// After the toggle, the random-card button is pressed on the latest dialog without
		// reopening the deck.
		deckOption(R.id.faceUpOrDown);
		ShadowDialog.getLatestDialog().findViewById(R.id.randomCardBtn).performClick();
		settle(700);
		assertEquals(1, cards().size());
		assertTrue(cards().get(0).IsCardFacingFront());
	}

	@Test
	public void mailOnAZoomedCardSendsItsNameAndImage() throws Exception {
		storeCard(db, "Ember", null);
		open();
		deckOption(R.id.faceUpOrDown);
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		settle(700);
		CurrentCard card = cards().get(0);
		// A down and an up with no wait between them make a tap, which is expected to show the
		// mail button.
		card.currentImgView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		card.currentImgView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		settle(700);
		View mail = table.findViewById(R.id.mailCard);
		assertEquals(View.VISIBLE, mail.getVisibility());

		mail.performClick();
		// The mail button starts a chooser that wraps an ACTION_SEND.
		Intent chooser = shadowOf(table).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Ember", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attached image is read back through the content resolver and must be the same size
		// as the card's front bitmap.
		try (InputStream in = table.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			assertEquals(card.bmpCardFront.getWidth(), sent.getWidth());
			assertEquals(card.bmpCardFront.getHeight(), sent.getHeight());
		}
	}

	@Test
	public void dragMovesCardByFingerDistance() throws Exception {
		storeCard(db, "Ember", null);
		open();
		deckOption(R.id.topCardBtn);
		settle(700);
		CurrentCard card = cards().get(0);
		RelativeLayout.LayoutParams before = (RelativeLayout.LayoutParams) card.currentImgView.getLayoutParams();
		int left = before.leftMargin, top = before.topMargin;

		View view = card.currentImgView;
		// Down at (10, 10) and a move to (40, −20) shift the finger by +30 in x and −30 in y, so
		// the margins must shift by the same amounts.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, -20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, -20));
		settle(700);

		RelativeLayout.LayoutParams after = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(left + 30, after.leftMargin);
		assertEquals(top - 30, after.topMargin);
		assertEquals(left + 30, card.rCardPosition.left);
		assertFalse("a drag is no long press", card.IsCardFacingFront());
	}

	@Test
	public void diceShowsOneOfItsSixFaces() {
		open();
		ImageView dice = (ImageView) table.findViewById(R.id.btnDice);
		List<Integer> faces = Arrays.asList(R.drawable.dice1, R.drawable.dice2, R.drawable.dice3,
				R.drawable.dice4, R.drawable.dice5, R.drawable.dice6);
		// Twelve rolls, each of which must show one of the six dice drawables; a random roll need
		// not show every face.
		for (int roll = 0; roll < 12; roll++) {
			dice.performClick();
			assertTrue(faces.contains(shadowOf(dice.getDrawable()).getCreatedFromResId()));
		}
	}

	@Test
	public void changedTagDealsOnlyThatTagsCardsThenDeckIsEmpty() throws Exception {
		storeCard(db, "Ember", tag("Fire"));
		TagResource water = tag("Water");
		int splash = storeCard(db, "Splash", water);
		int drip = storeCard(db, "Drip", water);
		open();
		deckOption(R.id.tagChangeBtn);
		Intent tagIntent = shadowOf(table).getNextStartedActivityForResult().intent;
		assertEquals(ChangeTagResourceActivity.class.getName(), tagIntent.getComponent().getClassName());
		Activity tags = Robolectric.buildActivity(ChangeTagResourceActivity.class, tagIntent).setup().get();
		idle();
		ListView lvTags = (ListView) tags.findViewById(R.id.tagsLv);
		assertEquals(3, lvTags.getAdapter().getCount()); // All Tags, Fire, Water
		// Row 2 is Water, after All Tags and Fire, and clicking it finishes the chooser with a
		// result.
		shadowOf(lvTags).performItemClick(2);
		assertTrue(tags.isFinishing());
		// The chooser's recorded result code and intent are passed back to the table as the system
		// would pass them.
		shadowOf(table).receiveResult(tagIntent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		idle();
		assertEquals("Water", ((TextView) table.findViewById(R.id.txtTagName)).getText().toString());

		// Two deals are made from the latest dialog without reopening the deck.
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		settle(700);
		assertEquals(2, cards().size());
		for (CurrentCard card : cards()) {
			assertTrue(card.cardID == splash || card.cardID == drip);
		}
		// A third deal finds the Water deck empty, so the count stays at 2 and an alert is shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		idle();
		assertEquals(2, cards().size());
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(empty);
		assertTrue(empty.isShowing());
	}

	@Test
	public void tagChosenBeforeTheFirstLoadRanHoldsThatTagsCardsOnce() {
		storeCard(db, "Ember", tag("Fire"));
		TagResource water = tag("Water");
		storeCard(db, "Splash", water);
		storeCard(db, "Drip", water);
		// a slow device: the loads wait until the tag is chosen
		List<Runnable> loads = new ArrayList<Runnable>();
		// Instead of running inline, every AsyncTask is queued here and stays pending until it is
		// run by hand.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		open();
		deckOption(R.id.tagChangeBtn);
		Intent tagIntent = shadowOf(table).getNextStartedActivityForResult().intent;
		// The tag result arrives while the first load is still queued.
		shadowOf(table).receiveResult(tagIntent, Activity.RESULT_OK,
				new Intent().putExtra("changedTagName", "Water").putExtra("changedTagID", water.getResourceID()));
		// Running every queued load, the first one included, must leave exactly the two Water
		// cards undealt: no duplicates and no Fire card.
		loads.forEach(Runnable::run);
		idle();
		assertEquals(2, table.cardManagement.getUnDealtCardsCount());
	}

	@Test
	public void searchedCardIsPlacedOnTable() throws Exception {
		storeCard(db, "Ember", null);
		int splash = storeCard(db, "Splash", null);
		storeCard(db, "Drip", null);
		open();
		deckOption(R.id.searchCardBtn);
		Intent searchIntent = shadowOf(table).getNextStartedActivityForResult().intent;
		assertEquals(SearchForCardResourceActivity.class.getName(), searchIntent.getComponent().getClassName());
		Activity search = Robolectric.buildActivity(SearchForCardResourceActivity.class, searchIntent).setup().get();
		ListView names = (ListView) search.findViewById(R.id.namesLv);
		assertEquals(3, names.getAdapter().getCount());
		int pos = 0;
		// The order of the search list is not relied on, so the test scans for Splash's position.
		while (((CardResource) names.getAdapter().getItem(pos)).getResourceID() != splash) {
			pos++;
		}
		shadowOf(names).performItemClick(pos);
		// Selecting a row and then pressing add finishes the search with that card as the result.
		search.findViewById(R.id.addCardBtn).performClick();
		assertTrue(search.isFinishing());
		shadowOf(table).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();

		assertEquals(1, cards().size());
		CurrentCard card = cards().get(0);
		assertEquals(splash, card.cardID);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.currentImgView.getLayoutParams();
		assertEquals(card.rOriginalPosition.left, lp.leftMargin);
		assertEquals(card.rOriginalPosition.top, lp.topMargin);
		// Three cards were stored and one was placed, which leaves two undealt.
		assertEquals(2, table.cardManagement.getUnDealtCardsCount());
	}
}
