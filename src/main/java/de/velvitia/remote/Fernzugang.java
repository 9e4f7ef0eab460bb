/*
 * Keeps one registration connection to the relay open on a daemon thread: it opens a TLS socket,
 * sends a "da" frame with ID and secret, and on success waits for "ruf" frames. Each call is
 * accepted over a fresh connection in its own thread and, once the relay confirms, handed to
 * Eingehend, which owns it from then on. All traffic consists of length-prefixed JSON frames
 * written by schreiben and read by lesen. The shared aktuell socket lets stoppen and neuVerbinden
 * close the connection from another thread; this breaks the blocking read, and schleife then
 * decides whether to register again after a growing pause.
 */
package de.velvitia.remote;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Der Fernzugang des Dienstes. Der Dienst meldet seine ID und ein Geheimnis
 * beim Vermittler an und wartet auf Anrufe. Ruft ein Helfer, nimmt der Dienst
 * eine neue Verbindung an und übergibt sie dem Eingehend-Teil. Bricht die
 * Verbindung ab, wird mit wachsender Pause neu versucht.
 */
final class Fernzugang {

    /** Die Vorgabe-Adresse des Vermittlers ("host:port"). */
    static final String VORGABE = "vermittler.example:47820";

    /** Meldet Zustandswechsel ("verbunden", "getrennt", "idBelegt"). */
    interface Melder {
        void zustand(String zustand);
    }

    /** Ein Helfer hat gerufen: die angenommene Verbindung an den Eingehend-Teil
      übergeben, der übernimmt ab da */
    interface Eingehend {
        void verbindung(Socket sock);
    }

    /**
     * Volatile, so a changed address or ID is used by the next connection the loop opens; a
     * running session keeps the values it already sent.
     */
    volatile String adresse;    // "host:port" des Vermittlers
    volatile String id;
    final String geheim;
    final String programm;
    final String version;
    final Eingehend eingehend;
    final Melder melder;

    /**
     * laeuft ends the loop; verbunden records that "verbunden" was reported, so "getrennt" is sent
     * only once per successful registration.
     */
    volatile boolean laeuft;
    volatile boolean verbunden;
    /** Ob sich der Dienst beim Vermittler anmelden soll. */
    volatile boolean aktiv = true;
    /**
     * Socket of the current registration, null between sessions; set by the loop thread, closed by
     * other threads through trennen.
     */
    private volatile Socket aktuell;
    private volatile Thread faden;

    Fernzugang(String adresse, String id, String geheim, String programm,
               String version, Eingehend eingehend, Melder melder) {
        this.adresse = adresse;
        this.id = id;
        this.geheim = geheim;
        this.programm = programm;
        this.version = version;
        this.eingehend = eingehend;
        this.melder = melder;
    }

    synchronized void starten() {
        // The flag under synchronized makes a repeated call do nothing while the loop is already
        // running.
        if (laeuft) return;
        laeuft = true;
        faden = new Thread(new Runnable() {
            public void run() { schleife(); }
        }, "GLX Fernzugang");
        // A daemon thread, so it does not keep the process alive.
        faden.setDaemon(true);
        faden.start();
    }

    void stoppen() {
        laeuft = false;
        // Closing the socket unblocks a pending read, and interrupt cuts a sleep in schlafen
        // short; the loop then sees laeuft as false.
        trennen();
        Thread f = faden;
        if (f != null) f.interrupt();
    }

    /** Die bestehende Anmeldung beenden; die Schleife meldet sich neu an. */
    void neuVerbinden() {
        // Only the socket is closed; laeuft stays true, so schleife treats this as a dropped
        // connection and registers again after its current pause.
        trennen();
    }

    private void trennen() {
        Socket s = aktuell;
        // Errors on close are ignored; the session's finally block clears aktuell.
        if (s != null) try { s.close(); } catch (Exception e) { }
    }

    // ---- Hauptschleife: anmelden, warten, bei Abbruch neu versuchen ----

    private void schleife() {
        // Back-off in seconds: repeated failures sleep 3, 6, 12, 24, 48, then 60 each time; a
        // session that returns without exception resets it to 3.
        int pause = 3;
        // Only the thread that starten last began goes on: after stoppen and a quick starten, the
        // old loop ends when it wakes instead of registering the same ID a second time.
        while (laeuft && faden == Thread.currentThread()) {
            if (!aktiv) {
                // Nicht anmelden, nur regelmäßig nachsehen
                schlafen(5);
                continue;
            }
            String abgewiesen = "";
            try {
                abgewiesen = sitzung();
                // Reached only when sitzung returns normally: after a refusal or after the wait
                // loop ends.
                pause = 3;
            } catch (Exception e) {
                // Verbindung abgebrochen: nach einer Pause neu versuchen
                abgewiesen = "";
            }
            if (verbunden) {
                verbunden = false;
                melder.zustand("getrennt");
            }
            // An "id" refusal retries after two seconds, outside the back-off, so the relay is
            // asked again soon with the current, possibly changed, id.
            if ("id".equals(abgewiesen)) {
                // Die ID ist schon belegt
                melder.zustand("idBelegt");
                schlafen(2);
                continue;
            }
            schlafen(pause);
            pause = Math.min(pause * 2, 60);
        }
    }

