/*
 * Checks the contact features the page reaches through the bridge against the Adresboek provider
 * holding two contacts: listing, name lookup by number, search, and asking for READ_CONTACTS.
 * Without the permission the bridge returns an empty list and empty names rather than failing.
 */
package nl.gartatec.bellen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactenTest extends Proef {

    /**
     * Registers Adresboek under the contacts authority before each test. Jan has the same
     * normalized mobile number in two spellings plus a custom-labelled number, so tests can see
     * duplicates merged.
     */
    @Before public void adresboek() {
        Robolectric.setupContentProvider(Adresboek.class, "com.android.contacts");
        nummer(1, "Jan de Vries", "06-12345678", "+31612345678", Phone.TYPE_MOBILE, null);
        nummer(1, "Jan de Vries", "06 12345678", "+31612345678", Phone.TYPE_HOME, null);
        nummer(1, "Jan de Vries", "020 1234567", "+31201234567", Phone.TYPE_CUSTOM, "Zomerhuis");
        nummer(2, "anna Bakker", "030 7654321", "+31307654321", Phone.TYPE_WORK_MOBILE, null);
    }

    /**
     * normaal fills NORMALIZED_NUMBER, which Adresboek stores as data4 next to the number as
     * typed.
     */
    void nummer(long id, String naam, String nummer, String normaal, int soort, String label) {
        ContentValues rij = new ContentValues();
        rij.put(Phone.CONTACT_ID, id);
        rij.put(Phone.DISPLAY_NAME, naam);
        rij.put(Phone.NUMBER, nummer);
        rij.put(Phone.NORMALIZED_NUMBER, normaal);
        rij.put(Phone.TYPE, soort);
        rij.put(Phone.LABEL, label);
        app.getContentResolver().insert(Phone.CONTENT_URI, rij);
    }

    @Test public void adresboekVoorDePagina() {
        start();
        assertFalse(brug().contactenToegang());
        assertEquals("[]", brug().contacten(""));
        assertEquals("", brug().naamVoor("0612345678"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(brug().contactenToegang());
        // Expected JSON. 'anna' comes before 'Jan', so sorting ignores case: by code point 'J'
        // (74) is lower than 'a' (97). The home entry with the same normalized number as the
        // mobile one is dropped. Types become Dutch words, and TYPE_CUSTOM shows its own label.
        assertEquals("[{\"naam\":\"anna Bakker\",\"nummers\":[{\"nummer\":\"030 7654321\",\"soort\":\"Werk\"}]},"
                + "{\"naam\":\"Jan de Vries\",\"nummers\":[{\"nummer\":\"06-12345678\",\"soort\":\"Mobiel\"},"
                + "{\"nummer\":\"020 1234567\",\"soort\":\"Zomerhuis\"}]}]", brug().contacten(""));
        // A differently written '+31 6 12345678' still finds Jan, while a number that matches
        // nothing gives an empty string.
        assertEquals("Jan de Vries", brug().naamVoor("+31 6 12345678"));
        assertEquals("", brug().naamVoor("1234"));
    }

    /**
     * Runs Contacten.zoek directly without start(). A digit search treats the 0 and +31 prefixes
     * alike, giving equal results for '0612' and '+31612'. 'a765' finds anna but 'an 4' does not,
     * and letter case is ignored.
     */
    @Test public void zoekenOpNummerOfOpNaam() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(Contacten.zoek("+31 6 1234").contains("Jan de Vries"));
        assertTrue(Contacten.zoek("0612").contains("Jan de Vries"));
        assertEquals(Contacten.zoek("0612"), Contacten.zoek("+31612"));
        assertTrue(Contacten.zoek("a765").contains("anna"));
        assertFalse(Contacten.zoek("an 4").contains("anna"));
        assertTrue(Contacten.zoek("ANNA").contains("anna Bakker"));
        assertEquals("[]", Contacten.zoek("Piet"));
    }

    /**
     * The first call requests with code 2. After that refusal without a rationale, the next call
     * opens the app's settings page instead. Once the permission is granted, the call tells the
     * page contactenVeranderd.
     */
    @Test public void contactenVragen() {
        MainActivity scherm = start();
        brug().vraagContacten();
        wacht(0);
        assertEquals(2, shadowOf(scherm).getLastRequestedPermission().requestCode);
        // Geweigerd zonder uitleg: naar de instellingen van de app.
        brug().vraagContacten();
        wacht(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        brug().vraagContacten();
        wacht(0);
        assertEquals("window.joloApp&&joloApp.contactenVeranderd()", js());
    }
}
