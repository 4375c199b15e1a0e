package au.net.obnomex.pokemaker.database;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;

/**
 * Read side of the card-name search index; queries go to the FTS table through a column map.
 */
public class PokeMakerVirtualDatabase {

	private static final String FTS_VIRTUAL_TABLE = "FTSdictionary";
	/**
	 * SUGGEST_COLUMN_TEXT_1 is "suggest_text_1", which is also the column name in the FTS table,
	 * so the search framework can read it without an alias.
	 */
	public static final String KEY_CARD_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
	public static final String KEY_CARD_ID = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;

    private final PokeMakerVirtualDatabaseHelper mDatabaseOpenHelper;
    private static final HashMap<String,String> mColumnMap = buildColumnMap();

    public PokeMakerVirtualDatabase(Context context) {
        mDatabaseOpenHelper = new PokeMakerVirtualDatabaseHelper(context);
    }

    /**
     * FTS3 tables declare no key, so rowid is exposed under _id and the suggestion id names;
     * Android cursor adapters need the _id column.
     */
    private static HashMap<String,String> buildColumnMap() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(KEY_CARD_NAME, KEY_CARD_NAME);
        map.put(KEY_CARD_ID, KEY_CARD_ID);
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Returns a Cursor positioned at the word specified by rowId
     *
     * @param rowId id of word to retrieve
     * @param columns The columns to include, if null then all are included
     * @return Cursor positioned to matching word, or null if not found.
     */
    public Cursor getWord(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);

        /* This builds a query that looks like:
         *     SELECT <columns> FROM <table> WHERE rowid = <rowId>
         */
    }

    /**
     * Returns a Cursor over all words that match the given query
     *
     * @param query The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all words that match, or null if none found.
     */
    public Cursor getWordMatches(String query, String[] columns) {
        String selection = KEY_CARD_NAME + " MATCH ?";
        // The trailing '*' makes this a prefix search, e.g. "ha" becomes "ha*" and matches names
        // containing a word that starts with "ha".
        String[] selectionArgs = new String[] {query+"*"};

        return query(selection, selectionArgs, columns);

        /* This builds a query that looks like:
         *     SELECT <columns> FROM <table> WHERE <KEY_CARD_NAME> MATCH 'query*'
         * which is an FTS3 search for the query text (plus a wildcard) inside the word column.
         * ie. if query = 'ha', the query will match the words contain ha as a prefixes,
         * in the word column.
         */
    }



    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
    	Cursor cursor = null;
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        // With a projection map set, requested columns not in the map are rejected, and a null
        // column list selects every mapped column.
        builder.setProjectionMap(mColumnMap);

        Log.d("PokeMakerVirtualDatabase", "query method entered");
        
         cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, null);

        // An empty result is returned as null rather than as an empty cursor, so callers must
        // check for null; the unused cursor is closed first.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
