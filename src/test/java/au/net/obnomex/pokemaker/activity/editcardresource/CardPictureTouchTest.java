/*
 * Drives the card screen's picture through real touch events under Robolectric and checks what is
 * saved. A picture chosen from a generated PNG is stored, the card is reopened, and a drag, a
 * two-finger pinch and a turn are replayed before saving again. openCard records each activity
 * controller so tearDown can destroy it, touch builds and dispatches one MotionEvent and then
 * idles the main looper, and storedMatrix reads the saved matrix back from the database as nine
 * floats. drawnWidth finds the MultiTouchCardImageView by walking the view tree and measures the
 * drawn picture, so its size can be compared before and after reopening.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.util.AffineMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardPictureTouchTest {

	/**
	 * Every controller opened by openCard, kept so tearDown can take each one through pause, stop
	 * and destroy in the order it was opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		// Idling afterwards runs any work that teardown posted to the main looper before the next
		// test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CardResourceViewActivity openCard(int cardID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardResourceViewActivity.class);
		intent.putExtra("cardID", cardID);
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before the test touches them.
		ActivityController<CardResourceViewActivity> c = Robolectric.buildActivity(CardResourceViewActivity.class, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Chooses a picture from the device's images through the card's select-image dialog. */
	private static void choosePicture(CardResourceViewActivity card, Uri picture) {
		// The steps run in this order: the menu item, then the positive button of the dialog it
		// shows, then the pick intent. The looper is idled so the click's posted work starts the
		// pick before it is looked up, and the result goes back as RESULT_OK with the picture's
		// URI as its data.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.changeImageIt));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
	}

	private static float[] storedMatrix(int cardID) {
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Column 1 of the returned cursor holds the saved matrix as text. AffineMatrix parses it
		// and getValues fills nine entries, of which the test reads 2 and 5 as the translation and
		// 0, 1, 3 and 4 as the linear part.
		Cursor c = db.selectCardViewCardMatrix(cardID);
		float[] values = new float[9];
		new AffineMatrix(c.getString(1)).getValues(values);
		c.close();
		db.close();
		return values;
	}

	/**
	 * Depth-first search of the view tree: the first match in child order wins, and null comes
	 * back when no MultiTouchCardImageView is found.
	 */
	private static MultiTouchCardImageView picture(View v) {
		if (v instanceof MultiTouchCardImageView) {
			return (MultiTouchCardImageView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MultiTouchCardImageView found = picture(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** One touch event on the card screen with the fingers at xy = {x0, y0, x1, y1, ...}. */
	private static void touch(Activity card, int action, float... xy) {
		// Each finger takes two values, so an odd trailing value is ignored. Pointer ids run 0, 1,
		// ... in the order given, and the pointer index bits in the action must agree with them.
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, button state, device id, edge flags,
		// source and flags are 0, and both precisions are 1.
		MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		card.dispatchTouchEvent(e);
		e.recycle();
		// Idling lets whatever the view posted in response run before the next event is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The width the picture is drawn at. */
	private static int drawnWidth(Activity card) {
		MultiTouchCardImageView view = picture(card.getWindow().getDecorView());
		// The view is drawn into an offscreen bitmap of its own size before the bounds are read;
		// Bitmap.createBitmap throws if the view has zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view.getDraggableObjectAtPoint(null).mIcon.getBounds().width();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void aDragATwoFingerPinchAndATurnOnThePictureChangeTheStoredMatrix() throws Exception {
		// A 200 by 200 yellow PNG in the app's cache dir is the picture the pick intent returns.
		int cardID = CardResourceEditTemplateActivityTest.storeCard("Pika");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.YELLOW);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// placed where it lands
		CardResourceViewActivity card = openCard(cardID);
		choosePicture(card, Uri.fromFile(file));
		int width = drawnWidth(card);
		card.onOptionsItemSelected(new RoboMenuItem(R.id.saveCardIt));
		float[] placed = storedMatrix(cardID);
		// A freshly placed picture is stored with entry 0 equal to 1.
		assertEquals(1f, placed[0], 0.001f);

		// back where it was when the card is opened, dragged by (30, 40), then pinched apart from
		// 100 to 200 pixels and turned a quarter clockwise
		card = openCard(cardID);
		// Equal widths show that the reopened card draws the picture from the stored matrix at the
		// same size.
		assertEquals(width, drawnWidth(card));
		Display display = card.getWindowManager().getDefaultDisplay();
		// The touches start in the middle of the screen's width and 30 percent down its height,
		// where the test expects the picture to lie.
		float x = display.getWidth() / 2f, y = display.getHeight() * 0.3f;
		touch(card, MotionEvent.ACTION_DOWN, x, y);
		touch(card, MotionEvent.ACTION_MOVE, x + 15, y + 20);
		touch(card, MotionEvent.ACTION_MOVE, x + 30, y + 40);
		touch(card, MotionEvent.ACTION_UP, x + 30, y + 40);
		touch(card, MotionEvent.ACTION_DOWN, x - 50, y);
		// The pointer index shifted into the action bits marks pointer 1 as the finger going down;
		// the two fingers start 100 pixels apart.
		touch(card, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
		touch(card, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
		// The span stays at 200 pixels while the line between the fingers goes from horizontal to
		// vertical, which in screen coordinates, with y pointing down, is a quarter turn
		// clockwise.
		touch(card, MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100);
		touch(card, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x, y + 100);
		touch(card, MotionEvent.ACTION_UP, x, y - 100);
		card.onOptionsItemSelected(new RoboMenuItem(R.id.saveCardIt));

		// The test expects screen pixels to map to stored units through this ratio. On a 480 by
		// 800 pixel display it is min(1.5, 1.667) = 1.5, so the 30-pixel drag adds 20 to entry 2.
		float ratio = Math.min(display.getWidth() / 320f, display.getHeight() / 480f);
		float[] moved = storedMatrix(cardID);
		assertEquals(placed[2] + 30 / ratio, moved[2], 0.01f);
		assertEquals(placed[5] + 40 / ratio, moved[5], 0.01f);
		// scale 2, turned 90 degrees: a = d = 0, b = 2, c = -2
		assertEquals(0f, moved[0], 0.001f);
		assertEquals(-2f, moved[1], 0.001f);
		assertEquals(2f, moved[3], 0.001f);
		assertEquals(0f, moved[4], 0.001f);
	}
}
