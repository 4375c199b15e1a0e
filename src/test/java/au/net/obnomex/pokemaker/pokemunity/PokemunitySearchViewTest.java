/*
 * Tests the online card search under Robolectric, from the landing page's search to the list it
 * fills. search() sends a search intent to a set-up landing page, takes the intent that page
 * starts for a result, and builds PokemunitySearchView from it. The first test uploads two cards
 * through CommunityUploads, checks that only the matching one is listed, then checks that the
 * Recents list on the community screen still begins with the newest upload. The second test checks
 * that a search with no hits shows a "No Search results" dialog and that its positive button
 * finishes the view. Results come back asynchronously, so every check waits with waitFor first.
 */
package au.net.obnomex.pokemaker.pokemunity;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PokemunitySearchViewTest {

	/** The landing page's search hands the typed text to the online search. */
	private static PokemunitySearchView search(String text) {
		ActivityController<CardResourceNameListActivity> landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup();
		// newIntent hands the query to the already running landing page. If that page starts
		// nothing for a result, getNextStartedActivityForResult gives null and the .intent read on
		// the next line fails.
		landing.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
		Intent intent = shadowOf(landing.get()).getNextStartedActivityForResult().intent;
		// The captured intent still carries the query, so the search view built from it runs that
		// same search while setup() takes it through its lifecycle.
		return Robolectric.buildActivity(PokemunitySearchView.class, intent).setup().get();
	}

	@Test
	public void onlineSearchFindsUploadedCard() throws Exception {
		String u = CommunityUploads.start();
		CommunityUploads.upload("Sparkle " + u, "Zap");
		CommunityUploads.upload("Other " + u, "Zap");

		// The query is lower case while the card name starts with a capital, so this check also
		// relies on the search ignoring case.
		final ListView lv = (ListView) search("sparkle " + u).findViewById(R.id.ListViewId);
		// The list gets no adapter until the search has answered; the test waits for the adapter
		// before it reads the count.
		waitFor(() -> lv.getAdapter() != null);
		// One hit only: "Other " + u does not contain the searched text.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Sparkle " + u, ((Tweet) lv.getAdapter().getItem(0)).cardName);

		// the hits are not taken for the Recents tab's cards, which still start at the newest upload
		CardResourceNameListActivity landing = Robolectric.buildActivity(CardResourceNameListActivity.class).setup().get();
		// The community screen is reached as a user would reach it, through the landing page's
		// menu item, and its started intent is captured as in search().
		landing.onOptionsItemSelected(new RoboMenuItem(R.id.gotoPokemunityIt));
		PokemunityActivity community = Robolectric.buildActivity(PokemunityActivity.class, shadowOf(landing).getNextStartedActivityForResult().intent).setup().get();
		community.btnRecents.performClick();
		final ListView recents = (ListView) community.findViewById(R.id.lstViewRecents);
		waitFor(() -> recents.getAdapter() != null);
		// "Other " + u was uploaded second, so a newest-first Recents list must begin with it.
		assertEquals("Other " + u, ((Tweet) recents.getAdapter().getItem(0)).cardName);
	}

	@Test
	public void searchWithoutMatchesSaysSoAndCloses() throws Exception {
		String u = CommunityUploads.start();
		// Nothing was uploaded after start(), so no card name should contain this text.
		PokemunitySearchView view = search("nothing like " + u);
		// String.valueOf turns a dialog with no message into "null" rather than a null reference,
		// so the equals check cannot fail with a NullPointerException.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "No Search results".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click left queued on the main looper, so the view has finished before
		// isFinishing() is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
	}
}
