/*
 * Stand-in for the helper's PC program, which cannot be had: a small terminal program. It reaches
 * the device through the relay ("rufen" with the GLX-ID), directly (host and port 47810) or after
 * a search on port 47811, does the helper's side of the handshake with a name and password, then
 * prints what the device sends (ANTWORT, ZUSTAND, CHAT, TRENNEN), writes each BILD to
 * target/helfer/, and turns typed lines into MAUS, TASTE, APP, EINSTELLUNG, CHAT and TRENNEN.
 * Start: bash stubs/run Helfer NAME PASSWORT (--id ID [host:port] | --direkt HOST | --suchen HOST)
 */
package de.velvitia.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

/** Die Seite des Helfers: Verbindung aufbauen, anmelden, Befehle senden. */
public final class Helfer {

    /** Die Verbindung zum Gerät, nach der Zusage verschlüsselt. */
    final Netz.Verbindung verbindung;
    /** Das HALLO des Geräts. */
    final JSONObject geraet;
    /** Der Grund der Absage ("aus", "belegt", "passwort", "abgelehnt"), null bei Zusage. */
    final String grund;

    private Helfer(Netz.Verbindung verbindung, JSONObject geraet, String grund) {
        this.verbindung = verbindung;
        this.geraet = geraet;
        this.grund = grund;
    }

    /** Über den Vermittler rufen; die zurückgegebene Leitung führt zum Gerät. */
    static Socket rufen(String vermittler, String id) throws Exception {
        Socket s = Fernzugang.oeffnen(vermittler);
        Fernzugang.schreiben(s.getOutputStream(), new JSONObject().put("t", "rufen").put("id", id));
        JSONObject a = Fernzugang.lesen(s.getInputStream());
        if (a == null || !a.optBoolean("ok")) {
            s.close();
            throw new IOException("Vermittler: " + (a == null ? "keine Antwort" : a.optString("grund")));
        }
        return s;
    }

    /** Die Daten des nächsten Rahmens, der vom Typ typ sein muss. */
    private static byte[] erwarten(Netz.Verbindung v, int typ) throws IOException {
        byte[] f = v.lesen();
        if (f == null || f[0] != typ) throw new IOException("Verbindung abgebrochen");
        return Arrays.copyOfRange(f, 1, f.length);
    }

    /** HALLO, Schlüsseltausch, Nachweis des Passworts; wartet auf die Antwort des Geräts. */
    static Helfer anmelden(Socket s, boolean ueberServer, String name, String passwort) throws Exception {
        Netz.Verbindung v = new Netz.Verbindung(s, ueberServer, "Gerät");
        byte[] zufall = new byte[16];
        new SecureRandom().nextBytes(zufall);
        String nonce = Netz.hex(zufall);
        v.senden(Netz.HALLO, new JSONObject().put("name", name).put("nonce", nonce).toString());
        JSONObject geraet = new JSONObject(Netz.text(erwarten(v, Netz.HALLO)));
        Netz.Schluesseltausch tausch = new Netz.Schluesseltausch();
        v.senden(Netz.SCHLUESSEL, tausch.oeffentlich);
        byte[] schluessel = erwarten(v, Netz.SCHLUESSEL);
        byte[] vk = Netz.sha256(Netz.utf8(passwort));
        byte[] geraetNonce = Netz.utf8(geraet.getString("nonce"));
        v.senden(Netz.ANMELDUNG, Netz.nachweis(name, vk, schluessel, geraetNonce));
        JSONObject antwort = new JSONObject(Netz.text(erwarten(v, Netz.ANTWORT)));
        if (!antwort.optBoolean("ok")) {
            v.schliessen();
            return new Helfer(v, geraet, antwort.optString("grund"));
        }
        byte[][] k = tausch.ableiten(schluessel, vk, geraetNonce, Netz.utf8(nonce));
        v.verschluesseln(k[1], k[0]);
        return new Helfer(v, geraet, null);
    }

