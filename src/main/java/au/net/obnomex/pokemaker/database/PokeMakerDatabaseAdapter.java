/*
 * Stores and reads the card-maker's data in a SQLite database that the PokeMakerDatabase helper
 * supplies: cards and their images, attributes, attacks, energy lists, tags, child links, template
 * images, and cached lists of community cards. Data methods other than the two count queries call
 * ensureDatabase first, which reopens the handle after close() or before any open().
 * insertCardResource writes a card's tags, view row, attributes with their energy and attack rows,
 * and child link, then the card row itself. updateCardResource follows the same path but inserts
 * only items whose ID is 0 and updates the rest. Select methods return an open cursor already
 * moved to its first row, and closing it is left to the caller.
 */
package au.net.obnomex.pokemaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.util.AffineMatrix;

import java.util.ArrayList;

public class PokeMakerDatabaseAdapter
{
	/**
	 * Supplies the writable database; open() and ensureDatabase replace it with a new instance
	 * each time they open the database.
	 */
	private PokeMakerDatabase dbHelper;
	/**
	 * Handle that every query and write uses; it stays null until open() or the first data call,
	 * and close() does not clear it.
	 */
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Set by open and ensureDatabase and cleared by close; while it is false the next data call
	 * opens a new handle, even if the old handle still reports itself open.
	 */
	public boolean isDBOpen;

	/**
	 * Only keeps the context; no database is opened here, so the first open() or data call creates
	 * the helper.
	 */
	public PokeMakerDatabaseAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Opens the database for read/write usage
	 *
	 * @return PokeMakerDatabaseAdapter returns a reference to this
	 *         adapter for convenience
	 * @throws SQLException
	 */
	public PokeMakerDatabaseAdapter open() throws SQLException
	{
		// The flag check means repeated open() calls without a close() reuse the same helper and
		// handle.
		if (!isDBOpen)
		{
			dbHelper = new PokeMakerDatabase(context);
			database = dbHelper.getWritableDatabase();
			isDBOpen = true;
		}
		return this;
	}

	/**
	 * Closes the database
	 */
	public void close()
	{
		// The flag is cleared before the helper closes, so the next data method reopens through
		// ensureDatabase.
		isDBOpen = false;
		if (dbHelper != null)
		{
			dbHelper.close();
		}
	}

	// Create methods
	public long insertResource(String resourceType)
	{
		// Reopens the database if needed, as every data method here does before touching the
		// handle.
		ensureDatabase();

		ContentValues insertResource = new ContentValues();
		insertResource.put("resourceType", resourceType);

		// SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, and that
		// value is returned unchanged; insertTagResource uses it as a new tag's ID.
		long resourceID = database.insert("resource", null, insertResource);
		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"resource\" resourceID: " + resourceID + " resourceType: " + resourceType);

