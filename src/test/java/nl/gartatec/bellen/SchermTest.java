/*
 * Tests MainActivity: startup, the chain of settings screens that follows the permission answers,
 * answering on the lock screen, back navigation, renderer loss, a closed activity and the audio
 * file chooser. Startup covers the notification channels, the WebView attached to the activity,
 * the loaded address, the user agent, the service notification and the permission request. Started
 * activities are read one by one from Robolectric's queue, so tests clear it first when earlier
 * starts do not matter.
 */
package nl.gartatec.bellen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class SchermTest extends Proef {
    /**
     * Expected to be requested together at startup. It is compared with assertArrayEquals, so the
     * order counts.
     */
    static final String[] RECHTEN = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};

    /** Rechten opnieuw nalopen, zoals na het antwoord op een verzoek. */
    void antwoord(MainActivity scherm) {
        // The results array holds three zeros, which read as PERMISSION_GRANTED. Yet tests that
        // granted nothing expect refusal, so the activity goes by the real permission state.
        // wacht(400) then runs the delayed follow-up step.
        scherm.onRequestPermissionsResult(1, RECHTEN, new int[3]);
        wacht(400);
    }

    @Test public void opstarten() {
        MainActivity scherm = start();
        // Startup must have created four notification channels.
        assertEquals(4, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertSame(scherm, ((View) webView().getParent()).getContext());
        assertEquals(Web.ADRES, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" GartaTecApp/1"));
        Notification n = shadowOf(dienst).getLastForegroundNotification();
        assertEquals("JoLo Fix Bellen", tekst(n, Notification.EXTRA_TITLE));
        assertEquals("Bereikbaar", tekst(n, Notification.EXTRA_TEXT));
        assertArrayEquals(RECHTEN, shadowOf(scherm).getLastRequestedPermission().requestedPermissions);

        // Clears the launcher start so each answer shows its own next step. First
        // contactenVeranderd is sent, then the battery-optimization screen opens, then the
        // full-screen-intent screen, and finally nothing more.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(RECHTEN);
        antwoord(scherm);
        assertEquals("window.joloApp&&joloApp.contactenVeranderd()", js());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        antwoord(scherm);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
        antwoord(scherm);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A refused permission is not requested again in the same run, because the last request stays
     * the same object, and the flow goes on to the battery screen. After a restart, contacts are
     * left out of the request while audio and notifications are asked again.
     */
    @Test public void geweigerdNietTelkensOpnieuwEnContactenMaarEenKeer() {
        MainActivity scherm = start();
        Object verzoek = shadowOf(scherm).getLastRequestedPermission();
        shadowOf(app).clearNextStartedActivities();
        antwoord(scherm);   // blijvend geweigerd: Android antwoordt meteen
        assertSame(verzoek, shadowOf(scherm).getLastRequestedPermission());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        this.scherm.destroy();
        scherm = start();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(scherm).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Answering from the notification shows the activity over the lock screen and turns the screen
     * on. opnemen reaches the page at 250 ms, not at 249. Recreating the activity must not send it
     * a second time.
     */
    @Test public void opnemenOpSlotEnMaarEenKeer() throws Exception {
        MainActivity scherm = start();
        brug().inkomend("0201234567", "Jan");
        bezorg();
        melding(BelDienst.ID_GESPREK).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send();
        this.scherm.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(scherm).getShowWhenLocked() && shadowOf(scherm).getTurnScreenOn());
        wacht(249);
        assertNull(js());
        wacht(1);
        assertEquals("window.joloApp&&joloApp.opnemen()", js());
        webView().evaluateJavascript("leeg", null);
        this.scherm.recreate();
        wacht(250);
        assertEquals("leeg", js());
    }

    /**
     * Back goes back inside the page while the WebView can go back; otherwise the task moves to
     * the background.
     */
    @Test public void terugGaatTerugInDePaginaOfNaarDeAchtergrond() {
        MainActivity scherm = start();
        shadowOf(webView()).setCanGoBack(true);
        scherm.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        scherm.onBackPressed();
        assertTrue(shadowOf(scherm).isTaskMovedToBack());
    }

    /**
     * When the renderer is gone the client reports it as handled. The old WebView is destroyed,
     * and a new WebView sits in a new activity.
     */
    @Test public void kapotteRendererGeeftEenNieuweWebView() {
        MainActivity eerst = start();
        WebView oud = webView();
        assertTrue(shadowOf(oud).getWebViewClient().onRenderProcessGone(oud, null));
        wacht(0);
        assertTrue(shadowOf(oud).wasDestroyCalled());
        assertNotSame(oud, webView());
        assertNotSame(eerst, scherm.get());
        assertSame(scherm.get(), ((View) webView().getParent()).getContext());
    }

    /**
     * Destroying the activity detaches the WebView but keeps it alive, so Web.js still reaches the
     * page. The call prefixes the window.joloApp&& guard, turning joloApp.wakker() into
     * window.joloApp&&joloApp.wakker().
     */
    @Test public void geslotenSchermLaatDePaginaLopen() {
        start();
        WebView wv = webView();
        scherm.destroy();
        assertNull(wv.getParent());
        assertSame(wv, webView());
        assertFalse(shadowOf(wv).wasDestroyCalled());
        Web.js("joloApp.wakker()");
        wacht(0);
        assertEquals("window.joloApp&&joloApp.wakker()", js());
    }

    /**
     * With no activity, the chooser answers null at once but still reports the request as handled.
     */
    @Test public void geluidKiezen() {
        List<Uri[]> antwoorden = new ArrayList<>();
        ValueCallback<Uri[]> terug = antwoorden::add;
        // Zonder scherm meteen null.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), terug, null));
        assertEquals(1, antwoorden.size());
        assertNull(antwoorden.get(0));

        MainActivity scherm = start();
        // Two requests in a row: the first is answered null, and only the second stays open.
        webView().getWebChromeClient().onShowFileChooser(webView(), terug, null);
        webView().getWebChromeClient().onShowFileChooser(webView(), terug, null);
        assertNull(antwoorden.get(1));
        shadowOf(scherm).getNextStartedActivityForResult();   // de oudere, al met null beantwoord
        ShadowActivity.IntentForResult vraag = shadowOf(scherm).getNextStartedActivityForResult();
        // The started intent wraps the real GET_CONTENT request for audio in EXTRA_INTENT.
        Intent keuze = vraag.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, keuze.getAction());
        assertEquals("audio/*", keuze.getType());
        Uri een = Uri.parse("content://geluid/1"), twee = Uri.parse("content://geluid/2");
        // One Uri in getData gives a one-element array, cancel gives null, and ClipData with
        // several items gives all of them in order.
        shadowOf(scherm).receiveResult(vraag.intent, Activity.RESULT_OK, new Intent().setData(een));
        assertArrayEquals(new Uri[] {een}, antwoorden.get(2));

        webView().getWebChromeClient().onShowFileChooser(webView(), terug, null);
        shadowOf(scherm).receiveResult(shadowOf(scherm).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(antwoorden.get(3));

        webView().getWebChromeClient().onShowFileChooser(webView(), terug, null);
        Intent meer = new Intent();
        // newRawUri with an empty label holds the first Uri, and addItem appends the second.
        meer.setClipData(ClipData.newRawUri("", een));
        meer.getClipData().addItem(new ClipData.Item(twee));
        shadowOf(scherm).receiveResult(shadowOf(scherm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, meer);
        assertArrayEquals(new Uri[] {een, twee}, antwoorden.get(4));
    }
}
