/*
 * Drives the card editor end to end under Robolectric through the CardEditorTestSupport helper
 * held in app. Each test starts at the landing page, creates or reopens a card, steps into a child
 * editor, hands that editor back to the card with finishInto, and then saves into the landing
 * page. After the screens are done, each test checks what was written or removed by querying the
 * database through db() and the search index through PokeMakerVirtualDatabase. Order matters
 * within a test: every child editor is finished into the card before the card is saved or another
 * editor is opened.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.count;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.db;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.idle;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.listedName;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.names;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.withHint;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.wrrArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.database.PokeMakerSearchProvider;
import au.net.obnomex.pokemaker.database.PokeMakerVirtualDatabase;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;
import au.net.obnomex.pokemaker.util.FontHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardResourceViewActivityTest {
	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own helper.
	 */
	private final CardEditorTestSupport app = new CardEditorTestSupport();

	/**
	 * Builds a card with one attack and a Water weakness, saves it, and adds a tag on a second
	 * visit. It then checks the list, the attack row's font and every database row behind those
	 * edits.
	 */
	@Test
	public void newCardWithAttackWeaknessAndTagIsListedAndStored() {
		CardResourceNameListActivity page = app.landingPage();
		CardResourceViewActivity card = app.newCard(page, "Ember");

		((ListView) card.findViewById(R.id.cardAttacksLv)).performItemClick(null, 0, 0);
		// The click on row 0 of the new card's attack list started the attack editor, and app.open
		// returns that editor.
		CardResourceEditAttackActivity attack = app.open(card, CardResourceEditAttackActivity.class);
		((EditText) attack.findViewById(R.id.attackNameEt)).setText("Flame");
		((EditText) attack.findViewById(R.id.attackValueEt)).setText("30");
		((EditText) attack.findViewById(R.id.attackDescriptionEt)).setText("Burns.");
		// Fire is pressed before Colorless, and the stored energy list is later expected in that
		// same order, "[Fire, Colorless]".
		attack.findViewById(R.id.fireBtn).performClick();
		attack.findViewById(R.id.colorlessBtn).performClick();
		attack.findViewById(R.id.saveAttackBtn).performClick();
		// Returns the saved attack to the card, so the attack is part of the card before the
		// weakness editor opens.
		app.finishInto(card, attack);

		// wrrArea finds the weakness block by its label text. Clicking it opens the editor that
		// weakness and retreat share.
		wrrArea(card, "weakness").performClick();
		CardResourceEditWknessResRetActivity weakness = app.open(card, CardResourceEditWknessResRetActivity.class);
		weakness.findViewById(R.id.wrrWaterBtn).performClick();
		((EditText) weakness.findViewById(R.id.wrrValueEt)).setText("x2");
		weakness.findViewById(R.id.wrrSaveBtn).performClick();
		app.finishInto(card, weakness);
		assertEquals(3, wrrArea(card, "weakness").getChildCount()); // label, icon, value

		// Saving returns to the landing page, whose name list then holds the single new card.
		app.save(page, card);
		assertEquals(1, names(page).getCount());
		assertEquals("Ember", listedName(page, 0));
		// The stored ID is kept so the database rows can be queried directly at the end.
		int cardID = ((CardResource) names(page).getItem(0)).getResourceID();

		// A card takes tags once stored: reopen it, tag it and save again.
		card = app.openListed(page, 0);
		ListView attacks = card.findViewById(R.id.cardAttacksLv);
		// The reopened card reads its attack back from storage, so this list is filled by the load
		// path, not by the earlier edit.
		assertEquals(2, attacks.getAdapter().getCount());
		// The first child of row 0's second child group is the attack name text, which must use
		// the custom font from FontHelper.
		TextView attackName = (TextView) ((ViewGroup) ((ViewGroup) attacks.getAdapter().getView(0, null, attacks)).getChildAt(1)).getChildAt(0);
		assertEquals(Typeface.createFromAsset(card.getAssets(), FontHelper.CUSTOM_FONT), attackName.getTypeface());
		// Passing a RoboMenuItem to onOptionsItemSelected selects the tags item without inflating
		// or tapping the real menu.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.tagsIt));
		CardResourceEditTagActivity tags = app.open(card, CardResourceEditTagActivity.class);
		((EditText) tags.findViewById(R.id.addTagEt)).setText("Starter");
		tags.findViewById(R.id.addTagBtn).performClick();
		tags.findViewById(R.id.doneEditingTagBtn).performClick();
		app.finishInto(card, tags);
		// The second save updates the same card, which keeps its name and its place at index 0.
		app.save(page, card);
		assertEquals("Ember", listedName(page, 0));

		PokeMakerDatabaseAdapter db = db();
		// Both attributes come back from one query. The loop tells them apart by the type in
		// column 0, because the row order is not asserted, and keeps the attack's ID from column 3
		// for the next query.
		Cursor c = db.selectCardAttributesReturnTypeAndValueAndEnerigesAndIDs(cardID);
		assertEquals(2, c.getCount());
		int attackID = 0;
		while (!c.isAfterLast()) {
			if ("AttackAttribute".equals(c.getString(0))) {
				assertEquals("30", c.getString(1));
				assertEquals("[Fire, Colorless]", c.getString(2));
				attackID = c.getInt(3);
			} else {
				assertEquals("WeaknessAttribute", c.getString(0));
				assertEquals("x2", c.getString(1));
				assertEquals("[Water]", c.getString(2));
			}
			c.moveToNext();
		}
		c.close();
		// The attack's name and description are read in a second query, keyed by the attack ID
		// taken from the loop.
		c = db.selectAttackAttributesReturnNameAndDescripAndOrdering(attackID);
		assertEquals("Flame", c.getString(0));
		assertEquals("Burns.", c.getString(1));
		c.close();
		// Column 1 is the tag name and column 0 its ID.
		c = db.selectAllTagResourcesReturnIDAndName(cardID);
		assertEquals(1, c.getCount());
		assertEquals("Starter", c.getString(1));
		c.close();
		// The save stored a thumbnail image, and only its presence is checked.
		c = db.selectCardViewCardThumbnail(cardID);
		assertNotNull(c.getBlob(0));
		c.close();
		db.close();
		// The search index must match "emb", the lower-case start of the stored name "Ember".
		assertNotNull(new PokeMakerVirtualDatabase(RuntimeEnvironment.getApplication()).getWordMatches("emb", null));
	}

	/**
	 * Saves Alpha and reopens it the way a picked search suggestion does. It then renames the card
	 * to Beta and switches its language to German, and checks both the stored row and the search
	 * index.
	 */
	@Test
	public void cardChosenFromSuggestionIsRenamed() {
		CardResourceNameListActivity page = app.landingPage();
		app.save(page, app.newCard(page, "Alpha"));

		// A chosen search suggestion opens the card through its data URI.
		Cursor word = new PokeMakerVirtualDatabase(RuntimeEnvironment.getApplication()).getWordMatches("alpha", new String[]{BaseColumns._ID});
		Uri uri = Uri.parse("content://" + PokeMakerSearchProvider.AUTHORITY + "/cards/" + word.getString(0));
		word.close();
		// A fresh landing page is built so that newIntent can deliver the VIEW intent through
		// onNewIntent to an activity that is already running.
		ActivityController<CardResourceNameListActivity> controller = Robolectric.buildActivity(CardResourceNameListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CardResourceNameListActivity.class)).setup();
		page = controller.get();
		// Lets the new page finish its posted startup work before the intent arrives.
		idle();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		CardResourceViewActivity card = app.open(page, CardResourceViewActivity.class);
		// withHint finds the name button by its hint, and the button's label shows the name that
		// was loaded.
		assertEquals("Alpha", ((Button) withHint(card.findViewById(R.id.cardResourceViewRl), "Name")).getText().toString());

		// editText receives the button's hint, the editor class, the editor's text and confirm
		// button IDs, and the new name.
		app.editText(card, "Name", CardResourceEditNameActivity.class, R.id.cardNameEditEt, R.id.cardNameEditBtn, "Beta");
		// The labels printed on the card follow its language.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.languageIt));
		idle();
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // German
		idle();
		// The weakness block is now found by the German label resource instead of "weakness".
		assertNotNull(wrrArea(card, card.getString(R.string.german_weakness)));
		app.save(page, card);
		assertEquals("Beta", listedName(page, 0));
		// Columns are read by name, so this check does not depend on the column order of the card
		// row.
		Cursor c = db().selectCardResource(((CardResource) names(page).getItem(0)).getResourceID());
		assertEquals("Beta", c.getString(c.getColumnIndex("cardName")));
		assertEquals("German", c.getString(c.getColumnIndex("cardLanguage")));
		c.close();
		// The rename replaces the index entry: the old name no longer matches and the new one
		// does.
		assertNull(new PokeMakerVirtualDatabase(RuntimeEnvironment.getApplication()).getWordMatches("alpha", null));
		assertNotNull(new PokeMakerVirtualDatabase(RuntimeEnvironment.getApplication()).getWordMatches("beta", null));
	}

	/**
	 * Stores a card, deletes it through the confirm dialog, and checks that it is gone from the
	 * list, from every table checked and from the search index.
	 */
	@Test
	public void deletedCardLeavesListAndDatabase() {
		CardResourceNameListActivity page = app.landingPage();
		CardResourceViewActivity card = app.newCard(page, "Gone");
		// Adding a retreat cost gives the card an attribute row, so the test can check that
		// deletion removes it.
		wrrArea(card, "retreat").performClick();
		CardResourceEditWknessResRetActivity retreat = app.open(card, CardResourceEditWknessResRetActivity.class);
		retreat.findViewById(R.id.wrrColorlessBtn).performClick();
		retreat.findViewById(R.id.wrrSaveBtn).performClick();
		app.finishInto(card, retreat);
		app.save(page, card);
		int cardID = ((CardResource) names(page).getItem(0)).getResourceID();

		card = app.openListed(page, 0);
		// Delete asks for confirmation first, and the dialog is identified by its title before its
		// positive button is pressed.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.deleteCardIt));
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(card.getString(R.string.dialog_title_confirm_delete), org.robolectric.Shadows.shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Control goes back from the deleted card to the landing page, whose list is then checked.
		app.finishInto(page, card);

		assertEquals(0, names(page).getCount());
		PokeMakerDatabaseAdapter db = db();
		// count returns a cursor's row count. Zero rows in the card, attribute, image and resource
		// queries shows that deletion reaches each of these tables for the card ID.
		assertEquals(0, count(db.selectCardResource(cardID)));
		assertEquals(0, count(db.selectCardAttributes(cardID)));
		assertEquals(0, count(db.selectCardViewCardImage(cardID)));
		assertEquals(0, count(db.selectResource(cardID)));
		db.close();
		assertNull(new PokeMakerVirtualDatabase(RuntimeEnvironment.getApplication()).getWordMatches("gone", null));
	}

	/**
	 * Stores two cards, sets Kid as Parent's child through the picker, and checks the link stored
	 * for Parent.
	 */
	@Test
	public void chosenChildIsStoredWithTheCard() {
		CardResourceNameListActivity page = app.landingPage();
		app.save(page, app.newCard(page, "Kid"));
		app.save(page, app.newCard(page, "Parent"));
		// Kid is listed at index 0 and Parent at index 1, and the two IDs below depend on that
		// order.
		assertEquals("Parent", listedName(page, 1));
		int kidID = ((CardResource) names(page).getItem(0)).getResourceID();
		int parentID = ((CardResource) names(page).getItem(1)).getResourceID();

		CardResourceViewActivity card = app.openListed(page, 1);
		withHint(card.findViewById(R.id.cardResourceViewRl), "Child card").performClick();
		// The child picker is the landing page's list activity, opened from the card.
		CardResourceNameListActivity chooser = app.open(card, CardResourceNameListActivity.class);
		assertEquals("Kid", listedName(chooser, 0));
		assertEquals(1, names(chooser).getCount()); // the parent itself is left out
		((ListView) chooser.findViewById(R.id.namesLv)).performItemClick(null, 0, 0);
		app.finishInto(card, chooser);
		assertEquals("Kid", ((Button) withHint(card.findViewById(R.id.cardResourceViewRl), "Child card")).getText().toString());
		app.save(page, card);

		// The link is one row keyed by the parent, holding the child's resource ID.
		Cursor c = db().selectCardResourceChildReturnChildID(parentID);
		assertEquals(1, c.getCount());
		assertEquals(kidID, c.getInt(0));
		c.close();
	}
	/**
	 * Copies a card, saves its picture to the gallery, then pastes the copy as the picture of a
	 * second card and checks that the picture is stored.
	 */
	@Test
	public void copiedCardIsPastedAsPictureAndSavedToGallery() {
		CardResourceNameListActivity page = app.landingPage();
		CardResourceViewActivity card = app.newCard(page, "Source");
		card.onOptionsItemSelected(new RoboMenuItem(R.id.optionsIt));
		CardResourceOptionsActivity options = app.open(card, CardResourceOptionsActivity.class);
		// The copy is made on its own visit to the options screen, before the second card pastes
		// it.
		options.findViewById(R.id.copyCardBtn).performClick();
		app.finishInto(card, options);
		card.onOptionsItemSelected(new RoboMenuItem(R.id.optionsIt));
		options = app.open(card, CardResourceOptionsActivity.class);
		options.findViewById(R.id.saveGalleryBtn).performClick();
		app.finishInto(card, options);
		// The only evidence of the gallery save that is checked is the toast text.
		assertEquals(card.getString(R.string.toast_message_saved_to_gallery), ShadowToast.getTextOfLatestToast());
		app.save(page, card);

		card = app.newCard(page, "Copy");
		// The change-image menu opens a dialog whose neutral button pastes the copied card.
		card.onOptionsItemSelected(new RoboMenuItem(R.id.changeImageIt));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // paste
		idle();
		app.save(page, card);
		// "Copy" is listed before "Source", so index 0 is the new card.
		int copyID = ((CardResource) names(page).getItem(0)).getResourceID();
		// Column 0 holds bytes and column 1 a string, and both must be set after the paste.
		Cursor c = db().selectCardViewCardMatrix(copyID);
		assertNotNull(c.getBlob(0));
		assertNotNull(c.getString(1));
		c.close();
	}
}
