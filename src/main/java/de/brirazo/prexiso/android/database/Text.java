/*
 * Maps one text note placed on a sketch to the Text table and converts it between four forms: a
 * Cursor row, ContentValues, a Parcel and a JSON object. Persistence goes through the
 * ContentResolver at CONTENT_URI. addRecord inserts at the collection URI, while updateRecord and
 * deleteRecord address one row by appending _id to it. getContentValues is the shared bridge used
 * by inserts and updates and by the undo actions that snapshot a text. compareTo orders notes by
 * vertical position, with the newest first on ties.
 */
package de.brirazo.prexiso.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import de.brirazo.prexiso.android.classes.JQuery;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Text extends DbTable implements Comparable<Text>
{
	public static final String PACKAGE = "de.brirazo.prexiso.android";
	public static final String TABLE_NAME = "Text";
	public static final String AUTHORITY = Sketch.AUTHORITY;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + PACKAGE + "." + TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + PACKAGE + "." + TABLE_NAME;
	public Uri uri;
	/**
	 * Row id, 0 until inserted; getContentValues leaves it out while it is not positive, so the
	 * insert assigns one.
	 */
	public int _id;
	public String created;
	public String modified;
	public int sketchId;
	public int positionX;
	public int positionY;
	public String text;
	/**
	 * Holds the row count returned by the last update or delete call; it is not stored, parcelled
	 * or read from a cursor.
	 */
	public int status;
	public static class Columns implements BaseColumns {
		private Columns() {}
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		public static final String SKETCHID = "sketchId";
		/**
		 * The stored column names are x and y, while the fields are positionX and positionY.
		 */
		public static final String X = "x";
		public static final String Y = "y";
		public static final String TEXT = "text";
	}
	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>()
			{
		public Text createFromParcel(Parcel source)
		{
			return new Text(source);
		}
		public Text[] newArray(int size)
		{
			return new Text[size];
		}
			};	
			public int changeMarker = -1;
			
			public static final void getCreatedScript(SQLiteDatabase db,Context ct)
			{
				// sketchId references Sketch(_id) with ON DELETE CASCADE, so where SQLite enforces
				// foreign keys, deleting a sketch also removes its texts.
				db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(_id INTEGER PRIMARY KEY,created INTEGER,modified INTEGER, sketchId INTEGER REFERENCES Sketch(_id) ON DELETE CASCADE , x INTEGER , y INTEGER , text TEXT );");		
			}
			public Text()
			{
			}
			public Text(int sId)
			{
				this._id=sId;
			
			}

			public Text(int x, int y, int sketchId) {
				this.positionX = x;
				this.positionY = y;
				this.sketchId = sketchId;
			}
			public Text(ContentValues values) {
				// getAsInteger returns null for a missing key, and unboxing null into an int
				// throws, so _id, sketchId, x and y must all be present.
				this._id = values.getAsInteger(Columns._ID);
				this.created =  values.getAsString(Columns.CREATED);
				this.modified =  values.getAsString(Columns.MODIFIED);
				this.sketchId =  values.getAsInteger(Columns.SKETCHID);
				this.positionX =  values.getAsInteger(Columns.X);
				this.positionY =  values.getAsInteger(Columns.Y);
				this.text =  values.getAsString(Columns.TEXT);
			}

			public Text(Cursor c) {
				this._id = c.getInt(c.getColumnIndex(Columns._ID));
				this.created =  c.getString(c.getColumnIndex(Columns.CREATED));
				this.modified =  c.getString(c.getColumnIndex(Columns.MODIFIED));
				this.sketchId =  c.getInt(c.getColumnIndex(Columns.SKETCHID));
				this.positionX =  c.getInt(c.getColumnIndex(Columns.X));
				this.positionY =  c.getInt(c.getColumnIndex(Columns.Y));
				this.text =  c.getString(c.getColumnIndex(Columns.TEXT));
			}

			public Text(Parcel source) {
				// Reads the fields in exactly the order writeToParcel writes them; changing one
				// side without the other misaligns every later field.
				this._id = source.readInt();
				this.created = source.readString();
				this.modified = source.readString();
				this.sketchId = source.readInt();
				this.positionX = source.readInt();
				this.positionY = source.readInt();
				this.text = source.readString();
			}

			public Text(JSONObject json)
			{
				// _id is not read from the JSON, so it stays 0 and a later addRecord gets a fresh
				// id; on a JSONException the fields read so far are kept and the rest keep their
				// defaults.
				try {
					this.created = json.getString("created");
					this.modified = json.getString("modified");
					this.sketchId = json.getInt("sketchId");
					// x and y go through getString and Integer.valueOf, so a numeric string such
					// as "42" is accepted; a non-numeric value raises NumberFormatException, which
					// the catch below does not handle.
					this.positionX = Integer.valueOf(json.getString("x"));
					this.positionY = Integer.valueOf(json.getString("y"));
					this.text = json.getString("text");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public int describeContents() {
				return 0;
			}
			public ContentValues getContentValues()
			{
				ContentValues cv = new ContentValues();
				// For example, new Text(10, 20, 3) has _id 0, so the map holds only created,
				// modified, sketchId, x, y and text, and the insert picks the key.
				if(this._id>0)cv.put(Columns._ID, this._id);
				cv.put(Columns.CREATED, created);
				cv.put(Columns.MODIFIED, modified);
				cv.put(Columns.SKETCHID, sketchId);
				cv.put(Columns.X, positionX);
				cv.put(Columns.Y,positionY);
				cv.put(Columns.TEXT,text);
				return cv;
			}
			@Override
			public void writeToParcel(Parcel dest, int arg1) {
				dest.writeInt(_id);
				dest.writeString(created);
				dest.writeString(modified);
				dest.writeInt(sketchId);
				dest.writeInt(positionX);
				dest.writeInt(positionY);
				dest.writeString(text);
			}
			public static String[] getStringArray(ContentValues val)
			{
				// Returns the values in the table's column order, each converted to a string by
				// ContentValues; keys missing from val give null entries.
				return new String[]{val.getAsString(Columns._ID),
						val.getAsString(Columns.CREATED) ,
						val.getAsString(Columns.MODIFIED),
						val.getAsString(Columns.SKETCHID) ,
						val.getAsString(Columns.X),
						val.getAsString(Columns.Y),
						val.getAsString(Columns.TEXT)
				};
			}
			@Override
	        public int compareTo(Text another) {
				// The operands are swapped, so a larger positionY sorts first: a note at y 100
				// comes before one at y 40.
				int comp = Integer.valueOf(another.positionY).compareTo(positionY);
				if(comp==0)
				{
					// Ties on y fall back to created, parsed with getDateFormat and also compared
					// in reverse, so the later-created note comes first; if parsing fails, comp
					// stays 0 and the two count as equal.
					try {
						comp = getDateFormat().parse(another.created).compareTo(getDateFormat().parse(created));
					} catch (ParseException e) {
						JQuery.e(e);
					}
				}
				return comp;
			}

			/**
			 * Returns DATA_SAVED on success, DATA_INVALID if validation fails and DATA_ERROR on any
			 * exception. updateRecord and deleteRecord use the same codes.
			 */
			@Override
			public int addRecord(Context c) {
				int result = DATA_ERROR;
				try{
					if(validate(c))
					{
						// Both timestamps get the same instant before the insert, so they are
						// saved in the new row.
						this.created = this.modified = getNowDate();
						uri = c.getContentResolver().insert(CONTENT_URI, getContentValues());
						// The provider's returned URI ends in the new row id, which is copied back
						// so later update or delete calls address this row.
						this._id = Integer.parseInt(uri.getLastPathSegment());
						result = DATA_SAVED;
					}  else result = DATA_INVALID;
				}  catch(Exception ex)
				{ result = DATA_ERROR;
				JQuery.e(ex);
				}
				return result;
			}
			@Override
			public int updateRecord(Context c) {
				int result = DATA_ERROR;
				try
				{ if(validate(c))
				{
					this.modified = getNowDate();
					Uri itemUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(this._id));
					// status receives the number of rows changed; the result is DATA_SAVED even
					// when that number is 0.
					this.status = c.getContentResolver().update(itemUri, getContentValues(), null, null);
					result = DATA_SAVED;
				} else result = DATA_INVALID;
				} catch(Exception ex)
				{ result = DATA_ERROR;
				}
				return result;
			}

			@Override
			public int deleteRecord(Context c) {
				int result = DATA_ERROR;
				try
				{
					if(validate(c))
					{
						this.created = this.modified = getNowDate();
						// status receives the number of rows deleted for this _id.
						this.status = c.getContentResolver().delete(Uri.withAppendedPath(CONTENT_URI, String.valueOf(this._id)), null, null);
						result = DATA_SAVED;
					} else result = DATA_INVALID;
				} catch(Exception ex)
				{
					result = DATA_ERROR;
					JQuery.e(ex);
				}
				return result;
			}
			@Override
			public boolean validate(Context c) {
				// Always true, so in this class the DATA_INVALID branches are never taken.
				return true;
			}

			public Point getPoint() {
				return new Point(positionX,positionY);
			}
}