		return resourceID;
	}

	public long insertPokemunityTags(String allTagNames, String allTagIDs)
	{
		ensureDatabase();

		ContentValues insertTags = new ContentValues();

		insertTags.put("allTagNames", allTagNames);
		insertTags.put("allTagIDs", allTagIDs);
		// New rows start with count 0; updatePokemunityTags finds the row by its current count,
		// either bumping it by one or resetting it to 0.
		insertTags.put("count", 0);

		long rowID = database.insert("pokemunityTags", null, insertTags);
		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"pokemunityTags\" allTagNames: " + allTagNames + " allTagIDs: " + allTagIDs);

		return rowID;

	}

	public long insertIntoDownloads(int nid, int cardID, int changed)
	{
		ensureDatabase();

		ContentValues insertDownloads = new ContentValues();

		insertDownloads.put("cardID", cardID);
		insertDownloads.put("nid", nid);
		insertDownloads.put("changed", changed);

		// Returns the new downloads row ID, or -1 if the insert fails.
		long downloadID = database.insert("downloads", null, insertDownloads);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"downloads\" cardID: " + cardID + " nid: " + nid + " changed: " + changed);

		return downloadID;
	}

	public long insertIntoPokemunityTopRated(int nid, long changed, String cardName, long cardRating, String cardImageIcon, String cardImageThumb)
	{
		ensureDatabase();

		ContentValues insertTopRated = new ContentValues();
		insertTopRated.put("nid", nid);
		insertTopRated.put("changed", changed);
		insertTopRated.put("cardName", cardName);
		insertTopRated.put("cardRating", cardRating);
		insertTopRated.put("cardImageIcon", cardImageIcon);
		insertTopRated.put("cardImageThumb", cardImageThumb);

		// nid is stored as given; updatePokemunityTopRated later finds the entry again by this
		// nid.
		long rowID = database.insert("pokemunityTopRated", null, insertTopRated);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"pokemunityTopRated\" cardName: " + cardName + " nid: " + nid + " changed: " + changed);

		return rowID;
	}

	public long insertIntoPokemunityRecents(int nid, long changed, String cardName, long cardRating, String cardImageIcon, String cardImageThumb)
	{
		ensureDatabase();

		ContentValues insertRecents = new ContentValues();
		insertRecents.put("nid", nid);
		insertRecents.put("changed", changed);
		insertRecents.put("cardName", cardName);
		insertRecents.put("cardRating", cardRating);
		insertRecents.put("cardImageIcon", cardImageIcon);
		insertRecents.put("cardImageThumb", cardImageThumb);

		// Same columns as the top-rated table; updatePokemunityRecents later finds the entry by
		// nid.
		long rowID = database.insert("pokemunityRecents", null, insertRecents);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"pokemunityRecents\" cardName: " + cardName + " nid: " + nid + " changed: " + changed);

		return rowID;
	}

	public long insertCardResource(CardResource card)
	{
		ensureDatabase();

		ContentValues insertCardResource = new ContentValues();

		// The card row reuses the ID already held by the card object; this method does not
		// allocate one.
		insertCardResource.put("cardID", card.getResourceID());
		insertCardResource.put("templateID", card.getTemplateIDForCard());
		insertCardResource.put("cardName", card.getCardName());
		insertCardResource.put("cardHP", card.getCardHP());
		insertCardResource.put("cardFlavor", card.getCardFlavor());
		insertCardResource.put("cardPokedex", card.getCardPokedex());
		insertCardResource.put("cardRating", card.getCardRating());
		insertCardResource.put("cardLanguage", card.getCardLanguage());
		insertCardResource.put("icon", card.getIcon());

		// Each tag goes through insertTagResource, which first creates a name row and an ID for
		// any tag whose ID is 0, then links the tag to this card.
		if (card.getTagResources() != null)
		{
			for (int i = 0; i < card.getTagResources().size(); i++)
			{
				insertTagResource(card.getTagResources().get(i), card.getResourceID());
			}
		}

		// The cardView row holds the image, thumbnail and serialized image matrix under the same
		// cardID.
		insertCardView(card);

		// Each attribute gets a cardAttribute row, and that row's generated ID becomes the key for
		// its energy row and, for attacks, its attackAttribute row.
		for (int i = 0; i < card.getAttributes().size(); i++)
		{
			CardAttribute attribute = card.getAttributes().get(i);
			long attributeID = insertCardAttribute(attribute, card.getResourceID());

			if (attribute.getEnergies() != null)
			{
				insertAttributeView(attributeID, attribute.getEnergies());
			}

			//if this attribute is an AttackAttribute
			if (attribute.getAttributeType().equals("AttackAttribute"))
			{
				AttackAttribute attack = (AttackAttribute) attribute;
				// The generated ID is written back into the attack before insertAttackAttribute
				// stores it as attackID, so attack rows share their key with cardAttribute rows.
				// deleteCardAttribute and updateCardResource depend on that shared key.
				attack.setAttributeID((int) attributeID);
				insertAttackAttribute(attack);
			}
		}

		// A child is linked only when it has a nonzero ID, because 0 marks a resource that has not
		// been stored yet.
		if (card.getChild() != null
				&& card.getChild().getResourceID() != 0)
		{
			insertCardResourceChild(card.getResourceID(), card.getChild());
		}

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"cardResource\" cardID: " + card.getResourceID());

		// The cardResource row is inserted last, after all dependent rows, and its row ID (or -1)
		// is the method's result.
		return database.insert("cardResource", null, insertCardResource);
	}

	public long insertCardResourceChild(int cardID, CardResource child)
	{
		ensureDatabase();

		ContentValues insertChild = new ContentValues();
		insertChild.put("cardID", cardID);
		// One link row per call, pairing the parent card's ID with the child's ID.
		insertChild.put("childID", child.getResourceID());

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"cardResourceChild\" cardID: " + cardID + " childID: " + child.getResourceID());

		return database.insert("cardResourceChild", null, insertChild);
	}

	public long insertPokeStage(int templateID, byte[] templateImage, String country, String style, String element, String type, String stage)
	{
		ensureDatabase();

		ContentValues insertPokeStage = new ContentValues();
		insertPokeStage.put("templateID", templateID);
		// The template image is stored as the raw byte array, so it lands in the column as a blob.
		insertPokeStage.put("templateImage", templateImage);
		insertPokeStage.put("stage", stage);
		insertPokeStage.put("type", type);
		insertPokeStage.put("element", element);
		insertPokeStage.put("style", style);
		insertPokeStage.put("country", country);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"pokeStage\" templateID: " + templateID + " stage: " + stage + " country: " + country + " style: " + style + " element: " + element + " type: " + type);

		return database.insert("pokeStage", null, insertPokeStage);
	}

	private long insertTagResource(TagResource tag, int cardID)
	{
		ensureDatabase();

		// An ID of 0 marks a tag not yet stored: it gets an ID from the resource table with type
		// "tagResource" and a tagResourceName row. For example, a new tag "fire" for card 7 with
		// insertResource returning 12 yields tagResourceName (12, fire) and tagResource (7, 12).
		if (tag.getResourceID() == 0)
		{
			// setTagResourceID changes the caller's tag object, so later saves of the same card
			// see ID 12 and skip this branch.
			tag.setTagResourceID((int) insertResource("tagResource"));
			ContentValues insertTagResourceName = new ContentValues();
			insertTagResourceName.put("tagID", tag.getResourceID());
			insertTagResourceName.put("tagName", tag.getTagName());

			Log.d("PokeMakerDatabaseAdapter", "inserted into table \"tagResourceName\" tagName: " + tag.getTagName() + " tagID: " + tag.getResourceID());
			Log.d("PokeMakerDatabaseAdapter", "once inserted, an entry is never deleted from table \"tagResourceName\" or \"resource\"");
			database.insert("tagResourceName", null, insertTagResourceName);
		}

		// The card-to-tag link is inserted for new and existing tags alike, and the tag ID, not
		// the link row ID, is returned.
		ContentValues insertTagResource = new ContentValues();
		insertTagResource.put("cardID", cardID);
		insertTagResource.put("tagID", tag.getResourceID());

		database.insert("tagResource", null, insertTagResource);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"tagResource\" tagID: " + tag.getResourceID() + " cardID: " + cardID);

		return tag.getResourceID();
	}

	private long insertAttributeView(long attributeID, ArrayList<String> energies)
	{
		ensureDatabase();

		ContentValues insertEnergies = new ContentValues();
		insertEnergies.put("attributeID", attributeID);
		// The energy list is stored as ArrayList.toString text, so ["Fire", "Water"] is saved as
		// "[Fire, Water]" and readers of allAttributeEnergys get that text back.
		insertEnergies.put("allAttributeEnergys", energies.toString());

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"attributeView\" attributeID: " + attributeID + " allAttributeEnergys: " + energies.toString());

		return database.insert("attributeView", null, insertEnergies);
	}

	private long insertAttackAttribute(AttackAttribute attackAttribute)
	{
		ensureDatabase();

		ContentValues insertAttack = new ContentValues();

		// attackID takes the attribute ID that insertCardResource or updateCardResource set on the
		// attack, keying the attack to its cardAttribute row.
		insertAttack.put("attackID", attackAttribute.getAttributeID());
		insertAttack.put("attackName", attackAttribute.getAttackName());
		insertAttack.put("attackDescription", attackAttribute.getAttackDescription());
		insertAttack.put("attackOrdering", attackAttribute.getAttackOrdering());

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"attackAttribute\" attackID: " + attackAttribute.getAttributeID() + " attackName: " + attackAttribute.getAttackName() + " attackDescription: " + attackAttribute.getAttackDescription());

		return database.insert("attackAttribute", null, insertAttack);
	}

	private long insertCardAttribute(CardAttribute attribute, int cardID)
	{
		ensureDatabase();

		ContentValues insertAttribute = new ContentValues();
		insertAttribute.put("attributeType", attribute.getAttributeType());
		insertAttribute.put("attributeValue", attribute.getAttributeValue());
		insertAttribute.put("cardID", cardID);

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"cardAttribute\" attributeType: " + attribute.getAttributeType() + " attributeValue: " + attribute.getAttributeValue());

		// The callers use the returned row ID as the attribute's ID for its energy and attack
		// rows.
		return database.insert("cardAttribute", null, insertAttribute);
	}

	public long insertCardView(CardResource card)
	{
		ensureDatabase();

		ContentValues insertCardView = new ContentValues();

		insertCardView.put("cardID", card.getResourceID());
		insertCardView.put("cardImage", card.getCardImage());
		insertCardView.put("cardThumbnail", card.getCardThumbnail());

		// A missing matrix is not an error: a warning is logged and the no-argument AffineMatrix
		// is stored in its place.
		if (card.getCardImageMatrix() == null)
		{
			Log.w("Card matrix warning", "Card matrix is null, will use identity matrix!");
		}

		// The matrix is wrapped in an AffineMatrix and saved as its JSON text;
		// selectCardViewCardMatrix returns that text together with the image.
		insertCardView.put("cardImageMatrix",
				(card.getCardImageMatrix() != null) ? new AffineMatrix(card.getCardImageMatrix()).toJson() : new AffineMatrix().toJson());

		Log.d("PokeMakerDatabaseAdapter", "inserted into table \"cardView\" cardID: " + card.getResourceID() + " cardMatrix: "
				+ (card.getCardImageMatrix() != null ? card.getCardImageMatrix().toShortString() : "null"));

		return database.insert("cardView", null, insertCardView);

	}

	@SuppressWarnings("unused")
	private long insertTemplateResourceView(long templateID, String templateImage)
	{
		ensureDatabase();

		ContentValues insertTemplateResourceView = new ContentValues();

		insertTemplateResourceView.put("templateID", templateID);
		insertTemplateResourceView.put("templateImage", templateImage);

		return database.insert("templateResourceView", null, insertTemplateResourceView);
	}

	// Read methods

	public Cursor selectResource(long resourceID)
	{
		ensureDatabase();

		// The numeric ID is concatenated into the where clause. moveToFirst positions the cursor
		// on the single result; when no row matches, the cursor is empty and isAfterLast is
		// already true.
		Cursor cursor = database.query("resource",
				new String[]{"resourceType"},
				"resourceID=" + resourceID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardAttributes(int cardID)
	{
		ensureDatabase();

		// Returns every column of every attribute of the card, with no ordering clause.
		Cursor cursor = database.query("cardAttribute", null,
				"cardID=" + cardID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardAttributesReturnTypeAndValueAndEnerigesAndIDs(int cardID)
	{
		ensureDatabase();

		// Because of the inner join, an attribute with no attributeView row is left out. One
		// stored without energies, for example, is missing here but still returned by
		// selectCardAttributes.
		Cursor cursor = database.rawQuery(
				"SELECT a.attributeType, a.attributeValue, b.allAttributeEnergys, a.attributeID"
						+ " FROM cardAttribute a INNER JOIN attributeView b ON a.attributeID=b.attributeID"
						+ " WHERE a.cardID=?",
				new String[]{String.valueOf(cardID)});

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokeStage(int templateID)
	{
		ensureDatabase();

		// Returns all columns of the template row, including the image blob.
		Cursor cursor = database.query("pokeStage", null,
				"templateID=" + templateID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardAttributesCardID(int attributeID)
	{
		ensureDatabase();

		// Reverse lookup from an attribute ID to the card that owns it.
		Cursor cursor = database.query(
				"cardAttribute",
				new String[]{"cardID"},
				"attributeID=" + attributeID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAttackAttributesReturnNameAndDescripAndOrdering(int attackID)
	{
		ensureDatabase();

		// attackID equals the cardAttribute ID, so the same ID that keys an attribute fetches its
		// attack name, description and ordering.
		Cursor cursor = database.query(
				"attackAttribute",
				new String[]{"attackName",
						"attackDescription",
						"attackOrdering"
				},
				"attackID=" + attackID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectTagResource(String tagName)
	{
		ensureDatabase();

		// The name is bound as an argument and must match exactly; an unknown name gives an empty
		// cursor.
		Cursor cursor = database.query(
				"tagResourceName",
				new String[]{"tagID"},
				"tagName=?", new String[]{String.valueOf(tagName)}, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardResource(long cardID)
	{
		ensureDatabase();

		// Returns all columns of the card row; the cursor is empty when no card has this ID.
		Cursor cursor = database.query("cardResource", null,
				"cardID=" + cardID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardResourceReturnName(long cardID)
	{
		ensureDatabase();

		Cursor cursor = database.query("cardResource",
				new String[]{"cardName"},
				"cardID=" + cardID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllCardViewThumbnail(long cardID)
	{
		ensureDatabase();

		// Reads only the thumbnail column from the card's view row.
		Cursor cursor = database.query(
				"cardView",
				new String[]{"cardThumbnail"},
				"cardID=" + cardID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardViewCardImage(int cardID)
	{
		ensureDatabase();

		// Reads only the full image column from the card's view row.
		Cursor cursor = database.query("cardView",
				new String[]{"cardImage"},
				"cardID=" + cardID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardViewCardMatrix(int cardID)
	{
		ensureDatabase();

		// Returns the image together with the JSON matrix text written by insertCardView or
		// updateCardView.
		Cursor cursor = database.query("cardView",
				new String[]{"cardImage",
						"cardImageMatrix"},
				"cardID=" + cardID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardViewCardThumbnail(int cardID)
	{
		ensureDatabase();

		// Same query as selectAllCardViewThumbnail, but taking an int ID.
		Cursor cursor = database.query("cardView",
				new String[]{"cardThumbnail"},
				"cardID=" + cardID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectCardResourceChildReturnChildID(int cardID)
	{
		ensureDatabase();

		// Finds children of a card; deleteCardResourceChildUsingChildID is the reverse direction.
		Cursor cursor = database.query("cardResourceChild",
				new String[]{"childID"},
				"cardID=" + cardID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAttributeViewReturnEnergys(long attributeID)
	{
		ensureDatabase();

		// Returns the energy list as the bracketed text written by insertAttributeView.
		Cursor cursor = database.query("attributeView",
				new String[]{"allAttributeEnergys"},
				"attributeID=" + attributeID,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllCardResourcesReturnNameAndIDAndIcon()
	{
		ensureDatabase();

		// NOCASE ordering sorts "apple" next to "Apple" instead of after every upper-case name;
		// SQLite's NOCASE folds only ASCII letters.
		Cursor cursor = database.query("cardResource",
				new String[]{"cardName",
						"cardID",
						"icon"},
				null,
				null, null, null, "cardName COLLATE NOCASE");

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllCardResourcesReturnNameAndID(String cardName)
	{
		ensureDatabase();

		// The name filter is an exact match on the bound text, so the result holds every card
		// stored under exactly that name.
		Cursor cursor = database.query("cardResource",
				new String[]{"cardName",
						"cardID"},
				"cardName=?",
				new String[]{String.valueOf(cardName)}, null, null, "cardName COLLATE NOCASE");

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllCardResourcesReturnNameAndIDAndIcon(int tagID)
	{
		ensureDatabase();

		// The join keeps only cards linked to the tag, giving one row per matching tagResource
		// link.
		Cursor cursor = database.rawQuery(
				"SELECT a.cardName, a.cardID, a.icon"
						+ " FROM cardResource a INNER JOIN tagResource b ON a.cardID=b.cardID"
						+ " WHERE b.tagID=?"
						+ " ORDER BY cardName COLLATE NOCASE", // to ensure all card names are in alphabetical order even if first character is in lower case
				new String[]{String.valueOf(tagID)});

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Any of three conditions reopens: no handle yet, a handle that SQLite reports closed, or a
	 * flag cleared by close(). A fresh helper and writable handle then replace the fields, so
	 * callers do not have to call open() first.
	 */
	private void ensureDatabase()
	{
		if (database == null || !database.isOpen() || !isDBOpen)
		{
			Log.w("PokeMakerDatabaseAdapter", "Database was closed, reopening!");
			dbHelper = new PokeMakerDatabase(context);
			database = dbHelper.getWritableDatabase();
			isDBOpen = true;
		}
	}

	public Cursor selectPokeStageReturnTemplateIDAndImage(String country, String style, String element, String type, String stage)
	{
		ensureDatabase();
		// All five fields must match. String.valueOf turns a null argument into the text "null",
		// so a null filter matches only rows that store that text, not SQL NULL.
		Cursor cursor = database.query(
				"pokeStage",
				new String[]{
						"templateID",
						"templateImage"
				},
				"country=? AND style=? AND element=? AND type=? AND stage=?",
				new String[]{String.valueOf(country), String.valueOf(style), String.valueOf(element),
						String.valueOf(type), String.valueOf(stage)},
				null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokeStageReturnEverything(int templateID)
	{
		ensureDatabase();
		// The ID is placed in quotes, so SQLite receives it as a text literal in the comparison.
		Cursor cursor = database.query(
				"pokeStage",
				null,
				"templateID='" + templateID + "'",
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokemunityTopRatedReturnNidAndChanged()
	{
		ensureDatabase();

		// Returns only the nid and changed columns of every cached top-rated entry, with no
		// ordering clause.
		Cursor cursor = database.query("pokemunityTopRated",
				new String[]{"nid",
						"changed"},
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokemunityRecentsReturnNidAndChanged()
	{
		ensureDatabase();

		// Returns only the nid and changed columns of every cached recent entry, with no ordering
		// clause.
		Cursor cursor = database.query("pokemunityRecents",
				new String[]{"nid",
						"changed"},
				null, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokemunityTags()
	{
		ensureDatabase();
		// Returns the whole table; the methods here only insert these rows or update them by their
		// current count.
		Cursor cursor = database.query("pokemunityTags",
				null,
				null,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokemunityTopRated()
	{
		ensureDatabase();
		// Returns every column of every cached top-rated entry.
		Cursor cursor = database.query("pokemunityTopRated",
				null,
				null,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokemunityRecents()
	{
		ensureDatabase();
		// Returns every column of every cached recent entry.
		Cursor cursor = database.query("pokemunityRecents",
				null,
				null,
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokeStageReturnStyle(int templateID)
	{
		ensureDatabase();
		// Returns just the style column for the template.
		Cursor cursor = database.query(
				"pokeStage",
				new String[]{"style"},
				"templateID='" + templateID + "'",
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectPokeStageReturnTemplateImage(int templateID)
	{
		ensureDatabase();
		// Returns just the image blob for the template.
		Cursor cursor = database.query(
				"pokeStage",
				new String[]{"templateImage"},
				"templateID='" + templateID + "'",
				null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllTagResourcesReturnIDAndName()
	{
		ensureDatabase();

		// SELECT * over the join returns the columns of both tables. Grouping by tagName gives one
		// row per name, and for the link columns SQLite takes values from one row of each group.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM tagResourceName a INNER JOIN tagResource b ON a.tagID=b.tagID"
						+ " GROUP BY tagName"
						+ " ORDER BY tagName COLLATE NOCASE",
				null);
		// Only return tags that are associated with at least one card.. i.e. if a tag was created but the user removed it for a card that was the only tag associated with that card, then the tag will not be returned.. but it will not be deleted

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllTagResourcesReturnIDAndName(int cardID)
	{
		ensureDatabase();

		// The card's own tags, one row per link, sorted by name ignoring case.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM tagResourceName a INNER JOIN tagResource b ON a.tagID=b.tagID"
						+ " WHERE b.cardID=?"
						+ " ORDER BY tagName COLLATE NOCASE",
				new String[]{String.valueOf(cardID)});

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	private Cursor selectTagResourceReturnCardIDs(int tagID)
	{
		ensureDatabase();

		// updateCardResource uses this to check whether a card is already linked to an existing
		// tag before adding a link.
		Cursor cursor = database.query(
				"tagResource",
				new String[]{"cardID"},
				"tagID=" + tagID, null, null, null, null);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

	// update methods
	public boolean updateCardIcon(int cardID, String icon)
	{
		ensureDatabase();

		ContentValues updateIcon = new ContentValues();
		updateIcon.put("icon", icon);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardResource\" cardID: " + cardID + " icon: " + icon);

		// true when at least one card row changed; false when no card has this ID.
		return database.update("cardResource", updateIcon,
				"cardID= " + cardID, null) > 0;
	}

	public boolean updateCardResourceUsingTemplateID(int cardID, int templateID)
	{
		ensureDatabase();

		ContentValues updateCardResource = new ContentValues();
		// Changes only the template; the rest of the card row is left as it was.
		updateCardResource.put("templateID", templateID);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardResource\" cardID: " + cardID + " templateID: " + templateID);

		return database.update("cardResource", updateCardResource,
				"cardID= " + cardID, null) > 0;
	}

	public boolean updateCardResource(CardResource card)
	{
		ensureDatabase();

		// cardRating is not in this set, so updating a card leaves its stored rating unchanged,
		// unlike insertCardResource.
		ContentValues updateCardResource = new ContentValues();

		updateCardResource.put("cardName", card.getCardName());
		updateCardResource.put("cardHP", card.getCardHP());
		updateCardResource.put("cardPokedex", card.getCardPokedex());
		updateCardResource.put("cardFlavor", card.getCardFlavor());
		updateCardResource.put("templateID", card.getTemplateIDForCard());
		updateCardResource.put("cardLanguage", card.getCardLanguage());
		updateCardResource.put("icon", card.getIcon());

		// The view row is updated in place; its boolean result is not checked, so a card without a
		// cardView row gets no new one here.
		updateCardView(card);

		if (card.getTagResources() != null)
		{
			for (int i = 0; i < card.getTagResources().size(); i++)
			{
				// ID 0 means a brand-new tag, which gets its name row, ID and link in one call.
				if (card.getTagResources().get(i).getResourceID() == 0)
				{
					insertTagResource(card.getTagResources().get(i), card.getResourceID());
				}
				else
				{
					// For an existing tag, the cards already linked to it are scanned so a second
					// identical link is never added. For example, if tag 12 is linked to cards 3
					// and 7, saving card 7 adds nothing, while saving card 9 adds the link (9,
					// 12).
					Cursor associatedCards = selectTagResourceReturnCardIDs(card.getTagResources().get(i).getResourceID());
					if (associatedCards != null)
					{
						associatedCards.moveToFirst();
					}

					boolean shouldInsertTagResource = true;
					while (!associatedCards.isAfterLast())
					{
						if (card.getResourceID() == associatedCards.getInt(0))
						{
							shouldInsertTagResource = false;
							break;
						}
						associatedCards.moveToNext();
					}

					// This loop only adds links; links for tags taken off the card remain until
					// deleteTagResource removes them.
					if (shouldInsertTagResource)
					{
						insertTagResource(card.getTagResources().get(i), card.getResourceID());
					}

					associatedCards.close();
				}
			}
		}

		if (card.getAttributes() != null)
		{
			ensureDatabase();

			for (int i = 0; i < card.getAttributes().size(); i++)
			{
				CardAttribute attribute = card.getAttributes().get(i);

				// Attributes with ID 0 are new and go through the same insert path as
				// insertCardResource, including writing the generated ID back into attacks.
				if (attribute.getAttributeID() == 0)
				{
					long attributeID = insertCardAttribute(attribute, card.getResourceID());
					if (attribute.getEnergies() != null)
					{
						insertAttributeView(attributeID, attribute.getEnergies());
					}

					//if this attribute is an AttackAttribute
					if (attribute.getAttributeType().equals("AttackAttribute"))
					{
						AttackAttribute attack = (AttackAttribute) attribute;
						attack.setAttributeID((int) attributeID);
						insertAttackAttribute(attack);
					}
				}
				else
				{
					// Only attributeValue is rewritten; attributeType stays as first stored.
					updateCardAttributeAttributeValue(attribute.getAttributeID(), attribute.getAttributeValue());
					// an attribute first stored without energies has no attributeView row yet
					if (attribute.getEnergies() != null && !updateAttributeViewAllEnergyIDs(attribute.getAttributeID(), attribute.getEnergies()))
					{
						insertAttributeView(attribute.getAttributeID(), attribute.getEnergies());
					}

					if (attribute.getAttributeType().equals("AttackAttribute"))
					{
						AttackAttribute attack = (AttackAttribute) attribute;
						// The attack row is found by the attribute ID, since attackID was set to
						// it on insert.
						updateAttackAttributeDescriptionAndNameAndOrdering(attribute.getAttributeID(), attack.getAttackDescription(), attack.getAttackName(), attack.getAttackOrdering());
					}
				}
			}
		}

		if (card.getChild() != null && card.getChild().getResourceID() != 0)
		{
			// Only an existing cardResourceChild row is updated; if the card had no child link
			// yet, the update matches nothing and no link is created.
			updateCardResourceChild(card.getResourceID(), card.getChild());
		}

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardResource\" cardName: " + card.getCardName());
		// The boolean reflects only the cardResource update; the results of the view, tag,
		// attribute and child writes above do not affect it.
		return database.update("cardResource",
				updateCardResource, "cardID"
						+ "= " + card.getResourceID(), null) > 0;
	}

	private boolean updateCardResourceChild(int cardID, CardResource child)
	{
		ensureDatabase();

		ContentValues updateChild = new ContentValues();

		// Repoints the card's existing child link to the new child ID.
		updateChild.put("childID", child.getResourceID());

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardResourceChild\" cardID: " + cardID);
		return database.update("cardResourceChild",
				updateChild, "cardID"
						+ "= " + cardID, null) > 0;
	}

	public boolean updatePokemunityTopRated(int nid, long changed, String cardName, long cardRating, String cardImageIcon, String cardImageThumb)
	{
		ensureDatabase();

		ContentValues updateEntry = new ContentValues();

		updateEntry.put("changed", changed);
		updateEntry.put("cardName", cardName);
		updateEntry.put("cardRating", cardRating);
		updateEntry.put("cardImageIcon", cardImageIcon);
		updateEntry.put("cardImageThumb", cardImageThumb);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"pokemunityTopRated\" nid: " + nid + " cardName: " + cardName);
		// nid itself is never changed; the result is false when no cached entry has that nid.
		return database.update("pokemunityTopRated",
				updateEntry, "nid"
						+ "= " + nid, null) > 0;
	}

	public boolean updatePokemunityRecents(int nid, long changed, String cardName, long cardRating, String cardImageIcon, String cardImageThumb)
	{
		ensureDatabase();

		ContentValues updateEntry = new ContentValues();

		updateEntry.put("changed", changed);
		updateEntry.put("cardName", cardName);
		updateEntry.put("cardRating", cardRating);
		updateEntry.put("cardImageIcon", cardImageIcon);
		updateEntry.put("cardImageThumb", cardImageThumb);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"pokemunityRecents\" nid: " + nid + " cardName: " + cardName);
		// Same as updatePokemunityTopRated, applied to the recents table.
		return database.update("pokemunityRecents",
				updateEntry, "nid"
						+ "= " + nid, null) > 0;
	}

	private boolean updateAttackAttributeDescriptionAndNameAndOrdering(int attackID, String attackDescription, String attackName, int attackOrdering)
	{
		ensureDatabase();

		ContentValues updateAttack = new ContentValues();

		updateAttack.put("attackDescription", attackDescription);
		updateAttack.put("attackName", attackName);
		updateAttack.put("attackOrdering", attackOrdering);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"attackAttribute\" attackName: " + attackName + " attackDescription :" + attackDescription + " attackOrdering: " + attackOrdering);
		// Ordering is stored with the name and description, so reordering attacks goes through
		// this same update.
		return database.update("attackAttribute",
				updateAttack, "attackID"
						+ "= " + attackID, null) > 0;
	}

	private boolean updateAttributeViewAllEnergyIDs(int attributeID, ArrayList<String> allAttributeEnergys)
	{
		ensureDatabase();

		ContentValues updateAttributeView = new ContentValues();

		updateAttributeView.put("allAttributeEnergys", allAttributeEnergys.toString());

		Log.d("PokeMakerDatabaseAdapter", "updated table \"attributeView\" allAttributeEnergys: " + allAttributeEnergys.toString());
		// Returns false when the attribute has no attributeView row, which updateCardResource uses
		// to insert one instead.
		return database.update("attributeView",
				updateAttributeView, "attributeID"
						+ "= " + attributeID, null) > 0;
	}

	private boolean updateCardAttributeAttributeValue(int attributeID, String attributeValue)
	{
		ensureDatabase();

		ContentValues updateCardAttribute = new ContentValues();

		updateCardAttribute.put("attributeValue", attributeValue);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardAttribute\" attributeValue: " + attributeValue);
		// Rewrites the value only; the attribute's type and card stay as stored.
		return database.update("cardAttribute", updateCardAttribute,
				"attributeID= " + attributeID, null) > 0;
	}

	public boolean updateCardView(CardResource card)
	{
		ensureDatabase();

		ContentValues updateCardView = new ContentValues();

		// Same fields as insertCardView, minus cardID, which selects the row to change.
		updateCardView.put("cardImage", card.getCardImage());
		updateCardView.put("cardThumbnail", card.getCardThumbnail());

		if (card.getCardImageMatrix() == null)
		{
			Log.w("Card matrix warning", "Card matrix is null, will use identity matrix!");
		}

		// A null matrix again falls back to the no-argument AffineMatrix, matching insertCardView.
		updateCardView.put("cardImageMatrix",
				(card.getCardImageMatrix() != null) ? new AffineMatrix(card.getCardImageMatrix()).toJson() : new AffineMatrix().toJson());

		Log.d("PokeMakerDatabaseAdapter", "updated table \"cardView\" ");
		return database.update("cardView", updateCardView,
				"cardID= " + card.getResourceID(), null) > 0;
	}

	public boolean updatePokemunityTags(int count)
	{
		ensureDatabase();

		ContentValues updateCount = new ContentValues();

		// Works like compare-and-set: only a row whose count equals the argument is bumped. For
		// example, with a stored count of 2, a call with 2 makes it 3 and returns true, and a
		// second call with 2 matches nothing and returns false.
		updateCount.put("count", count + 1);
		return database.update("pokemunityTags", updateCount,
				"count= " + count, null) > 0;
	}

	public boolean updatePokemunityTags(String allTagNames, String allTagIDs, int count)
	{
		ensureDatabase();

		ContentValues updateTags = new ContentValues();

		updateTags.put("allTagNames", allTagNames);
		updateTags.put("allTagIDs", allTagIDs);
		// Replaces the stored names and IDs and resets count to 0 on the row whose count equals
		// the argument; with a stored count of 5, a call passing 5 updates it, and any other value
		// returns false.
		updateTags.put("count", 0);

		Log.d("PokeMakerDatabaseAdapter", "updated table \"pokemunityTags\" count: " + count + "allTagNames" + allTagNames);
		return database.update("pokemunityTags", updateTags,
				"count= " + count, null) > 0;
	}

	// Delete methods

	public boolean deleteResource(int resourceID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"resource\" resourceID: " + resourceID);
		// Removes only the resource row; rows in other tables that use the same ID are left alone.
		return database.delete("resource",
				"resourceID="
						+ resourceID, null) > 0;
	}

	public boolean deleteCardResource(int cardID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"cardResource\" cardID: " + cardID);
		// Deletes only the cardResource row; views, attributes, tags, child links and downloads
		// each have their own delete method.
		return database.delete("cardResource",
				"cardID="
						+ cardID, null) > 0;
	}

	public boolean deleteCardAttribute(int attributeID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from tables \"cardAttribute\", \"attackAttribute\", \"attributeView\" attributeID: " + attributeID);
		// & runs all three deletes, so the attack and attributeView rows go wherever they exist;
		// the result tells whether the cardAttribute row was deleted. deleteAttackAttribute and
		// deleteAttributeView remove those rows one table at a time.
		return ((database.delete("cardAttribute",
				"attributeID="
						+ attributeID, null) > 0) &
				(database.delete("attackAttribute",
						"attackID="
								+ attributeID, null) >= 0)) &
				(database.delete("attributeView",
						"attributeID="
								+ attributeID, null) >= 0);
	}

	public boolean deleteCardView(int resourceID)
	{
		ensureDatabase();

		// Removes the card's image, thumbnail and matrix row.
		return database.delete("cardView",
				"cardID="
						+ resourceID, null) > 0;
	}

	public boolean deleteTagResource(int cardID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"tagResource\" cardID: " + cardID + " and all its tags");
		Log.d("PokeMakerDatabaseAdapter", "note that a delete never occurs on table \"tagResourceName\" or \"resource\" even when there is no card with the specified tag");
		// Removes every tag link of the card; name rows stay, and
		// selectAllTagResourcesReturnIDAndName stops listing a tag once its last link is gone.
		return database.delete("tagResource",
				"cardID="
						+ cardID, null) > 0;
	}

	public boolean deleteTagResource(int cardID, int tagID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"tagResource\" cardID: " + cardID + " tagID: " + tagID);
		Log.d("PokeMakerDatabaseAdapter", "note that a delete never occurs on table \"tagResourceName\" or \"resource\" even when there is no card with the specified tag");
		// Removes a single card-to-tag link, identified by both IDs.
		return database.delete("tagResource",
				"cardID="
						+ cardID + " AND tagID=" + tagID, null) > 0;
	}

	public boolean deleteCardResourceChildUsingCardID(int cardID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"cardResourceChild\" cardID: " + cardID);
		// Removes links where this card is the parent.
		return database.delete("cardResourceChild",
				"cardID="
						+ cardID, null) > 0;
	}

	public boolean deleteCardResourceChildUsingChildID(int childID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"cardResourceChild\" childID: " + childID);
		// Removes links where this card is the child, which the cardID variant does not touch.
		return database.delete("cardResourceChild",
				"childID="
						+ childID, null) > 0;
	}

	public boolean deleteDownloads(int cardID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"downloads\" cardID: " + cardID);
		return database.delete("downloads",
				"cardID="
						+ cardID, null) > 0;
	}

	public boolean deleteAttackAttribute(int attackID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"attackAttribute\" attackID: " + attackID);
		// attackID is the shared attribute ID, so this removes the attack part of one attribute.
		return database.delete("attackAttribute",
				"attackID="
						+ attackID, null) > 0;
	}

	public boolean deleteAttributeView(int attributeID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"attributeView\" attributeID: " + attributeID);
		// Removes the energy text of one attribute.
		return database.delete("attributeView",
				"attributeID="
						+ attributeID, null) > 0;
	}

	public boolean deletCardAttribute(int attributeID)
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"cardAttribute\" attributeID: " + attributeID);
		// Deletes only the cardAttribute row and leaves the attack and energy rows in place,
		// unlike deleteCardAttribute.
		return database.delete("cardAttribute",
				"attributeID="
						+ attributeID, null) > 0;
	}

	public boolean deleteFromPokemunityTopRated()
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from all table \"pokemunityTopRated\" ");
		// A null where clause deletes every row; the result is false when the table was already
		// empty.
		return database.delete("pokemunityTopRated",
				null, null) > 0;
	}

	public boolean deleteFromPokemunityRecents()
	{
		ensureDatabase();

		Log.d("PokeMakerDatabaseAdapter", "deleted from table \"pokemunityRecents\" ");
		// Clears every cached recent entry, returning false when there was nothing to delete.
		return database.delete("pokemunityRecents",
				null, null) > 0;
	}

	public long getRecentCardsCount()
	{
		// Uses the current handle directly without ensureDatabase, so the database must already be
		// open from open() or an earlier data call; the single COUNT value is read and the
		// statement closed.
		SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM pokemunityRecents");
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	public long getTopRatedCardsCount()
	{
		// Same as getRecentCardsCount, counting the top-rated table; it also needs the handle
		// already open.
		SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM pokemunityTopRated");
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}
}
