/*
 * Sets up process-wide state when the application starts. It stores the instance in a static field
 * so other classes can use it as a Context, then creates the four notification channels, each with
 * its own importance. After that it starts push messaging, but only when the Firebase app id
 * resource is non-empty. The push token arrives asynchronously and is kept in a volatile static,
 * so readers on other threads see the latest value. Each new non-empty token also sends a script
 * call toward the page.
 */
package nl.gartatec.bellen;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/** Basis van de app: gemeenschappelijke kanalen en Firebase-token van dit toestel. */
public class App extends Application {

    // Meldingskanalen. Rustig voor de vaste melding, hoog voor inkomende gesprekken.
    public static final String KANAAL_DIENST = "bereikbaar";
    /**
     * Channels are keyed by these ids on the device, so renaming an id creates a separate channel
     * with fresh settings.
     */
    public static final String KANAAL_GESPREK = "gesprek_inkomend";
    public static final String KANAAL_GEMIST = "gesprek_gemist";
    public static final String KANAAL_LOPEND = "gesprek_lopend";

    /**
     * BelDienst.opdracht and Contacten use this as their Context, so it is null until onCreate has
     * run.
     */
    static App ik;

    /** Firebase-token van dit toestel. */
    static volatile String fcmToken = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so static helpers called during startup already find a
        // Context.
        ik = this;

        NotificationManager nm = getSystemService(NotificationManager.class);

        NotificationChannel dienst = new NotificationChannel(KANAAL_DIENST, "Bereikbaar", NotificationManager.IMPORTANCE_MIN);
        dienst.setDescription("Vaste melding zodat je bereikbaar blijft als de app dicht is");
        dienst.setShowBadge(false);
        nm.createNotificationChannel(dienst);

        NotificationChannel gesprek = new NotificationChannel(KANAAL_GESPREK, "Inkomende gesprekken", NotificationManager.IMPORTANCE_HIGH);
        gesprek.setDescription("Belscherm bij een inkomend gesprek");
        gesprek.setSound(null, null);        // de dienst speelt zelf de beltoon af
        // Vibration is off for the same reason: BelDienst.startBeltoon vibrates on its own.
        gesprek.enableVibration(false);
        // Public visibility lets the caller details show on a locked screen.
        gesprek.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(gesprek);

        NotificationChannel lopend = new NotificationChannel(KANAAL_LOPEND, "Lopend gesprek", NotificationManager.IMPORTANCE_LOW);
        lopend.setSound(null, null);
        nm.createNotificationChannel(lopend);

        nm.createNotificationChannel(new NotificationChannel(KANAAL_GEMIST, "Gemiste gesprekken", NotificationManager.IMPORTANCE_DEFAULT));

        // Push-ontvangst (FCM). Zonder ingestelde fb_app niets doen; de app blijft
        // gewoon werken zonder push.
        startFirebase();
    }

    private void startFirebase() {
        String appId = getString(R.string.fb_app);
        // With an empty id, Firebase is skipped entirely and no token is ever set, so fcmToken
        // stays empty.
        if (appId.isEmpty()) return;
        try {
            FirebaseOptions opties = new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(getString(R.string.fb_key))
                    .setProjectId(getString(R.string.fb_project))
                    .setGcmSenderId(getString(R.string.fb_sender))
                    .build();
            // Initializes only when no FirebaseApp exists yet, because initializing the default
            // app a second time throws.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this, opties);
            }
            // Only success is handled; a failed token request leaves fcmToken unchanged.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(App::nieuwToken);
        } catch (Exception e) {
            Log.w("GartaTec", "Firebase niet gestart", e);
        }
    }

    /** Nieuw of vernieuwd token opslaan en de pagina laten weten. */
    static void nieuwToken(String token) {
        // Ignoring null or empty tokens keeps a previously stored token from being wiped.
        if (token == null || token.isEmpty()) return;
        fcmToken = token;
        // The && makes the page call joloApp.fcm only when that function is defined.
        Web.js("joloApp.fcm&&joloApp.fcm()");
    }
}
