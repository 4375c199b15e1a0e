/*
 * Plays card-editor jobs end to end under Robolectric, through the landing page, the card screen
 * and its sub-editors, with CardEditorTestSupport opening activities, handing their results back
 * and reading the database. Two tests fill cost slots and check what is stored and shown on
 * reopening. One checks that saving without a name shows a dialog and stores nothing. One fills
 * the free card limit directly in the database and checks that a further card is refused and an
 * unlock purchase is offered instead.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.count;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.db;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.idle;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.withHint;
import static au.net.obnomex.pokemaker.activity.editcardresource.CardEditorTestSupport.wrrArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageButton;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the card jobs rest on: what a cost may hold, and what saving refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CardResourceEditRulesTest {
	/**
	 * JUnit creates a new test instance for each test, so this helper and anything it holds never
	 * carry over between tests.
	 */
	private final CardEditorTestSupport app = new CardEditorTestSupport();

	@After
	public void resetEditorState() {
		// The refused card leaves the editor's statics locked for whoever comes next.
		CardResourceViewActivity.canEdit = true;
		CardResourceViewActivity.isModified = false;
	}

	/**
	 * Reads which drawable resource an ImageButton slot currently shows, through the Robolectric
	 * shadow of its drawable.
	 */
	private static int slotIcon(Activity editor, int slotID) {
		return shadowOf(((ImageButton) editor.findViewById(slotID)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void attackCostHoldsFiveEnergiesOrOnePowerAndComesBackOnReopen() {
		CardResourceNameListActivity page = app.landingPage();
		CardResourceViewActivity card = app.newCard(page, "Costly");
		((ListView) card.findViewById(R.id.cardAttacksLv)).performItemClick(null, 0, 0);
		CardResourceEditAttackActivity attack = app.open(card, CardResourceEditAttackActivity.class);

		attack.findViewById(R.id.pokePowerBtn).performClick();
		assertEquals(R.drawable.icon_pokepower, slotIcon(attack, R.id.iconBtn2)); // a lone power sits in the second slot
		// Five Fire energies fill slots 1 to 5 and replace the lone power.
		for (int i = 0; i < 5; i++) {
			attack.findViewById(R.id.fireBtn).performClick(); // energy drops the power
		}
		attack.findViewById(R.id.waterBtn).performClick(); // a sixth replaces the last
		assertEquals(R.drawable.icon_water, slotIcon(attack, R.id.iconBtn5));
		// Before the tap the slots hold Fire, Fire, Fire, Fire, Water. Removing slot 1 shifts the
		// rest left, leaving Fire, Fire, Fire, Water and an empty slot 5.
		attack.findViewById(R.id.iconBtn1).performClick(); // tapping a slot removes it
		assertEquals(R.drawable.icon_template, slotIcon(attack, R.id.iconBtn5));
		attack.findViewById(R.id.saveAttackBtn).performClick();
		app.finishInto(card, attack);
		app.save(page, card);
		int cardID = ((CardResource) CardEditorTestSupport.names(page).getItem(0)).getResourceID();
		Cursor c = db().selectCardAttributesReturnTypeAndValueAndEnerigesAndIDs(cardID);
		// Column 2 holds the energies as the bracketed, comma-separated text of the list.
		assertEquals("[Fire, Fire, Fire, Water]", c.getString(2));
		c.close();

		card = app.openListed(page, 0);
		((ListView) card.findViewById(R.id.cardAttacksLv)).performItemClick(null, 1, 1);
		attack = app.open(card, CardResourceEditAttackActivity.class);
		assertEquals(R.drawable.icon_fire, slotIcon(attack, R.id.iconBtn1));
		assertEquals(R.drawable.icon_water, slotIcon(attack, R.id.iconBtn4));
		// The trash removes the stored attack.
		attack.findViewById(R.id.attackTrashBtn).performClick();
		app.finishInto(card, attack);
		assertEquals(1, ((ListView) card.findViewById(R.id.cardAttacksLv)).getAdapter().getCount());
		app.save(page, card);
		// Saving again removes the attack from the database as well as from the list.
		assertEquals(0, count(db().selectCardAttributes(cardID)));
	}

	@Test
	public void weaknessCostHoldsThreeAndTrashClearsIt() {
		CardResourceNameListActivity page = app.landingPage();
		CardResourceViewActivity card = app.newCard(page, "Weak");
		wrrArea(card, "weakness").performClick();
		CardResourceEditWknessResRetActivity wrr = app.open(card, CardResourceEditWknessResRetActivity.class);
		// Four energies go into three slots. The fourth, Metal, replaces the Water in the third
		// slot, so Fire and Grass stay in slots 1 and 2.
		for (int id : new int[]{R.id.wrrFireBtn, R.id.wrrGrassBtn, R.id.wrrWaterBtn, R.id.wrrMetalBtn}) {
			wrr.findViewById(id).performClick();
		}
		assertEquals(R.drawable.icon_metal, slotIcon(wrr, R.id.wrrIconBtn3));
		wrr.findViewById(R.id.wrrSaveBtn).performClick();
		app.finishInto(card, wrr);
		assertEquals(5, wrrArea(card, "weakness").getChildCount()); // label, three icons, value

		// The editor is given the value and icons back, and its trash clears both.
		wrrArea(card, "weakness").performClick();
		wrr = app.open(card, CardResourceEditWknessResRetActivity.class);
		assertEquals(R.drawable.icon_grass, slotIcon(wrr, R.id.wrrIconBtn2));
		wrr.findViewById(R.id.wrrTrashBtn).performClick();
		app.finishInto(card, wrr);
		assertEquals(2, wrrArea(card, "weakness").getChildCount()); // label and empty value
	}

	@Test
	public void cardWithoutNameIsNotSaved() {
		CardResourceNameListActivity page = app.landingPage();
		page.findViewById(R.id.addCardBtn).performClick();
		CardResourceViewActivity card = app.open(page, CardResourceViewActivity.class);
		// The card gets an HP but never a name, so the save below can only be refused for the
		// missing name.
		app.editText(card, "HP", CardResourceEditHPActivity.class, R.id.cardHPEditEt, R.id.cardHPEditBtn, "60");

		card.onOptionsItemSelected(new RoboMenuItem(R.id.saveCardIt));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(card.getString(R.string.dialog_title_select_name_first), shadowOf(dialog).getTitle().toString());
		// The activity stays open so the user can add the name, and the landing list query
		// confirms that no card row was written.
		assertFalse(card.isFinishing());
		PokeMakerDatabaseAdapter db = db();
		assertEquals(0, count(db.selectAllCardResourcesReturnNameAndIDAndIcon()));
		db.close();
	}

	@Test
	public void newCardPastTheFreeLimitIsRefused() {
		PokeMakerDatabaseAdapter db = db();
		// Filling the limit directly in the database bypasses the editor, so the refusal below can
		// only come from the card count.
		for (int i = 0; i < CardResourceNameListActivity.FREE_CARD_LIMIT; i++) {
			CardResource stored = new CardResource((int) db.insertResource("cardResource"));
			stored.setCardName("Card " + i);
			db.insertCardResource(stored);
		}
		db.close();
		CardResourceNameListActivity page = app.landingPage();
		page.findViewById(R.id.addCardBtn).performClick();
		CardResourceViewActivity card = app.open(page, CardResourceViewActivity.class);

		assertEquals(card.getString(R.string.toast_message_maxed_free_limit), ShadowToast.getTextOfLatestToast());
		withHint(card.findViewById(R.id.cardResourceViewRl), "Name").performClick();
		// Tapping the name field opens the unlock dialog instead of an editor.
		assertNull(shadowOf(card).getNextStartedActivityForResult()); // no editor opens
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(unlock.isShowing());
		unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent billing = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(InAppBilling.class.getName(), billing.getComponent().getClassName());
		// The billing screen is started with the product string in its param extra.
		assertEquals("unlock001", billing.getStringExtra("param"));
	}
}