    private static void schlafen(int sec) {
        // An interrupt only ends the sleep early; the loop condition then decides what happens
        // next.
        try { Thread.sleep(sec * 1000L); } catch (InterruptedException e) { }
    }

    /** Eine Anmeldung beim Vermittler; kehrt zurück, wenn sie endet.
      Gibt den Grund zurück, wenn der Vermittler die Anmeldung abgelehnt hat
      (sonst leer). */
    private String sitzung() throws Exception {
        Socket s = oeffnen(adresse);
        // Set before any I/O, so trennen can close this socket while the thread is blocked in a
        // read.
        aktuell = s;
        try {
            OutputStream aus = s.getOutputStream();
            InputStream ein = s.getInputStream();

            schreiben(aus, new JSONObject()
                    .put("t", "da").put("id", id).put("geheim", geheim)
                    .put("programm", programm).put("version", version));
            // The registration reply must arrive within 15 seconds; a timeout throws and counts as
            // a dropped connection.
            s.setSoTimeout(15000);
            JSONObject antwort = lesen(ein);
            if (antwort == null || !antwort.optBoolean("ok")) {
                // A null reply, from a bad frame length, or ok false ends the session; only the
                // "grund" text goes back to schleife, empty when it is missing.
                return antwort == null ? "" : antwort.optString("grund", "");
            }
            verbunden = true;
            melder.zustand("verbunden");

            // Alle 30 Sekunden ein Ping; kommt 75 Sekunden nichts an,
            // gilt die Leitung als tot.
            s.setSoTimeout(75000);
            Thread ping = new Thread(new Runnable() { public void run() {
                // Lives as long as the socket: a failed write closes the socket, which ends the
                // main read with an exception, and after the session closes the socket this thread
                // stops at its next check or write.
                while (!s.isClosed()) {
                    try {
                        Thread.sleep(30000);
                        schreiben(aus, new JSONObject().put("t", "ping"));
                    } catch (Exception e) {
                        try { s.close(); } catch (Exception ig) { }
                        return;
                    }
                }
            } }, "GLX Ping");
            ping.setDaemon(true);
            ping.start();

            // Auf Anrufe warten: jeder Anruf öffnet eine eigene Verbindung
            // zum Vermittler.
            while (laeuft && aktiv && faden == Thread.currentThread()) {
                JSONObject an = lesen(ein);
                // A frame with an out-of-range length ends the wait; frames of any other type are
                // ignored.
                if (an == null) break;
                if ("ruf".equals(an.optString("t"))) {
                    final String sitzung = an.optString("sitzung");
                    // Each call gets its own thread, so a slow accept never holds up reading
                    // further frames on the registration connection.
                    new Thread(new Runnable() { public void run() {
                        annehmen(sitzung);
                    } }, "GLX Annehmen").start();
                }
            }
        } finally {
            // Closing here also ends the ping thread at its next check or write.
            try { s.close(); } catch (Exception e) { }
            aktuell = null;
        }
        // A normal end returns empty, the same as a refusal that gives no reason.
        return "";
    }

    /** Einen eingehenden Anruf entgegennehmen: mit der Sitzung zum
      Vermittler verbinden. Klappt es, gehört die Verbindung dem
      Eingehend-Teil, sonst wird sie geschlossen. */
    private void annehmen(String sitzung) {
        Socket t = null;
        try {
            t = oeffnen(adresse);
            schreiben(t.getOutputStream(), new JSONObject()
                    .put("t", "annehmen").put("sitzung", sitzung)
                    .put("id", id).put("geheim", geheim));
            // The relay must confirm the accept within 30 seconds.
            t.setSoTimeout(30000);
            JSONObject antwort = lesen(t.getInputStream());
            if (antwort != null && antwort.optBoolean("ok")) {
                // From here on, reads on the handed-over socket have no time limit unless
                // Eingehend sets one.
                t.setSoTimeout(0);
                // Ab hier gehört die Leitung dem Eingehend-Teil
                eingehend.verbindung(t);
                // Clearing t keeps finally from closing the socket that now belongs to Eingehend;
                // on a refusal or any failure, t is closed.
                t = null;
            }
        } catch (Exception e) {
            // stiller Fehlschlag: der Anruf bleibt unbeantwortet
        } finally {
            if (t != null) try { t.close(); } catch (Exception e) { }
        }
    }

    // ---- Erreichbarkeit anfragen ----

