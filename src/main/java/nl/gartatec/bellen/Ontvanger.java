/*
 * Handles the buttons in call notifications by forwarding them to the page; refusing also tells
 * BelDienst that the call is over.
 */
package nl.gartatec.bellen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Knoppen uit de melding: gesprek weigeren, ophangen. */
public class Ontvanger extends BroadcastReceiver {
    static final String WEIGEREN  = "nl.gartatec.bellen.WEIGEREN";
    static final String OPHANGEN  = "nl.gartatec.bellen.OPHANGEN";

    @Override public void onReceive(Context c, Intent intent) {
        if (WEIGEREN.equals(intent.getAction())) {
            Web.js("joloApp.weigeren()");
            // Hanging up tells only the page; refusing also ends the call state in BelDienst
            // directly.
            BelDienst.opdracht(BelDienst.KLAAR, "", "");
        } else if (OPHANGEN.equals(intent.getAction())) {
            Web.js("joloApp.ophangen()");
        }
    }
}
