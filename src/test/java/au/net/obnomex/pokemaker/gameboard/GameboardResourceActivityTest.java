/*
 * Exercises the game board over cards written straight to the database, with no use of the card
 * editor. The tests cover dealing from the deck dialog, dragging a dealt card on the drag layer,
 * flipping a card with a long press, limiting the deck to one tag, and the Bluetooth enable
 * request. AsyncTasks run inline on the calling thread, so work the board hands to them finishes
 * within setup, a click or idle. idle advances the paused main looper by one second, so posted and
 * delayed work and dialogs settle. Every test stores its cards before it builds the activity.
 */
package au.net.obnomex.pokemaker.gameboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.exchangecards.DeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GameboardResourceActivityTest {

	/**
	 * Opened before each test and closed after it; storeCard writes through it.
	 */
	private PokeMakerDatabaseAdapter db;

	@Before
	public void setUp() {
		// Runnable::run makes every AsyncTask body run immediately on the thread that submits it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Inserts a resource row first to get the card's ID, then the card with a blank 120×168 PNG
	 * thumbnail and the given tag. The tag is returned so a later card can share it.
	 */
	private TagResource storeCard(String name, TagResource tag) {
		CardResource card = new CardResource((int) db.insertResource("cardResource"));
		card.setCardName(name);
		Bitmap thumb = Bitmap.createBitmap(120, 168, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect on the bytes.
		thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setCardThumbnail(png.toByteArray());
		card.addTagResource(tag);
		db.insertCardResource(card);
		return tag;
	}

	private static TagResource tag(String name) {
		TagResource tag = new TagResource();
		tag.setTagName(name);
		return tag;
	}

	private static void idle() {
		// Advancing one second of looper time also runs messages delayed within that second, not
		// only those that are ready now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the deck dialog from the board's options button and deals the top card. */
	private static void dealTopCard(GameboardResourceActivity board) {
		board.findViewById(R.id.gameboardOptionsBtn).performClick();
		idle();
		// The deck dialog is the latest dialog shown, and its top-card button deals.
		ShadowDialog.getLatestDialog().findViewById(R.id.topCardBtn).performClick();
		idle();
	}

	private static ViewGroup dragLayer(GameboardResourceActivity board) {
		return (ViewGroup) board.findViewById(R.id.gameboard_resource_drag_layer);
	}

	/**
	 * Events are sent to the layer, so x and y are in layer coordinates and the layer decides
	 * which child receives them. Each event is recycled after dispatch because obtain draws it
	 * from a pool.
	 */
	private static void touch(ViewGroup layer, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		layer.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void dealtCardDraggedEndsWhereDropped() {
		storeCard("Ember", tag("Fire"));
		// a finger on the screen puts the window in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		GameboardResourceActivity board = Robolectric.buildActivity(GameboardResourceActivity.class).setup().get();
		idle();
		dealTopCard(board);

		ViewGroup layer = dragLayer(board);
		// The single dealt card is the layer's only child.
		assertEquals(1, layer.getChildCount());
		ImageView card = (ImageView) layer.getChildAt(0);
		int left = card.getLeft();
		int top = card.getTop();
		// the finger grips the card 30 px in from its corner and lifts at 150, 200
		touch(layer, MotionEvent.ACTION_DOWN, left + 20, top + 20);
		touch(layer, MotionEvent.ACTION_MOVE, left + 30, top + 30);
		touch(layer, MotionEvent.ACTION_MOVE, 100, 120);
		touch(layer, MotionEvent.ACTION_MOVE, 150, 200);
		touch(layer, MotionEvent.ACTION_UP, 150, 200);
		idle();

		// The lift point minus the 30 px grip gives 150 − 30 = 120 and 200 − 30 = 170. The 20 px
		// offset of the down event does not set the grip.
		assertEquals(120, card.getLeft());
		assertEquals(170, card.getTop());
		// The position must also be held in the layer's own LayoutParams x and y, not only in the
		// view's current bounds.
		GameboardResourceFrameLayout.LayoutParams lp = (GameboardResourceFrameLayout.LayoutParams) card.getLayoutParams();
		assertEquals(120, lp.x);
		assertEquals(170, lp.y);
	}

	@Test
	public void longPressFlipsCardToItsBackAndAgainToItsFront() {
		storeCard("Ember", tag("Fire"));
		GameboardResourceActivity board = Robolectric.buildActivity(GameboardResourceActivity.class).setup().get();
		idle();
		dealTopCard(board);
		ImageView card = (ImageView) dragLayer(board).getChildAt(0);
		Bitmap front = ((BitmapDrawable) card.getDrawable()).getBitmap();

		// performLongClick returns true only when a long-click listener consumed the event.
		assertTrue(card.performLongClick());
		idle();
		Bitmap back = ((BitmapDrawable) card.getDrawable()).getBitmap();
		// The back is a new bitmap, not the front object redrawn.
		assertNotSame(front, back);
		// the back is drawn at a quarter of the thumbnail's size
		assertEquals(front.getWidth() / 4, back.getWidth());

		assertTrue(card.performLongClick());
		idle();
		// The second long press brings back a bitmap as wide as the front.
		assertEquals(front.getWidth(), ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tagChangeDealsOnlyThatTagsCards() {
		TagResource fire = storeCard("Ember", tag("Fire"));
		// Blaze reuses the Fire tag object, which holds the ID assigned when Ember was stored, so
		// both cards link the same tag.
		storeCard("Blaze", fire);
		storeCard("Splash", tag("Water"));
		GameboardResourceActivity board = Robolectric.buildActivity(GameboardResourceActivity.class).setup().get();
		idle();

		board.findViewById(R.id.currentTagBtn).performClick();
		// The chooser is never run. The test returns its result itself, with Fire's name and ID as
		// the extras.
		Intent change = shadowOf(board).getNextStartedActivityForResult().intent;
		assertEquals(ChangeTagResourceActivity.class.getName(), change.getComponent().getClassName());
		Intent chosen = new Intent().putExtra("changedTagName", "Fire").putExtra("changedTagID", fire.getResourceID());
		shadowOf(board).receiveResult(change, android.app.Activity.RESULT_OK, chosen);
		idle();

		// the deck the search offers holds only the tag's cards
		board.findViewById(R.id.gameboardOptionsBtn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.searchCardBtn).performClick();
		Intent search = shadowOf(board).getNextStartedActivityForResult().intent;
		// The search intent carries the names of the undealt deck. Under the Fire tag that is
		// Blaze then Ember, without Splash.
		ArrayList<String> names = search.getStringArrayListExtra("undealtCardNames");
		assertEquals(Arrays.asList("Blaze", "Ember"), names);

		dealTopCard(board);
		dealTopCard(board);
		assertEquals(2, dragLayer(board).getChildCount());
		// A third deal from a two-card deck adds no card and shows the empty-deck alert instead.
		dealTopCard(board);
		assertEquals(2, dragLayer(board).getChildCount());
		assertEquals("Your deck is empty!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void deviceChosenWhileBluetoothIsOffAsksToTurnItOn() {
		GameboardResourceActivity board = Robolectric.buildActivity(GameboardResourceActivity.class).setup().get();
		// Bluetooth is switched off after setup; what matters is its state when the picked device
		// comes back.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Intent pick = new Intent(board, DeviceListActivity.class);
		// Starting the picker for a result records the request, so receiveResult can return the
		// device under REQUEST_CONNECT_DEVICE.
		board.startActivityForResult(pick, GameboardResourceActivity.REQUEST_CONNECT_DEVICE);
		shadowOf(board).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		// With the adapter off, the board's next started activity is the system request to enable
		// Bluetooth.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(board).getNextStartedActivityForResult().intent.getAction());
	}
}
