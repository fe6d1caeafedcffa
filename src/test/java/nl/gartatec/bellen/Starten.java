/*
 * Opens the app normally and prints the loaded page and the service notification's title and text,
 * for a quick look rather than an assertion.
 */
package nl.gartatec.bellen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

/**
 * De start: opent de app zoals het startscherm van Android dat doet (hier onder Robolectric) en
 * toont wat de gebruiker ziet. {@code mvn -q test -Dtest=Starten}
 */
public class Starten extends Proef {
    @Test public void opstarten() {
        start();
        // Reads the service's own notification by ID_DIENST rather than through the service
        // shadow.
        Notification n = melding(BelDienst.ID_DIENST);
        System.out.println("Pagina: " + shadowOf(webView()).getLastLoadedUrl());
        System.out.println("Melding: " + tekst(n, Notification.EXTRA_TITLE) + " / "
                + tekst(n, Notification.EXTRA_TEXT));
    }
}
