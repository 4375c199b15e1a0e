/*
 * Opens one card and builds its face in code: a picture at the bottom, a template image over it,
 * and field buttons laid on top at fractions of the screen. Each field opens its editor through
 * startActivityForResult, and onActivityResult copies what comes back into the card, then redraws
 * it with updateView. composeCard draws that layout into a bitmap for the thumbnail, copying, the
 * gallery and posting. saveCard writes the card to the database and the search index, and
 * deleteCard removes every row tied to it. The static isModified and canEdit flags gate saving and
 * editing throughout.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.database.PokeMakerVirtualDatabase;
import au.net.obnomex.pokemaker.database.PokeMakerVirtualDatabaseHelper;
import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.ResistanceAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.RetreatAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.WeaknessAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.facebook.AsyncFacebookRunner;
import au.net.obnomex.pokemaker.facebook.BaseRequestListener;
import au.net.obnomex.pokemaker.facebook.Facebook;
import au.net.obnomex.pokemaker.facebook.SessionStore;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;
import au.net.obnomex.pokemaker.util.AffineMatrix;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows one card composed on its template and edits it: every field opens its editor, and the
 * editors' results are shown at once and stored when the card is saved. Started with the extra
 * "cardID" (0 for a new card) or with a search suggestion's data URI. Hands back to the landing
 * page 1 (a new card), 2 (a changed card) or 3 (a deleted card).
 */
public class CardResourceViewActivity extends Activity {

	// The app starts locked: the unlock must be bought.
	public static final boolean DEFAULT_UNLOCK_STATUS = false;

	/**
	 * The size a newly chosen picture is brought near before it is kept; see decodeToLowResImage.
	 */
	public static final int LOW_RES_IMAGE_WIDTH = 320;
	public static final int LOW_RES_IMAGE_HEIGHT = 480;

	/**
	 * Set by every change to the card (and by the picture view when the picture moves), cleared
	 * when the card is saved.
	 */
	public static boolean isModified = false;
	/**
	 * False while a new card is refused by the free limit: the picture does not move and the
	 * fields open the unlock dialog instead of their editors.
	 */
	public static boolean canEdit = true;

	/*
	 * Request codes. The editors' own result codes tell save and trash apart.
	 */
	private static final int EDIT_NAME = 1;
	/**
	 * On save, each editor answers with its own request number, such as 2 from the HP editor or 13
	 * from the flavor editor, and onActivityResult checks for that number. The attack editor's 15
	 * removes the attack instead.
	 */
	private static final int EDIT_HP = 2;
	private static final int EDIT_POKEDEX = 4;
	private static final int EDIT_ATTACK = 5;
	private static final int EDIT_FLAVOR = 13;
	private static final int EDIT_TAGS = 17;
	private static final int CHOOSE_CHILD = 23;
	private static final int EDIT_WEAKNESS = 31;
	private static final int EDIT_RESISTANCE = 32;
	private static final int EDIT_RETREAT = 33;
	private static final int EDIT_TEMPLATE = 34;
	private static final int SHOW_OPTIONS = 35;
	private static final int PICK_IMAGE = 36;

	/*
	 * Dialog ids
	 */
	private static final int CONFIRM_DELETE = 1;
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once, and the activity reuses it
	 * afterwards.
	 */
	private static final int CONFIRM_SAVE = 2;
	private static final int SELECT_NAME_FIRST = 3;
	private static final int SELECT_IMAGE = 4;
	private static final int SELECT_LANGUAGE = 5;
	private static final int NEED_TO_UNLOCK = 6;

	/**
	 * The order matters: the language dialog stores the picked index next to the name, and
	 * labelFor matches these exact names.
	 */
	private static final String[] LANGUAGES = {"English", "German", "Italian", "Japanese", "Chinese"};

	/*
	 * Energy labels as stored with an attribute, and the icons that show them. The Nouveau set
	 * stands for the standard set in the same order (see AttackAttribute.replaceEnergyIcons).
	 */
	private static final String[] ENERGY_LABELS = {"Fire", "Grass", "Water", "Fighting", "Lightning", "Psychic", "Darkness", "Metal", "Colorless"};
	private static final String[] NOUVEAU_LABELS = {"Bug", "Dragon", "Love", "Ghost", "Radioactive", "Poison", "Gothic", "Ice", "Holy"};
	private static final int[] ENERGY_ICONS = {R.drawable.icon_fire, R.drawable.icon_grass, R.drawable.icon_water, R.drawable.icon_fighting,
			R.drawable.icon_lightning, R.drawable.icon_psychic, R.drawable.icon_darkness, R.drawable.icon_metal, R.drawable.icon_colorless};
	/**
	 * The Imakuni icons draw the standard labels in their own way. mapFromIDToString reads both
	 * icon sets back to the same standard label.
	 */
	private static final int[] IMAKUNI_ICONS = {R.drawable.icon_im_fire, R.drawable.icon_im_grass, R.drawable.icon_im_water, R.drawable.icon_im_fighting,
			R.drawable.icon_im_lightning, R.drawable.icon_im_psychic, R.drawable.icon_im_darkness, R.drawable.icon_im_metal, R.drawable.icon_im_colorless};
	private static final int[] NOUVEAU_ICONS = {R.drawable.icon_nv_bug, R.drawable.icon_nv_dragon, R.drawable.icon_nv_love, R.drawable.icon_nv_ghost,
			R.drawable.icon_nv_radioactive, R.drawable.icon_nv_poison, R.drawable.icon_nv_gothic, R.drawable.icon_nv_ice, R.drawable.icon_nv_holy};
	/**
	 * Labels are matched as written, including the %20 in Extra%20Rule; the stage names in
	 * updateView use the same form.
	 */
	private static final String[] OTHER_LABELS = {"Energy", "Extra%20Rule", "Illustrator", "Stadium", "Supporter", "Trainer", "Special"};
	private static final int[] OTHER_ICONS = {R.drawable.icon_other_energy, R.drawable.icon_other_rule, R.drawable.icon_other_illustrator,
			R.drawable.icon_other_stadium, R.drawable.icon_other_supporter, R.drawable.icon_other_trainer, R.drawable.icon_special};

	/**
	 * Opened in onCreate and closed in onDestroy. Every query in this activity runs between the
	 * two.
	 */
	private PokeMakerDatabaseAdapter databaseAdapter = new PokeMakerDatabaseAdapter(this);
	/**
	 * Search index of card names. saveCard keeps it in step with the card's name, and deleteCard
	 * clears the card's entry.
	 */
	private PokeMakerVirtualDatabaseHelper virtualDatabaseHelper;
	/**
	 * Lets the post's listener reach the screen through showToast.
	 */
	private Handler mHandler;

