/*
 * Test helper that drives the card editor screens in Robolectric. open builds the activity a
 * screen last started for result and records that start in started. finishInto later uses the
 * record to hand the child's result back, so every child must come through open before finishInto.
 * Helpers such as newCard, editText and save chain these steps, idling the main looper after each
 * so posted work has run.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameAdapter;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Walks the card editor the way the app joins it: each screen is started with the intent the
 * previous one started, and its result is handed back to the one that started it.
 */
class CardEditorTestSupport {
	/**
	 * Maps each child activity to the start record, intent and request code, through which it was
	 * opened.
	 */
	private final Map<Activity, ShadowActivity.IntentForResult> started = new HashMap<Activity, ShadowActivity.IntentForResult>();

	CardEditorTestSupport() {
		// The landing page loads its names in an AsyncTask: run it on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	CardResourceNameListActivity landingPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardResourceNameListActivity.class);
		CardResourceNameListActivity page = Robolectric.buildActivity(CardResourceNameListActivity.class, intent).setup().get();
		idle();
		return page;
	}

	/** Builds the activity that `from` started last, from that very intent. */
	<T extends Activity> T open(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Fails at once if the screen started is not cls.
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next.intent).setup().get();
		started.put(activity, next);
		idle();
		return activity;
	}

	/** Hands the finished child's result back to the activity that started it. */
	void finishInto(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		ShadowActivity.IntentForResult s = started.get(child);
		// Passing the very intent used to start the child lets the shadow match it to its request
		// code.
		shadowOf(from).receiveResult(s.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The card's fields are found by the hint they show while empty. */
	static View withHint(View root, String hint) {
		// Depth first in child order, returning the first match; EditText is a TextView, so input
		// fields are found as well as labels.
		if (root instanceof TextView && hint.equals(String.valueOf(((TextView) root).getHint()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withHint(((ViewGroup) root).getChildAt(i), hint);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The weakness, resistance and retreat areas start with their printed label. */
	static LinearLayout wrrArea(Activity card, String label) {
		ViewGroup rl = (ViewGroup) card.findViewById(R.id.cardResourceViewRl);
		// Looks only at direct children of cardResourceViewRl, not deeper.
		for (int i = 0; i < rl.getChildCount(); i++) {
			View v = rl.getChildAt(i);
			// A prefix match, so the first area whose label begins with label wins.
			if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() > 0 && ((LinearLayout) v).getChildAt(0) instanceof TextView
					&& ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString().startsWith(label)) {
				return (LinearLayout) v;
			}
		}
		return null;
	}

	void editText(CardResourceViewActivity card, String hint, Class<? extends Activity> editor, int etID, int btnID, String text) {
		// The click on the field opens its editor; the editor's button click sets the result and
		// finishes it.
		withHint(card.findViewById(R.id.cardResourceViewRl), hint).performClick();
		Activity e = open(card, editor);
		((EditText) e.findViewById(etID)).setText(text);
		e.findViewById(btnID).performClick();
		finishInto(card, e);
	}

	CardResourceViewActivity newCard(CardResourceNameListActivity page, String name) {
		// The add button starts the card screen for result; the new card is named before it is
		// returned.
		page.findViewById(R.id.addCardBtn).performClick();
		CardResourceViewActivity card = open(page, CardResourceViewActivity.class);
		editText(card, "Name", CardResourceEditNameActivity.class, R.id.cardNameEditEt, R.id.cardNameEditBtn, name);
		return card;
	}

	void save(CardResourceNameListActivity page, CardResourceViewActivity card) {
		// Calls the menu handler directly rather than through a real menu; the save must finish
		// the card screen.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.saveCardIt));
		idle();
		finishInto(page, card);
	}

	CardResourceViewActivity openListed(CardResourceNameListActivity page, int position) {
		ListView names = (ListView) page.findViewById(R.id.namesLv);
		// Clicks the row at position with no view and the position as id.
		names.performItemClick(null, position, position);
		return open(page, CardResourceViewActivity.class);
	}

	static CardResourceNameAdapter names(Activity page) {
		return (CardResourceNameAdapter) ((ListView) page.findViewById(R.id.namesLv)).getAdapter();
	}

	static String listedName(Activity page, int position) {
		return ((CardResource) names(page).getItem(position)).getCardName();
	}

	static PokeMakerDatabaseAdapter db() {
		// Opens a fresh connection on each call; the caller closes it.
		return new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	static int count(Cursor c) {
		// Closes the cursor after counting, so it cannot be used again.
		int n = c.getCount();
		c.close();
		return n;
	}
}
