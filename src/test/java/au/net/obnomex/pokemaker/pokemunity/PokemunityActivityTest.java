/*
 * Drives the community screen end to end against the local server seeded by CommunityUploads. Each
 * test opens the landing page, reaches the community through its menu and waits for lists to
 * arrive from the server. It then checks paging, tag browsing, previews and downloads. Every
 * controller built is kept in opened so tearDown can pause, stop and destroy it, and
 * communityIntent keeps the intent that opened the community so its result can be fed back to the
 * landing page.
 */
package au.net.obnomex.pokemaker.pokemunity;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static au.net.obnomex.pokemaker.pokemunity.CommunityUploads.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import community.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class PokemunityActivityTest {

	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private Intent communityIntent;

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		// Idling after the destroys runs any messages they posted, so none spill into the next
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CardResourceNameListActivity landing() {
		ActivityController<CardResourceNameListActivity> c = Robolectric.buildActivity(CardResourceNameListActivity.class).setup();
		opened.add(c);
		return c.get();
	}

	/** The landing page's menu item opens the community, which starts on its Tags tab. */
	private PokemunityActivity community(CardResourceNameListActivity landing) {
		landing.onOptionsItemSelected(new RoboMenuItem(R.id.gotoPokemunityIt));
		// Kept in the field because the download test hands the community's result back against
		// this same intent.
		communityIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
		ActivityController<PokemunityActivity> c = Robolectric.buildActivity(PokemunityActivity.class, communityIntent).setup();
		opened.add(c);
		return c.get();
	}

	private static PokemunitySearchItemAdapter cards(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Once a ListView has a footer, getAdapter returns a HeaderViewListAdapter; the card
		// adapter it wraps is what holds the rows.
		return (PokemunitySearchItemAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	private static List<String> names(PokemunitySearchItemAdapter a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Tag rows get a "#" prefix so a list that mixes cards and tags can be compared in one
			// assertion, for example ["Blaze u1", "#Cats u1"].
			names.add(a.getItem(i).isTag ? "#" + a.getItem(i).tagNameFromTag : a.getItem(i).cardName);
		}
		return names;
	}

	@Test
	public void tagListsItsCardsAndRelatedTags() throws Exception {
		// u is added to every name so cards and tags uploaded by other tests on the same server
		// are told apart.
		String u = CommunityUploads.start();
		upload("Ember " + u, "Flame", "Fire " + u);
		upload("Blaze " + u, "Burn", "Fire " + u, "Cats " + u);

		PokemunityActivity community = community(landing());
		final ListView lv = (ListView) community.findViewById(R.id.ListViewTags);
		// The adapter turning into a PokemunityCardsTagsAdapter marks that the tag list has
		// arrived.
		waitFor(() -> lv.getAdapter() instanceof PokemunityCardsTagsAdapter);
		int fire = -1;
		// The tag's position is found by name rather than assumed, because the list also holds
		// tags uploaded by other tests.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (("Fire " + u).equals(((PokemunityCardsTagsAdapter) lv.getAdapter()).getItem(i).getTagName())) {
				fire = i;
			}
		}
		assertTrue(fire >= 0);

		shadowOf(lv).performItemClick(fire);
		waitFor(() -> lv.getAdapter() instanceof PokemunitySearchItemAdapter);
		// cards first, newest first, then the tags the cards also carry
		assertEquals(List.of("Blaze " + u, "Ember " + u, "#Cats " + u), names(cards(lv)));

		final ListAdapter fireCards = lv.getAdapter();
		// Row 2 is "#Cats u" from the assertion above. Tapping that tag row opens the Cats tag,
		// whose only card is Blaze, followed by Blaze's other tag, Fire.
		shadowOf(lv).performItemClick(2);
		// Comparing against the old adapter object waits until a replacement has been set.
		waitFor(() -> lv.getAdapter() != fireCards);
		assertEquals(List.of("Blaze " + u, "#Fire " + u), names(cards(lv)));
	}

	/** The first card of the server's page from position offset, as the next page load gets it. */
	private static String firstNid(String list, int offset) throws Exception {
		JSONObject page = (JSONObject) JSONValue.parse(CommunityUploads.get("http://www.cardshare.example/" + list + "?offset=" + offset));
		// Reads page.cards.nids[0] and turns it into a string so it compares with the nid field of
		// list items.
		return String.valueOf(((List<?>) ((JSONObject) page.get("cards")).get("nids")).get(0));
	}

	@Test
	public void recentsListNewestFirstPageOnAtTheEndAndRefreshShowsNewUploads() throws Exception {
		String u = CommunityUploads.start();
		// PAGE_SIZE + 1 uploads, one more than a page, so a second page exists.
		for (int i = 0; i <= CommunityServer.PAGE_SIZE; i++) {
			upload("Card " + u + " " + i, "Tackle");
		}
		PokemunityActivity community = community(landing());
		community.btnRecents.performClick();
		final ListView lv = (ListView) community.findViewById(R.id.lstViewRecents);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(CommunityServer.PAGE_SIZE, cards(lv).getCount());
		for (int i = 1; i < CommunityServer.PAGE_SIZE; i++) {
			// Numeric nids must strictly decrease down the first page.
			assertTrue(Long.parseLong(cards(lv).getItem(i - 1).nid) > Long.parseLong(cards(lv).getItem(i).nid));
		}

		// The server's own page is fetched directly, so row PAGE_SIZE of the grown list can be
		// checked against it independently of the app.
		String next = firstNid("getRecent.php", CommunityServer.PAGE_SIZE + 1);
		// The scroll listener is read from ListView's private field by reflection, so onScroll can
		// be called with chosen numbers instead of real scrolling.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// a second scroll event before the loader has started loads no second copy of the page
		scroll.onScroll(lv, 0, CommunityServer.PAGE_SIZE, CommunityServer.PAGE_SIZE);
		scroll.onScroll(lv, 0, CommunityServer.PAGE_SIZE, CommunityServer.PAGE_SIZE);
		// Waits until there are more than a page of rows and the loading flag has cleared.
		waitFor(() -> cards(lv).getCount() > CommunityServer.PAGE_SIZE && !community.loadingRecents);
		// The extra half second and idle give a second load, had one started, time to append its
		// rows before the uniqueness check.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(next, cards(lv).getItem(CommunityServer.PAGE_SIZE).nid);
		List<String> nids = new ArrayList<String>();
		for (int i = 0; i < cards(lv).getCount(); i++) {
			// Each nid may appear only once; the nid is the failure message, so a repeated page
			// shows which card came back twice.
			assertTrue(cards(lv).getItem(i).nid, !nids.contains(cards(lv).getItem(i).nid));
			nids.add(cards(lv).getItem(i).nid);
		}

		upload("Newest " + u, "Tackle");
		final ListAdapter before = lv.getAdapter();
		// Refresh must build a new adapter that includes the card uploaded after the first load.
		community.findViewById(R.id.refresh).performClick();
		waitFor(() -> lv.getAdapter() != before);
		assertTrue(names(cards(lv)).contains("Newest " + u));
	}

	@Test
	public void topRatedPagesOnFromTheCardAfterTheLastOneShownAndKeepsOneFooter() throws Exception {
		String u = CommunityUploads.start();
		for (int i = 0; i <= CommunityServer.PAGE_SIZE; i++) {
			upload("Top " + u + " " + i, "Tackle");
		}
		PokemunityActivity community = community(landing());
		community.btnTopRated.performClick();
		final ListView lv = (ListView) community.findViewById(R.id.lstViewTopRated);
		waitFor(() -> lv.getAdapter() != null);
		// The top-rated list starts with exactly one footer view.
		assertEquals(1, lv.getFooterViewsCount());

		String next = firstNid("getTopRated.php", CommunityServer.PAGE_SIZE + 1);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
		int total = lv.getAdapter().getCount(); // the cards and the footer row
		// All rows, including the footer, are reported visible from row 0, so the last visible
		// item is the end of the list and the next page must load.
		scroll.onScroll(lv, 0, total, total);
		waitFor(() -> cards(lv).getCount() > CommunityServer.PAGE_SIZE && !community.loadingMore);
		assertEquals(next, cards(lv).getItem(CommunityServer.PAGE_SIZE).nid);

		final ListAdapter before = lv.getAdapter();
		community.findViewById(R.id.refresh).performClick();
		waitFor(() -> lv.getAdapter() != before);
		// After a refresh the list still has one footer, not one more per load.
		assertEquals(1, lv.getFooterViewsCount());
	}

	@Test
	public void downloadedCardLandsOnLandingPageWithNameAttackTagsAndTemplate() throws Exception {
		String u = CommunityUploads.start();
		upload("Flare " + u, "Flame Tail", "Fire " + u, "Cats " + u);

		CardResourceNameListActivity landing = landing();
		PokemunityActivity community = community(landing);
		final ListView lv = (ListView) community.findViewById(R.id.ListViewTags);
		waitFor(() -> lv.getAdapter() instanceof PokemunityCardsTagsAdapter);
		// Every row whose tag name matches is clicked; the unique word makes that the single Cats
		// tag.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (("Cats " + u).equals(((PokemunityCardsTagsAdapter) lv.getAdapter()).getItem(i).getTagName())) {
				shadowOf(lv).performItemClick(i);
			}
		}
		waitFor(() -> lv.getAdapter() instanceof PokemunitySearchItemAdapter);
		assertEquals("Flare " + u, cards(lv).getItem(0).cardName);

		shadowOf(lv).performItemClick(0);
		// Tapping a card opens a preview dialog whose image view must already hold a drawable.
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(((ImageView) preview.findViewById(R.id.preimgvw)).getDrawable());
		// The positive button starts the download; the test then waits until the latest dialog is
		// no longer showing before going on.
		preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The back key must make the community finish with RESULT_OK. That result is then
		// delivered to the landing page, which should show the downloaded card as its only row.
		community.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(community).getResultCode());
		shadowOf(landing).receiveResult(communityIntent, Activity.RESULT_OK, shadowOf(community).getResultIntent());
		final ListView names = (ListView) landing.findViewById(R.id.namesLv);
		waitFor(() -> names.getAdapter().getCount() == 1);
		CardResource card = (CardResource) names.getAdapter().getItem(0);
		assertEquals("Flare " + u, card.getCardName());

		// A separate adapter on the app's database, since this class has no db field; it is closed
		// in finally even when an assertion fails.
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			Cursor attr = db.selectCardAttributesReturnTypeAndValueAndEnerigesAndIDs(card.getResourceID());
			String attack = null;
			for (; !attr.isAfterLast(); attr.moveToNext()) {
				// In the attribute cursor, column 1 holds the value, column 2 the energies and
				// column 3 the id used to fetch the attack's name.
				if ("AttackAttribute".equals(attr.getString(0))) {
					assertEquals("30", attr.getString(1)); // its damage, not its weight
					assertEquals("[Fire, Colorless]", attr.getString(2));
					attack = db.selectAttackAttributesReturnNameAndDescripAndOrdering(attr.getInt(3)).getString(0);
				}
			}
			assertEquals("Flame Tail", attack);
			Cursor tags = db.selectAllTagResourcesReturnIDAndName(card.getResourceID());
			List<String> tagNames = new ArrayList<String>();
			for (; !tags.isAfterLast(); tags.moveToNext()) {
				tagNames.add(tags.getString(1));
			}
			assertEquals(List.of("Cats " + u, "Fire " + u), tagNames); // by name
			Cursor row = db.selectCardResource(card.getResourceID());
			// The card row's templateID leads to its stage template, whose element must be the
			// uploaded stage's "Fire".
			Cursor template = db.selectPokeStage(row.getInt(row.getColumnIndexOrThrow("templateID")));
			assertEquals("Fire", template.getString(template.getColumnIndexOrThrow("element")));
		} finally {
			db.close();
		}
	}

	/**
	 * Matches only rows whose item is a TagResource, comparing trimmed names, and clicks the first
	 * match. It throws AssertionError when no row matches.
	 */
	private static void tapTag(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemAtPosition(i) instanceof TagResource && name.equals(((TagResource) lv.getItemAtPosition(i)).getTagName().trim())) {
				shadowOf(lv).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no tag " + name);
	}

	@Test
	public void tagCardListPreviewsASecondCardAndTheTagsTabStillOpensATag() throws Exception {
		String u = CommunityUploads.start();
		// Six cards, so the card list has more than five rows.
		for (int i = 0; i < 6; i++) {
			upload("Leaf " + u + " " + i, "Vine", "Grass " + u);
		}
		PokemunityActivity community = community(landing());
		final ListView lv = (ListView) community.findViewById(R.id.ListViewTags);
		waitFor(() -> lv.getAdapter() instanceof PokemunityCardsTagsAdapter);
		tapTag(lv, "Grass " + u);
		waitFor(() -> lv.getAdapter() instanceof PokemunitySearchItemAdapter);

		shadowOf(lv).performItemClick(0); // more than five rows: the list takes its footer
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// After the first preview is dismissed, tapping another row must open a new dialog that is
		// showing, and the list must keep a single footer.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(lv).performItemClick(1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, lv.getFooterViewsCount());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Going back to the Tags tab must show tag rows again. Opening the same tag must list all
		// six cards again, with Tweet items at the top marking the card list.
		community.btnTags.performClick();
		waitFor(() -> lv.getItemAtPosition(0) instanceof TagResource);
		tapTag(lv, "Grass " + u);
		waitFor(() -> lv.getItemAtPosition(0) instanceof Tweet);
		assertEquals(6, cards(lv).getCount());
	}

	@Test
	public void tagCardListOfSixReachesItsEndAfterAPreviewWithItsCardsOnce() throws Exception {
		String u = CommunityUploads.start();
		for (int i = 0; i < 6; i++) {
			upload("Moss " + u + " " + i, "Vine", "Moss " + u);
		}
		final List<Throwable> ended = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping on any thread are collected here instead of being lost, and the
		// previous handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
		try {
			PokemunityActivity community = community(landing());
			final ListView lv = (ListView) community.findViewById(R.id.ListViewTags);
			waitFor(() -> lv.getAdapter() instanceof PokemunityCardsTagsAdapter);
			tapTag(lv, "Moss " + u);
			waitFor(() -> lv.getAdapter() instanceof PokemunitySearchItemAdapter);
			// Kept so the test can later check, by identity, that loading the end of the tag list
			// did not replace the recentCards object.
			Object recents = ReflectionHelpers.getField(community, "recentCards");
			shadowOf(lv).performItemClick(0);
			AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
			preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			// tall enough for every row and the footer: the end-of-list loader starts
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 4000);
			// Every adapter row has a child view, so the last row and the footer are laid out,
			// which is what starts the end-of-list load.
			assertEquals(lv.getAdapter().getCount(), lv.getChildCount());
			// Waits for loadingCdsFromTags to turn on and then off; both waits also end early if a
			// thread died, so a crash shows in the next assertion instead of hanging.
			waitFor(() -> community.loadingCdsFromTags || !ended.isEmpty());
			waitFor(() -> !community.loadingCdsFromTags || !ended.isEmpty());
			assertEquals(List.of(), ended);
			List<String> moss = new ArrayList<String>();
			// Expected names run from 5 down to 0, the upload order reversed; each appearing once
			// shows that the end load added no duplicates.
			for (int i = 5; i >= 0; i--) {
				moss.add("Moss " + u + " " + i);
			}
			assertEquals(moss, names(cards(lv)));
			assertTrue(recents == ReflectionHelpers.getField(community, "recentCards"));
			// A later row must still open a fresh, showing preview after the end load.
			shadowOf(lv).performItemClick(3);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() != preview && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
