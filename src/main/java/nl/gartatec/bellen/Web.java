package nl.gartatec.bellen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/** De WebView leeft in de app, niet in het scherm. Zo blijft de pagina
 *  in leven als het scherm wordt gesloten of opnieuw opgebouwd. */
public final class Web {
    static final String ADRES = "https://telefoon.example/?app=android";
    private static WebView wv;
    private static MutableContextWrapper ctx;
    /**
     * evaluateJavascript must run on the main thread. js and wekken post here because receivers,
     * pushes and bridge threads call them.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /** De WebView (en zijn JS-zaken), lui aangemaakt. */
    static synchronized WebView krijg(Context eigenaar) {
        // Synchronized because the service and the screen can both get here. Only the first call
        // builds the view; later calls return it and ignore eigenaar.
        if (wv != null) {
            return wv;
        }
        // de WebView draait op een wisselbare context; koppel() zet het
        // lopende scherm erin
        ctx = new MutableContextWrapper(eigenaar.getApplicationContext());
        // Starts on the application context, so a WebView built outside a screen never holds one.
        // koppel swaps a screen in later.
        wv = new WebView(ctx);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The suffix lets the page tell the app from a plain browser.
        s.setUserAgentString(s.getUserAgentString() + " GartaTecApp/1");

        // Exposed to the page as window.JoloApp. The page's own object, which the app calls, is
        // window.joloApp.
        wv.addJavascriptInterface(new Brug(), "JoloApp");
        // de renderer hoge prioriteit geven, ook als de WebView niet zichtbaar is
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest verzoek) {
                // microfoon: alleen voor onze eigen pagina, en alleen als
                // Android zelf de toestemming al gaf
                Uri oorsprong = verzoek.getOrigin();
                boolean onze = oorsprong != null && eigenHost(oorsprong.getHost());
                boolean mag = App.ik.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
                if (onze && mag) {
                    // Only audio capture is granted, even if the page asked for more.
                    verzoek.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                } else {
                    verzoek.deny();
                }
            }

