/*
 * Defines and manages the SQLite schema for the app's local store "applicationdata". A generic
 * resource table supplies IDs that card, tag and template rows reuse as their keys. Card
 * attributes, attacks, views and downloads hang off cards, while the pokemunity tables hold
 * separate listing data keyed by nid or tag IDs. SQLiteOpenHelper calls onCreate on first open,
 * which runs the fourteen CREATE statements with parent tables before the tables that reference
 * them. onUpgrade either patches the version 1 to 2 change in place or drops everything and
 * rebuilds.
 */
package au.net.obnomex.pokemaker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PokeMakerDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "applicationdata";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion and this value as newVersion.
	 */
	public static final int DATABASE_VERSION = 2;

	/*
	 * Declare all of the database table query strings.
	 */

	private static final String TABLE_RESOURCE = 
			"CREATE TABLE resource (" +
					"resourceID INTEGER PRIMARY KEY AUTOINCREMENT," +
					"\tresourceType VARCHAR(31) NOT NULL, " +
					"userID INTEGER NOT NULL DEFAULT -1" +
					");";

	/**
	 * cardID is both the key and a reference to resource.resourceID, so a card's ID is the ID of
	 * its resource row.
	 */
	private static final String TABLE_CARDRESOURCE = 
			"CREATE TABLE cardResource (" +
					"templateID INTEGER DEFAULT 0, " +
					"cardID INTEGER NOT NULL, " +
					"cardFlavor VARCHAR(31), " +
					"cardHP VARCHAR(31), " +
					"cardPokedex VARCHAR(31), " +
					"cardName VARCHAR(31) NOT NULL, " +
					"cardRating DOUBLE DEFAULT -1," +
					"cardLanguage VARCHAR(31) DEFAULT 'English', " +
					"icon VARCHAR(31), " +
					"PRIMARY KEY(cardID), " +
					"FOREIGN KEY(cardID) REFERENCES resource(resourceID)" +
					");";

	/**
	 * With cardID alone as the primary key, a card can have at most one child row.
	 */
	private static final String TABLE_CARDRESOURCECHILD = 
			"CREATE TABLE cardResourceChild (" +
					"cardID INTEGER NOT NULL, " +
					"childID INTEGER NOT NULL, " +
					"PRIMARY KEY(cardID), " +
					"FOREIGN KEY(cardID) REFERENCES cardResource(cardID), " +
					"FOREIGN KEY(childID) REFERENCES resource(resourceID)" +
					");";

	/**
	 * The key is the pair (tagID, cardID); because cardID defaults to -1, a tag with no card can
	 * be stored only once per tagID.
	 */
	private static final String TABLE_TAGRESOURCE = 
			"CREATE TABLE tagResource (" +
					"tagID INTEGER NOT NULL, " +
					"cardID INTEGER DEFAULT -1, " +
					"PRIMARY KEY(tagID, cardID), " +
					"FOREIGN KEY(cardID) REFERENCES resource(resourceID), " +
					"FOREIGN KEY(cardID) REFERENCES cardResource(cardID), " +
					"FOREIGN KEY(tagID) REFERENCES resource(resourceID)" +
					");";

	/**
	 * Names are kept apart from tagResource, one name per tagID.
	 */
	private static final String TABLE_TAGRESOURCENAME = 
			"CREATE TABLE tagResourceName (" +
					"tagID INTEGER NOT NULL, " +
					"tagName VARCHAR(31) NOT NULL, " +
					"PRIMARY KEY(tagID), " +
					"FOREIGN KEY(tagID) REFERENCES resource(resourceID), " +
					"FOREIGN KEY(tagID) REFERENCES tagResource(tagID)" +
					");";

	private static final String TABLE_CARDATTRIBUTE = 
			"CREATE TABLE cardAttribute (" +
					"attributeID INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"attributeType VARCHAR(31), " +
					"attributeValue VARCHAR(31), " +
					"cardID INTEGER NOT NULL, " +
					"FOREIGN KEY(cardID) REFERENCES cardResource(cardID)" +
					");";

	/**
	 * attackID is the attributeID of a cardAttribute row, so an attack is a card attribute with
	 * extra columns.
	 */
	private static final String TABLE_ATTACKATTRIBUTE = 
			"CREATE TABLE attackAttribute (" +
					"attackDescription VARCHAR(31), " +
					"attackID INTEGER NOT NULL, " +
					"attackName VARCHAR(31), " +
					"attackOrdering INTEGER DEFAULT -1, " +
					"PRIMARY KEY(attackID), " +
					"FOREIGN KEY(attackID) REFERENCES cardAttribute(attributeID)" +
					");";

	/**
	 * The composite key lets one attribute hold several energy strings, but each string only once.
	 */
	private static final String TABLE_ATTRIBUTEVIEW = 
			"CREATE TABLE attributeView (" +
					"attributeID INTEGER NOT NULL, " +
					"allAttributeEnergys VARCHAR(255), " +
					"PRIMARY KEY(attributeID, allAttributeEnergys), " +
					"FOREIGN KEY(attributeID) REFERENCES cardAttribute(attributeID)" +
					");";

	private static final String TABLE_CARDVIEW = 
			"CREATE TABLE cardView (" +
					"cardID INTEGER NOT NULL, " +
					"cardImage BLOB, " +
					"cardThumbnail BLOB, " +
					"cardImageMatrix VARCHAR(256), " +
					"PRIMARY KEY(cardID), " +
					"FOREIGN KEY(cardID) REFERENCES cardResource(cardID)" +
					");";

	/**
	 * A row is keyed by the whole allTagIDs text, so the same set of IDs in a different string
	 * counts as a different row.
	 */
	private static final String TABLE_POKEMUNITY_TAGS = 
			"CREATE TABLE pokemunityTags (" +
					"allTagIDs CLOB, " +
					"allTagNames CLOB, " +
					"count INTEGER DEFAULT 0, " +
					"PRIMARY KEY(allTagIDs)" +
					");";

	private static final String TABLE_POKEMUNITY_RECENTS = 
			"CREATE TABLE pokemunityRecents (" +
					"nid INTEGER NOT NULL, " +
					"changed INTEGER, " +
					"cardName VARCHAR(30), " +
					"cardRating DOUBLE DEFAULT -1, " +
					"cardImageIcon VARCHAR(30), " +
					"cardImageThumb VARCHAR(30), " +
					"PRIMARY KEY(nid)" +
					");";

	/**
	 * Same shape as pokemunityRecents except that cardRating is INTEGER here.
	 */
	private static final String TABLE_POKEMUNITY_TOPRATED = 
			"CREATE TABLE pokemunityTopRated (" +
					"nid INTEGER NOT NULL, " +
					"changed INTEGER, " +
					"cardName VARCHAR(30), " +
					"cardRating INTEGER DEFAULT -1, " +
					"cardImageIcon VARCHAR(30), " +
					"cardImageThumb VARCHAR(30), " +
					"PRIMARY KEY(nid)" +
					");";

	private static final String TABLE_DOWNLOADS = 
			"CREATE TABLE downloads (" +
					"cardID INTEGER NOT NULL, " +
					"nid INTEGER, " +
					"changed INTEGER, " +
					"PRIMARY KEY(cardID)" +
					"FOREIGN KEY(cardID) REFERENCES resource(cardID)" +
					");";

	/**
	 * templateID ties a template image to resource and to the cards whose templateID matches it.
	 */
	private static final String TABLE_POKESTAGE = 
			"CREATE TABLE pokeStage (" +
					"templateID INTEGER NOT NULL, " +
					"templateImage BLOB NOT NULL, " +
					"stage VARCHAR(31), " +
					"type VARCHAR(31), " +
					"element VARCHAR(31), " +
					"style VARCHAR(31), " +
					"country VARCHAR(31), " +
					"PRIMARY KEY(templateID), " +
					"FOREIGN KEY(templateID) REFERENCES resource(resourceID), " +
					"FOREIGN KEY(templateID) REFERENCES cardResource(templateID)" +
					");";


	/*
	 * Constructor for the class.
	 */
	public PokeMakerDatabase(Context context) {
		// The null factory gives default cursors; DATABASE_VERSION decides whether onCreate or
		// onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * This method is called by SQLiteOpenHelper
	 * if and only if the database does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_RESOURCE);
		db.execSQL(TABLE_CARDRESOURCE);
		db.execSQL(TABLE_CARDRESOURCECHILD);
		db.execSQL(TABLE_TAGRESOURCE);
		db.execSQL(TABLE_TAGRESOURCENAME);
		db.execSQL(TABLE_CARDATTRIBUTE);
		db.execSQL(TABLE_ATTACKATTRIBUTE);
		db.execSQL(TABLE_ATTRIBUTEVIEW);
		db.execSQL(TABLE_CARDVIEW);
		db.execSQL(TABLE_POKEMUNITY_TAGS);
		db.execSQL(TABLE_POKEMUNITY_RECENTS);
		db.execSQL(TABLE_POKEMUNITY_TOPRATED);
		db.execSQL(TABLE_DOWNLOADS);
		db.execSQL(TABLE_POKESTAGE);

	}

	/*
	 * This method is called if and only if onCreate() has already been called
	 * and the version number has been incremented.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact step from 1 to 2 migrates in place; any other pair of versions takes the
		// full rebuild below.
		if(oldVersion == 1 && newVersion == 2){
			Log.w(PokeMakerDatabase.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will alter tables");

			// Cached rows are cleared first, so no existing row is left with a NULL cardImageThumb
			// after the column is added.
			db.execSQL("DELETE FROM pokemunityRecents");
			db.execSQL("DELETE FROM pokemunityTopRated");

			// SQLite does not enforce VARCHAR lengths, so the 255 here and the 30 used in onCreate
			// behave the same.
			db.execSQL("ALTER TABLE pokemunityRecents ADD cardImageThumb VARCHAR(255)");
			db.execSQL("ALTER TABLE pokemunityTopRated ADD cardImageThumb VARCHAR(255)");
		}
		else{
		Log.w(PokeMakerDatabase.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		// Tables are dropped in the reverse of creation order, children before parents, and IF
		// EXISTS keeps a missing table from throwing.
		db.execSQL("DROP TABLE IF EXISTS pokeStage");
		db.execSQL("DROP TABLE IF EXISTS downloads");
		db.execSQL("DROP TABLE IF EXISTS pokemunityTags");
		db.execSQL("DROP TABLE IF EXISTS pokemunityRecents");
		db.execSQL("DROP TABLE IF EXISTS pokemunityTopRated");
		db.execSQL("DROP TABLE IF EXISTS cardView");
		db.execSQL("DROP TABLE IF EXISTS attributeView");
		db.execSQL("DROP TABLE IF EXISTS attackAttribute");
		db.execSQL("DROP TABLE IF EXISTS cardAttribute");
		db.execSQL("DROP TABLE IF EXISTS tagResourceName");
		db.execSQL("DROP TABLE IF EXISTS tagResource");
		db.execSQL("DROP TABLE IF EXISTS cardResourceChild");
		db.execSQL("DROP TABLE IF EXISTS cardResource");
		db.execSQL("DROP TABLE IF EXISTS resource");
		// Rebuilding through onCreate makes the upgraded schema match a fresh install, but every
		// stored row is lost.
		onCreate(db);
		}
	}
}
