/*
 * Stand-in for the relay server ("Vermittler"), which cannot be had: a small TLS server on this
 * machine that speaks what Fernzugang speaks. Each connection starts with "GLXR", then frames of a
 * 4-byte little-endian length and JSON (Fernzugang.schreiben/lesen). "da" registers an id with its
 * geheim, "ping" keeps it (answered by "pong"), "online" tells which ids are registered, "rufen"
 * asks a registered device to "annehmen" a new sitzung, and both connections are then joined byte
 * for byte. Its key and self-signed certificate (localhost, 127.0.0.1) are stubs/vermittler.p12.
 * Start: bash stubs/run Vermittler [port]
 */
package de.velvitia.remote;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vermittler-Attrappe für Läufe und Tests auf diesem Rechner. */
public final class Vermittler implements AutoCloseable {

    /** Eine Anmeldung: das Geheimnis und die Leitung, auf der Rufe ankommen. */
    private static final class Anmeldung {
        final String geheim;
        final Socket leitung;
        Anmeldung(String geheim, Socket leitung) { this.geheim = geheim; this.leitung = leitung; }
    }

    /** Ein Ruf eines Helfers, bis das Gerät annimmt. */
    private static final class Ruf {
        final String id;
        Socket geraet;
        Ruf(String id) { this.id = id; }
    }

    private final ServerSocket server;
    private final Map<String, Anmeldung> angemeldet = new ConcurrentHashMap<String, Anmeldung>();
    private final Map<String, Ruf> rufe = new ConcurrentHashMap<String, Ruf>();

