/*
 * Reads phone contacts through the Android contacts provider and returns empty results unless
 * READ_CONTACTS is granted. zoek turns the search term into either a number filter or a name
 * filter, merges the provider rows per contact id into JSON objects with deduplicated numbers, and
 * returns a JSON array string. naamVoor resolves one number to a display name through the
 * provider's phone lookup. Both use App.ik, so App.onCreate must have run first. Errors are
 * swallowed: zoek returns what it gathered so far, and naamVoor returns an empty string.
 */
package nl.gartatec.bellen;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leest het adresboek van de telefoon (alleen lezen) en levert het als JSON:
 * namen met hun nummers, niet de Android-velden.
 */
final class Contacten {

    /**
     * Every query checks this first, so a revoked permission yields empty results instead of an
     * exception.
     */
    static boolean mag() {
        return App.ik.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Zoekt in het adresboek. Lege zoekterm = alle contacten met een nummer (max 300).
     * Bestaat de term vooral uit cijfers (3+), dan wordt op nummer gezocht, anders op naam.
     */
    static String zoek(String term) {
        JSONArray lijst = new JSONArray();
        if (!mag()) return lijst.toString();
        ContentResolver cr = App.ik.getContentResolver();
        term = term == null ? "" : term.trim();
        String selectie = null;
        String[] args = null;
        if (!term.isEmpty()) {
            String cijfers = term.replaceAll("[^0-9+]", "");
            // The number test needs at least 3 digits and allows at most one extra non-space
            // character. For example, "06-1234" gives 6 digits against 7 characters, so it
            // searches by number; "abc123" gives 3 against 6, so it searches by name.
            if (cijfers.length() >= 3 && cijfers.length() + 1 >= term.replace(" ", "").length()) {
                // A leading 0 is dropped, so "0612" matches as "612" inside a normalized number;
                // otherwise "+31" is removed. The raw digits are also tried against NUMBER.
                String deel = cijfers.startsWith("0") ? cijfers.substring(1)
                        : cijfers.replace("+31", "");
                selectie = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? OR "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
                args = new String[]{"%" + deel + "%", "%" + cijfers + "%"};
            } else {
                selectie = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                args = new String[]{"%" + term + "%"};
            }
        }
        // LinkedHashMap keeps the query's case-insensitive name order while rows of the same
        // contact id are merged into one entry.
        LinkedHashMap<Long, JSONObject> gezien = new LinkedHashMap<>();
        try (Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL
                }, selectie, args,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
            // The 300 limit counts contacts, not rows. Once it is reached, even later numbers of
            // contacts already collected are skipped.
            while (c != null && c.moveToNext() && gezien.size() < 300) {
                long id = c.getLong(0);
                JSONObject contact = gezien.get(id);
                if (contact == null) {
                    contact = new JSONObject();
                    contact.put("naam", c.getString(1) != null ? c.getString(1) : "");
                    contact.put("nummers", new JSONArray());
                    gezien.put(id, contact);
                }
                String nummer = c.getString(2);
                // A row without a number still leaves its contact in the result, possibly with an
                // empty nummers array.
                if (nummer == null) continue;
                JSONArray nummers = contact.getJSONArray("nummers");
                String schoon = nummer.replaceAll("[^0-9+]", "");
                boolean al = false;
                // Duplicates are compared on digits and + only, so "06 12" and "06-12" count as
                // one, and the first spelling is kept.
                for (int i = 0; i < nummers.length(); i++)
                    if (nummers.getJSONObject(i).getString("nummer").replaceAll("[^0-9+]", "")
                            .equals(schoon)) al = true;
                if (al) continue;
                JSONObject n = new JSONObject();
                n.put("nummer", nummer);
                n.put("soort", soort(c.getInt(3), c.getString(4)));
                nummers.put(n);
            }
        } catch (Exception ignored) {}
        // This runs after the catch, so a failure partway still returns the contacts collected
        // before it.
        for (JSONObject contact : gezien.values()) lijst.put(contact);
        return lijst.toString();
    }

    /** Naam bij een nummer, of leeg. */
    static String naamVoor(String nummer) {
        // Fewer than 5 digits returns "" without querying; for example, "112" has only 3.
        if (!mag() || nummer == null || nummer.replaceAll("[^0-9]", "").length() < 5) return "";
        // The number is URL-encoded into the filter path, and the provider does the matching.
        Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(nummer));
        try (Cursor c = App.ik.getContentResolver().query(u,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first matching contact's name is used.
            if (c != null && c.moveToFirst())
                return c.getString(0) != null ? c.getString(0) : "";
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Both work types map to "Werk", and a custom type uses its stored label. Every other type
     * gives an empty string.
     */
    private static String soort(int type, String eigen) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "Mobiel";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "Thuis";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: return "Werk";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "Hoofdnummer";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return eigen != null ? eigen : "";
            default: return "";
        }
    }

}
