/*
 * Steuerung's jobs: turning itself on, taps and swipes as gestures, keys as global actions, the
 * box's Home key; and the Startseite rules they rest on.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SteuerungTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Daten daten = new Daten(app);
    private Steuerung s;

    @Before
    public void binden() {
        s = Robolectric.buildService(Steuerung.class).create().get();
    }

    private void installieren(String paket, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = paket;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = paket;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** Zwei Startseiten (a eigen, b System) und die bekannte com.microsoft.launcher. */
    private void startseiten() throws Exception {
        installieren("start.a", false);
        Hilfen.aktivitaet("start.a", "Eins", Intent.CATEGORY_HOME);
        Hilfen.aktivitaet("start.a", "Zwei", Intent.CATEGORY_HOME);
        installieren("start.b", true);
        Hilfen.aktivitaet("start.b", "Eins", Intent.CATEGORY_HOME);
        installieren("com.microsoft.launcher", false);
        Hilfen.aktivitaet("com.microsoft.launcher", "Start", Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void selbstEinschaltenMitUndOhneErlaubnis() {
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/a.b.C");
        assertFalse(Steuerung.selbstEinschalten(app));
        assertEquals("a.b/a.b.C", Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertTrue(Steuerung.selbstEinschalten(app));
        assertTrue(Steuerung.selbstEinschalten(app));
        assertEquals("a.b/a.b.C:de.velvitia.remote/de.velvitia.remote.Steuerung",
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0));
    }

    @Test
    public void tippenUndWischenWerdenGesten() {
        s.maus(10, 20, 10, 20, 50);
        s.maus(100, 200, 300, 400, 500);
        List<Float> punkte = new ArrayList<Float>();
        for (int i = 0; i < 2; i++) {
            GestureDescription.StrokeDescription st =
                    shadowOf(s).getGesturesDispatched().get(i).description().getStroke(0);
            float[] p = st.getPath().approximate(1f);
            punkte.addAll(Arrays.asList(p[1], p[2], p[p.length - 2], p[p.length - 1], (float) st.getDuration()));
        }
        assertEquals(Arrays.asList(10f, 20f, 10f, 20f, 50f, 100f, 200f, 300f, 400f, 500f), punkte);
    }

    @Test
    public void tastenWerdenGlobaleAktionen() {
        daten.startseite("system");
        for (String n : new String[]{"zurueck", "startseite", "letzte", "oben", "unten", "links", "rechts", "ok"}) {
            assertTrue(n, s.taste(n));
        }
        assertFalse(s.taste("unbekannt"));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_DPAD_UP,
                AccessibilityService.GLOBAL_ACTION_DPAD_DOWN, AccessibilityService.GLOBAL_ACTION_DPAD_LEFT,
                AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT, AccessibilityService.GLOBAL_ACTION_DPAD_CENTER),
                shadowOf(s).getGlobalActionsPerformed());
    }

    @Test
    public void homeOeffnetDieGewaehlteStartseite() throws Exception {
        startseiten();
        daten.startseite("start.b");
        assertTrue(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertEquals("start.b", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(s.taste("startseite"));
        assertEquals("start.b", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(shadowOf(s).getGlobalActionsPerformed().isEmpty());
        daten.startseite("system");
        assertFalse(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startseitenListeUndAuswahl() throws Exception {
        startseiten();
        Hilfen.aktivitaet(app.getPackageName(), "Heim", Intent.CATEGORY_HOME);
        Hilfen.aktivitaet("com.android.settings", "Heim", Intent.CATEGORY_HOME);
        Hilfen.aktivitaet("com.google.android.setupwizard", "Heim", Intent.CATEGORY_HOME);
        List<String> pakete = new ArrayList<String>();
        for (String[] e : Startseite.liste(app)) pakete.add(e[0] + ":" + e[2]);
        assertEquals(new HashSet<String>(Arrays.asList("start.a:1", "start.b:0", "com.microsoft.launcher:1")),
                new HashSet<String>(pakete));
        assertEquals(3, pakete.size());
        assertEquals("com.microsoft.launcher:1", pakete.get(2));
        daten.startseite("start.b");
        assertEquals("start.b", Startseite.aktuell(app, daten)[0]);
        daten.startseite("system");
        assertNull(Startseite.aktuell(app, daten));
        daten.startseite("nicht.da");
        assertEquals("start.a", Startseite.aktuell(app, daten)[0]);
    }

    @Test
    public void appProbiertDieKandidatenDerReiheNach() throws Exception {
        Hilfen.aktivitaet("com.google.android.youtube.googletv", "Start", Intent.CATEGORY_LEANBACK_LAUNCHER);
        Hilfen.aktivitaet("com.google.android.youtube", "Start", Intent.CATEGORY_LAUNCHER);
        assertTrue(Startseite.app(app, "youtube"));
        assertEquals("com.google.android.youtube.googletv",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(Startseite.app(app, "disney"));
    }
}
