/*
 * ContentProvider backing two SQLite tables, Sketch and Text, under the authority from
 * Sketch.AUTHORITY. A static UriMatcher maps each table path and its numeric "/#" item path to one
 * of four codes, and query, insert, update, delete and getType all switch on that code. onCreate
 * only builds the DatabaseHelper; the database is opened on the first read or write call. The
 * helper creates both tables and, on any version increase, drops them and starts over. Each change
 * sends a notifyChange on the URI, and queries register their cursors for those notifications.
 */
package de.brirazo.prexiso.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.brirazo.prexiso.android.classes.JQuery;

public class DataProvider extends ContentProvider {

	public static final String DATABASE_NAME = "prexiso.db";

	/**
	 * Raising this makes onUpgrade run on existing installs, which deletes all stored rows.
	 */
	private static final int DATABASE_VERSION = 2;



	private static final int OLD_PRODUCTION_VERSION = 0;

	private static final String TAG = "DataProvider";

	/**
	 * Unregistered URIs match NO_MATCH, which is why the four codes below must stay distinct from
	 * it.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int SketchTable = 0;
	private static final int SketchTable_ID = 1;

	private static final int TextTable = 2;
	private static final int TextTable_ID = 3;

	// Tabellen hinzufügen
	static {
		sUriMatcher.addURI(Sketch.AUTHORITY, "Sketch", SketchTable);
		// "#" matches only a numeric segment, so for "Sketch/7" the id is path segment 1, read as
		// "7" by the item cases below.
		sUriMatcher.addURI(Sketch.AUTHORITY, "Sketch/#", SketchTable_ID);
		sUriMatcher.addURI(Sketch.AUTHORITY, "Text", TextTable);
		sUriMatcher.addURI(Sketch.AUTHORITY, "Text/#", TextTable_ID);

	}

	/**
	 * Hilfklasse zum erzeugen/upgrade der Datenbank
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		private Context mContext;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Sketch.getCreatedScript(db, mContext);
			Text.getCreatedScript(db, mContext);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			JQuery.d("Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Both tables are dropped whatever the old and new versions are, so an upgrade keeps
			// no data.
			db.execSQL("DROP TABLE IF EXISTS Sketch");
			db.execSQL("DROP TABLE IF EXISTS Text");
			onCreate(db);
		}

	}

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Diese Methode wird zum Erzeugen bzw. der Instanzierung des
	 * SQLiteOpenHelper genutzt über weichen das Öffnen und schliessen der
	 * Datenbank erfolgt
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded; no database file is opened until
		// getReadableDatabase or getWritableDatabase is called.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Query Anweisung für einzelnen Datenbank Elemente
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 *      java.lang.String[], java.lang.String, java.lang.String[],
	 *      java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();


		switch (sUriMatcher.match(uri)) {
		case SketchTable:
			qb.setTables(Sketch.TABLE_NAME);
			break;
		case SketchTable_ID:
			qb.setTables(Sketch.TABLE_NAME);

			// For an item URI the id is added as "_id=7" and combined by the builder with any
			// selection the caller passes.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));

			break;
		case TextTable:
			qb.setTables("Text");
			break;
		case TextTable_ID:
			qb.setTables("Text");

			qb.appendWhere("_id=" + uri.getPathSegments().get(1));

			break;
		default:
			break;
		}


		// No grouping or having. The limit caps every query at LIMIT rows, for example only the
		// first 100 of 150 sketches in the requested sort order.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder,String.valueOf(LIMIT));


			if (c != null) {
				// Registrieren für Änderungen an der URI
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}

		return c;
	}

	/**
	 * Public, static and not final, so any change applies to all later queries in the process.
	 */
	public static int LIMIT = 100;

	/**
	 * Löschen eines Records aus der Datenbank
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case SketchTable:
			count = db.delete(Sketch.TABLE_NAME, where, whereArgs);
			break;
		case SketchTable_ID:
			String id = uri.getPathSegments().get(1);

			// For item URIs the id is bound as an argument and the caller's where and whereArgs
			// are ignored.
			count = db.delete(Sketch.TABLE_NAME, Sketch.Columns._ID + "=?", new String[] { id });
			break;
		case TextTable:
			count = db.delete("Text", where, whereArgs);
			break;
		case TextTable_ID:
			String textId = uri.getPathSegments().get(1);
			count = db.delete("Text", "_id=?", new String[] { textId });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI - delete" + uri);
		}

		// Observers are told only when at least one row was removed.
		if (count > 0) {
			// Benachrichtigung von Änderungen an alle Zuhörer
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;

	}

	/**
	 * Fügt einen neuen Eintrag in der Datenbank unter der entsprechenden URI
	 * ein welcher aus den ContentValues-Werten gebildet wird
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only collection URIs are accepted here; an item URI such as "Sketch/5" falls to the
		// default case and throws.
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId;

		switch (uriType) {
		case SketchTable:
			rowId = db.insert(Sketch.TABLE_NAME, null, values);
			// SQLiteDatabase.insert returns -1 on failure, which leaves the switch and reaches the
			// SQLException below. On success, row id 12 gives Sketch.CONTENT_URI plus "/12", and
			// observers of the collection URI are notified.
			if (rowId > 0) {
				Uri sketchUri = ContentUris.withAppendedId(Sketch.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return sketchUri;
			}
			break;
		case TextTable:
			rowId = db.insert("Text", null, values);
			if (rowId > 0) {
				Uri textUri = ContentUris.withAppendedId(Text.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return textUri;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI  - insert " + uri);
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Updates einer URI mit den Werten aus ContentValues
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 *      android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowsUpdated = 0;
		String id = null;
		// Only item URIs are accepted. The id from the path alone selects the row, where and
		// whereArgs are ignored, and observers are notified even when no row changed.
		switch (sUriMatcher.match(uri)) {
		case SketchTable_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update(Sketch.TABLE_NAME, values, Sketch.Columns._ID + "=" + id, null);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case TextTable_ID:
			id = uri.getPathSegments().get(1);
			rowsUpdated = db.update("Text", values, "_id=" + id, null);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI  - update " + uri);
		}

		return rowsUpdated;
	}

	/**
	 * Liefert den MIME-Typ für den angefragten Content-URI zurück.
	 */
	public String getType(Uri uri) {
		String result = null;
		// Collection URIs map to the directory MIME type and item URIs to the single-item type;
		// anything else throws.
		switch (sUriMatcher.match(uri)) {
		case SketchTable:
			result = Sketch.CONTENT_TYPE;
			break;
		case SketchTable_ID:
			result = Sketch.CONTENT_ITEM_TYPE;
			break;

		case TextTable:
			result = "vnd.android.cursor.dir/vnd.de.ffuf.prexiso.android.Text";
			break;
		case TextTable_ID:
			result = "vnd.android.cursor.item/vnd.de.ffuf.prexiso.android.Text";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI - getType" + uri);
		}

		return result;
	}
}
