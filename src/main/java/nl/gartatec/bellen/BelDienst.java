package nl.gartatec.bellen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

/**
 * De vaste dienst: houdt het toestel bereikbaar en regelt belmeldingen, beltoon en
 * geluid van gesprekken. Hij wordt opgestart met de opdracht die hij moet doen,
 * bijvoorbeeld "inkomend gesprek".
 */
public class BelDienst extends Service {

    /**
     * Actions understood by onStartCommand. Their arguments travel as the string extras "a", "b"
     * and "c".
     */
    static final String GESTART = "gestart", GEMIST = "gemist", INKOMEND = "inkomend",
            WEKKEN = "wekken", WAAK = "waak", STATUS = "status", KLAAR = "klaar", LUID = "luid";
    /**
     * The fixed and in-call notifications share this id, so each startForeground replaces the
     * other. Ringing uses ID_GESPREK so it can be cancelled without leaving the foreground.
     */
    static final int ID_DIENST = 1;
    static final int ID_GESPREK = 2;

    private PowerManager.WakeLock wakker, oor;
    private WifiManager.WifiLock wifi;

    // Beltoon en trillen van een inkomend gesprek. De dienst geeft ze zelf.
    private Ringtone beltoon;
    private Vibrator tril;
    private boolean luid = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Tekst van de vaste melding (wat er onder "JoLo Fix Bellen" staat).
    private String status = "Bereikbaar";
    // Waarmee we nu in gesprek zijn (naam of nummer). Null = geen gesprek.
    private String inGesprekMet = null;

    // Elke minuut porren zodat de verbinding niet wegvalt.
    private final Handler waak = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback netwerk;
    /**
     * Re-posts itself every minute. Only onDestroy stops the chain.
     */
    private final Runnable tik = new Runnable() {
        public void run() {
            porren();
            waak.postDelayed(this, 60_000L);
        }
    };

    // Kreeg het gesprek net binnen via een push, zonder dat de app actief was?
    private boolean uitPush = false;

    /** Zet de dienst aan en laat hem op de voorgrond staan. */
    static void start(Context context) {
        // After startForegroundService the service must call startForeground within a few seconds.
        // onCreate does this first.
        context.startForegroundService(new Intent(context, BelDienst.class));
    }

    /** Stuurt een opdracht naar de dienst. Werkt ook als de app op de achtergrond is. */
    static void opdracht(String actie, String a, String b) {
        opdracht(actie, a, b, "");
    }

    /**
     * Needs App.ik. startService can throw while the app is in the background, so it falls back to
     * a foreground start. If both fail, the command is dropped without notice.
     */
    static void opdracht(String actie, String a, String b, String c) {
        Intent i = new Intent(App.ik, BelDienst.class)
                .setAction(actie).putExtra("a", a).putExtra("b", b).putExtra("c", c);
        try {
            App.ik.startService(i);
        } catch (Exception e) {
            try { App.ik.startForegroundService(i); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Go to the foreground before anything else to meet the startForegroundService deadline.
        voorgrond(false);
        Web.krijg(this);

        // Elke minuut porren.
        waak.postDelayed(tik, 60_000L);

        // Kort nadat een netwerk beschikbaar komt opnieuw porren.
        try {
            netwerk = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Runs on the main thread via waak. The 2 s delay gives the new network time
                    // before porren.
                    waak.postDelayed(() -> porren(), 2000);
                }
            };
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(netwerk);
        } catch (Exception ignored) { netwerk = null; }

        // Each WAAK command plans the next alarm, so the alarms form a chain every 5 minutes.
        planAlarm();
    }

