/*
 * Checks which links the WebView keeps, how the page can add its own host, and when the page gets
 * the microphone.
 */
package nl.gartatec.bellen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;

import org.junit.Test;

public class WebTest extends Proef {

    /** Of de WebView het adres zelf opent; anders gaat het naar een andere app. */
    boolean binnen(String adres) {
        // A mocked request carries only a URL. shouldOverrideUrlLoading returning false means the
        // WebView loads it itself. True means the app took it, here by starting an ACTION_VIEW
        // activity.
        WebResourceRequest verzoek = mock(WebResourceRequest.class);
        when(verzoek.getUrl()).thenReturn(Uri.parse(adres));
        return !webView().getWebViewClient().shouldOverrideUrlLoading(webView(), verzoek);
    }

    /**
     * Only https on the page's own host or a subdomain stays inside. Plain http, a host that
     * merely ends in the same letters, and mailto all go to another app. The bridge reports
     * version 1.6.
     */
    @Test public void eigenPaginaBlijftAndereLinksNaarEenAndereApp() {
        start();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(binnen("https://telefoon.example/gesprek"));
        assertTrue(binnen("https://bel.telefoon.example/"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(binnen("http://telefoon.example/"));
        assertFalse(binnen("https://xtelefoon.example/"));
        Intent weg = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weg.getAction());
        assertEquals("https://xtelefoon.example/", weg.getDataString());
        assertFalse(binnen("mailto:info@telefoon.example"));
        assertEquals("1.6", brug().versie());
    }

    /**
     * eigenAdres accepts only a bare lowercase host name; a full URL and a mixed-case name are
     * ignored. Matching afterwards ignores case, and for this added host it does not cover
     * subdomains.
     */
    @Test public void eigenDomeinAlleenAlsHostnaam() {
        assertFalse(binnen("https://bellen.voorbeeld.nl/"));
        brug().eigenAdres("https://bellen.voorbeeld.nl/");
        brug().eigenAdres("Bellen.Voorbeeld.NL");
        assertFalse(Web.eigenHost("bellen.voorbeeld.nl"));
        brug().eigenAdres("bellen.voorbeeld.nl");
        assertTrue(binnen("https://BELLEN.voorbeeld.nl/"));
        assertFalse(Web.eigenHost("x.bellen.voorbeeld.nl"));
    }

    PermissionRequest microfoon(String oorsprong) {
        // Hands a mocked request from the given origin to the chrome client, so the test can
        // verify grant or deny.
        PermissionRequest verzoek = mock(PermissionRequest.class);
        when(verzoek.getOrigin()).thenReturn(Uri.parse(oorsprong));
        webView().getWebChromeClient().onPermissionRequest(verzoek);
        return verzoek;
    }

    /**
     * Audio capture is granted only when the app holds RECORD_AUDIO and the origin is the app's
     * own page; every other request is denied.
     */
    @Test public void microfoonAlleenVoorDeEigenPaginaMetRecht() {
        verify(microfoon("https://telefoon.example/")).deny();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequest eigen = microfoon("https://telefoon.example/");
        verify(eigen).grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        verify(eigen, never()).deny();
        verify(microfoon("https://elders.example/")).deny();
    }
}
