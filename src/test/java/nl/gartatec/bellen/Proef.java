/*
 * Base for all tests: it resets static state, readies audio, and offers helpers. The helpers open
 * the app, pass started service intents to a single BelDienst, advance the looper clock, and read
 * notifications, the WebView's JavaScript and the bridge. bezorg() must run after anything that
 * may start the service, because Robolectric only records started services and never runs them.
 */
package nl.gartatec.bellen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Gemeenschappelijk voor de proeven: de app zoals Android haar samenvoegt, hier onder Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class Proef {
    App app;
    ActivityController<MainActivity> scherm;
    BelDienst dienst;

    @Before public void leeg() {
        // Statische toestand overleeft een proef in dezelfde zandbak.
        ReflectionHelpers.setStaticField(Web.class, "wv", null);
        // Each static field is cleared by reflection, and App.fcmToken is emptied, before the App
        // for this test is fetched.
        ReflectionHelpers.setStaticField(MainActivity.class, "actief", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "kiesTerug", null);
        App.fcmToken = "";
        app = (App) RuntimeEnvironment.getApplication();
        // De telefoon heeft een standaard beltoon, en het belvolume staat aan.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Opent de app vanaf het startscherm en bezorgt de opdrachten aan de dienst. */
    MainActivity start() {
        Intent starter = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible, so MainActivity's whole startup is done
        // before bezorg runs.
        scherm = Robolectric.buildActivity(MainActivity.class, starter).setup();
        bezorg();
        return scherm.get();
    }

    /** Geeft elke intent die de app aan BelDienst stuurt door aan één dienst, zoals Android. */
    void bezorg() {
        ShadowLooper.idleMainLooper();
        // Loops until no started service is left, because handling one intent can start another.
        // The service is created once, from the first intent, and reused afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (dienst == null) dienst = Robolectric.buildService(BelDienst.class, i).create().get();
            dienst.onStartCommand(i, 0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    void wacht(long ms) {
        // Advances the main looper clock by ms and runs the delayed tasks that become due, then
        // delivers the service intents they started. wacht(0) only runs pending work.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        bezorg();
    }

    Web.Brug brug() {
        // Reads the registered JavaScript interface from the WebView shadow and casts it to
        // Web.Brug. These helpers all use the one WebView that Web.krijg returns.
        return (Web.Brug) shadowOf(webView()).getJavascriptInterface("JoloApp");
    }

    WebView webView() {
        return Web.krijg(app);
    }

    /** Het laatste JavaScript dat de WebView moest uitvoeren. */
    String js() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    Notification melding(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String tekst(Notification n, String sleutel) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(sleutel));
    }
}
