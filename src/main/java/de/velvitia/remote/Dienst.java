/*
 * The foreground service that keeps the device reachable: it registers at the relay through
 * Fernzugang, listens on Netz.TCP_PORT in the home network and answers searches on
 * Netz.SUCH_PORT. Every connection, from either way, runs one session on its own thread: HALLO
 * and key exchange, the helper's password proof, the person's answer in Anfrage, then the
 * encrypted session with screen frames, taps, keys, apps, settings and chat until one side
 * disconnects. Haupt reads its state and is told of changes through beobachter.
 */
package de.velvitia.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Der Hintergrund-Dienst: Anmeldung beim Vermittler, Heimnetz, Anfragen und die
 * Sitzung mit dem Helfer.
 */
public final class Dienst extends Service {

    /** Der laufende Dienst, null wenn er nicht läuft. */
    static volatile Dienst instanz;
    /** Wird bei jeder Änderung auf dem Haupt-Faden ausgeführt (Haupt, solange sichtbar). */
    static volatile Runnable beobachter;

    /** Der Name des Helfers, solange Anfrage auf eine Antwort wartet. */
    volatile String anfrageName;
    /** Ob die Anmeldung beim Vermittler besteht. */
    volatile boolean verbunden;
    /** Der Name des Helfers der laufenden Sitzung, sonst null. */
    volatile String partner;
    /** Die Chat-Zeilen der laufenden Sitzung. */
    final List<String> chat = new ArrayList<String>();

    Daten daten;
    Fernzugang fernzugang;
    private final Handler haupt = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private ServerSocket heimnetz;
    private DatagramSocket suche;
    /** Eine Anfrage oder Sitzung belegt den Dienst. */
    private boolean belegt;
    private Netz.Verbindung sitzung;
    private MediaProjection projektion;
    /** Die Antwort aus Anfrage: {erlaubt, ergebnis, daten}. */
    private Object[] antwort;

