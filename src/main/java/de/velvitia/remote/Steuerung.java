/*
 * The accessibility service through which the helper controls the device. While the system has it
 * connected, instanz is set: taps and swipes become gestures at screen pixels, key names become
 * global actions (the DPAD ones on API 33 and later), and the box's own Home key opens the chosen
 * home screen. selbstEinschalten adds the service to the secure settings where the app holds
 * WRITE_SECURE_SETTINGS, which is granted once from the PC.
 */
package de.velvitia.remote;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;

/** Bedienungshilfe, die Tipp-, Wisch- und Tastenbefehle des Helfers ausführt. */
public final class Steuerung extends AccessibilityService {

    /** Der verbundene Dienst, null solange das System ihn nicht gebunden hat. */
    static volatile Steuerung instanz;

    /** Ob die Home-Taste beim Drücken übernommen wurde (dann auch beim Loslassen). */
    private boolean homeUebernommen;

    /** Ob das System die Steuerung verbunden hat. */
    static boolean an() {
        return instanz != null;
    }

    /** Ob die App die Steuerung selbst einschalten darf (WRITE_SECURE_SETTINGS). */
    static boolean selbstMoeglich(Context c) {
        return c.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Trägt die Steuerung in die aktiven Bedienungshilfen ein; false ohne Erlaubnis. */
    static boolean selbstEinschalten(Context c) {
        if (!selbstMoeglich(c)) return false;
        ContentResolver r = c.getContentResolver();
        String name = new ComponentName(c, Steuerung.class).flattenToString();
        String liste = Settings.Secure.getString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (liste == null || liste.isEmpty()) liste = name;
        else if (!Arrays.asList(liste.split(":")).contains(name)) liste = liste + ":" + name;
        try {
            Settings.Secure.putString(r, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, liste);
            Settings.Secure.putInt(r, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    protected void onServiceConnected() {
        instanz = this;
        Dienst.geaendert();
        Dienst d = Dienst.instanz;
        if (d != null) d.zustand();
    }

    @Override
    public void onDestroy() {
        if (instanz == this) instanz = null;
        Dienst.geaendert();
        super.onDestroy();
    }

    /** Tippen (ohne zweiten Punkt) oder Wischen von (x, y) nach (x2, y2). */
    boolean maus(float x, float y, float x2, float y2, long dauer) {
        Path weg = new Path();
        weg.moveTo(x, y);
        if (x2 != x || y2 != y) weg.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder().addStroke(
                new GestureDescription.StrokeDescription(weg, 0, Math.max(1, dauer))).build();
        return dispatchGesture(g, null, null);
    }

    /** Eine Taste des Helfers als globale Aktion ausführen. */
    boolean taste(String name) {
        int aktion;
        switch (name) {
            case "zurueck": aktion = GLOBAL_ACTION_BACK; break;
            case "startseite":
                if (Startseite.oeffnen(this, new Daten(this))) return true;
                aktion = GLOBAL_ACTION_HOME; break;
            case "letzte": aktion = GLOBAL_ACTION_RECENTS; break;
            case "oben": aktion = GLOBAL_ACTION_DPAD_UP; break;
            case "unten": aktion = GLOBAL_ACTION_DPAD_DOWN; break;
            case "links": aktion = GLOBAL_ACTION_DPAD_LEFT; break;
            case "rechts": aktion = GLOBAL_ACTION_DPAD_RIGHT; break;
            case "ok": aktion = GLOBAL_ACTION_DPAD_CENTER; break;
            default: return false;
        }
        // Die DPAD-Aktionen gibt es erst ab Android 13
        if (aktion >= GLOBAL_ACTION_DPAD_UP && Build.VERSION.SDK_INT < 33) return false;
        return performGlobalAction(aktion);
    }

    /** Die Home-Taste der Box öffnet die gewählte Startseite; sonst bleibt sie beim System. */
    @Override
    protected boolean onKeyEvent(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_HOME) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            homeUebernommen = Startseite.oeffnen(this, new Daten(this));
        }
        return homeUebernommen;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) { }

    @Override
    public void onInterrupt() { }
}
