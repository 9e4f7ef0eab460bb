/*
 * Host driver: stands in for the Android TV box and its remote control, with Robolectric as the
 * host. It does the host's part and no more: sets the "server" preference, sends BOOT_COMPLETED,
 * launches Haupt, starts and stops what the app starts and stops, answers the screen-capture
 * dialog with OK, grants permission requests, binds Steuerung once the secure setting names it,
 * keeps the main looper turning in real time, writes each shown screen to target/wirt/ as a PNG
 * and prints its texts. Typed lines are the person's remote: "klick TEXT", "tippe TEXT" (into the
 * field), "zurueck", "home", "freigeben" (WRITE_SECURE_SETTINGS, as granted once from the PC),
 * "ende". Two apps stand installed: a home screen and YouTube.
 * Start: bash stubs/run Wirt   (relay address: -Dserver=host:port, default localhost:47820)
 */
package de.velvitia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Der Wirt: ein Android-TV-Gerät mit Fernbedienung, für die App in Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Wirt {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Wirt.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stapel =
            new ArrayList<ActivityController<? extends Activity>>();
    private final LinkedBlockingQueue<String> eingaben = new LinkedBlockingQueue<String>();
    private final Map<Integer, String> gemeldet = new HashMap<Integer, String>();
    private ServiceController<Dienst> dienst;
    private ServiceController<Steuerung> steuerung;
    private ShadowActivity.PermissionsRequest beantwortet;
    private String gezeigt = "";
    private int bilder, toasts, gesten, aktionen;

    private static void log(String text) { System.out.println("[Android] " + text); }

    @Test
    public void laufen() throws Exception {
        app.getSharedPreferences("glx-remote", 0).edit()
                .putString("server", System.getProperty("server", "localhost:47820")).commit();
        installieren("com.spocky.projengmenu", "Projectivy Launcher", Intent.CATEGORY_HOME);
        installieren("com.google.android.youtube.tv", "YouTube", Intent.CATEGORY_LEANBACK_LAUNCHER);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        stapel.add(Robolectric.buildActivity(Haupt.class).setup());
        Thread leser = new Thread(new Runnable() { public void run() {
            try {
                BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                String z;
                while ((z = ein.readLine()) != null) eingaben.put(z.trim());
            } catch (Exception ignored) { }
            eingaben.add("ende");
        } }, "Fernbedienung");
        leser.setDaemon(true);
        leser.start();
        System.out.println("Fernbedienung: klick TEXT | tippe TEXT | zurueck | home | freigeben | ende");
        while (true) {
            String z = eingaben.poll(50, TimeUnit.MILLISECONDS);
            if (z != null && !befehl(z)) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            system();
            zeigen();
        }
        if (dienst != null) dienst.destroy();
    }

    /** Eine App auf dem Gerät, mit einer Aktivität der Kategorie. */
    private void installieren(String paket, String name, String kategorie) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = paket;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = paket;
        p.applicationInfo.nonLocalizedLabel = name;
        pm.installPackage(p);
        Hilfen.aktivitaet(paket, "Start", kategorie);
    }

    private Activity oben() {
        return stapel.isEmpty() ? null : stapel.get(stapel.size() - 1).get();
    }

    /** Der sichtbare Dialog, sonst null. */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Was gerade zu sehen ist: der Dialog, sonst die oberste Aktivität. */
    private View wurzel() {
        Dialog d = dialog();
        Activity a = oben();
        return d != null ? d.getWindow().getDecorView() : a != null ? a.getWindow().getDecorView() : null;
    }

    private boolean befehl(String z) {
        Activity a = oben();
        Dialog d = dialog();
        View wurzel = wurzel();
        if (z.equals("ende")) return false;
        if (z.equals("zurueck")) {
            if (d != null) d.onBackPressed();
            else if (a != null) a.onBackPressed();
        } else if (z.equals("home")) {
            boolean genommen = steuerung != null
                    && steuerung.get().onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME))
                    && steuerung.get().onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
            if (!genommen) log("Home: die System-Startseite");
        } else if (z.equals("freigeben")) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
            log("WRITE_SECURE_SETTINGS vom PC erteilt");
        } else if (z.startsWith("klick ") && wurzel != null) {
            View v = finden(wurzel, z.substring(6), false);
            if (v != null) v.performClick(); else System.out.println("nicht gefunden: " + z.substring(6));
        } else if (z.startsWith("tippe ") && wurzel != null) {
            View v = finden(wurzel, null, true);
            if (v != null) ((EditText) v).setText(z.substring(6));
        } else if (!z.isEmpty()) {
            System.out.println("Fernbedienung: klick TEXT | tippe TEXT | zurueck | home | freigeben | ende");
        }
        return true;
    }

    /** Die erste sichtbare klickbare Ansicht mit dem Text, oder das erste Eingabefeld. */
    private static View finden(View v, String text, boolean feld) {
        if (!v.isShown()) return null;
        if (feld && v instanceof EditText) return v;
        if (!feld && v instanceof TextView && v.isClickable()
                && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = finden(g.getChildAt(i), text, feld);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Was das System tut: Dienste, Aktivitäten, Erlaubnisse, die Bedienungshilfe. */
    private void system() {
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (dienst != null && Dienst.class.getName().equals(i.getComponent().getClassName())) {
                dienst.destroy();
                dienst = null;
                log("Dienst beendet");
            }
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (dienst == null && Dienst.class.getName().equals(i.getComponent().getClassName())) {
                dienst = Robolectric.buildService(Dienst.class, i).create().startCommand(0, 1);
                log("Dienst gestartet");
            }
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName k = i.getComponent();
            Activity a = oben();
            if (k != null && k.getClassName().equals(Anfrage.class.getName())) {
                if (a != null) stapel.get(stapel.size() - 1).pause();
                stapel.add(Robolectric.buildActivity(Anfrage.class, i).setup());
            } else if (k != null && k.getClassName().contains("MediaProjection") && a != null) {
                log("Bildschirmaufnahme: OK");
                shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent());
            } else {
                log("startet " + (k != null ? k.getPackageName() : i.getAction()));
            }
        }
        Activity a = oben();
        if (a != null && a.isFinishing()) {
            stapel.remove(stapel.size() - 1).pause().stop().destroy();
            if (!stapel.isEmpty()) stapel.get(stapel.size() - 1).resume();
        } else if (a != null) {
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            if (r != null && r != beantwortet) {
                beantwortet = r;
                shadowOf(app).grantPermissions(r.requestedPermissions);
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                        new int[r.requestedPermissions.length]);
                log("Erlaubnis erteilt");
            }
        }
        String aktiv = Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (steuerung == null && aktiv != null
                && aktiv.contains(new ComponentName(app, Steuerung.class).flattenToString())) {
            steuerung = Robolectric.buildService(Steuerung.class).create();
            steuerung.get().onServiceConnected();
            log("Bedienungshilfe \"GLX Remote Steuerung\" verbunden");
        }
        if (steuerung != null) {
            ShadowAccessibilityService s = shadowOf(steuerung.get());
            List<ShadowAccessibilityService.GestureDispatch> g = s.getGesturesDispatched();
            for (; gesten < g.size(); gesten++) {
                GestureDescription.StrokeDescription st = g.get(gesten).description().getStroke(0);
                float[] p = st.getPath().approximate(1f);
                log(String.format("Geste von (%.0f, %.0f) nach (%.0f, %.0f), %d ms", p[1], p[2],
                        p[p.length - 2], p[p.length - 1], st.getDuration()));
            }
            List<Integer> ga = s.getGlobalActionsPerformed();
            for (; aktionen < ga.size(); aktionen++) {
                int n = ga.get(aktionen);
                log("globale Aktion " + (n >= 16 && n <= 20
                        ? new String[]{"DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "DPAD_CENTER"}[n - 16]
                        : n <= 3 ? new String[]{"", "BACK", "HOME", "RECENTS"}[n] : String.valueOf(n)));
            }
        }
    }

    /** Den Bildschirm ausgeben und als PNG schreiben, wenn er sich geändert hat. */
    private void zeigen() throws Exception {
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            log("Hinweis: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            String text = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!text.equals(gemeldet.put(n.getId(), text))) log("Benachrichtigung " + n.getId() + ": " + text);
        }
        Dialog d = dialog();
        View wurzel = wurzel();
        if (wurzel == null || wurzel.getWidth() == 0) return;
        StringBuilder sb = new StringBuilder("  (Design " + Oberflaeche.design + ")\n");
        texte(wurzel, sb);
        if (sb.toString().equals(gezeigt)) return;
        // Ein rollbarer Inhalt wird ganz gezeichnet, nicht nur der sichtbare Teil
        View inhalt = wurzel.findViewById(android.R.id.content);
        View bild = wurzel;
        if (d == null) {
            View erstes = ((ViewGroup) inhalt).getChildAt(0);
            if (erstes instanceof ScrollView) bild = ((ScrollView) erstes).getChildAt(0);
        }
        if (bild.getWidth() == 0 || bild.getHeight() == 0) return;
        gezeigt = sb.toString();
        Bitmap b = Bitmap.createBitmap(bild.getWidth(), bild.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Oberflaeche.HG);
        bild.draw(c);
        File datei = new File(String.format("target/wirt/bildschirm%03d.png", ++bilder));
        datei.getParentFile().mkdirs();
        try (FileOutputStream aus = new FileOutputStream(datei)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, aus);
        }
        System.out.println("==== " + (d != null ? "Dialog" : oben().getClass().getSimpleName())
                + " (" + datei + ")\n" + gezeigt);
    }

    private static void texte(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            sb.append("  <").append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append(">\n");
        } else if (v instanceof CompoundButton) {
            sb.append("  [").append(((CompoundButton) v).isChecked() ? "an" : "aus").append("] ")
                    .append(((TextView) v).getText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(v.isClickable() ? "  [" : "  ").append(((TextView) v).getText())
                    .append(v.isClickable() ? "]\n" : "\n");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texte(g.getChildAt(i), sb);
        }
    }
}
