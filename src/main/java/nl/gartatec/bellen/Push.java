/*
 * Handles Firebase messages and dispatches on the "soort" field. An incoming call starts and wakes
 * BelDienst with the caller's details, a missed call resets BelDienst and posts its own
 * notification, and any other kind wakes the WebView page. A new token is passed to App.
 */
package nl.gartatec.bellen;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Pushberichten: een gesprek wekt de beldienst, een gemist gesprek geeft
 *  een melding, al het andere wekt de pagina. */
public class Push extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        App.nieuwToken(token);
    }

    @Override public void onMessageReceived(RemoteMessage bericht) {
        Map<String, String> data = bericht.getData();
        // Missing fields become empty strings, so the checks below need no null tests.
        String soort = data.getOrDefault("soort", "");
        String naam = data.getOrDefault("naam", "");
        String nummer = data.getOrDefault("nummer", "");
        String keuze = data.getOrDefault("keuze", "");

        if ("gesprek".equals(soort)) {
            // Starts the service first so that the WEKKEN command has a running service to reach.
            BelDienst.start(this);
            BelDienst.opdracht(BelDienst.WEKKEN, naam, nummer, keuze);
        } else if ("gemist".equals(soort)) {
            BelDienst.opdracht(BelDienst.GEMIST, "", "");
            // Shows the name if there is one, otherwise the number, otherwise a fixed text; for
            // example an empty name with number 0612 gives "0612".
            String wie = !naam.isEmpty() ? naam
                            : (!nummer.isEmpty() ? nummer : "Onbekend nummer");
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The ID runs from 100 to 100099 and depends on the clock, so separate missed calls
            // usually get separate notifications. Example: 123456789 ms gives 56789 + 100 = 56889.
            nm.notify((int) (System.currentTimeMillis() % 100000) + 100,
                    new NotificationCompat.Builder(this, App.KANAAL_GEMIST)
                    .setSmallIcon(R.drawable.ic_stat_bel)
                    .setContentTitle("Gemist gesprek")
                    .setContentText(wie + (!keuze.isEmpty() ? " · " + keuze : ""))
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                    .build());
        } else {
            // Any other kind, including a message without "soort", only wakes the page.
            Web.wekken();
        }
    }
}
