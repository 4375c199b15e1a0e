/*
 * Stores product ids in a one-column SQLite table. Its primary key lets each id appear at most
 * once; writers insert, and readers get a cursor over every id.
 */
package au.net.obnomex.pokemaker.apppurchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the products that the store says were bought, one row a product id (_id).
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public void insertPurchasedItem(String productId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		// CONFLICT_IGNORE turns a second insert of the same id into a no-op rather than an error,
		// so repeated restores add no rows.
		mDatabaseHelper.getWritableDatabase().insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Cursor queryAllPurchasedItems() {
		// The caller owns the returned cursor and has to close it.
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME, new String[] { "_id" },
				null, null, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (_id TEXT PRIMARY KEY)");
		}

		/**
		 * While DATABASE_VERSION stays 1 this is never called; an upgrade would leave the existing
		 * table untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
