/*
 * Shows the shared WebView from Web full screen and handles the Android side that the page cannot
 * reach: call intents, runtime permissions and the file chooser. onCreate stores itself in the
 * static actief, attaches the WebView, starts BelDienst, runs the permission flow and processes
 * the launch intent. The static methods reach the current screen only through actief and post
 * their work to its UI thread. onDestroy detaches the WebView again, so the page keeps running
 * after this screen closes.
 */
package nl.gartatec.bellen;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Het scherm: alleen de web-app, vol scherm. De WebView woont in Web
 *  zodat zij een scherm-wissel overleeft.
 *
 *  Tijdens een gesprek toont het scherm zich ook op slot en zet het
 *  scherm aan (API 27+). */
public class MainActivity extends Activity {
    /**
     * Root view of this screen; onDestroy empties it so the shared WebView is not left attached to
     * a dead screen.
     */
    private FrameLayout houder;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so an
     * old screen destroyed after its successor was created does not clear the new reference.
     */
    private static MainActivity actief; // het lopende scherm
    /**
     * At most one pending chooser callback; kiesBestand fills it and onActivityResult (request
     * code 7) answers and clears it.
     */
    private static ValueCallback<Uri[]> kiesTerug; // wachtende terugroep van de bestandskiezer
    /**
     * Kept per instance, so a recreated screen may show the permission dialog once more.
     */
    private boolean gevraagd; // dit scherm vroeg de rechten al een keer

