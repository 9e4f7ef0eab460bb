/*
 * Shared test helpers: waiting with the main looper turning, an installed activity (the host driver
 * Wirt installs its apps with it too), finding a view by its text.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.robolectric.RuntimeEnvironment;

final class Hilfen {

    /** Wartet bis zu 40 s, während der Haupt-Looper läuft. */
    static void warten(Callable<Boolean> bedingung) throws Exception {
        for (int i = 0; i < 4000; i++) {
            if (bedingung.call()) return;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("Zeit abgelaufen", bedingung.call());
    }

    /** Das Ergebnis, sobald es da ist. */
    static <T> T abwarten(final Future<T> f) throws Exception {
        warten(new Callable<Boolean>() { public Boolean call() { return f.isDone(); } });
        return f.get();
    }

    /** Die nächste gestartete Aktivität, sobald eine gestartet wurde. */
    static Intent gestartet() throws Exception {
        final Intent[] i = new Intent[1];
        warten(new Callable<Boolean>() { public Boolean call() {
            i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i[0] != null;
        } });
        return i[0];
    }

    /** Eine Aktivität paket.name mit MAIN und der Kategorie. */
    static void aktivitaet(String paket, String name, String kategorie) throws Exception {
        ComponentName k = new ComponentName(paket, paket + "." + name);
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(k);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(kategorie);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(k, f);
    }

    /** Klickt die Ansicht mit diesem Text. */
    static void klick(View wurzel, String text) {
        finden(wurzel, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Die erste Ansicht mit genau diesem Text, sonst null. */
    static View finden(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = finden(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
