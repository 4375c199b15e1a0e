package au.net.obnomex.pokemaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the FTS3 "dictionary" database that holds one searchable row per card name and id.
 */
public class PokeMakerVirtualDatabaseHelper extends SQLiteOpenHelper{

	private static final String TAG = "PokeMakerVirtualDatabase";

	private SQLiteDatabase mDatabase;

	/*
	 * Note that FTS3 does not support column constraints and thus, you cannot
	 * declare a primary key. However, "rowid" automatically works as a unique
	 * identifier.
	 */
	private static final String DATABASE_NAME = "dictionary";
	private static final String FTS_VIRTUAL_TABLE = "FTSdictionary";
	// Used by the SQLiteOpenHelper to manage database creation and version management.
	private static final int DATABASE_VERSION = 2;

	// Statement to create virtual database table 
	private static final String FTS_TABLE_CREATE = "CREATE VIRTUAL TABLE "
			+ FTS_VIRTUAL_TABLE
			+ " USING fts3 (suggest_text_1, suggest_intent_extra_data);";


	private final Context mHelperContext;

	// Constructor
	public PokeMakerVirtualDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		System.out.println("PokeMakerVirtualDatabaseHelper constructor22");
		mHelperContext = context;
	}

	public boolean isVirtualDBOpen;
	
	@Override
	public synchronized void close() {
		// Does nothing when neither open() nor onCreate() has set mDatabase, and in that case the
		// helper itself is also left open.
		if (mDatabase != null) {
			mDatabase.close();
			isVirtualDBOpen = false;
			super.close();

		}
	}

	public PokeMakerVirtualDatabaseHelper open() throws SQLException {
		mDatabase = this.getWritableDatabase();
		isVirtualDBOpen= true;
		return this;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeping the new database here lets the insert, update and delete methods run after a
		// first creation even if open() was never called.
		mDatabase = db;
		db.execSQL(FTS_TABLE_CREATE);
		System.out.println("PokeMakerVirtualDatabaseHelper onCreate");
	}

	// Insert the new row, returning the primary key value of the new row
	public long insertCardNameAndID(String cardName, int cardId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(PokeMakerVirtualDatabase.KEY_CARD_NAME, cardName);
		initialValues.put(PokeMakerVirtualDatabase.KEY_CARD_ID, cardId);
		

		// Should return the row id upon success and -1 if failed.
		return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Drops the whole index; every stored card name is lost and has to be inserted again.
		db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
		onCreate(db);
	}

	// if the cardname exists for an id in the dictionary update it
	public boolean updateCardName(int cardId, String cardName) {
		ContentValues updateName = new ContentValues();
		updateName.put(PokeMakerVirtualDatabase.KEY_CARD_NAME, cardName);

		// Returns true only when at least one row with this card id was changed.
		return mDatabase.update(FTS_VIRTUAL_TABLE, updateName,
				PokeMakerVirtualDatabase.KEY_CARD_ID + "=" + cardId, null) > 0;
	}

	//If the card exist delete it
	public boolean deleteCardNameAndID(int cardId) {
		// Returns true only when at least one row with this card id was removed.
		return mDatabase.delete(FTS_VIRTUAL_TABLE,PokeMakerVirtualDatabase.KEY_CARD_ID + "=" + cardId,
				null) > 0;
	}

}
