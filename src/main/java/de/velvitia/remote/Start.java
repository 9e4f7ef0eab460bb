/*
 * Broadcast receiver that starts Dienst on every received broadcast when the autostart setting in
 * Daten is on.
 */
package de.velvitia.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Startet den Dienst beim Empfang, wenn Autostart eingestellt ist. */
public final class Start extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent absicht) {
        if (!new Daten(context).autostart()) return;
        try { Dienst.starten(context); } catch (Exception ignored) {}
    }
}
