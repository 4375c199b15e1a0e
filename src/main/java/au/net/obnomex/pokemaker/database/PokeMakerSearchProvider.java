/*
 * Answers read-only queries from the search framework. A suggestion query sends the typed text to
 * PokeMakerVirtualDatabase and returns the matching names, and a cards/<id> query returns the name
 * and id of one card. Every write is refused.
 */
package au.net.obnomex.pokemaker.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the card-name search index to the search framework: suggestions for the typed text,
 * and the single row that a chosen suggestion's data URI points at.
 */
public class PokeMakerSearchProvider extends ContentProvider {

	public static final String AUTHORITY = "au.net.obnomex.pokemaker.database.PokeMakerSearchProvider";

	private static final int SEARCH_SUGGEST = 0;
	private static final int GET_CARD = 1;
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Both suggestion patterns, with or without the query text as the last segment, go to the
		// same case, which reads the text from selectionArgs rather than from the path.
		sURIMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		sURIMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		// # matches digits only, so a card path containing letters falls through to the
		// unknown-Uri error.
		sURIMatcher.addURI(AUTHORITY, "cards/#", GET_CARD);
	}

	private PokeMakerVirtualDatabase mDictionary;

	@Override
	public boolean onCreate() {
		mDictionary = new PokeMakerVirtualDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			// A missing or empty query gives null rather than every row.
			if (selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0].length() == 0) {
				return null;
			}
			// Only the first selection argument is used. The requested columns include the
			// suggestion intent-data id, so each suggestion row carries a card reference.
			return mDictionary.getWordMatches(selectionArgs[0].toLowerCase(), new String[] {
					android.provider.BaseColumns._ID, PokeMakerVirtualDatabase.KEY_CARD_NAME,
					PokeMakerVirtualDatabase.KEY_CARD_ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID });
		case GET_CARD:
			return mDictionary.getWord(uri.getLastPathSegment(), new String[] {
					PokeMakerVirtualDatabase.KEY_CARD_NAME, PokeMakerVirtualDatabase.KEY_CARD_ID });
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Only suggestion URIs report a type; a single-card URI gives null.
		return sURIMatcher.match(uri) == SEARCH_SUGGEST ? SearchManager.SUGGEST_MIME_TYPE : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