    public static void main(String[] args) throws Exception {
        Vermittler v = new Vermittler("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 47820);
        System.out.println("Vermittler läuft auf localhost:" + v.port());
        Thread.currentThread().join();
    }

    /** Startet den Vermittler auf host:port (Port 0: ein freier). */
    public Vermittler(String host, int port) throws Exception {
        char[] kennwort = "vermittler".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream ein = new FileInputStream(
                System.getProperty("vermittler.schluessel", "stubs/vermittler.p12"))) {
            ks.load(ein, kennwort);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, kennwort);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        faden(new Runnable() { public void run() {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    faden(new Runnable() { public void run() { bedienen(s); } });
                } catch (Exception e) {
                    // geschlossen
                }
            }
        } });
    }

    public int port() { return server.getLocalPort(); }

    @Override
    public void close() throws Exception { server.close(); }

    private static void faden(Runnable r) {
        Thread t = new Thread(r, "Vermittler");
        t.setDaemon(true);
        t.start();
    }

    private static void log(String text) { System.out.println("[Vermittler] " + text); }

    private static void antworten(Socket s, JSONObject antwort) throws Exception {
        Fernzugang.schreiben(s.getOutputStream(), antwort);
    }

    /** Eine Verbindung: Kennung, erster Rahmen, dann je nach Art. Schließt, was nicht verbunden wird. */
    private void bedienen(Socket s) {
        boolean behalten = false;
        try {
            s.setSoTimeout(90000);
            InputStream ein = s.getInputStream();
            byte[] kennung = new byte[4];
            Fernzugang.voll(ein, kennung);
            if (!"GLXR".equals(new String(kennung, "US-ASCII"))) return;
            JSONObject m = Fernzugang.lesen(ein);
            if (m == null) return;
            String art = m.optString("t");
            if ("da".equals(art)) anmelden(s, m);
            else if ("online".equals(art)) {
                JSONArray ids = m.optJSONArray("ids"), online = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (angemeldet.containsKey(ids.optString(i))) online.put(ids.optString(i));
                }
                antworten(s, new JSONObject().put("ok", true).put("online", online));
            } else if ("rufen".equals(art)) behalten = rufen(s, m.optString("id"));
            else if ("annehmen".equals(art)) behalten = annehmen(s, m);
        } catch (Exception e) {
            // Verbindung zu Ende
        } finally {
            if (!behalten) try { s.close(); } catch (Exception ignored) { }
        }
    }

    private void anmelden(Socket s, JSONObject m) throws Exception {
        String id = m.optString("id");
        Anmeldung neu = new Anmeldung(m.optString("geheim"), s);
        Anmeldung alt;
        synchronized (angemeldet) {
            alt = angemeldet.get(id);
            if (alt != null && !alt.geheim.equals(neu.geheim)) {
                log("ID " + id + " ist belegt");
                antworten(s, new JSONObject().put("ok", false).put("grund", "id"));
                return;
            }
            angemeldet.put(id, neu);
        }
        if (alt != null) alt.leitung.close();
        antworten(s, new JSONObject().put("ok", true));
        log("angemeldet: " + id + " (" + m.optString("programm") + " " + m.optString("version") + ")");
        try {
            JSONObject x;
            while ((x = Fernzugang.lesen(s.getInputStream())) != null) {
                if ("ping".equals(x.optString("t"))) antworten(s, new JSONObject().put("t", "pong"));
            }
        } finally {
            if (angemeldet.remove(id, neu)) log("abgemeldet: " + id);
        }
    }

    /** Ein Helfer ruft ein Gerät; wartet bis zu 30 s auf dessen Annahme und verbindet dann. */
    private boolean rufen(Socket helfer, String id) throws Exception {
        Anmeldung a = angemeldet.get(id);
        if (a == null) {
            antworten(helfer, new JSONObject().put("ok", false).put("grund", "offline"));
            return false;
        }
        byte[] zufall = new byte[16];
        new SecureRandom().nextBytes(zufall);
        String sitzung = Netz.hex(zufall);
        Ruf ruf = new Ruf(id);
        rufe.put(sitzung, ruf);
        log("Ruf an " + id);
        antworten(a.leitung, new JSONObject().put("t", "ruf").put("sitzung", sitzung));
        Socket geraet;
        synchronized (ruf) {
            long ende = System.currentTimeMillis() + 30000;
            while (ruf.geraet == null && System.currentTimeMillis() < ende) ruf.wait(500);
            rufe.remove(sitzung);
            geraet = ruf.geraet;
        }
        if (geraet == null) {
            antworten(helfer, new JSONObject().put("ok", false).put("grund", "keine Antwort"));
            return false;
        }
        antworten(geraet, new JSONObject().put("ok", true));
        antworten(helfer, new JSONObject().put("ok", true));
        helfer.setSoTimeout(0);
        geraet.setSoTimeout(0);
        log("verbunden: Helfer mit " + id);
        verbinden(helfer, geraet);
        verbinden(geraet, helfer);
        return true;
    }

    /** Das Gerät nimmt einen Ruf an: Sitzung, ID und Geheimnis müssen stimmen. */
    private boolean annehmen(Socket geraet, JSONObject m) throws Exception {
        Ruf ruf = rufe.get(m.optString("sitzung"));
        Anmeldung a = ruf == null ? null : angemeldet.get(ruf.id);
        if (a == null || !ruf.id.equals(m.optString("id")) || !a.geheim.equals(m.optString("geheim"))) {
            antworten(geraet, new JSONObject().put("ok", false));
            return false;
        }
        synchronized (ruf) {
            // Ist der Ruf schon abgelaufen, gibt es nichts mehr anzunehmen
            if (rufe.get(m.optString("sitzung")) != ruf) {
                antworten(geraet, new JSONObject().put("ok", false));
                return false;
            }
            ruf.geraet = geraet;
            ruf.notifyAll();
        }
        return true;
    }

    /** Bytes von a nach b kopieren, bis eine Seite endet; dann beide schließen. */
    private static void verbinden(final Socket a, final Socket b) {
        faden(new Runnable() { public void run() {
            byte[] puffer = new byte[65536];
            try {
                InputStream ein = a.getInputStream();
                OutputStream aus = b.getOutputStream();
                int n;
                while ((n = ein.read(puffer)) > 0) {
                    aus.write(puffer, 0, n);
                    aus.flush();
                }
            } catch (Exception ignored) {
                // eine Seite ist zu
            } finally {
                try { a.close(); } catch (Exception ignored) { }
                try { b.close(); } catch (Exception ignored) { }
            }
        } });
    }
}
