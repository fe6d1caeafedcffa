package nl.gartatec.bellen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Start de beldienst wanneer dit bericht binnenkomt. */
public class Opstarten extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent intent) {
        try {
            // Any exception is swallowed so a refused start cannot crash this receiver.
            BelDienst.start(c);
        } catch (Exception vergeten) {
            // starten mislukt: niets aan te doen
        }
    }
}
