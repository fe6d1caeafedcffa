/*
 * Holds phone rows in an in-memory SQLite table, and matches phone_lookup numbers loosely via
 * PhoneNumberUtils.compare.
 */
package nl.gartatec.bellen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in voor het adresboek van de telefoon (authority com.android.contacts), dat Robolectric
 * niet heeft. Houdt telefoonnummers in SQLite met de kolommen van Phone (contact_id,
 * display_name, data1 = nummer, data2 = soort, data3 = label, data4 = genormaliseerd nummer).
 * Beantwoordt Phone.CONTENT_URI met de gegeven projectie, selectie, argumenten en volgorde, en
 * PhoneLookup.CONTENT_FILTER_URI op nummer. Proeven melden hem aan met
 * Robolectric.setupContentProvider.
 */
public class Adresboek extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE nummers (contact_id INTEGER, display_name TEXT, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, data4 TEXT)");
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues waarden) {
        return ContentUris.withAppendedId(uri, db.insert("nummers", null, waarden));
    }

    @Override public Cursor query(Uri uri, String[] projectie, String selectie, String[] args,
            String volgorde) {
        if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
            return db.query("nummers", projectie, selectie, args, null, null, volgorde);
        }
        // Zoals de telefoon: nummers worden los vergeleken, dus 0612... vindt ook +31612...
        MatrixCursor uit = new MatrixCursor(projectie);
        try (Cursor c = db.query("nummers", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(uri.getLastPathSegment(),
                        c.getString(c.getColumnIndexOrThrow("data1")))) continue;
                Object[] rij = new Object[projectie.length];
                for (int i = 0; i < rij.length; i++) {
                    rij[i] = c.getString(c.getColumnIndexOrThrow(projectie[i]));
                }
                uit.addRow(rij);
            }
        }
        return uit;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    /**
     * Android's contacts provider changes matching rows and returns their count, but this stub
     * ignores updates and deletes and returns 0.
     */
    @Override public int update(Uri uri, ContentValues waarden, String selectie, String[] args) {
        return 0;
    }

    @Override public int delete(Uri uri, String selectie, String[] args) {
        return 0;
    }
}