            @Override public boolean onShowFileChooser(WebView x, ValueCallback<Uri[]> terug,
                    FileChooserParams params) {
                return MainActivity.kiesBestand(terug, params);
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override public boolean onRenderProcessGone(WebView x, RenderProcessGoneDetail d) {
                // Posting runs the rebuild after this callback returns.
                ui.post(Web::opnieuw); // WebView opnieuw opbouwen
                // true tells WebView the crash is handled; otherwise the app process ends with the
                // renderer.
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView x, WebResourceRequest req) {
                Uri doel = req.getUrl();
                // Only https on an own host stays in the WebView; http to the same host goes to
                // another app.
                if ("https".equals(doel.getScheme()) && eigenHost(doel.getHost())) {
                    return false; // onze eigen pagina — binnenlaten
                }
                try { // andere adressen, mailto:, ... naar een andere app
                    Intent bekijken = new Intent(Intent.ACTION_VIEW, doel);
                    // Needed because the activity is started from the application context.
                    bekijken.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.ik.startActivity(bekijken);
                } catch (Exception vergeten) {
                    // geen app hiervoor
                }
                // true means the WebView itself never loads this address.
                return true;
            }
        });
        wv.loadUrl(ADRES);
        return wv;
    }

    static boolean bestaat() {
        return wv != null;
    }

    /** Vervangt een kapotte WebView door een nieuwe. */
    static synchronized void opnieuw() {
        WebView oud = wv;
        // Cleared first so krijg below builds a fresh view instead of returning the broken one.
        wv = null;
        if (oud != null) {
            if (oud.getParent() instanceof ViewGroup) {
                ((ViewGroup) oud.getParent()).removeView(oud);
            }
            try {
                oud.destroy();
            } catch (Exception vergeten) {
                // al kapot
            }
        }
        krijg(App.ik);                  // nieuwe WebView
        // The recreated screen's onCreate attaches the new WebView.
        MainActivity.opnieuwOpbouwen(); // en het scherm opnieuw opbouwen
    }

    /** Koppelt de WebView aan het scherm. */
    static void koppel(Context eigenaar) {
        WebView x = krijg(eigenaar);
        // While attached, the screen is the WebView's context. ontkoppel hands it back to the app
        // so a closed screen is not held.
        ctx.setBaseContext(eigenaar);
        if (x.getParent() instanceof ViewGroup) {
            ((ViewGroup) x.getParent()).removeView(x);
        }
    }

    /** Maakt de WebView los van het scherm; de context wordt weer de app. */
    static void ontkoppel() {
        WebView x = wv;
        if (x == null) {
            return;
        }
        if (x.getParent() instanceof ViewGroup) {
            ((ViewGroup) x.getParent()).removeView(x);
        }
        ctx.setBaseContext(App.ik);
    }

    /** Wekt de WebView en meldt de pagina dat ze wakker is. */
    static void wekken() {
        ui.post(() -> {
            WebView x = wv;
            if (x == null) {
                return;
            }
            try {
                x.onResume();
                // resumeTimers affects every WebView in the process, not only this one.
                x.resumeTimers();
            } catch (Exception vergeten) {
                // toch de pagina proberen te wekken
            }
            // Each step is guarded, so a page without joloApp or wakker ignores the call.
            x.evaluateJavascript("window.joloApp&&window.joloApp.wakker&&window.joloApp.wakker()", null);
        });
    }

    /** Roept JavaScript aan, alleen als de pagina joloApp kent. */
    static void js(String aanroep) {
        ui.post(() -> {
            if (wv != null) {
                // Only the object is checked, not the method. js("joloApp.opnemen()") runs
                // "window.joloApp&&joloApp.opnemen()".
                wv.evaluateJavascript("window.joloApp&&" + aanroep, null);
            }
        });
    }

    static boolean eigenHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // The leading dot admits subdomains but not look-alikes such as "xtelefoon.example".
        if (h.equals("telefoon.example") || h.endsWith(".telefoon.example")) {
            return true;
        }
        // een eigen domein, door de web-app zelf gemeld
        String eigen = App.ik.getSharedPreferences("app", Context.MODE_PRIVATE)
                .getString("eigen_adres", "");
        // The stored host matches only exactly, without subdomains; an empty value never matches.
        return !eigen.isEmpty() && h.equals(eigen);
    }

    /** Het brugje Java<>JavaScript. */
    static final class Brug {
        /**
         * Bridge methods run on a WebView background thread, not the main thread.
         */
        @JavascriptInterface public void inkomend(String nummer, String naam) {
            BelDienst.opdracht(BelDienst.INKOMEND, naam, nummer);
        }

        @JavascriptInterface public void inkomend(String nummer, String naam, String keuze) {
            BelDienst.opdracht(BelDienst.INKOMEND, naam, nummer, keuze);
        }

        @JavascriptInterface public void gesprekGestart(String nummer) {
            BelDienst.opdracht(BelDienst.GESTART, nummer, "");
        }

        @JavascriptInterface public void gesprekKlaar() {
            BelDienst.opdracht(BelDienst.KLAAR, "", "");
        }

        @JavascriptInterface public void status(String soort) {
            BelDienst.opdracht(BelDienst.STATUS, soort, "");
        }

        @JavascriptInterface public String fcmToken() {
            return App.fcmToken;
        }

        @JavascriptInterface public String versie() {
            return "1.6";
        }

        @JavascriptInterface public void luidspreker(boolean aan) {
            BelDienst.opdracht(BelDienst.LUID, aan ? "1" : "0", "");
        }

        @JavascriptInterface public boolean contactenToegang() {
            return Contacten.mag();
        }

        @JavascriptInterface public void vraagContacten() {
            MainActivity.vraagContacten();
        }

        @JavascriptInterface public String contacten(String zoekterm) {
            return Contacten.zoek(zoekterm);
        }

        @JavascriptInterface public String naamVoor(String nummer) {
            return Contacten.naamVoor(nummer);
        }

        @JavascriptInterface public void eigenAdres(String adres) {
            // alleen een echte hostnaam wordt onthouden
            if (adres != null && adres.matches("[a-z0-9.-]+\\.[a-z]{2,}")) {
                App.ik.getSharedPreferences("app", Context.MODE_PRIVATE)
                        .edit().putString("eigen_adres", adres).apply();
            }
        }

    }
}
