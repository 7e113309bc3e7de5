/*
 * Model of one row of the Sketch table, convertible from and to Parcel, Cursor, ContentValues and
 * JSON. It saves itself through the ContentResolver at CONTENT_URI, which DataProvider serves.
 * Update and delete address the item URI built from _id, so _id must come from a stored row or
 * from addRecord first. Each sketch also owns image files named by its _id in the app's files
 * directory, and these are deleted on a background thread.
 */
package de.brirazo.prexiso.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import de.brirazo.prexiso.android.classes.JQuery;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Sketch extends DbTable {

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.de.ffuf.prexiso.android.Sketch";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.de.ffuf.prexiso.android.Sketch";
    public static final Uri CONTENT_URI = Uri.parse("content://com.de.ffuf.prexiso.android/Sketch");
    public static final String PACKAGE = "de.brirazo.prexiso.android";
    /**
     * Has to match the authority in CONTENT_URI, since DataProvider registers its URI patterns
     * under this value.
     */
    public static final String AUTHORITY = "com.de.ffuf.prexiso.android";
    public static final String TABLE_NAME = "Sketch";

    public int _id;
    public String bmpUrl;
    public String name;
    public String created;
    public String modified;

    public static final Parcelable.Creator<Sketch> CREATOR = new Parcelable.Creator<Sketch>() {
        public Sketch createFromParcel(Parcel p) {
            return new Sketch(p);
        }
        public Sketch[] newArray(int size) {
            return new Sketch[size];
        }
    };

    /**
     * CREATED and MODIFIED are declared INTEGER but receive getNowDate text. SQLite keeps such
     * text as text, and because the pattern is fixed width, sorting CREATED ascending also sorts
     * chronologically.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        String script = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + "(" + Columns._ID + " INTEGER PRIMARY KEY,"
                + Columns.BMPURL + " STRING,"
                + Columns.NAME + " STRING,"
                + Columns.CREATED + " INTEGER,"
                + Columns.MODIFIED + " INTEGER "
                + ");";
        db.execSQL(script);
    }

    /**
     * Holds the URI returned by the last insert in addRecord.
     */
    private Uri uri;

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    public Sketch(Parcel p) {
        _id = p.readInt();
        bmpUrl = p.readString();
        name = p.readString();
        created = p.readString();
        modified = p.readString();
    }

    public Sketch() {
    }

    /**
     * The cursor must already be positioned on a row that includes all five columns.
     */
    public Sketch(Cursor c) {
        _id = c.getInt(c.getColumnIndex(Columns._ID));
        bmpUrl = c.getString(c.getColumnIndex(Columns.BMPURL));
        name = c.getString(c.getColumnIndex(Columns.NAME));
        created = c.getString(c.getColumnIndex(Columns.CREATED));
        modified = c.getString(c.getColumnIndex(Columns.MODIFIED));

    }

    public Sketch(ContentValues values) {
        _id = values.getAsInteger(Columns._ID);
        bmpUrl = values.getAsString(Columns.BMPURL);
        name = values.getAsString(Columns.NAME);
        created = values.getAsString(Columns.CREATED);
        modified = values.getAsString(Columns.MODIFIED);
    }

    /**
     * _id stays 0. If a key is missing, the exception stops reading at that key, leaving it and
     * the later fields null.
     */
    public Sketch(JSONObject j) {
        try {
            bmpUrl = j.getString(Columns.BMPURL);
            name = j.getString(Columns.NAME);
            created = j.getString(Columns.CREATED);
            modified = j.getString(Columns.MODIFIED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class Columns implements BaseColumns {
        public static final String BMPURL = "bmpUrl";
        public static final String NAME = "name";
        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";

        private Columns() {
        }
    }

    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        // A new sketch has _id 0, so the key is left out and SQLite assigns the row id on insert.
        if (_id > 0) {
            values.put(Columns._ID, _id);
        }

        values.put(Columns.BMPURL, bmpUrl);
        values.put(Columns.NAME, name);
        values.put(Columns.CREATED, created);
        values.put(Columns.MODIFIED, modified);


        return values;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(bmpUrl);
        dest.writeString(name);
        dest.writeString(created);
        dest.writeString(modified);
    }

    /**
     * Values come in column order: _id, bmpUrl, name, created, modified.
     */
    public static String[] getStringArray(ContentValues cv) {
        return new String[] { cv.getAsString(Columns._ID), cv.getAsString(Columns.BMPURL),
                cv.getAsString(Columns.NAME), cv.getAsString(Columns.CREATED), cv.getAsString(Columns.MODIFIED)};
    }

    @Override
    public int addRecord(Context c) {
        // Any exception, including the SQLException thrown by a failed provider insert, ends as
        // DATA_ERROR.
        int result = DATA_ERROR;
        try {

            if (validate(c)) {
                created = getNowDate();
                modified = null;
                uri = c.getContentResolver().insert(CONTENT_URI, getContentValues());
                // Takes the new id from the returned item URI, for example ".../Sketch/12" gives
                // 12.
                _id = Integer.parseInt(uri.getLastPathSegment());
                result = DATA_SAVED;
                // Deletes any files already named for the new id before they can be mistaken for
                // this sketch's.
                deleteAllTheFiles(c);
            } else {
                result = DATA_INVALID;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    @Override
    public int updateRecord(Context c) {
        int result = DATA_ERROR;
        try {
            if (validate(c)) {
                modified = getNowDate();
                // DataProvider ignores where arguments for item URIs, so this updates only the row
                // with this _id.
                Uri itemUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id));
                c.getContentResolver().update(itemUri, getContentValues(), null, null);
                result = DATA_SAVED;

            } else {
                result = DATA_INVALID;
            }
        } catch (Exception ex) {
                JQuery.e(ex);
        }
        return result;
    }

    @Override
    public int deleteRecord(Context c) {
        int result = DATA_ERROR;
        try {

            if (validate(c)) {
                created = modified = getNowDate();
                // The files are deleted on another thread while the row is removed here, and the
                // thread only logs the results.
                deleteAllTheFiles(c);
                Uri itemUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id));
                int deleted = c.getContentResolver().delete(itemUri, null, null);
                JQuery.e("delete Sketch: "+deleted);
                result = DATA_SAVED;
            } else {
                result = DATA_INVALID;
            }
        } catch (Exception ex) {
                JQuery.e(ex);
        }

        return result;
    }

    private void deleteAllTheFiles(Context c){
        // The thread reads _id and c when it runs, after this method has returned.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The background and thumbnail files are looked up in a "Prexiso" folder on
                // external storage. The scribble files are in the app's internal files directory.
                String folder = Environment.getExternalStorageDirectory()+File.separator+"Prexiso"+File.separator;
                JQuery.d("deleting background: " + _id + " -- "+new File(folder+_id+"_background.jpg").delete());
                JQuery.d("deleting pdf: "+_id+" -- "+getScribble(c).delete());
                JQuery.d("deleting csv: "+_id+" -- "+getTempScribble(c).delete());
                JQuery.d("deleting thumbnail: "+_id+" -- "+new File(folder+_id+".jpg").delete());
                getScribble(c).delete();

                getTempScribble(c).delete();
                getImage(c).delete();

            }
        });
        t.start();


    }

    @Override
    public boolean validate(Context c) {

        // Always returns true, so Sketch methods never return DATA_INVALID.
        return true;
    }

    /**
     * For _id 7 the three files are 7.jpg, 7_sketch.jpg and 7_sketch_temp.jpg. An unsaved sketch
     * with _id 0 points at the 0-prefixed names.
     */
    public File getImage(Context c) {
        File dir = c.getFilesDir();// directory
        return new File(dir, _id + ".jpg");
    }

    public File getScribble(Context c) {

        File dir = c.getFilesDir();// directory
        return new File(dir, _id + "_sketch.jpg");
    }

    public File getTempScribble(Context c) {
        File dir = c.getFilesDir();// directory
        return new File(dir, _id + "_sketch_temp.jpg");
    }
}