    /** Zet een backup-alarm 5 min vooruit; werkt ook als de vertraagde taak stilvalt door Doze. */
    private void planAlarm() {
        try {
            // A fixed request code gives the same PendingIntent every time. The new alarm replaces
            // the pending one instead of stacking.
            PendingIntent pi = PendingIntent.getForegroundService(this, 30,
                    new Intent(this, BelDienst.class).setAction(WAAK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 5 * 60_000L, pi);
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // This also drops the network retries and the 30 s safety net from gewekt. The ui handler
        // is not cleared here.
        waak.removeCallbacksAndMessages(null);
        if (netwerk != null) {
            try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netwerk); }
            catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /** Houdt het toestel kort wakker en wekt de pagina zodat de verbinding niet stil wegvalt. */
    private void porren() {
        try {
            // A new lock on every call with no reference kept. Only its 15 s timeout releases it.
            getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gartatec:waak")
                    .acquire(15000);
        } catch (Exception ignored) {}
        Web.wekken();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service. The action is then null
        // and the else branch only restores the foreground. Missing extras come back as null, not
        // "".
        String actie = intent != null ? intent.getAction() : null;
        String a = intent != null ? intent.getStringExtra("a") : "";
        String b = intent != null ? intent.getStringExtra("b") : "";
        String c = intent != null ? intent.getStringExtra("c") : "";

        if (INKOMEND.equals(actie)) {
            // A direct incoming call clears uitPush, so GEMIST and the push safety net leave it
            // alone.
            uitPush = false;
            inkomend(a, b, c);
        } else if (WEKKEN.equals(actie)) {
            gewekt(a, b, c);
        } else if (GEMIST.equals(actie)) {
            // Only closes a ringing screen that came from a push and was not answered.
            if (inGesprekMet == null && uitPush) klaar();
        } else if (GESTART.equals(actie)) {
            gestart(a);
        } else if (KLAAR.equals(actie)) {
            klaar();
        } else if (LUID.equals(actie)) {
            // "1" means speaker on. Anything else, including null, means off.
            luid = "1".equals(a);
            kiesUitvoer();
        } else if (WAAK.equals(actie)) {
            voorgrond(inGesprekMet != null);
            porren();
            planAlarm();
        } else if (STATUS.equals(actie)) {
            status = (a == null || a.isEmpty()) ? "Bereikbaar" : a;
            if (inGesprekMet == null) voorgrond(false);   // alleen vaste melding mag van tekst wisselen
        } else {
            voorgrond(inGesprekMet != null);   // zeker op de voorgrond staan
        }
        // After a kill the system restarts the service with a null intent.
        return START_STICKY;
    }

    /** Opent het hoofdscherm, eventueel met een extra vlag (handeling) erbij. */
    private PendingIntent openScherm(String handeling, int code) {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (handeling != null) i.putExtra(handeling, true);
        // Extras do not count when PendingIntents are compared. Each use therefore needs its own
        // request code, or FLAG_UPDATE_CURRENT would overwrite the extras of another.
        return PendingIntent.getActivity(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stuurt een knopdruk door naar de ontvanger. */
    private PendingIntent zend(String actie, int code) {
        return PendingIntent.getBroadcast(this, code,
                new Intent(this, Ontvanger.class).setAction(actie),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * De voorgrondmelding die hoort bij wat we nu doen.
     * - Geen gesprek: de vaste rustige melding ("Bereikbaar").
     * - Lopend gesprek: de melding "In gesprek", met een timer en Ophangen.
     */
    private void voorgrond(boolean gesprekActief) {
        NotificationCompat.Builder b;
        // The layout depends on inGesprekMet. gesprekActief only chooses the foreground service
        // type.
        if (inGesprekMet != null) {
            // Het gesprek is bezig: de timer tikt mee en Ophangen beëindigt het.
            b = new NotificationCompat.Builder(this, App.KANAAL_LOPEND)
                    .setSmallIcon(R.drawable.ic_stat_bel)
                    .setContentTitle("In gesprek")
                    .setContentText(inGesprekMet)
                    .setOngoing(true)
                    .setUsesChronometer(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentIntent(openScherm(null, 10))
                    .addAction(0, "Ophangen", zend(Ontvanger.OPHANGEN, 11));
        } else {
            // Gewoon bereikbaar: de rustige vaste melding.
            b = new NotificationCompat.Builder(this, App.KANAAL_DIENST)
                    .setSmallIcon(R.drawable.ic_stat_bel)
                    .setContentTitle("JoLo Fix Bellen")
                    .setContentText(status)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setShowWhen(false)
                    .setContentIntent(openScherm(null, 12));
        }
        Notification melding = b.build();
        if (Build.VERSION.SDK_INT >= 34) {
            // Android 14+: de microfoon mag alleen blijven luisteren zolang dit gesprek
            // loopt. Lukt dat niet, dan zonder microfoon op de voorgrond.
            int soort = gesprekActief
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            try {
                startForeground(ID_DIENST, melding, soort);
            } catch (Exception e) {
                startForeground(ID_DIENST, melding, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            // 0 means no declared type while not in a call.
            int soort = gesprekActief ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            try {
                startForeground(ID_DIENST, melding, soort);
            } catch (Exception e) {
                startForeground(ID_DIENST, melding);
            }
        } else {
            startForeground(ID_DIENST, melding);
        }
    }

    /** Gewekt via een push: belscherm tonen als er nog geen gesprek loopt. */
    private void gewekt(String naam, String nummer, String ruimte) {
        // Go to the foreground first. A push may have started the service with
        // startForegroundService.
        voorgrond(inGesprekMet != null);
        porren();
        if (inGesprekMet != null) return;   // al in gesprek; geen belscherm
        uitPush = true;
        inkomend(naam, nummer, ruimte);
        // Veiligheidsnet: komt er binnen 30 seconden geen gesprek, wis het belscherm.
        waak.postDelayed(() -> {
            if (uitPush && inGesprekMet == null) klaar();
        }, 30_000);
    }

    /** Toont het belscherm bij een inkomend gesprek. */
    private void inkomend(String naam, String nummer, String ruimte) {
        // Example: no name, number "0201234567", room "Balie" gives title "0201234567" and text
        // "Balie · Inkomend gesprek". With a name, the name becomes the title and the number moves
        // to the text.
        String hoofd = (naam != null && !naam.isEmpty()) ? naam
                : (nummer != null && !nummer.isEmpty()) ? nummer : "Onbekend nummer";
        String onder = ((ruimte != null && !ruimte.isEmpty()) ? ruimte + " \u00b7 " : "")
                + ((naam != null && !naam.isEmpty() && nummer != null) ? nummer : "Inkomend gesprek");

        Person beller = new Person.Builder().setName(hoofd).setImportant(true).build();

        Notification melding = new NotificationCompat.Builder(this, App.KANAAL_GESPREK)
                .setSmallIcon(R.drawable.ic_stat_bel)
                .setContentTitle(hoofd)
                .setContentText(onder)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // volledig scherm bij een vergrendeld toestel; anders een opvallende melding
                .setFullScreenIntent(openScherm("gesprek", 20), true)
                .setContentIntent(openScherm("gesprek", 21))
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                        beller, zend(Ontvanger.WEIGEREN, 22), openScherm("opnemen", 23)))
                .build();
        // A separate id from the foreground notification, so cancelling it keeps the service in
        // the foreground.
        getSystemService(NotificationManager.class).notify(ID_GESPREK, melding);
        startBeltoon();
    }

    /** Gesprek gestart: beltoon uit, belmelding weg, toestel en wifi wakker houden. */
    private void gestart(String naam) {
        stopBeltoon();
        getSystemService(NotificationManager.class).cancel(ID_GESPREK);
        // A non-null inGesprekMet is what marks a call. It must be set before voorgrond(true) so
        // the in-call notification is built.
        inGesprekMet = (naam != null && !naam.isEmpty()) ? naam : "Gesprek";
        // Gesprekstand aan.
        getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (wakker == null) {
            wakker = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gartatec:gesprek");
        }
        // The isHeld check avoids stacking counted acquires. The 4 h timeout limits the hold if
        // klaar never runs.
        if (!wakker.isHeld()) wakker.acquire(4 * 60 * 60 * 1000L);
        if (wifi == null) {
            wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "gartatec:gesprek");
        }
        if (!wifi.isHeld()) wifi.acquire();
        voorgrond(true);   // microfoon alleen tijdens dit gesprek
        luid = false;      // standaard niet via de luidspreker
        // De uitvoer enkele keren opnieuw kiezen terwijl het gesprek opstart.
        long[] stap = {0, 400, 1200, 2500, 5000};
        for (long t : stap) ui.postDelayed(this::kiesUitvoer, t);
    }

    /**
     * Stuurt het gespreksgeluid naar de goede plek: de luidspreker als daarom gevraagd is,
     * anders een headset als die er is, en anders de oorspeaker.
     */
    private void kiesUitvoer() {
        if (inGesprekMet == null) return;
        AudioManager audio = getSystemService(AudioManager.class);
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo gekozen = null, hoorn = null;
            for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                int t = d.getType();
                // The speaker is taken wherever it appears in the list. For a headset, the first
                // match is kept.
                if (luid && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) gekozen = d;
                if (!luid && gekozen == null && (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET)) gekozen = d;
                if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) hoorn = d;   // terugval
            }
            // The earpiece is only a fallback when not on speaker. With luid on and no speaker
            // found, the route is left unchanged.
            if (gekozen == null && !luid) gekozen = hoorn;
            if (gekozen != null) audio.setCommunicationDevice(gekozen);
        } else {
            // Before API 31 only the speaker is switched. Headset routing is left to the system.
            audio.setSpeakerphoneOn(luid);
        }
        // Nabijheidssensor: met de telefoon tegen het oor gaat het scherm uit.
        if (oor == null) {
            oor = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "gartatec:oor");
        }
        // The proximity lock is held only while not on speaker and is released when switching to
        // it. The same 4 h cap applies.
        if (!luid && !oor.isHeld()) oor.acquire(4 * 60 * 60 * 1000L);
        if (luid && oor.isHeld()) oor.release();
    }

    /** Einde gesprek: beltoon uit, meldingen weg, vaste dienst blijft in stand. */
    private void klaar() {
        stopBeltoon();
        getSystemService(NotificationManager.class).cancel(ID_GESPREK);
        inGesprekMet = null;
        uitPush = false;
        // Drops the pending kiesUitvoer retries. Any that still run return at once because
        // inGesprekMet is now null.
        ui.removeCallbacksAndMessages(null);
        AudioManager audio = getSystemService(AudioManager.class);
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
        else audio.setSpeakerphoneOn(false);
        audio.setMode(AudioManager.MODE_NORMAL);
        if (oor != null && oor.isHeld()) oor.release();
        luid = false;
        if (wakker != null && wakker.isHeld()) wakker.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        // Must come after inGesprekMet = null so the quiet notification, without the microphone
        // type, is built.
        voorgrond(false);      // microfoon niet meer nodig
        MainActivity.nietMeerOpSlot();
    }

    /** Start de standaard beltoon als het belgeluid aan staat, en trillen tenzij het toestel stil staat. */
    private void startBeltoon() {
        // Stops a previous ring so a repeated INKOMEND does not play two tones.
        stopBeltoon();
        AudioManager audio = getSystemService(AudioManager.class);
        // The tone plays only in normal mode. Vibration below runs in normal and in vibrate mode.
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Uri toon = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            beltoon = RingtoneManager.getRingtone(this, toon);
            if (beltoon != null) {
                beltoon.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // Looping exists only from API 28. Below that the tone plays once.
                if (Build.VERSION.SDK_INT >= 28) beltoon.setLooping(true);
                beltoon.play();
            }
        }
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            tril = getSystemService(Vibrator.class);
            // Pattern: no delay, 800 ms on, 600 off, 800 on, 1400 off. Repeat index 0 restarts the
            // 3.6 s cycle until cancel().
            if (tril != null) tril.vibrate(VibrationEffect.createWaveform(
                    new long[]{0, 800, 600, 800, 1400}, 0));     // tril-tril ... opnieuw
        }
    }

    private void stopBeltoon() {
        if (beltoon != null) { beltoon.stop(); beltoon = null; }
        if (tril != null) { tril.cancel(); tril = null; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