    @Override protected void onCreate(Bundle bewaard) {
        super.onCreate(bewaard);
        actief = this;
        houder = new FrameLayout(this);
        setContentView(houder);
        // koppel creates the WebView if needed, points its context at this screen and removes it
        // from any earlier parent, so the addView below can attach it.
        Web.koppel(this);
        WebView wv = Web.krijg(this);
        houder.addView(wv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        BelDienst.start(this);
        rechten();
        // A launch from a notification carries its extras in this first intent.
        verwerk(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent, as in recreate, returns this newest intent.
        setIntent(intent);
        verwerk(intent);
    }

    /**
     * Either extra makes the screen appear above the lock screen and switch the display on; only
     * "opnemen" also makes the page answer the call.
     */
    private void verwerk(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean gesprek = intent.getBooleanExtra("gesprek", false);
        if (gesprek || intent.getBooleanExtra("opnemen", false)) {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }
        if (intent.getBooleanExtra("opnemen", false)) {
            // Removed from the stored intent, so a recreate that processes the same intent again
            // does not answer a second time.
            intent.removeExtra("opnemen");
            // na een korte pauze de pagina laten opnemen
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Web.js("joloApp.opnemen()"), 250);
        }
    }

    /** Bouwt het lopende scherm opnieuw op, bv. na een nieuwe WebView. */
    static void opnieuwOpbouwen() {
        MainActivity a = actief;
        if (a != null) {
            // recreate runs onDestroy and then onCreate, which attaches the current WebView
            // through koppel.
            a.runOnUiThread(() -> a.recreate());
        }
    }

    /** Zet tonen-op-slot en scherm-aanzetten weer uit. */
    static void nietMeerOpSlot() {
        MainActivity a = actief;
        if (a != null && Build.VERSION.SDK_INT >= 27) {
            a.runOnUiThread(() -> {
                a.setShowWhenLocked(false);
                a.setTurnScreenOn(false);
            });
        }
    }

    /**
     * Collects the missing runtime permissions; contacts go in only once ever, through the
     * preference flag. After the dialog, or when nothing is missing, the page is told, and then
     * battery exemption and full-screen notifications are each offered once ever. Example: on the
     * first run the microphone is missing and gevraagd is false, so the dialog opens and the
     * method returns; 400 ms after the result gevraagd is true and the flow continues.
     */
    private void rechten() {
        List<String> vragen = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            vragen.add(Manifest.permission.RECORD_AUDIO);
        }
        // contacten slechts één keer meevragen
        SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                && !p.getBoolean("contacten_gevraagd", false)) {
            // Written before asking, so a dismissed dialog still counts; later contact requests go
            // through vraagContacten.
            p.edit().putBoolean("contacten_gevraagd", true).apply();
            vragen.add(Manifest.permission.READ_CONTACTS);
        }
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            vragen.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!vragen.isEmpty() && !gevraagd) {
            gevraagd = true;
            requestPermissions(vragen.toArray(new String[0]), 1);
            // The rest runs when onRequestPermissionsResult calls rechten again, which then asks
            // no more, so a lasting refusal does not bring the request straight back.
            return;
        }
        // verleend of al gevraagd: ook de pagina verwittigen
        Web.js("joloApp.contactenVeranderd()");

        // één keer vrijstelling van de accubesparing vragen
        PowerManager pm = getSystemService(PowerManager.class);
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())
                && !p.getBoolean("accu_gevraagd", false)) {
            // Set before starting the settings screen, so a failed start also counts as asked.
            p.edit().putBoolean("accu_gevraagd", true).apply();
            try {
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                // Returns so that only one settings screen opens per run; the full-screen question
                // waits for a later call of rechten.
                return;
            } catch (Exception vergeten) {
                // geen instellingenscherm: verder zonder
            }
        }
        // één keer om vol-scherm-meldingen vragen (API 34+)
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (!nm.canUseFullScreenIntent()
                    && !p.getBoolean("scherm_gevraagd", false)) {
                p.edit().putBoolean("scherm_gevraagd", true).apply();
                try {
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception vergeten) {
                    // geen instellingenscherm: verder zonder
                }
            }
        }
    }

    @Override public void onRequestPermissionsResult(int verzoek,
            String[] rechten, int[] uitslag) {
        // Both request code 1 from rechten and code 2 from vraagContacten end here, so after
        // either of them rechten runs again and tells the page.
        super.onRequestPermissionsResult(verzoek, rechten, uitslag);
        // even later de rechten opnieuw nalopen
        new Handler(Looper.getMainLooper()).postDelayed(
                this::rechten, 400);
    }

    /** Vraagt toegang tot de contacten. Na een eerdere weigering zonder
     *  uitleg-mogelijkheid gaat het meteen naar de app-instellingen. */
    static void vraagContacten() {
        MainActivity a = actief;
        if (a == null) {
            return;
        }
        // Example: on the first call there is no rationale and no flag, so the flag is set and the
        // dialog opens. After one refusal the rationale is true and the dialog opens again. After
        // a lasting refusal there is no rationale but the flag is set, so the app settings open
        // instead.
        a.runOnUiThread(() -> {
            if (a.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                Web.js("joloApp.contactenVeranderd()");
                return;
            }
            boolean uitleg = a.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS);
            boolean eerdere = a.getSharedPreferences("app", MODE_PRIVATE)
                    .getBoolean("contacten_geweigerd", false);
            if (!uitleg && eerdere) {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
                return;
            }
            // Written before the result is known, so it records that this path has asked before.
            a.getSharedPreferences("app", MODE_PRIVATE).edit()
                    .putBoolean("contacten_geweigerd", true).apply();
            a.requestPermissions(
                    new String[] { Manifest.permission.READ_CONTACTS }, 2);
        });
    }

    /** De bestandskiezer van Android zelf, voor geluidsbestanden. */
    static boolean kiesBestand(ValueCallback<Uri[]> terug,
            WebChromeClient.FileChooserParams params) {
        // Always returns true; when no screen is running the page still gets a null result.
        MainActivity a = actief;
        if (a == null) {
            terug.onReceiveValue(null);
            return true;
        }
        // An earlier request still waiting is answered null before it is replaced.
        if (kiesTerug != null) {
            kiesTerug.onReceiveValue(null);
        }
        kiesTerug = terug;
        Intent vraag = new Intent(Intent.ACTION_GET_CONTENT);
        vraag.addCategory(Intent.CATEGORY_OPENABLE);
        vraag.setType("audio/*");
        vraag.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "audio/*", "video/mp4", "application/ogg" });
        try {
            a.startActivityForResult(Intent.createChooser(vraag, "Geluid kiezen"), 7);
        } catch (Exception vergeten) {
            // When no chooser can be started, the page gets null at once and nothing stays
            // pending.
            kiesTerug = null;
            terug.onReceiveValue(null);
        }
        return true;
    }

    @Override protected void onActivityResult(int verzoek, int uitslag, Intent data) {
        super.onActivityResult(verzoek, uitslag, data);
        if (verzoek == 7 && kiesTerug != null) {
            Uri[] keuze = null;
            if (uitslag == RESULT_OK && data != null) {
                // Several selected files arrive as ClipData and a single file as getData; a cancel
                // or missing data gives null.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    keuze = new Uri[n];
                    for (int i = 0; i < n; i++) {
                        keuze[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    keuze = new Uri[] { data.getData() };
                }
            }
            kiesTerug.onReceiveValue(keuze);
            kiesTerug = null;
        }
    }

    @Override public void onBackPressed() {
        WebView wv = Web.krijg(this);
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            // At the first page the task moves to the background instead of closing, so this
            // screen and the page stay alive.
            moveTaskToBack(true);
        }
    }

    @Override protected void onDestroy() {
        if (actief == this) {
            actief = null;
        }
        houder.removeAllViews();
        // The views are removed first, so ontkoppel finds no parent left and only resets the
        // context to the app.
        Web.ontkoppel(); // de WebView leeft door; het scherm wordt gewoon gesloten
        super.onDestroy();
    }
}
