/*
 * Dienst's jobs as the helper sees them over the home-network port: the password proof, the
 * person's answer in Anfrage, the encrypted session with chat, control, apps and settings,
 * disconnecting from either side; and the search answer and the move to the next ID.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Drives Dienst from the helper's side over a real loopback socket while Robolectric runs the
 * Android side. Blocking helper calls go to a thread pool, and the test thread keeps turning the
 * main looper through Hilfen so Dienst can show Anfrage and reply. sitzung chains a correct
 * password, the Erlauben click and an OK result into a running session whose first frame is
 * ZUSTAND. The session tests then send frames and check notifications, chat, gestures, global
 * actions and settings; the last two tests cover the search reply and a held ID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class DienstTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService helfer = Executors.newCachedThreadPool();
    private ServiceController<Dienst> dienst;
    private Daten daten;

    @Before
    public void starten() {
        // Stored before Dienst is created, because the service takes its relay address from these
        // preferences when it is created; belegteIdNimmtDieNaechste relies on the same order with
        // a real relay.
        app.getSharedPreferences("glx-remote", 0).edit().putString("server", "localhost:1").commit();
        daten = new Daten(app);
        dienst = Robolectric.buildService(Dienst.class).create();
    }

    @After
    public void stoppen() {
        dienst.destroy();
        helfer.shutdownNow();
    }

    /**
     * Runs on the pool because the login blocks until Dienst answers; the Future yields a Helfer
     * whose grund is null on success, or else the refusal reason, such as passwort, aus, belegt or
     * abgelehnt.
     */
    private Future<Helfer> anmelden(final String passwort) {
        return helfer.submit(new Callable<Helfer>() { public Helfer call() throws Exception {
            return Helfer.anmelden(new Socket("127.0.0.1", Netz.TCP_PORT), false, "Office-PC", passwort);
        } });
    }

    /** Die Anfrage, die der Dienst zeigt. */
    private Anfrage anfrage() throws Exception {
        Intent i = Hilfen.gestartet();
        assertEquals(Anfrage.class.getName(), i.getComponent().getClassName());
        // Building Anfrage from the intent Dienst started gives it views, so finden can check the
        // name passed by anmelden.
        Anfrage a = Robolectric.buildActivity(Anfrage.class, i).setup().get();
        assertNotNull(Hilfen.finden(a.getWindow().getDecorView(), "Office-PC"));
        return a;
    }

    /** Richtiges Passwort, Erlauben, Aufnahme erlaubt: die Sitzung läuft. */
    private Helfer sitzung() throws Exception {
        Future<Helfer> f = anmelden(daten.passwort());
        Anfrage a = anfrage();
        Hilfen.klick(a.getWindow().getDecorView(), "Erlauben");
        // After Erlauben, Anfrage starts an activity for a result; answering it with RESULT_OK
        // completes the acceptance on the device side.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        Helfer h = Hilfen.abwarten(f);
        assertNull(h.grund);
        // The first frame of a session is ZUSTAND, read here so later reads start with what the
        // test itself provokes.
        assertEquals(Netz.ZUSTAND, lesen(h)[0]);
        return h;
    }

    /** Der nächste Rahmen beim Helfer, gelesen, während der Haupt-Looper läuft. */
    private byte[] lesen(final Helfer h) throws Exception {
        // The read blocks, so it runs on the pool while abwarten turns the main looper; it yields
        // null once the connection is closed.
        return Hilfen.abwarten(helfer.submit(new Callable<byte[]>() {
            public byte[] call() { return h.verbindung.lesen(); }
        }));
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private String absage(Future<Helfer> f) throws Exception {
        return Hilfen.abwarten(f).grund;
    }

    @Test
    public void falschesPasswortWirdAbgelehnt() throws Exception {
        // A wrong password is refused with passwort before any activity starts, so the person
        // never sees a request.
        assertEquals("passwort", absage(anmelden("falsch")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void absagenAusBelegtAblehnenZurueckZeitablauf() throws Exception {
        // With remote access switched off, even the right password gets aus; the switch is turned
        // back on for the rest of the test.
        daten.erlauben(false);
        assertEquals("aus", absage(anmelden(daten.passwort())));
        daten.erlauben(true);

        Future<Helfer> erster = anmelden(daten.passwort());
        Anfrage a = anfrage();
        assertEquals("belegt", absage(anmelden(daten.passwort())));
        Hilfen.klick(a.getWindow().getDecorView(), "Ablehnen");
        assertEquals("abgelehnt", absage(erster));

        Future<Helfer> zweiter = anmelden(daten.passwort());
        anfrage().onBackPressed();
        assertEquals("abgelehnt", absage(zweiter));

        Future<Helfer> dritter = anmelden(daten.passwort());
        anfrage();
        // 85 seconds on the main looper with no answer also end in abgelehnt, so the request gives
        // up within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        assertEquals("abgelehnt", absage(dritter));
    }

    @Test
    public void sitzungMitChatUndTrennenVomHelfer() throws Exception {
        final Helfer h = sitzung();
        final Dienst d = dienst.get();
        assertEquals("GLX Remote TV: Sitzung läuft", text(shadowOf(d).getLastForegroundNotification()));
        h.verbindung.senden(Netz.CHAT, "Hallo");
        // The chat frame is handled asynchronously, so this waits for the notification with id 3
        // before reading it.
        Hilfen.warten(new Callable<Boolean>() { public Boolean call() {
            return shadowOf(d.getSystemService(android.app.NotificationManager.class)).getNotification(3) != null;
        } });
        assertEquals("Nachricht von Office-PC: Hallo", text(shadowOf(
                d.getSystemService(android.app.NotificationManager.class)).getNotification(3)));
        assertEquals(Collections.singletonList("← Office-PC: Hallo"), d.chat);
        d.chatSenden("Danke");
        byte[] f = lesen(h);
        // A frame is one type byte followed by UTF-8 text; the CHAT prefix is added only when the
        // type matches.
        assertEquals("CHAT Danke", (f[0] == Netz.CHAT ? "CHAT " : "") + new String(f, 1, f.length - 1, "UTF-8"));
        h.verbindung.senden(Netz.TRENNEN, new byte[0]);
        // An empty TRENNEN frame from the helper clears partner, and the foreground notification
        // returns to the ready text.
        Hilfen.warten(new Callable<Boolean>() { public Boolean call() { return d.partner == null; } });
        assertEquals("GLX Remote TV: GLX Remote ist bereit", text(shadowOf(d).getLastForegroundNotification()));
    }

    @Test
    public void trennenVomGeraet() throws Exception {
        Helfer h = sitzung();
        dienst.get().trennen();
        // Disconnecting on the device sends TRENNEN, then the closed connection makes the next
        // read return null.
        assertEquals(Netz.TRENNEN, lesen(h)[0]);
        assertNull(lesen(h));
    }

    @Test
    public void mausTasteAppUndEinstellung() throws Exception {
        final Steuerung s = Robolectric.buildService(Steuerung.class).create().get();
        s.onServiceConnected();
        // A launcher activity in the YouTube package, so the APP frame youtube has an app to
        // start.
        Hilfen.aktivitaet("com.google.android.youtube", "Start", Intent.CATEGORY_LAUNCHER);
        Helfer h = sitzung();
        h.verbindung.senden(Netz.MAUS, "{\"x\":10,\"y\":20}");
        h.verbindung.senden(Netz.TASTE, "zurueck");
        h.verbindung.senden(Netz.APP, "youtube");
        h.verbindung.senden(Netz.EINSTELLUNG, "{\"design\":\"hell\",\"zoom\":1.5}");
        // The next frame must already carry design hell, so the state reply comes only after the
        // EINSTELLUNG frame is applied.
        byte[] f = lesen(h);
        assertEquals(Netz.ZUSTAND, f[0]);
        JSONObject z = new JSONObject(new String(f, 1, f.length - 1, "UTF-8"));
        assertEquals("hell", z.getString("design"));
        assertTrue(z.getBoolean("steuerung"));
        assertEquals("hell", Oberflaeche.design);
        assertEquals(1.5f, Oberflaeche.zoom, 0);
        // The tap at (10, 20) is one gesture, and zurueck maps to GLOBAL_ACTION_BACK as in
        // Steuerung.taste.
        assertEquals(1, shadowOf(s).getGesturesDispatched().size());
        assertEquals(Arrays.asList(Steuerung.GLOBAL_ACTION_BACK), shadowOf(s).getGlobalActionsPerformed());
        assertEquals("com.google.android.youtube", Hilfen.gestartet().getComponent().getPackageName());
        Oberflaeche.setzen("glx");
        Oberflaeche.zoom = 1f;
    }

    @Test
    public void sucheWirdBeantwortet() throws Exception {
        JSONObject a = Helfer.suchen("127.0.0.1");
        assertEquals(daten.glxId(), a.getString("id"));
        assertEquals(Netz.TCP_PORT, a.getInt("port"));
        assertEquals("tv", a.getString("typ"));
    }

    @Test
    public void belegteIdNimmtDieNaechste() throws Exception {
        dienst.destroy();
        Vermittler v = new Vermittler("127.0.0.1", 0);
        final String adresse = "localhost:" + v.port(), alt = daten.glxId();
        // A second registrant holds the box's current ID with its own secret fremd before the new
        // Dienst starts.
        Fernzugang fremd = new Fernzugang(adresse, alt, "fremd", "x", "1", null, new Fernzugang.Melder() {
            public void zustand(String z) { }
        });
        fremd.starten();
        // Waits until the relay reports that ID online, so the new Dienst is sure to find it
        // taken.
        Hilfen.warten(new Callable<Boolean>() { public Boolean call() {
            return Collections.singleton(alt).equals(Fernzugang.online(adresse, Arrays.asList(alt)));
        } });
        app.getSharedPreferences("glx-remote", 0).edit().putString("server", adresse).commit();
        dienst = Robolectric.buildService(Dienst.class).create();
        Hilfen.warten(new Callable<Boolean>() { public Boolean call() {
            String neu = daten.glxId();
            return !neu.equals(alt) && neu.equals(dienst.get().fernzugang.id)
                    && Collections.singleton(neu).equals(Fernzugang.online(adresse, Arrays.asList(neu)));
        } });
        fremd.stoppen();
        v.close();
    }
}
