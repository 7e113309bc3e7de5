/*
 * Abstract base for Parcelable database records. Subclasses implement add, update, delete and
 * validate, returning one of the DATA_ status codes, and can use the shared timestamp helpers.
 */
package de.brirazo.prexiso.android.database;

import android.content.Context;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class DbTable implements Parcelable {

	/**
	 * Status codes returned by addRecord, updateRecord and deleteRecord; DATA_SAVED is 1.
	 */
	public static final int DATA_ERROR = 2;
    public static final int DATA_INVALID = 3;

	public static final int DATA_SAVED = 1;

	public abstract int addRecord(Context c);

	public abstract int updateRecord(Context c);

	public abstract int deleteRecord(Context c);

	public abstract boolean validate(Context c);

    /**
     * Created on first use and kept per instance. The pattern gives 24-hour "year-month-day
     * hour:minute:second" text in the default time zone.
     */
    private SimpleDateFormat dateFormat;

    public String getNowDate() {
        Calendar cal = Calendar.getInstance();
        return getDateFormat().format(cal.getTime());
    }

    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat;
    }
}