	/**
	 * The card being shown. loadCard replaces it for a stored card; its resource id stays 0 until
	 * the first save inserts it.
	 */
	private CardResource card;
	private boolean isNewCard;
	/**
	 * Style and stage of the current template. These defaults hold until applyTemplate reads a
	 * template, and the style chooses the energy icon set.
	 */
	private String style = "Gym";
	private String stage = "Basic";
	/**
	 * The picture's bytes: as stored for a loaded card, JPEG for a newly chosen one. While this is
	 * null, saveCard stores no image matrix.
	 */
	private byte[] pictureBytes;
	/**
	 * Weakness, resistance and retreat are held apart from the attacks. loadCard fills these same
	 * objects in place, and saveCard stores one only once it has an id, a value or energies.
	 */
	private WeaknessAttribute weakness = new WeaknessAttribute();
	private ResistanceAttribute resistance = new ResistanceAttribute();
	private RetreatAttribute retreat = new RetreatAttribute();
	/**
	 * The attack the attack editor is open on, or null when adding. onActivityResult updates or
	 * removes that entry, then clears this field.
	 */
	private AttackAttribute editingAttack;
	/**
	 * True only inside composeCard; while it is set, setFieldText gives the buttons empty hints.
	 */
	private boolean isComposing;

	private int screenWidth, screenHeight;
	private RelativeLayout rlCardView;
	private LinearLayout llCardAttacks;
	private ListView lvCardAttacks;
	private CardResourceEditAttackAdapter attackAdapter;
	private ImageView ivTemplate;
	private MultiTouchCardImageView ivPicture;
	private TextView tvStage;
	private Button btnChild, btnName, btnHP, btnPokedex, btnFlavor;
	private LinearLayout llWeakness, llResistance, llRetreat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_view);

		// Both flags are static and outlive any one activity, so they are reset for each card that
		// opens.
		isModified = false;
		canEdit = true;
		mHandler = new Handler(Looper.getMainLooper());
		// Opened before anything below queries it; loadCard and checkFreeLimit both read through
		// it.
		databaseAdapter.open();
		virtualDatabaseHelper = new PokeMakerVirtualDatabaseHelper(this);
		virtualDatabaseHelper.open();

		// Every size and position on the card face is a fraction of these two values, measured
		// once here.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		rlCardView = (RelativeLayout) findViewById(R.id.cardResourceViewRl);
		llCardAttacks = (LinearLayout) findViewById(R.id.cardAttacksLl);
		lvCardAttacks = (ListView) findViewById(R.id.cardAttacksLv);
		attackAdapter = new CardResourceEditAttackAdapter(this, screenWidth, screenHeight, screenWidth, screenHeight);
		lvCardAttacks.setAdapter(attackAdapter);
		lvCardAttacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While a new card is locked, tapping an attack opens the unlock dialog instead of
				// the editor.
				if (!canEdit) {
					showDialog(NEED_TO_UNLOCK);
					return;
				}
				Intent intent = new Intent(CardResourceViewActivity.this, CardResourceEditAttackActivity.class);
				intent.putExtra("style", style);
				intent.putExtra("language", card.getCardLanguage());
				// The first row is the "add attacks" entry.
				if (position == 0) {
					editingAttack = null;
				} else {
					editingAttack = (AttackAttribute) attackAdapter.getItem(position);
					// The editor reads name, value and description at positions 0, 1 and 2;
					// onActivityResult reads the returned list in the same order.
					ArrayList<String> attackAttributes = new ArrayList<String>();
					attackAttributes.add(editingAttack.getAttackName());
					attackAttributes.add(editingAttack.getAttributeValue());
					attackAttributes.add(editingAttack.getAttackDescription());
					intent.putStringArrayListExtra("attackAttributes", attackAttributes);
					intent.putStringArrayListExtra("attackEnergyLabels", editingAttack.getEnergies());
					intent.putExtra("attackID", editingAttack.getAttributeID());
				}
				startActivityForResult(intent, EDIT_ATTACK);
			}
		});
		// The views must exist before loadCard, which sets the template, the attacks and the
		// picture on them.
		buildCardViews();

		int cardID = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cardID = extras.getInt("cardID", 0);
		}
		// A chosen search suggestion names its card through the search index.
		Uri data = getIntent().getData();
		// A search suggestion's URI overrides the cardID extra. The index holds the id as text, so
		// it is parsed to an int.
		if (data != null) {
			Cursor c = getContentResolver().query(data, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					cardID = Integer.parseInt(c.getString(c.getColumnIndexOrThrow(PokeMakerVirtualDatabase.KEY_CARD_ID)));
				}
				c.close();
			}
		}

		// Starts as an unsaved card. loadCard replaces it only when the id is found, so an unknown
		// id opens a blank new card.
		card = new CardResource(0);
		if (cardID > 0) {
			loadCard(cardID);
		}
		// Computed once, here; saveCard chooses its result code and analytics event by it.
		isNewCard = card.getResourceID() == 0;
		// With false the "add attacks" row stays at position 0, where the attack click handler
		// treats a tap as adding a new attack.
		attackAdapter.removeAddAttackEntry(false);
		updateView();

		if (isNewCard) {
			// Only a new card counts against the free limit; a stored card always opens editable.
			checkFreeLimit();
		}
	}

	/**
	 * A new card is refused while the unlock is not bought and the free cards are all made.
	 */
	private void checkFreeLimit() {
		// The same preference that onActivityResult writes when the unlock is bought.
		SharedPreferences settings = getSharedPreferences("UNLOCK", 0);
		if (settings.getBoolean("unlock", DEFAULT_UNLOCK_STATUS)) {
			return;
		}
		Cursor allCards = databaseAdapter.selectAllCardResourcesReturnNameAndIDAndIcon();
		// Counts every stored card. Because the test is >=, a stored count equal to
		// FREE_CARD_LIMIT already locks the new card.
		int count = allCards.getCount();
		allCards.close();
		if (count >= CardResourceNameListActivity.FREE_CARD_LIMIT) {
			canEdit = false;
			Toast.makeText(this, getString(R.string.toast_message_maxed_free_limit), Toast.LENGTH_LONG).show();
			showDialog(NEED_TO_UNLOCK);
		}
	}

	/**
	 * The card's face: the picture under the template, and the fields over it, placed as
	 * fractions of the screen.
	 */
	private void buildCardViews() {
		ivPicture = new MultiTouchCardImageView(this, screenWidth, screenHeight);
		ivPicture.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Index 0 puts the picture beneath everything; the template added at index 1 is drawn over
		// it.
		rlCardView.addView(ivPicture, 0);

		ivTemplate = new ImageView(this);
		ivTemplate.setScaleType(ImageView.ScaleType.FIT_XY);
		ivTemplate.setImageResource(R.drawable.fire_template);
		ivTemplate.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rlCardView.addView(ivTemplate, 1);

		tvStage = new TextView(this);
		tvStage.setTextColor(Color.BLACK);
		// For example, on a 480-pixel-wide screen the stage text is 0.035 × 480 = 16.8 pixels
		// high.
		tvStage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * screenWidth);
		// The arguments are x, y, width and height as fractions of the screen. This box starts 6%
		// from the left and 2.5% from the top, and is 28% wide.
		place(tvStage, 0.06f, 0.025f, 0.28f, 0.04f);

		btnChild = fieldButton(R.string.button_text_child, CHOOSE_CHILD, 0.03f);
		place(btnChild, 0.36f, 0.02f, 0.4f, 0.045f);
		btnName = fieldButton(R.string.button_text_name, EDIT_NAME, 0.05f);
		btnName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		place(btnName, 0.06f, 0.07f, 0.56f, 0.06f);
		btnHP = fieldButton(R.string.button_text_hp, EDIT_HP, 0.045f);
		place(btnHP, 0.64f, 0.07f, 0.3f, 0.06f);
		btnPokedex = fieldButton(R.string.button_text_pokedex, EDIT_POKEDEX, 0.03f);
		place(btnPokedex, 0.1f, 0.49f, 0.8f, 0.035f);

		place(llCardAttacks, 0.1f, 0.53f, 0.8f, 0.28f);
		// The attack list comes from the layout file. bringToFront draws it above the template,
		// which was added after it.
		llCardAttacks.bringToFront();

		// The three boxes share one row 82% of the way down, each 30% of the width wide.
		llWeakness = wrrLayout(EDIT_WEAKNESS);
		place(llWeakness, 0.04f, 0.82f, 0.3f, 0.05f);
		llResistance = wrrLayout(EDIT_RESISTANCE);
		place(llResistance, 0.35f, 0.82f, 0.3f, 0.05f);
		llRetreat = wrrLayout(EDIT_RETREAT);
		place(llRetreat, 0.66f, 0.82f, 0.3f, 0.05f);

		btnFlavor = fieldButton(R.string.button_text_flavor, EDIT_FLAVOR, 0.03f);
		place(btnFlavor, 0.1f, 0.88f, 0.8f, 0.08f);
	}

	/**
	 * Sizes a view in pixels from screen fractions and positions it by its margins. It adds the
	 * view to the card layout only if the view has no parent yet.
	 */
	private void place(View v, float x, float y, float w, float h) {
		// For example, w = 0.8 on a 480-pixel-wide screen gives a width of 384 pixels.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * screenWidth), (int) (h * screenHeight));
		params.leftMargin = (int) (x * screenWidth);
		params.topMargin = (int) (y * screenHeight);
		v.setLayoutParams(params);
		// Views found in the layout file already have a parent, and adding them again would throw,
		// so they are only moved.
		if (v.getParent() == null) {
			rlCardView.addView(v);
		}
	}

	/**
	 * Builds a transparent field button. Its hint names the field while the field is empty, and a
	 * tap opens the editor for requestCode.
	 */
	private Button fieldButton(int hint, final int requestCode, float textSize) {
		Button b = new Button(this);
		b.setHint(hint);
		b.setTextColor(Color.BLACK);
		// Text sizes are fractions of the screen's width, so the card reads alike on every screen.
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * screenWidth);
		b.setPadding(4, 0, 4, 0);
		// Only the flavor text may wrap onto several lines.
		b.setSingleLine(requestCode != EDIT_FLAVOR);
		b.setBackgroundResource(R.drawable.rounded_card_transparent_background);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEditor(requestCode);
			}
		});
		return b;
	}

	/**
	 * A tappable row for weakness, resistance or retreat. fillWrrLayout replaces its children on
	 * every redraw.
	 */
	private LinearLayout wrrLayout(final int requestCode) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setBackgroundResource(R.drawable.rounded_card_wknessresret);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEditor(requestCode);
			}
		});
		return ll;
	}

	/**
	 * Starts the editor of one field with the extras that editor reads.
	 */
	private void openEditor(int requestCode) {
		// The same lock the attack taps and menu entries use: nothing opens while a new card is
		// over the free limit.
		if (!canEdit) {
			showDialog(NEED_TO_UNLOCK);
			return;
		}
		Intent intent = null;
		switch (requestCode) {
		case EDIT_NAME:
			intent = new Intent(this, CardResourceEditNameActivity.class);
			intent.putExtra("cardName", card.getCardName());
			break;
		case EDIT_HP:
			intent = new Intent(this, CardResourceEditHPActivity.class);
			intent.putExtra("cardHP", card.getCardHP());
			break;
		case EDIT_POKEDEX:
			intent = new Intent(this, CardResourceEditPokedexActivity.class);
			intent.putExtra("cardPokedex", card.getCardPokedex());
			break;
		case EDIT_FLAVOR:
			intent = new Intent(this, CardResourceEditFlavorActivity.class);
			intent.putExtra("cardFlavor", card.getCardFlavor());
			break;
		case EDIT_WEAKNESS:
		case EDIT_RESISTANCE:
		case EDIT_RETREAT:
			CardAttribute attribute = wrrAttribute(requestCode);
			intent = new Intent(this, CardResourceEditWknessResRetActivity.class);
			// Retreat has a cost only; weakness and resistance also have a value.
			intent.putExtra("isEtWrrValueVisible", requestCode != EDIT_RETREAT);
			intent.putExtra("wrrValue", attribute.getAttributeValue());
			// The editor works with icon ids, so the stored labels become icons in the card's
			// current style; onActivityResult maps them back with mapFromIDsToStrings.
			intent.putIntegerArrayListExtra("wrrEnergyLabels", mapFromStringsToIDs(attribute.getEnergies()));
			intent.putExtra("style", style);
			break;
		case EDIT_TAGS:
			intent = new Intent(this, CardResourceEditTagActivity.class);
			intent.putExtra("cardID", card.getResourceID());
			// Tags given to the card but not stored yet
			ArrayList<String> tagNames = new ArrayList<String>();
			for (int i = 0; i < card.getTagResources().size(); i++) {
				// An id of 0 marks a tag that has no stored row yet.
				if (card.getTagResources().get(i).getResourceID() == 0) {
					tagNames.add(card.getTagResources().get(i).getTagName());
				}
			}
			intent.putStringArrayListExtra("tagNames", tagNames);
			break;
		case CHOOSE_CHILD:
			intent = new Intent(this, CardResourceNameListActivity.class);
			intent.putExtra("chooseChild", true);
			// The landing list opens in picking mode and answers with childID and childName, which
			// onActivityResult reads.
			intent.putExtra("parentID", card.getResourceID());
			break;
		case EDIT_TEMPLATE:
			intent = new Intent(this, CardResourceEditTemplateActivity.class);
			break;
		case SHOW_OPTIONS:
			intent = new Intent(this, CardResourceOptionsActivity.class);
			intent.putExtra("cardID", card.getResourceID());
			// Tells the options screen whether there are unsaved changes.
			intent.putExtra("needToSaveFirst", isModified);
			break;
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Chooses the attribute object a request code belongs to; any code other than weakness or
	 * resistance means retreat.
	 */
	private CardAttribute wrrAttribute(int requestCode) {
		return requestCode == EDIT_WEAKNESS ? weakness : (requestCode == EDIT_RESISTANCE ? resistance : retreat);
	}

	/**
	 * Reads a stored card: its fields, template, attributes, tags, child and picture.
	 */
	private void loadCard(int cardID) {
		// An unknown id returns early and leaves card as the blank new card from onCreate.
		Cursor c = databaseAdapter.selectCardResource(cardID);
		if (c.getCount() == 0) {
			c.close();
			return;
		}
		card = new CardResource(cardID);
		card.setCardName(c.getString(c.getColumnIndex("cardName")));
		card.setCardHP(c.getString(c.getColumnIndex("cardHP")));
		card.setCardPokedex(c.getString(c.getColumnIndex("cardPokedex")));
		card.setCardFlavor(c.getString(c.getColumnIndex("cardFlavor")));
		card.setCardRating(c.getLong(c.getColumnIndex("cardRating")));
		// A null language keeps whatever language CardResource starts with.
		if (c.getString(c.getColumnIndex("cardLanguage")) != null) {
			card.setCardLanguage(c.getString(c.getColumnIndex("cardLanguage")));
		}
		card.setIcon(c.getString(c.getColumnIndex("icon")));
		// A template id of 0 keeps the default template image, style and stage.
		int templateID = c.getInt(c.getColumnIndex("templateID"));
		c.close();
		if (templateID != 0) {
			applyTemplate(templateID);
		}

		Cursor attributes = databaseAdapter.selectCardAttributes(cardID);
		// Each row is sorted by attributeType, and any type that is neither attack, weakness nor
		// resistance is treated as retreat. Weakness, resistance and retreat are written into the
		// existing objects, so a second row of the same kind overwrites the first.
		while (!attributes.isAfterLast()) {
			int attributeID = attributes.getInt(attributes.getColumnIndex("attributeID"));
			String type = attributes.getString(attributes.getColumnIndex("attributeType"));
			CardAttribute attribute;
			if ("AttackAttribute".equals(type)) {
				AttackAttribute attack = new AttackAttribute();
				// Attack text lives in its own table and is read by column: 0 is the name, 1 the
				// description, 2 the ordering.
				Cursor a = databaseAdapter.selectAttackAttributesReturnNameAndDescripAndOrdering(attributeID);
				if (a.getCount() > 0) {
					attack.setAttackName(a.getString(0));
					attack.setAttackDescription(a.getString(1));
					attack.setAttackOrdering(a.getInt(2));
				}
				a.close();
				attribute = attack;
			} else if ("WeaknessAttribute".equals(type)) {
				attribute = weakness;
			} else if ("ResistanceAttribute".equals(type)) {
				attribute = resistance;
			} else {
				attribute = retreat;
			}
			attribute.setAttributeID(attributeID);
			attribute.setAttributeValue(attributes.getString(attributes.getColumnIndex("attributeValue")));
			Cursor energies = databaseAdapter.selectAttributeViewReturnEnergys(attributeID);
			// A missing energy row gives null energies, which both fillWrrLayout and saveCard
			// accept.
			attribute.setEnergies(energies.getCount() > 0 ? parseEnergies(energies.getString(0)) : null);
			energies.close();
			if (attribute instanceof AttackAttribute) {
				// The adapter is the only place attacks are kept until saveCard reads them back
				// out.
				attackAdapter.setAttackEntry((AttackAttribute) attribute);
			}
			attributes.moveToNext();
		}
		attributes.close();

		// Each stored tag keeps its row id, so openEditor passes only the tags added later.
		Cursor tags = databaseAdapter.selectAllTagResourcesReturnIDAndName(cardID);
		while (!tags.isAfterLast()) {
			TagResource tag = new TagResource();
			tag.setTagResourceID(tags.getInt(0));
			tag.setTagName(tags.getString(1));
			tag.setCardResource(card);
			card.addTagResource(tag);
			tags.moveToNext();
		}
		tags.close();

		// Only the child's id and name are read, enough for the child button and the stored link.
		Cursor child = databaseAdapter.selectCardResourceChildReturnChildID(cardID);
		if (child.getCount() > 0) {
			CardResource childCard = new CardResource(child.getInt(0));
			Cursor childName = databaseAdapter.selectCardResourceReturnName(childCard.getResourceID());
			if (childName.getCount() > 0) {
				childCard.setCardName(childName.getString(0));
			}
			childName.close();
			card.setChild(childCard);
		}
		child.close();

		// The picture comes first, because the matrix is applied to the drawable that setPicture
		// gives the view. Without a picture, the matrix is not read.
		Cursor view = databaseAdapter.selectCardViewCardMatrix(cardID);
		if (view.getCount() > 0 && view.getBlob(0) != null) {
			setPicture(view.getBlob(0));
			if (view.getString(1) != null) {
				ivPicture.setCardImageMatrix(new AffineMatrix(view.getString(1)));
			}
		}
		view.close();
	}

	/**
	 * Energies are stored as a list's text, e.g. "[Fire, Water]".
	 */
	private static ArrayList<String> parseEnergies(String stored) {
		// For example, "[Fire, Water]" loses its brackets, splits at the comma and is trimmed into
		// Fire and Water. "[]" gives an empty list, while null gives null.
		if (stored == null) {
			return null;
		}
		ArrayList<String> energies = new ArrayList<String>();
		String inner = stored.replace("[", "").replace("]", "");
		for (String energy : inner.split(",")) {
			if (energy.trim().length() > 0) {
				energies.add(energy.trim());
			}
		}
		return energies;
	}

	/**
	 * Shows the card on the chosen template. A change of style brings the attacks' energies
	 * into the new style's set.
	 */
	private void applyTemplate(int templateID) {
		// A template id with no row changes nothing.
		Cursor c = databaseAdapter.selectPokeStageReturnEverything(templateID);
		if (c.getCount() > 0) {
			byte[] image = c.getBlob(c.getColumnIndex("templateImage"));
			// If the blob does not decode, the previous image stays, but the style, stage and icon
			// are still taken from the row.
			Bitmap template = BitmapFactory.decodeByteArray(image, 0, image.length);
			if (template != null) {
				ivTemplate.setImageBitmap(template);
			}
			String newStyle = c.getString(c.getColumnIndex("style"));
			// The old style is compared before it is overwritten, so each attack is converted from
			// the style it was drawn in.
			if (style != null && !style.equals(newStyle)) {
				for (int i = 0; i < attackAdapter.getCount(); i++) {
					((AttackAttribute) attackAdapter.getItem(i)).replaceEnergyIcons(style, newStyle);
				}
			}
			style = newStyle;
			stage = c.getString(c.getColumnIndex("stage"));
			// The icon is the style and the element joined by a bar; style Gym, for example, gives
			// "Gym|" followed by the element.
			card.setIcon(style + "|" + c.getString(c.getColumnIndex("element")));
			card.setTemplateIDforCard(templateID);
		}
		c.close();
	}

	/**
	 * Writes the card's values into its views; while the card is drawn for its image, empty
	 * fields show nothing.
	 */
	private void updateView() {
		// Runs after every change and rebuilds everything shown from card and the attribute
		// fields.
		setFieldText(btnName, card.getCardName());
		setFieldText(btnHP, card.getCardHP());
		setFieldText(btnPokedex, card.getCardPokedex());
		setFieldText(btnFlavor, card.getCardFlavor());
		// Shows the child's name, or the hint when there is no child.
		setFieldText(btnChild, card.getChild() != null ? card.getChild().getCardName() : null);

		String language = card.getCardLanguage();
		// Stages are compared in their %20 form; any other stage leaves the stage text empty.
		if ("Basic".equals(stage)) {
			tvStage.setText(labelFor(language, "stage_basic"));
		} else if ("Stage%201".equals(stage)) {
			tvStage.setText(labelFor(language, "stage_1"));
		} else if ("Stage%202".equals(stage)) {
			tvStage.setText(labelFor(language, "stage_2"));
		} else {
			tvStage.setText("");
		}

		fillWrrLayout(llWeakness, labelFor(language, "weakness"), weakness);
		fillWrrLayout(llResistance, labelFor(language, "resistance"), resistance);
		fillWrrLayout(llRetreat, labelFor(language, "retreat"), retreat);

		// The adapter draws energies and labels from these values, so it is told them before it is
		// asked to redraw.
		attackAdapter.setStyle(style);
		attackAdapter.setCardLanguage(language);
		attackAdapter.notifyDataSetChanged();
	}

	private void setFieldText(Button b, String text) {
		b.setText(text);
		// While composing, the hints are blanked so empty fields print nothing on the image; the
		// next updateView brings them back.
		b.setHint(isComposing ? "" : getHintFor(b));
	}

	/**
	 * Buttons are told apart by identity; any button not listed here is the child button.
	 */
	private String getHintFor(Button b) {
		if (b == btnName) return getString(R.string.button_text_name);
		if (b == btnHP) return getString(R.string.button_text_hp);
		if (b == btnPokedex) return getString(R.string.button_text_pokedex);
		if (b == btnFlavor) return getString(R.string.button_text_flavor);
		return getString(R.string.button_text_child);
	}

	/**
	 * A label printed on the card, in the card's language (English when the language is unknown).
	 */
	private String labelFor(String language, String label) {
		String prefix = "english";
		if ("German".equals(language)) {
			prefix = "german";
		} else if ("Italian".equals(language)) {
			prefix = "italian";
		} else if ("Japanese".equals(language)) {
			prefix = "japanese";
		} else if ("Chinese".equals(language)) {
			prefix = "chinese";
		}
		// Looks the string up by its name: German with "weakness", for example, gives
		// german_weakness. Every language and label pair used must exist as a string resource, or
		// getString fails.
		return getString(getResources().getIdentifier(prefix + "_" + label, "string", getPackageName()));
	}

	private void fillWrrLayout(LinearLayout ll, String label, CardAttribute attribute) {
		// Rebuilt from scratch on every call, so repeated redraws never stack icons.
		ll.removeAllViews();
		TextView tvLabel = new TextView(this);
		tvLabel.setTextColor(Color.BLACK);
		tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.028f * screenWidth);
		tvLabel.setText(label + " ");
		ll.addView(tvLabel);
		if (attribute.getEnergies() != null) {
			for (int i = 0; i < attribute.getEnergies().size(); i++) {
				ImageView ivEnergy = new ImageView(this);
				// Each icon is a square 4.5% of the screen width, for example (int) 21.6 = 21
				// pixels on a 480-wide screen.
				ivEnergy.setLayoutParams(new LinearLayout.LayoutParams((int) (0.045 * screenWidth), (int) (0.045 * screenWidth)));
				ivEnergy.setImageResource(mapFromStringToIDs(style, attribute.getEnergies().get(i), card.getCardLanguage()));
				ll.addView(ivEnergy);
			}
		}
		// An attribute with no value shows only its label and icons.
		if (attribute.getAttributeValue() != null) {
			TextView tvValue = new TextView(this);
			tvValue.setTextColor(Color.BLACK);
			tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * screenWidth);
			tvValue.setText(attribute.getAttributeValue());
			ll.addView(tvValue);
		}
	}

	/**
	 * Maps an energy label to the icon that shows it in the given style; powers take the
	 * Japanese icon on a Japanese card. An unknown label gives the blank template icon.
	 */
	public static int mapFromStringToIDs(String style, String energyLabel, String language) {
		if ("PokeBODY".equals(energyLabel)) {
			return "Japanese".equals(language) ? R.drawable.icon_pokebody_japanese : R.drawable.icon_pokebody;
		}
		if ("PokePOWER".equals(energyLabel)) {
			return "Japanese".equals(language) ? R.drawable.icon_pokepower_japanese : R.drawable.icon_pokepower;
		}
		for (int i = 0; i < ENERGY_LABELS.length; i++) {
			// This is checked before the plain match. On a Nouveau card a standard label such as
			// Fire shows NOUVEAU_ICONS[0], and a Nouveau label such as Bug shows its icon in any
			// style.
			if (NOUVEAU_LABELS[i].equals(energyLabel) || ("Nouveau".equals(style) && ENERGY_LABELS[i].equals(energyLabel))) {
				return NOUVEAU_ICONS[i];
			}
			if (ENERGY_LABELS[i].equals(energyLabel)) {
				// Imakuni cards draw the standard labels with their own icons; every other style
				// uses the standard set.
				return "Imakuni".equals(style) ? IMAKUNI_ICONS[i] : ENERGY_ICONS[i];
			}
		}
		for (int i = 0; i < OTHER_LABELS.length; i++) {
			if (OTHER_LABELS[i].equals(energyLabel)) {
				return OTHER_ICONS[i];
			}
		}
		return R.drawable.icon_template;
	}

	/**
	 * The reverse of mapFromStringToIDs: the label stored for an icon an editor hands back, or
	 * null for an icon that stands for no energy.
	 */
	public static String mapFromIDToString(int iconID) {
		if (iconID == R.drawable.icon_pokebody || iconID == R.drawable.icon_pokebody_japanese) {
			return "PokeBODY";
		}
		if (iconID == R.drawable.icon_pokepower || iconID == R.drawable.icon_pokepower_japanese) {
			return "PokePOWER";
		}
		for (int i = 0; i < ENERGY_LABELS.length; i++) {
			// Standard and Imakuni icons both give the standard label, while Nouveau icons give
			// the Nouveau label. So on a Nouveau card, a stored Fire that passes through an editor
			// comes back as Bug.
			if (iconID == ENERGY_ICONS[i] || iconID == IMAKUNI_ICONS[i]) {
				return ENERGY_LABELS[i];
			}
			if (iconID == NOUVEAU_ICONS[i]) {
				return NOUVEAU_LABELS[i];
			}
		}
		for (int i = 0; i < OTHER_ICONS.length; i++) {
			if (iconID == OTHER_ICONS[i]) {
				return OTHER_LABELS[i];
			}
		}
		return null;
	}

	/**
	 * Maps labels in the card's current style and language; a null list gives an empty one.
	 */
	private ArrayList<Integer> mapFromStringsToIDs(ArrayList<String> labels) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (labels != null) {
			for (int i = 0; i < labels.size(); i++) {
				ids.add(mapFromStringToIDs(style, labels.get(i), card.getCardLanguage()));
			}
		}
		return ids;
	}

	private static ArrayList<String> mapFromIDsToStrings(ArrayList<Integer> ids) {
		ArrayList<String> labels = new ArrayList<String>();
		if (ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				String label = mapFromIDToString(ids.get(i));
				// Icons with no label are dropped, so the list may come back shorter than the one
				// sent.
				if (label != null) {
					labels.add(label);
				}
			}
		}
		return labels;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cardmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Save and delete come before the lock check: saveCard shows the unlock dialog itself, and
		// deleting needs no unlock.
		if (id == R.id.saveCardIt) {
			saveCard(true);
		} else if (id == R.id.deleteCardIt) {
			showDialog(CONFIRM_DELETE);
		} else if (!canEdit) {
			showDialog(NEED_TO_UNLOCK);
		} else if (id == R.id.templateIt) {
			openEditor(EDIT_TEMPLATE);
		} else if (id == R.id.changeImageIt) {
			showDialog(SELECT_IMAGE);
		} else if (id == R.id.tagsIt) {
			openEditor(EDIT_TAGS);
		} else if (id == R.id.languageIt) {
			showDialog(SELECT_LANGUAGE);
		} else if (id == R.id.optionsIt) {
			openEditor(SHOW_OPTIONS);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// A locked new card is left without asking, since it could not be saved.
		if (isModified && canEdit) {
			showDialog(CONFIRM_SAVE);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A bought unlock can answer any request. It is kept in the preference checkFreeLimit
		// reads and frees editing at once, and the early return skips updateView.
		if (resultCode == CardResourceNameListActivity.UNLOCKCODE) {
			SharedPreferences.Editor editor = getSharedPreferences("UNLOCK", 0).edit();
			editor.putBoolean("unlock", true);
			editor.commit();
			canEdit = true;
			return;
		}
		// Results 6 and 8 from the options screen are handled without reading data, so they pass
		// even with no intent. Any other result without an intent, such as a cancel, changes
		// nothing.
		if (data == null && resultCode != 8 && resultCode != 6) {
			return;
		}

		switch (requestCode) {
		case EDIT_NAME:
			if (resultCode == 1) {
				card.setCardName(data.getStringExtra("cardName"));
				isModified = true;
			}
			break;
		case EDIT_HP:
			if (resultCode == 2) {
				card.setCardHP(data.getStringExtra("cardHP"));
				isModified = true;
			}
			break;
		case EDIT_POKEDEX:
			if (resultCode == 4) {
				card.setCardPokedex(data.getStringExtra("cardPokedex"));
				isModified = true;
			}
			break;
		case EDIT_FLAVOR:
			if (resultCode == 13) {
				card.setCardFlavor(data.getStringExtra("cardFlavor"));
				isModified = true;
			}
			break;
		case EDIT_ATTACK:
			if (resultCode == 5) {
				// Name, value and description sit at 0, 1 and 2, the order openEditor sent them
				// in.
				ArrayList<String> attackAttributes = data.getStringArrayListExtra("attackAttributes");
				ArrayList<String> energies = mapFromIDsToStrings(data.getIntegerArrayListExtra("attackEnergyLabels"));
				// A null editingAttack means the add row was tapped, so the adapter makes a new
				// entry from the returned lists.
				if (editingAttack == null) {
					attackAdapter.setAttackEntry(energies, attackAttributes);
				} else {
					editingAttack.setAttackName(attackAttributes.get(0));
					editingAttack.setAttributeValue(attackAttributes.get(1));
					editingAttack.setAttackDescription(attackAttributes.get(2));
					editingAttack.setEnergies(energies);
				}
				isModified = true;
			} else if (resultCode == 15) {
				// On the add row there is no attack to remove, and only the changed flag is set.
				if (editingAttack != null) {
					attackAdapter.removeAttackEntry(editingAttack);
				}
				isModified = true;
			}
			// Cleared after every attack result, so the next tap starts fresh.
			editingAttack = null;
			break;
		case EDIT_WEAKNESS:
		case EDIT_RESISTANCE:
		case EDIT_RETREAT:
			if (resultCode == RESULT_OK) {
				CardAttribute attribute = wrrAttribute(requestCode);
				attribute.setAttributeValue(data.getStringExtra("wrrValue"));
				attribute.setEnergies(mapFromIDsToStrings(data.getIntegerArrayListExtra("wrrEnergyLabels")));
				isModified = true;
			}
			break;
		case EDIT_TAGS:
			if (resultCode == 17) {
				applyTags(data);
			}
			break;
		case CHOOSE_CHILD:
			if (resultCode == 23) {
				// The picked child replaces any earlier one in memory; saveCard writes the link.
				CardResource child = new CardResource(data.getIntExtra("childID", 0));
				child.setCardName(data.getStringExtra("childName"));
				card.setChild(child);
				isModified = true;
			}
			break;
		case EDIT_TEMPLATE:
			if (resultCode == RESULT_OK) {
				applyTemplate(data.getIntExtra("templateID", 0));
				isModified = true;
			}
			break;
		case PICK_IMAGE:
			// The whole stream is read into memory first, because decodeToLowResImage decodes the
			// same bytes twice.
			if (resultCode == RESULT_OK && data.getData() != null) {
				try {
					InputStream in = getContentResolver().openInputStream(data.getData());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					in.close();
					usePicture(out.toByteArray());
				} catch (IOException e) {
					Log.w("CardResourceViewActivity", "Could not read the picture " + data.getData(), e);
				}
			}
			break;
		case SHOW_OPTIONS:
			onOptionsResult(resultCode, data);
			break;
		}
		// Runs for every result that passed the early return, so the face always shows the latest
		// state.
		updateView();
	}

	/**
	 * The options screen hands its work back by result code.
	 */
	private void onOptionsResult(int resultCode, Intent data) {
		switch (resultCode) {
		case 6: // the card needs a picture first
			showDialog(SELECT_IMAGE);
			break;
		case 7: // copy the card, to paste it as another card's picture
			try {
				// Written to the app's files directory, where the picture dialog's paste option
				// reads it back.
				FileOutputStream out = new FileOutputStream(getCopiedCardFile());
				composeCard().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.w("CardResourceViewActivity", "Could not copy the card", e);
			}
			break;
		case 8: // save to the gallery
			// The composed face goes into the gallery, titled with the card's name.
			MediaStore.Images.Media.insertImage(getContentResolver(), composeCard(), card.getCardName(), null);
			Toast.makeText(this, getString(R.string.toast_message_saved_to_gallery), Toast.LENGTH_LONG).show();
			break;
		case 17: // tags chosen on the way to an upload
			applyTags(data);
			if (data.getBooleanExtra("saveTagImmediately", false)) {
				saveCard(data.getBooleanExtra("shouldFinishActivity", true));
			}
			break;
		case 28: // save first
			// With shouldFinishActivity false, the card is saved and this screen stays open.
			saveCard(data.getBooleanExtra("shouldFinishActivity", true));
			break;
		case 30: // post to Facebook
			postToFacebook();
			break;
		}
	}

	/**
	 * Posts the card's image with the signed-in session; the answer comes off the UI thread.
	 */
	private void postToFacebook() {
		Facebook facebook = new Facebook(CardResourceOptionsActivity.APP_ID);
		// Restores the saved session into a new client; AsyncFacebookRunner sends the request on
		// another thread.
		SessionStore.restore(facebook, this);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		composeCard().compress(Bitmap.CompressFormat.PNG, 100, image);
		Bundle params = new Bundle();
		// The PNG bytes of the composed card travel in the request itself, with the card's name as
		// caption.
		params.putByteArray("picture", image.toByteArray());
		params.putString("caption", card.getCardName());
		new AsyncFacebookRunner(facebook).request("me/photos", params, "POST", new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				showToast(R.string.toast_message_facebook_post_success);
			}

			@Override
			public void onFacebookError(String message, Object state) {
				super.onFacebookError(message, state);
				showToast(R.string.toast_message_facebook_post_failure);
			}
		}, null);
	}

	private void showToast(final int message) {
		// Posted to the main looper because the listener runs on another thread, and the toast has
		// to be shown from the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(CardResourceViewActivity.this, getString(message), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void applyTags(Intent data) {
		// Ids and names come as parallel arrays: the name at i takes tagIDs[i].
		int[] tagIDs = data.getIntArrayExtra("allTagIDs");
		ArrayList<String> tagNames = data.getStringArrayListExtra("allTagNames");
		ArrayList<TagResource> tags = new ArrayList<TagResource>();
		for (int i = 0; tagNames != null && i < tagNames.size(); i++) {
			TagResource tag = new TagResource();
			tag.setTagResourceID(tagIDs[i]);
			tag.setTagName(tagNames.get(i));
			tag.setCardResource(card);
			tags.add(tag);
		}
		// The new list replaces the card's tags outright. A tag left out of the result is gone
		// from the card, and a missing name list leaves it with none.
		card.setTagResources(tags);
		isModified = true;
	}

	private File getCopiedCardFile() {
		// One fixed file, so each copy overwrites the last and any card can paste it.
		return new File(getFilesDir(), "copied_card.png");
	}

	private void pasteCopiedCard() {
		File copied = getCopiedCardFile();
		if (!copied.exists()) {
			return;
		}
		try {
			FileInputStream in = new FileInputStream(copied);
			// Sized from the file's length. The read loops because one read may return fewer bytes
			// than asked.
			byte[] bytes = new byte[(int) copied.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
			// A pasted card goes through the same downscale and JPEG step as a picked picture.
			usePicture(bytes);
		} catch (IOException e) {
			Log.w("CardResourceViewActivity", "Could not paste the card", e);
		}
	}

	/**
	 * A newly chosen picture is brought down near the card's size and kept as JPEG.
	 */
	private void usePicture(byte[] bytes) {
		// Bytes that do not decode as an image leave the picture unchanged.
		Bitmap bitmap = decodeToLowResImage(bytes, LOW_RES_IMAGE_WIDTH, LOW_RES_IMAGE_HEIGHT);
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90. These bytes, not the original ones, are what saveCard stores.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		pictureBytes = out.toByteArray();
		ivPicture.setDrawableUsingBitmap(new BitmapDrawable(getResources(), bitmap));
		isModified = true;
	}

	/**
	 * Used for a stored picture, whose bytes are kept as they are without re-encoding.
	 */
	private void setPicture(byte[] bytes) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap != null) {
			pictureBytes = bytes;
			ivPicture.setDrawableUsingBitmap(new BitmapDrawable(getResources(), bitmap));
		}
	}

	private Bitmap decodeToLowResImage(byte[] b, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the width and height into o.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, o);
		int widthTmp = o.outWidth, heightTmp = o.outHeight;
		int scale = 1;
		// Halves the size while both halves stay at least 70% of the target. For 320×480 the
		// floors are 224 and 336, so 2000×3000 goes to 1000×1500, 500×750 and 250×375, then stops,
		// giving a scale of 8.
		while (widthTmp / 2 >= (int) (width * 0.7) && heightTmp / 2 >= (int) (height * 0.7)) {
			widthTmp /= 2;
			heightTmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The scale is always a power of two, so each decoded side is roughly the original divided
		// by it.
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, o2);
	}

	/**
	 * Draws the card as it shows, without the "add attacks" row and the empty fields' hints.
	 */
	private Bitmap composeCard() {
		// Before the first layout pass the view's size is 0, so the screen size is used instead.
		int width = rlCardView.getWidth() > 0 ? rlCardView.getWidth() : screenWidth;
		int height = rlCardView.getHeight() > 0 ? rlCardView.getHeight() : screenHeight;
		// isComposing and the removed row must both be in place before updateView. After drawing,
		// both are undone and updateView runs again to restore the editing look.
		isComposing = true;
		attackAdapter.removeAddAttackEntry(true);
		updateView();
		// Measured and laid out by hand, so the removed row and blank hints take effect in this
		// one draw.
		rlCardView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		rlCardView.layout(0, 0, width, height);
		Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		rlCardView.draw(new Canvas(composed));
		isComposing = false;
		attackAdapter.removeAddAttackEntry(false);
		updateView();
		return composed;
	}

	/**
	 * Stores the card: a new one is inserted with all its parts and indexed for search, a stored
	 * one is updated. The landing page is told by result 1 (new) or 2 (changed).
	 */
	private boolean saveCard(boolean shouldFinishActivity) {
		if (!canEdit) {
			showDialog(NEED_TO_UNLOCK);
			return false;
		}
		// A name is required, and a name of only spaces counts as empty.
		if (card.getCardName() == null || "".equals(card.getCardName().trim())) {
			showDialog(SELECT_NAME_FIRST);
			return false;
		}

		ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
		// The thumbnail is the composed face, kept as PNG at full quality.
		composeCard().compress(Bitmap.CompressFormat.PNG, 100, thumbnail);
		card.setCardThumbnail(thumbnail.toByteArray());
		card.setCardImage(pictureBytes);
		// A card without a picture stores no matrix either.
		card.setCardImageMatrix(pictureBytes != null ? ivPicture.getCardImageMatrix() : null);

		ArrayList<CardAttribute> attributes = new ArrayList<CardAttribute>();
		// The add row is taken out while the attacks are read, so every item is a real attack; it
		// is put back right after.
		attackAdapter.removeAddAttackEntry(true);
		for (int i = 0; i < attackAdapter.getCount(); i++) {
			attributes.add((AttackAttribute) attackAdapter.getItem(i));
		}
		attackAdapter.removeAddAttackEntry(false);
		CardAttribute[] wrr = {weakness, resistance, retreat};
		for (CardAttribute attribute : wrr) {
			// An attribute never given is not stored; a stored one is kept up to date.
			boolean hasValue = attribute.getAttributeValue() != null && attribute.getAttributeValue().length() > 0;
			boolean hasEnergies = attribute.getEnergies() != null && attribute.getEnergies().size() > 0;
			// An attribute with a stored id is saved even when emptied, so its stored row is
			// updated rather than left as it was.
			if (attribute.getAttributeID() != 0 || hasValue || hasEnergies) {
				// Null energies become an empty list before they are stored.
				if (attribute.getEnergies() == null) {
					attribute.setEnergies(new ArrayList<String>());
				}
				attributes.add(attribute);
			}
		}
		card.setAttributes(attributes);

		if (card.getResourceID() == 0) {
			// insertResource hands out the id first, and the card's rows are written under that
			// id.
			card.setResourceID((int) databaseAdapter.insertResource("cardResource"));
			databaseAdapter.insertCardResource(card);
			virtualDatabaseHelper.insertCardNameAndID(card.getCardName(), card.getResourceID());
		} else {
			// updateCardResource only rewrites a child link that is already there.
			if (card.getChild() != null && card.getChild().getResourceID() != 0) {
				Cursor child = databaseAdapter.selectCardResourceChildReturnChildID(card.getResourceID());
				if (child.getCount() == 0) {
					databaseAdapter.insertCardResourceChild(card.getResourceID(), card.getChild());
				}
				child.close();
			}
			databaseAdapter.updateCardResource(card);
			virtualDatabaseHelper.updateCardName(card.getResourceID(), card.getCardName());
		}

		// The weakness, resistance and retreat rows just inserted take their ids, so that a
		// later save updates them rather than adding them again.
		Cursor stored = databaseAdapter.selectCardAttributes(card.getResourceID());
		while (!stored.isAfterLast()) {
			String type = stored.getString(stored.getColumnIndex("attributeType"));
			for (CardAttribute attribute : wrr) {
				// Each attribute still without an id takes the id of the stored row with its type;
				// a first-saved weakness, for example, takes the id of the WeaknessAttribute row.
				if (attribute.getAttributeID() == 0 && attribute.getAttributeType().equals(type)) {
					attribute.setAttributeID(stored.getInt(stored.getColumnIndex("attributeID")));
				}
			}
			stored.moveToNext();
		}
		stored.close();

		// Cleared only after all the database writes.
		isModified = false;
		FlurryAgent.logEvent(isNewCard ? "Card Created" : "Card Saved");
		Intent data = new Intent();
		// The landing page adds or updates its entry from these extras.
		if (isNewCard) {
			data.putExtra("newCardID", card.getResourceID());
			data.putExtra("newCardName", card.getCardName());
			data.putExtra("newCardIcon", card.getIcon());
			setResult(CardResourceNameListActivity.UPDATE_LANDING_PAGE_ADD_CARD, data);
		} else {
			data.putExtra("changedCardID", card.getResourceID());
			data.putExtra("changedCardName", card.getCardName());
			data.putExtra("changedCardIcon", card.getIcon());
			setResult(CardResourceNameListActivity.UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME, data);
		}
		// With false, the screen stays open, and the result set here is delivered when it finishes
		// later.
		if (shouldFinishActivity) {
			finish();
		}
		return true;
	}

	/**
	 * Removes the card with its attributes, tags, view, child links and search entry.
	 */
	private void deleteCard() {
		int cardID = card.getResourceID();
		// An unsaved card has nothing stored, so it just closes without setting a result.
		if (cardID != 0) {
			Cursor attributes = databaseAdapter.selectCardAttributes(cardID);
			while (!attributes.isAfterLast()) {
				int attributeID = attributes.getInt(attributes.getColumnIndex("attributeID"));
				// Each attribute's attack text, energy view and row go before the card's own rows.
				databaseAdapter.deleteAttackAttribute(attributeID);
				databaseAdapter.deleteAttributeView(attributeID);
				databaseAdapter.deletCardAttribute(attributeID);
				attributes.moveToNext();
			}
			attributes.close();
			databaseAdapter.deleteTagResource(cardID);
			databaseAdapter.deleteCardView(cardID);
			databaseAdapter.deleteCardResourceChildUsingCardID(cardID);
			// Links are removed both where this card is the parent and where it is the child.
			databaseAdapter.deleteCardResourceChildUsingChildID(cardID);
			databaseAdapter.deleteDownloads(cardID);
			databaseAdapter.deleteCardResource(cardID);
			databaseAdapter.deleteResource(cardID);
			virtualDatabaseHelper.deleteCardNameAndID(cardID);
			FlurryAgent.logEvent("Card Deleted");

			Intent data = new Intent();
			data.putExtra("deletedCardID", cardID);
			setResult(CardResourceNameListActivity.UPDATE_LANDING_PAGE_DELETE_CARD, data);
		}
		// Cleared so nothing asks to save a deleted card.
		isModified = false;
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once and reused, so its buttons act on the activity's state at the
		// time they are tapped.
		switch (id) {
		case CONFIRM_DELETE:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_confirm_delete))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteCard();
						}
					}).setNegativeButton(getString(R.string.no), null).create();
		case CONFIRM_SAVE:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_confirm_save))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							saveCard(true);
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Leaves without saving.
							finish();
						}
					}).create();
		case SELECT_NAME_FIRST:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_select_name_first))
					.setNeutralButton(getString(R.string.ok), null).create();
		case SELECT_IMAGE:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_select_image))
					.setPositiveButton(getString(R.string.library), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
						}
					}).setNeutralButton(getString(R.string.paste), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							pasteCopiedCard();
						}
					}).setNegativeButton(getString(R.string.cancel), null).create();
		case SELECT_LANGUAGE:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.select_language))
					.setItems(LANGUAGES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Stores both the name and its index into LANGUAGES; labelFor and the
							// adapter read the name.
							card.setCardLanguage(LANGUAGES[which]);
							card.setCardLanguageIndex(which);
							isModified = true;
							updateView();
						}
					}).create();
		case NEED_TO_UNLOCK:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_locked))
					.setMessage(getString(R.string.dialog_message_unlock))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(CardResourceViewActivity.this, InAppBilling.class);
							// Starts the purchase; success comes back to onActivityResult as
							// UNLOCKCODE.
							intent.putExtra("param", "unlock001");
							startActivityForResult(intent, CardResourceNameListActivity.UNLOCKCODE);
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancelling the unlock leaves the screen, so a locked card is not
							// left open.
							finish();
						}
					}).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes both databases opened in onCreate.
		if (databaseAdapter != null) {
			databaseAdapter.close();
		}
		if (virtualDatabaseHelper != null) {
			virtualDatabaseHelper.close();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop, where onEndSession closes it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