    /** Den Dienst im Vordergrund starten. */
    static void starten(Context c) {
        Intent i = new Intent(c, Dienst.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    /** Haupt (oder wer beobachtet) auf dem Haupt-Faden neu anzeigen lassen. */
    static void geaendert() {
        Runnable b = beobachter;
        if (b != null) new Handler(Looper.getMainLooper()).post(b);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanz = this;
        daten = new Daten(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("dienst", App.PROGRAMM,
                    NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel("anfrage", Texte.t("Anfrage"),
                    NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(new NotificationChannel("chat", Texte.t("Chat"),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        vordergrund(false);
        fernzugang = new Fernzugang(daten.server(), daten.glxId(), daten.geheimnis(),
                App.PROGRAMM, App.VERSION, new Fernzugang.Eingehend() {
                    public void verbindung(Socket sock) { sitzung(sock, true); }
                }, new Fernzugang.Melder() {
                    public void zustand(String zustand) { melden(zustand); }
                });
        fernzugang.aktiv = daten.erlauben();
        fernzugang.starten();
        try {
            heimnetz = new ServerSocket();
            heimnetz.setReuseAddress(true);
            heimnetz.bind(new InetSocketAddress(Netz.TCP_PORT));
            faden("GLX Heimnetz", new Runnable() { public void run() { annehmen(); } });
        } catch (Exception e) {
            heimnetz = null;
        }
        try {
            suche = new DatagramSocket(null);
            suche.setReuseAddress(true);
            suche.bind(new InetSocketAddress(Netz.SUCH_PORT));
            faden("GLX Suche", new Runnable() { public void run() { antworten(); } });
        } catch (Exception e) {
            suche = null;
        }
        Steuerung.selbstEinschalten(this);
        geaendert();
    }

    @Override
    public int onStartCommand(Intent absicht, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent absicht) {
        return null;
    }

    @Override
    public void onDestroy() {
        instanz = null;
        fernzugang.stoppen();
        try { if (heimnetz != null) heimnetz.close(); } catch (Exception ignored) { }
        if (suche != null) suche.close();
        Netz.Verbindung v = sitzung;
        if (v != null) v.schliessen();
        anfrageAntwort(false, 0, null);
        sender.shutdown();
        geaendert();
        super.onDestroy();
    }

    private static void faden(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Meldungen des Fernzugangs. */
    private void melden(String zustand) {
        if ("verbunden".equals(zustand)) verbunden = true;
        else if ("getrennt".equals(zustand)) verbunden = false;
        else if ("idBelegt".equals(zustand)) {
            daten.idWeiter();
            fernzugang.id = daten.glxId();
        }
        geaendert();
    }

    /** Fernzugriff erlauben oder abschalten; abgeschaltet endet die Anmeldung. */
    void erlauben(boolean an) {
        daten.erlauben(an);
        fernzugang.aktiv = an;
        if (!an) fernzugang.neuVerbinden();
        geaendert();
    }

    // ---- Heimnetz ----

    private void annehmen() {
        ServerSocket server = heimnetz;
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                faden("GLX Sitzung", new Runnable() { public void run() { sitzung(s, false); } });
            } catch (Exception e) {
                // geschlossen: die Schleife endet
            }
        }
    }

    /** Beantwortet jede Suche mit ID, Typ und Port. */
    private void antworten() {
        DatagramSocket d = suche;
        byte[] puffer = new byte[1024];
        while (!d.isClosed()) {
            try {
                DatagramPacket frage = new DatagramPacket(puffer, puffer.length);
                d.receive(frage);
                byte[] a = Netz.utf8(new JSONObject().put("id", daten.glxId())
                        .put("typ", App.TYP).put("name", App.PROGRAMM)
                        .put("port", Netz.TCP_PORT).toString());
                d.send(new DatagramPacket(a, a.length, frage.getSocketAddress()));
            } catch (Exception e) {
                // geschlossen oder fehlerhaft: weiter, solange offen
            }
        }
    }

    // ---- Anfrage ----

    /** Die Antwort der Person aus Anfrage. */
    void anfrageAntwort(boolean erlaubt, int ergebnis, Intent daten) {
        synchronized (this) {
            antwort = new Object[]{erlaubt, ergebnis, daten};
            notifyAll();
        }
    }

    private synchronized boolean belegen() {
        if (belegt) return false;
        belegt = true;
        antwort = null;
        return true;
    }

    private synchronized void freigeben() {
        belegt = false;
    }

    /** Zeigt Anfrage und wartet auf die Antwort; null, wenn keine kam. */
    private Object[] fragen(String name) throws InterruptedException {
        anfrageName = name;
        haupt.post(new Runnable() { public void run() {
            Intent a = new Intent(Dienst.this, Anfrage.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification n = bauer("anfrage").setSmallIcon(R.drawable.symbol)
                    .setContentTitle(anfrageName).setContentText(Texte.t("möchte sich verbinden"))
                    .setFullScreenIntent(PendingIntent.getActivity(Dienst.this, 1, a,
                            PendingIntent.FLAG_IMMUTABLE), true).build();
            getSystemService(NotificationManager.class).notify(2, n);
            try { startActivity(a); } catch (Exception ignored) { }
        } });
        long ende = System.currentTimeMillis() + 90000;
        synchronized (this) {
            while (antwort == null && System.currentTimeMillis() < ende) wait(1000);
        }
        anfrageName = null;
        getSystemService(NotificationManager.class).cancel(2);
        return antwort;
    }

    // ---- Sitzung ----

    private static byte[] nutzlast(byte[] rahmen) {
        return Arrays.copyOfRange(rahmen, 1, rahmen.length);
    }

    private static String neueNonce() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return Netz.hex(b);
    }

    /** Eine Verbindung eines Helfers: Anmeldung, Anfrage, dann die Sitzung. */
    void sitzung(Socket sock, boolean ueberServer) {
        Netz.Verbindung v = null;
        boolean eigene = false;
        try {
            v = new Netz.Verbindung(sock, ueberServer, String.valueOf(sock.getInetAddress()));
            byte[] f = v.lesen();
            if (f == null || f[0] != Netz.HALLO) return;
            JSONObject hallo = new JSONObject(Netz.text(nutzlast(f)));
            String name = hallo.optString("name");
            byte[] helferNonce = Netz.utf8(hallo.optString("nonce"));
            String nonceText = neueNonce();
            byte[] nonce = Netz.utf8(nonceText);
            v.senden(Netz.HALLO, new JSONObject().put("id", daten.glxId()).put("typ", App.TYP)
                    .put("programm", App.PROGRAMM).put("version", App.VERSION)
                    .put("nonce", nonceText).toString());
            Netz.Schluesseltausch tausch = new Netz.Schluesseltausch();
            v.senden(Netz.SCHLUESSEL, tausch.oeffentlich);
            f = v.lesen();
            if (f == null || f[0] != Netz.SCHLUESSEL) return;
            byte[] helferSchluessel = nutzlast(f);
            f = v.lesen();
            if (f == null || f[0] != Netz.ANMELDUNG) return;
            byte[] vk = Netz.sha256(Netz.utf8(daten.passwort()));
            String grund = null;
            if (!daten.erlauben()) grund = "aus";
            else if (!belegen()) grund = "belegt";
            else {
                eigene = true;
                if (!MessageDigest.isEqual(nutzlast(f),
                        Netz.nachweis(name, vk, tausch.oeffentlich, nonce))) grund = "passwort";
            }
            Object[] a = grund == null ? fragen(name) : null;
            if (grund == null && (a == null || !(Boolean) a[0])) grund = "abgelehnt";
            if (grund != null) {
                // Erst wieder frei, dann die Absage: ein neuer Versuch trifft keinen belegten Dienst
                if (eigene) beenden();
                eigene = false;
                v.senden(Netz.ANTWORT, new JSONObject().put("ok", false).put("grund", grund).toString());
                return;
            }
            vordergrund(true);
            try {
                projektion = getSystemService(MediaProjectionManager.class)
                        .getMediaProjection((Integer) a[1], (Intent) a[2]);
            } catch (Exception e) {
                projektion = null;
            }
            v.senden(Netz.ANTWORT, new JSONObject().put("ok", true).toString());
            byte[][] k = tausch.ableiten(helferSchluessel, vk, nonce, helferNonce);
            v.verschluesseln(k[0], k[1]);
            laufen(v, name);
        } catch (Exception e) {
            // Abbruch: die Verbindung wird geschlossen
        } finally {
            if (v != null) v.schliessen();
            else try { sock.close(); } catch (Exception ignored) { }
            if (eigene) beenden();
        }
    }

    private void laufen(final Netz.Verbindung v, String name) {
        synchronized (chat) { chat.clear(); }
        partner = name;
        sitzung = v;
        geaendert();
        zustand();
        if (projektion != null) bilder(v, projektion);
        byte[] f;
        while ((f = v.lesen()) != null && f[0] != Netz.TRENNEN) {
            final int typ = f[0] & 0xFF;
            final byte[] d = nutzlast(f);
            haupt.post(new Runnable() { public void run() { ausfuehren(typ, d); } });
        }
    }

    /** Eine Nachricht des Helfers ausführen (auf dem Haupt-Faden). */
    private void ausfuehren(int typ, byte[] d) {
        try {
            Steuerung s = Steuerung.instanz;
            if (typ == Netz.MAUS && s != null) {
                JSONObject m = new JSONObject(Netz.text(d));
                float x = (float) m.getDouble("x"), y = (float) m.getDouble("y");
                s.maus(x, y, (float) m.optDouble("x2", x), (float) m.optDouble("y2", y),
                        m.optLong("dauer", 50));
            } else if (typ == Netz.TASTE && s != null) {
                s.taste(Netz.text(d));
            } else if (typ == Netz.APP) {
                Startseite.app(this, Netz.text(d));
            } else if (typ == Netz.EINSTELLUNG) {
                JSONObject e = new JSONObject(Netz.text(d));
                if (e.has("design")) {
                    daten.design(e.getString("design"));
                    Oberflaeche.setzen(daten.design());
                }
                if (e.has("startseite")) daten.startseite(e.getString("startseite"));
                if (e.has("zoom")) Oberflaeche.zoom = (float) e.getDouble("zoom");
                zustand();
                geaendert();
            } else if (typ == Netz.CHAT) {
                String text = Netz.text(d);
                String von = partner;
                synchronized (chat) { chat.add("← " + von + ": " + text); }
                getSystemService(NotificationManager.class).notify(3, bauer("chat")
                        .setSmallIcon(R.drawable.symbol).setAutoCancel(true)
                        .setContentTitle(Texte.t("Nachricht von") + " " + von)
                        .setContentText(text).setContentIntent(zuHaupt()).build());
                geaendert();
            }
        } catch (Exception e) {
            // fehlerhafte Nachricht: übergehen
        }
    }

    /** Den Zustand an den Helfer senden, wenn eine Sitzung läuft. */
    void zustand() {
        Netz.Verbindung v = sitzung;
        if (v == null) return;
        try {
            JSONArray liste = new JSONArray();
            for (String[] e : Startseite.liste(this)) liste.put(new JSONArray(Arrays.asList(e)));
            schicken(v, Netz.ZUSTAND, new JSONObject().put("steuerung", Steuerung.an())
                    .put("design", daten.design()).put("startseite", daten.startseite())
                    .put("zoom", (double) Oberflaeche.zoom).put("startseiten", liste).toString());
        } catch (Exception ignored) { }
    }

    /** Eine Chat-Nachricht an den Helfer. */
    void chatSenden(String text) {
        Netz.Verbindung v = sitzung;
        if (v == null || text.isEmpty()) return;
        synchronized (chat) { chat.add("→ " + text); }
        schicken(v, Netz.CHAT, text);
        geaendert();
    }

    /** Die Sitzung von dieser Seite aus trennen. */
    void trennen() {
        final Netz.Verbindung v = sitzung;
        if (v == null) return;
        sender.execute(new Runnable() { public void run() {
            v.senden(Netz.TRENNEN, new byte[0]);
            v.schliessen();
        } });
    }

    /** Senden außerhalb des Haupt-Fadens, in Reihenfolge. */
    private void schicken(final Netz.Verbindung v, final int typ, final String text) {
        try {
            sender.execute(new Runnable() { public void run() { v.senden(typ, text); } });
        } catch (Exception ignored) { }
    }

    /** Ende einer Anfrage oder Sitzung: Aufnahme stoppen, wieder bereit. */
    private void beenden() {
        MediaProjection p = projektion;
        projektion = null;
        if (p != null) try { p.stop(); } catch (Exception ignored) { }
        if (sitzung != null && instanz == this) vordergrund(false);
        sitzung = null;
        partner = null;
        freigeben();
        geaendert();
    }

    // ---- Bildschirm ----

    /** Bilder der Aufnahme als JPEG an den Helfer, einige pro Sekunde. */
    private void bilder(final Netz.Verbindung v, final MediaProjection p) {
        DisplayMetrics m = new DisplayMetrics();
        getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(m);
        final int breite = m.widthPixels, hoehe = m.heightPixels;
        final ImageReader leser = ImageReader.newInstance(breite, hoehe, PixelFormat.RGBA_8888, 2);
        p.registerCallback(new MediaProjection.Callback() { }, haupt);
        final VirtualDisplay anzeige = p.createVirtualDisplay("GLX Remote", breite, hoehe,
                m.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                leser.getSurface(), null, null);
        faden("GLX Bild", new Runnable() { public void run() {
            try {
                while (v.offen) {
                    Thread.sleep(250);
                    Image bild = leser.acquireLatestImage();
                    if (bild == null) continue;
                    Image.Plane ebene = bild.getPlanes()[0];
                    Bitmap b = Bitmap.createBitmap(ebene.getRowStride() / ebene.getPixelStride(),
                            hoehe, Bitmap.Config.ARGB_8888);
                    b.copyPixelsFromBuffer(ebene.getBuffer());
                    bild.close();
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    Bitmap.createBitmap(b, 0, 0, breite, hoehe)
                            .compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
                    v.senden(Netz.BILD, jpeg.toByteArray());
                }
            } catch (Exception ignored) {
                // Aufnahme beendet
            } finally {
                anzeige.release();
                leser.close();
            }
        } });
    }

    // ---- Benachrichtigung ----

    private Notification.Builder bauer(String kanal) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, kanal) : new Notification.Builder(this);
    }

    private PendingIntent zuHaupt() {
        return PendingIntent.getActivity(this, 0, new Intent(this, Haupt.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Im Vordergrund: bereit, oder mit Aufnahme, solange eine Sitzung läuft. */
    private void vordergrund(boolean aufnahme) {
        Notification n = bauer("dienst").setSmallIcon(R.drawable.symbol).setOngoing(true)
                .setContentTitle(App.PROGRAMM).setContentIntent(zuHaupt())
                .setContentText(Texte.t(aufnahme ? "Sitzung läuft" : "GLX Remote ist bereit"))
                .build();
        int art = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        // Nach der Zustimmung, vor getMediaProjection: mit der Art Aufnahme
        if (aufnahme) art |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        try {
            if (Build.VERSION.SDK_INT >= 29 && art != 0) startForeground(1, n, art);
            else startForeground(1, n);
        } catch (Exception e) {
            // Ohne Vordergrund läuft der Dienst weiter, solange das System ihn lässt
        }
    }
}
