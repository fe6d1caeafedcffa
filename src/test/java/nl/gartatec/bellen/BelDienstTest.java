/*
 * Drives BelDienst through the page's JavaScript bridge, alarms, broadcasts and notification
 * actions. It then checks what Android would see: foreground and call notifications, ringtone and
 * vibration, audio mode and route, wake and Wi-Fi locks, and the JavaScript sent to the shared
 * WebView. Every test calls start() first, so Proef opens MainActivity and creates the one service
 * instance. Each bridge call is followed by bezorg() or wacht(), so any service intents it started
 * reach the service before the assertions. Time moves only through wacht, which idles the
 * Robolectric main looper.
 */
package nl.gartatec.bellen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class BelDienstTest extends Proef {
    /**
     * Expected JavaScript for waking the page. The && chain makes it do nothing when the page
     * defines no joloApp or no wakker. PushTest reuses this constant.
     */
    static final String WAKKER = "window.joloApp&&window.joloApp.wakker&&window.joloApp.wakker()";

    AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    /**
     * Reads Robolectric's vibrator shadow, which is true while a vibration is running.
     */
    boolean triltHij() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * The last notification the service passed to startForeground. It needs dienst, so it only
     * works after start() has delivered a service intent.
     */
    Notification voorgrond() {
        return shadowOf(dienst).getLastForegroundNotification();
    }

    /**
     * Builds an AudioDeviceInfo with only its type set, so routing tests can offer devices and
     * check which type the service picks.
     */
    static AudioDeviceInfo apparaat(int soort) {
        return AudioDeviceInfoBuilder.newBuilder().setType(soort).build();
    }

    /**
     * Right after start, an alarm is set 300 000 ms (5 minutes) ahead on the elapsed-realtime
     * clock. After 60 s the service holds a wake lock tagged gartatec:waak and has sent WAKKER to
     * the page.
     */
    @Test public void blijftBereikbaar() throws Exception {
        start();
        ShadowAlarmManager alarmen = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(SystemClock.elapsedRealtime() + 300_000, alarmen.peekNextScheduledAlarm().triggerAtTime);
        wacht(60_000);
        PowerManager.WakeLock slot = ShadowPowerManager.getLatestWakeLock();
        assertEquals("gartatec:waak", shadowOf(slot).getTag());
        assertTrue(slot.isHeld());
        assertEquals(WAKKER, js());

        // Overwrites the last evaluated script with a marker, so a new WAKKER can be told apart
        // from the earlier one.
        webView().evaluateJavascript("leeg", null);
        // Reports a network as available on every registered callback. The page is woken 2000 ms
        // later: at 1999 ms the marker is still there, and one more millisecond brings WAKKER.
        for (ConnectivityManager.NetworkCallback terug : shadowOf(
                app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            terug.onAvailable(ShadowNetwork.newInstance(1));
        }
        wacht(1999);
        assertEquals("leeg", js());
        wacht(1);
        assertEquals(WAKKER, js());

        // Het WAAK-alarm plant het volgende, 5 minuten verder.
        PendingIntent waak = alarmen.getNextScheduledAlarm().operation;
        // The alarm's PendingIntent must start a foreground service. Sending it and delivering the
        // intent schedules the next alarm 300 000 ms after the clock as it now stands.
        assertTrue(shadowOf(waak).isForegroundService());
        waak.send();
        bezorg();
        assertEquals(SystemClock.elapsedRealtime() + 300_000, alarmen.peekNextScheduledAlarm().triggerAtTime);

        // Herstart door het systeem, en na het opstarten van de telefoon.
        assertEquals(Service.START_STICKY, dienst.onStartCommand(null, 0, 9));
        assertEquals("Bereikbaar", tekst(voorgrond(), Notification.EXTRA_TEXT));
        // setPackage makes the boot broadcast explicit to this app. After the looper idles, the
        // receiver must have started BelDienst.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(BelDienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A status from the page replaces the idle text, and an empty status brings back 'Bereikbaar'.
     * During a call the title shows the call instead. The status set during the call appears only
     * after gesprekKlaar.
     */
    @Test public void statusAlleenBuitenGesprek() {
        start();
        brug().status("Niet storen");
        bezorg();
        assertEquals("Niet storen", tekst(voorgrond(), Notification.EXTRA_TEXT));
        brug().status("");
        bezorg();
        assertEquals("Bereikbaar", tekst(voorgrond(), Notification.EXTRA_TEXT));
        brug().gesprekGestart("0201234567");
        brug().status("Niet storen");
        bezorg();
        assertEquals("In gesprek", tekst(voorgrond(), Notification.EXTRA_TITLE));
        brug().gesprekKlaar();
        bezorg();
        assertEquals("Niet storen", tekst(voorgrond(), Notification.EXTRA_TEXT));
    }

    /**
     * An incoming call posts a CallStyle notification on the call channel with a full-screen
     * intent and an answer action. The text joins the third argument and the number with ' · ',
     * giving 'Balie · 0201234567'. The ringtone in the field beltoon, read by reflection, must be
     * playing.
     */
    @Test public void inkomendGesprekBelt() {
        start();
        brug().inkomend("0201234567", "Jan", "Balie");
        bezorg();
        Notification n = melding(BelDienst.ID_GESPREK);
        assertEquals(App.KANAAL_GESPREK, n.getChannelId());
        assertEquals("Jan", tekst(n, Notification.EXTRA_TITLE));
        assertEquals("Balie · 0201234567", tekst(n, Notification.EXTRA_TEXT));
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(n.fullScreenIntent != null && n.extras.containsKey(Notification.EXTRA_ANSWER_INTENT));
        assertTrue(triltHij());
        assertTrue(ReflectionHelpers.<android.media.Ringtone>getField(dienst, "beltoon").isPlaying());
    }

    /**
     * Traced fallbacks: an empty name gives the number as title and 'Inkomend gesprek' as text. An
     * empty number and name give 'Onbekend nummer', while 'Balie' still prefixes the text.
     */
    @Test public void titelEnTekstVanHetBelscherm() {
        start();
        brug().inkomend("0201234567", "");
        bezorg();
        assertEquals("0201234567", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TITLE));
        assertEquals("Inkomend gesprek", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TEXT));
        brug().inkomend("", "", "Balie");
        bezorg();
        assertEquals("Onbekend nummer", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TITLE));
        assertEquals("Balie · Inkomend gesprek", tekst(melding(BelDienst.ID_GESPREK), Notification.EXTRA_TEXT));
    }

    /**
     * For each ringer mode: the ringtone is made only in NORMAL, vibration runs in NORMAL and
     * VIBRATE, and SILENT has neither. gesprekKlaar plus bezorg ends each round so the next mode
     * starts clean. beltoon must be null whenever no ringtone is expected.
     */
    @Test public void beltoonEnTrillenVolgenDeBelstand() {
        start();
        int[] standen = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE,
                AudioManager.RINGER_MODE_SILENT};
        for (int stand : standen) {
            audio().setRingerMode(stand);
            brug().inkomend("0201234567", "Jan");
            bezorg();
            assertEquals(stand == AudioManager.RINGER_MODE_NORMAL,
                    ReflectionHelpers.getField(dienst, "beltoon") != null);
            assertEquals(stand != AudioManager.RINGER_MODE_SILENT, triltHij());
            brug().gesprekKlaar();
            bezorg();
        }
    }

    /**
     * The decline action is delivered to the service by wacht(0). The service tells the page
     * weigeren, removes the call notification and stops vibrating.
     */
    @Test public void weigerenStoptHetBellen() throws Exception {
        start();
        brug().inkomend("0201234567", "Jan");
        bezorg();
        melding(BelDienst.ID_GESPREK).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        wacht(0);
        assertEquals("window.joloApp&&joloApp.weigeren()", js());
        assertNull(melding(BelDienst.ID_GESPREK));
        assertFalse(triltHij());
    }

    @Test public void inGesprek() throws Exception {
        start();
        // Offers earpiece and speaker as communication devices, so the service has something to
        // route to. The earpiece is expected as the default.
        shadowOf(audio()).setAvailableCommunicationDevices(List.of(
                apparaat(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), apparaat(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        brug().inkomend("0201234567", "Jan");
        brug().gesprekGestart("0201234567");
        bezorg();
        assertNull(melding(BelDienst.ID_GESPREK));
        assertFalse(triltHij());
        Notification n = voorgrond();
        assertEquals("In gesprek", tekst(n, Notification.EXTRA_TITLE));
        assertEquals("0201234567", tekst(n, Notification.EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // During a call the test expects communication audio mode, a held wake lock in the field
        // wakker, one Wi-Fi lock and the earpiece route. A second wake lock tagged gartatec:oor is
        // held while the earpiece is in use.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(ReflectionHelpers.<PowerManager.WakeLock>getField(dienst, "wakker").isHeld());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio().getCommunicationDevice().getType());
        PowerManager.WakeLock oor = ShadowPowerManager.getLatestWakeLock();
        assertEquals("gartatec:oor", shadowOf(oor).getTag());
        assertTrue(oor.isHeld());

        // Switching to the speaker reroutes the audio and releases the gartatec:oor lock.
        brug().luidspreker(true);
        bezorg();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio().getCommunicationDevice().getType());
        assertFalse(oor.isHeld());

        // The notification read before the speaker switch still carries the hang-up action as its
        // first action. Sending it ends with ophangen in the page.
        assertEquals("Ophangen", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        wacht(0);
        assertEquals("window.joloApp&&joloApp.ophangen()", js());
    }

    /**
     * With earpiece, wired headset and speaker all offered, the headset must win even though the
     * earpiece is listed first.
     */
    @Test public void headsetGaatVoorDeOorspeaker() {
        start();
        shadowOf(audio()).setAvailableCommunicationDevices(List.of(apparaat(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
                apparaat(AudioDeviceInfo.TYPE_WIRED_HEADSET), apparaat(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        brug().gesprekGestart("0201234567");
        bezorg();
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio().getCommunicationDevice().getType());
    }

    /**
     * Opening the call screen through the full-screen intent turns on show-when-locked. After the
     * call ends, both wake locks and the Wi-Fi lock are released and audio is back in MODE_NORMAL.
     * The foreground title also returns to the idle one, and both lock-screen flags are cleared.
     */
    @Test public void gesprekKlaar() throws Exception {
        MainActivity scherm = start();
        brug().inkomend("0201234567", "Jan");
        bezorg();
        melding(BelDienst.ID_GESPREK).fullScreenIntent.send();
        // The local scherm is the activity, while this.scherm is Proef's controller. newIntent
        // hands the activity intent started by the full-screen PendingIntent to the existing
        // activity.
        this.scherm.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(scherm).getShowWhenLocked());
        brug().gesprekGestart("0201234567");
        bezorg();
        brug().gesprekKlaar();
        bezorg();
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(dienst, "wakker").isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals("JoLo Fix Bellen", tekst(voorgrond(), Notification.EXTRA_TITLE));
        assertFalse(shadowOf(scherm).getShowWhenLocked());
        assertFalse(shadowOf(scherm).getTurnScreenOn());
    }
}
