/*
 * Feeds Firebase messages to the Push service and checks the effects. A 'gesprek' message shows
 * the call screen, 'gemist' posts a missed-call notification, other kinds wake the page, and new
 * tokens reach the page. The last test checks that App starts Firebase from the fb_ string
 * resources and logs nothing.
 */
package nl.gartatec.bellen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PushTest extends Proef {

    /** Een bericht van FCM met de gegeven sleutels en waarden. */
    void push(String... paren) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs, and an odd count throws on the last index. A
        // fresh Push is built for every message, and the service intents it causes are then
        // delivered.
        for (int i = 0; i < paren.length; i += 2) data.putString(paren[i], paren[i + 1]);
        Robolectric.buildService(Push.class).create().get().onMessageReceived(new RemoteMessage(data));
        bezorg();
    }

    /** De nieuwste melding van een gemist gesprek. */
    Notification gemist() {
        Notification laatste = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Several missed-call notifications can exist, so this keeps the one on the missed
            // channel with the largest when. On a tie, >= keeps the later one in the list.
            if (App.KANAAL_GEMIST.equals(n.getChannelId()) && (laatste == null || n.when >= laatste.when)) laatste = n;
        }
        return laatste;
    }

    @Test public void gesprekBeltEnGemistSluitAf() {
        // Without start(), a push alone shows the call notification with the name as title and the
        // number as text. The following gemist push removes it and posts 'Piet · Balie'.
        push("soort", "gesprek", "naam", "Piet", "nummer", "0612345678");
        assertEquals("Piet", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TITLE));
        assertEquals("0612345678", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TEXT));
        push("soort", "gemist", "naam", "Piet", "nummer", "0612345678", "keuze", "Balie");
        assertNull(melding(BelDienst.ID_GESPREK));
        assertEquals("Gemist gesprek", tekst(gemist(), Notification.EXTRA_TITLE));
        assertEquals("Piet · Balie", tekst(gemist(), Notification.EXTRA_TEXT));
    }

    /**
     * A call that arrived through the page survives a gemist push. A gemist push without a number
     * says 'Onbekend nummer'. wacht(1000) gives the second missed notification a later when, so
     * gemist() picks it.
     */
    @Test public void gemistSluitAlleenEenBelschermUitPush() {
        start();
        brug().inkomend("0201234567", "Jan");
        bezorg();
        push("soort", "gemist");
        assertNotNull(melding(BelDienst.ID_GESPREK));
        assertEquals("Onbekend nummer", tekst(gemist(), Notification.EXTRA_TEXT));
        wacht(1000);
        push("soort", "gemist", "nummer", "0612345678");
        assertEquals("0612345678", tekst(gemist(), Notification.EXTRA_TEXT));
    }

    /**
     * The call screen from a push stays for 29 999 ms and is gone at 30 000 ms.
     */
    @Test public void belschermUitPushVerdwijntNa30Seconden() {
        push("soort", "gesprek", "nummer", "0612345678");
        wacht(29_999);
        assertNotNull(melding(BelDienst.ID_GESPREK));
        wacht(1);
        assertNull(melding(BelDienst.ID_GESPREK));
    }

    /**
     * During a call, a call push shows no call screen.
     */
    @Test public void geenBelschermTijdensEenGesprek() {
        start();
        brug().gesprekGestart("0201234567");
        push("soort", "gesprek", "nummer", "0612345678");
        assertNull(melding(BelDienst.ID_GESPREK));
    }

    /**
     * An unknown kind wakes the page with WAKKER. Of the two new tokens the empty one is ignored,
     * so the bridge still returns token-1, and the page is told through fcm().
     */
    @Test public void anderBerichtWektDePaginaEnTokenGaatNaarDePagina() {
        start();
        push("soort", "bericht");
        assertEquals(BelDienstTest.WAKKER, js());
        Push push = Robolectric.buildService(Push.class).create().get();
        push.onNewToken("token-1");
        push.onNewToken("");
        wacht(0);
        assertEquals("token-1", brug().fcmToken());
        assertEquals("window.joloApp&&joloApp.fcm&&joloApp.fcm()", js());
    }

    @Test public void firebaseStartMetIngevuldeFbTeksten() {
        // A Mockito spy returns fixed values for the four Firebase strings. Swapping mBase by
        // reflection makes App.onCreate read them. Firebase must then be set up with that
        // application id, and nothing may be logged under the app's tag.
        Resources teksten = spy(app.getResources());
        doReturn("1:1234:android:abcd").when(teksten).getString(R.string.fb_app);
        doReturn("sleutel").when(teksten).getString(R.string.fb_key);
        doReturn("project").when(teksten).getString(R.string.fb_project);
        doReturn("1234").when(teksten).getString(R.string.fb_sender);
        ReflectionHelpers.setField(app, "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override public Resources getResources() {
                return teksten;
            }
        });
        app.onCreate();
        assertEquals("1:1234:android:abcd", FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals(List.of(), ShadowLog.getLogsForTag("GartaTec"));
    }
}