    /** Fragt den Vermittler, welche der genannten IDs gerade angemeldet sind.
      Klappt die Abfrage nicht, kommt null zurück. */
    static Set<String> online(String adresse, Collection<String> ids) {
        // try-with-resources closes the query connection on every path. Any failure, including a
        // refused reply, gives null, while an empty set means the query worked and none of the IDs
        // is online.
        try (Socket s = oeffnen(adresse)) {
            JSONArray arr = new JSONArray();
            for (String id : ids) arr.put(id);
            schreiben(s.getOutputStream(),
                    new JSONObject().put("t", "online").put("ids", arr));
            s.setSoTimeout(10000);
            JSONObject antwort = lesen(s.getInputStream());
            if (antwort == null || !antwort.optBoolean("ok")) return null;
            Set<String> hier = new HashSet<>();
            JSONArray liste = antwort.optJSONArray("online");
            if (liste != null) {
                for (int i = 0; i < liste.length(); i++) hier.add(liste.optString(i));
            }
            return hier;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Verbindung, Rahmen ----

    /** Eine TLS-Verbindung zu "host:port" öffnen (Standard-Port 47820) und
      die Kennung "GLXR" senden. */
    static Socket oeffnen(String adresse) throws IOException {
        String host = adresse;
        int port = 47820;
        int doppelpunkt = adresse.lastIndexOf(':');
        // Only a colon after the first character splits the text: for a value ending in ":443" the
        // port is 443 and the host is the text before the last colon, while a non-numeric tail
        // keeps the whole text as host with port 47820.
        if (doppelpunkt > 0) {
            try {
                port = Integer.parseInt(adresse.substring(doppelpunkt + 1));
                host = adresse.substring(0, doppelpunkt);
            } catch (NumberFormatException e) {
                // kein gültiger Port: Standard-Port, das ganze Ziel ist der Name
            }
        }
        Socket tcp = new Socket();
        try {
            // The TCP connect is limited to 10 seconds.
            tcp.connect(new InetSocketAddress(host, port), 10000);
            tcp.setTcpNoDelay(true);
            tcp.setKeepAlive(true);
            // autoClose true: closing the TLS socket also closes the underlying TCP socket.
            SSLSocket t = (SSLSocket) Tls.fabrik().createSocket(tcp, host, port, true);
            Tls.namePruefenVorbereiten(t);
            // The handshake must finish within 15 seconds.
            t.setSoTimeout(15000);
            t.startHandshake();
            Tls.namePruefenNachher(t, host);
            // Kennung vor den JSON-Rahmen
            t.getOutputStream().write("GLXR".getBytes("US-ASCII"));
            t.getOutputStream().flush();
            // The timeout is cleared again; each caller sets its own for the step it waits on.
            t.setSoTimeout(0);
            return t;
        } catch (IOException e) {
            // Fehlgeschlagen: die TCP-Verbindung schließen, sonst bliebe sie bei jedem Versuch offen
            try { tcp.close(); } catch (Exception ig) { }
            throw e;
        }
    }

    /** Einen Rahmen schreiben: 4 Byte Länge, dann die JSON-Fracht. */
    static void schreiben(OutputStream aus, JSONObject msg) throws IOException {
        byte[] fracht = Netz.utf8(msg.toString());
        // Header and payload go into one array so the frame leaves in a single write.
        byte[] rahmen = new byte[4 + fracht.length];
        // The header holds the length of the encoded payload in bytes.
        Netz.schreibeInt(rahmen, 0, fracht.length);
        System.arraycopy(fracht, 0, rahmen, 4, fracht.length);
        synchronized (aus) {                    // mehrere Fäden schreiben auf denselben Strom
            aus.write(rahmen);
            aus.flush();
        }
    }

    /** Einen vollständigen Rahmen lesen und als JSON zurückgeben; null bei
      einer Länge außerhalb von 1 bis 16384 Byte. */
    static JSONObject lesen(InputStream ein) throws Exception {
        JSONObject nachricht = null;
        byte[] kopf = new byte[4];
        voll(ein, kopf);
        int laenge = Netz.leseInt(kopf, 0);
        // A length of zero, a negative length or one above 16384 yields null without reading any
        // payload bytes.
        if (laenge > 0 && laenge <= 16 * 1024) {
            byte[] fracht = new byte[laenge];
            voll(ein, fracht);
            // Malformed JSON throws from the JSONObject constructor, and every caller here handles
            // that like a broken connection.
            nachricht = new JSONObject(Netz.text(fracht));
        }
        return nachricht;
    }

    /** Genau so viele Bytes lesen, wie der Puffer fasst; bei Verbindungsende
      wird eine EOFException geworfen. */
    static void voll(InputStream ein, byte[] dest) throws IOException {
        // gelesen holds the number of bytes read so far; the loop runs until it equals dest.length,
        // because one read may return fewer bytes than asked.
        int gelesen = 0;
        while (gelesen < dest.length) {
            int n = ein.read(dest, gelesen, dest.length - gelesen);
            // -1 before the buffer is full means the peer closed the stream; the EOFException goes
            // up to the caller.
            if (n < 0) throw new EOFException();
            gelesen += n;
        }
    }
}