    /** Sucht per Datagramm auf Netz.SUCH_PORT; die Antwort des Geräts oder null. */
    static JSONObject suchen(String ziel) throws Exception {
        try (DatagramSocket d = new DatagramSocket()) {
            d.setSoTimeout(3000);
            byte[] frage = Netz.utf8("GLX?");
            d.send(new DatagramPacket(frage, frage.length, new InetSocketAddress(ziel, Netz.SUCH_PORT)));
            DatagramPacket antwort = new DatagramPacket(new byte[1024], 1024);
            d.receive(antwort);
            return new JSONObject(new String(antwort.getData(), 0, antwort.getLength(), "UTF-8"))
                    .put("adresse", antwort.getAddress().getHostAddress());
        }
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 4) {
            System.out.println("Helfer NAME PASSWORT (--id ID [host:port] | --direkt HOST | --suchen HOST)");
            return;
        }
        Socket s;
        boolean ueberServer = "--id".equals(a[2]);
        if (ueberServer) s = rufen(a.length > 4 ? a[4] : "localhost:47820", a[3].replace(" ", ""));
        else {
            String host = a[3];
            if ("--suchen".equals(a[2])) {
                JSONObject gefunden = suchen(a[3]);
                System.out.println("gefunden: " + gefunden);
                host = gefunden.getString("adresse");
            }
            s = new Socket(host, Netz.TCP_PORT);
        }
        System.out.println("verbunden, warte auf die Zustimmung am Gerät ...");
        Helfer h = anmelden(s, ueberServer, a[0], a[1]);
        System.out.println("Gerät: " + h.geraet);
        if (h.grund != null) {
            System.out.println("ANTWORT: abgelehnt, " + h.grund);
            return;
        }
        System.out.println("ANTWORT: ok, Sitzung läuft. Befehle: tippen X Y | wischen X Y X2 Y2 [MS] | taste NAME"
                + " | app NAME | design NAME | startseite PAKET | zoom F | chat TEXT | trennen");
        h.empfangen();
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String zeile;
        while (h.verbindung.offen && (zeile = ein.readLine()) != null) {
            try {
                if (!h.befehl(zeile.trim())) break;
            } catch (RuntimeException e) {
                System.out.println("unvollständig: " + zeile);
            }
        }
        h.verbindung.schliessen();
    }

    /** Gibt aus, was das Gerät sendet, und speichert die Bilder. */
    private void empfangen() {
        Thread t = new Thread(new Runnable() { public void run() {
            new File("target/helfer").mkdirs();
            int bilder = 0;
            byte[] f;
            while ((f = verbindung.lesen()) != null) {
                byte[] d = Arrays.copyOfRange(f, 1, f.length);
                if (f[0] == Netz.BILD) {
                    try (FileOutputStream aus = new FileOutputStream(
                            String.format("target/helfer/bild%04d.jpg", ++bilder))) {
                        aus.write(d);
                    } catch (IOException ignored) { }
                } else if (f[0] == Netz.ZUSTAND) System.out.println("ZUSTAND: " + Netz.text(d));
                else if (f[0] == Netz.CHAT) System.out.println("CHAT: " + Netz.text(d));
                else if (f[0] == Netz.TRENNEN) break;
            }
            System.out.println("TRENNEN: die Sitzung ist beendet (" + bilder + " Bilder in target/helfer)");
            verbindung.schliessen();
            System.exit(0);
        } }, "Helfer");
        t.setDaemon(true);
        t.start();
    }

    /** Eine getippte Zeile senden; false beendet. */
    private boolean befehl(String zeile) throws Exception {
        String[] w = zeile.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] z = rest.split("\\s+");
        switch (w[0]) {
            case "tippen":
                verbindung.senden(Netz.MAUS, new JSONObject().put("x", Float.parseFloat(z[0]))
                        .put("y", Float.parseFloat(z[1])).toString());
                break;
            case "wischen":
                verbindung.senden(Netz.MAUS, new JSONObject().put("x", Float.parseFloat(z[0]))
                        .put("y", Float.parseFloat(z[1])).put("x2", Float.parseFloat(z[2]))
                        .put("y2", Float.parseFloat(z[3]))
                        .put("dauer", z.length > 4 ? Long.parseLong(z[4]) : 300).toString());
                break;
            case "taste": verbindung.senden(Netz.TASTE, rest); break;
            case "app": verbindung.senden(Netz.APP, rest); break;
            case "design":
            case "startseite":
                verbindung.senden(Netz.EINSTELLUNG, new JSONObject().put(w[0], rest).toString());
                break;
            case "zoom":
                verbindung.senden(Netz.EINSTELLUNG, new JSONObject().put("zoom", Double.parseDouble(rest)).toString());
                break;
            case "chat": verbindung.senden(Netz.CHAT, rest); break;
            case "trennen":
                verbindung.senden(Netz.TRENNEN, new byte[0]);
                return false;
            default: System.out.println("unbekannt: " + zeile);
        }
        return true;
    }
}
