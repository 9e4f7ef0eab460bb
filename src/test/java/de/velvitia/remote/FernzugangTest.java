/*
 * Fernzugang against the relay stand-in: registration, calls, a held id, online, re-registration,
 * the off switch, the TLS host-name check, a failed handshake and a quick stop and start.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FernzugangTest {

    private Vermittler vermittler;
    private String adresse;
    /**
     * States come from Fernzugang's own threads; the queue hands them to the test in order.
     */
    private final LinkedBlockingQueue<String> zustaende = new LinkedBlockingQueue<String>();
    private final LinkedBlockingQueue<Socket> anrufe = new LinkedBlockingQueue<Socket>();

    @Before
    public void starten() throws Exception {
        vermittler = new Vermittler("127.0.0.1", 0);
        adresse = "localhost:" + vermittler.port();
    }

    @After
    public void stoppen() throws Exception {
        vermittler.close();
    }

    private Fernzugang zugang(String id, String geheim) {
        Fernzugang f = new Fernzugang(adresse, id, geheim, "Test", "1", new Fernzugang.Eingehend() {
            public void verbindung(Socket s) { anrufe.add(s); }
        }, new Fernzugang.Melder() {
            public void zustand(String z) { zustaende.add(z); }
        });
        f.starten();
        return f;
    }

    /** Ein TCP-Dienst ohne TLS: legt jede Verbindung in die Schlange, auf Wunsch gleich geschlossen. */
    private static LinkedBlockingQueue<Socket> ohneTls(final ServerSocket server,
                                                      final boolean schliessen) {
        final LinkedBlockingQueue<Socket> angenommen = new LinkedBlockingQueue<Socket>();
        // The loop ends when closing the server makes accept throw; the thread is a daemon, so a
        // leftover thread cannot keep the JVM alive.
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                while (true) {
                    Socket s = server.accept();
                    // Closing at once makes each attempt fail immediately, so each queued socket
                    // counts as one connection attempt.
                    if (schliessen) s.close();
                    angenommen.add(s);
                }
            } catch (Exception e) { }
        } });
        t.setDaemon(true);
        t.start();
        return angenommen;
    }

    private String naechster() throws InterruptedException {
        // Returns null after 10 seconds without a new state.
        return zustaende.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void anmeldungUndRufErreichenEingehend() throws Exception {
        Fernzugang f = zugang("123456789", "geheim");
        assertEquals("verbunden", naechster());
        Socket helfer = Helfer.rufen(adresse, "123456789");
        Socket geraet = anrufe.poll(10, TimeUnit.SECONDS);
        helfer.getOutputStream().write(new byte[]{1, 2, 3});
        byte[] gelesen = new byte[3];
        // Bytes written by the helper arrive unchanged at the socket handed to Eingehend.
        Fernzugang.voll(geraet.getInputStream(), gelesen);
        assertEquals("[1, 2, 3]", Arrays.toString(gelesen));
        f.stoppen();
    }

    @Test
    public void belegteIdMeldetIdBelegt() throws Exception {
        Fernzugang erster = zugang("111222333", "a");
        assertEquals("verbunden", naechster());
        Fernzugang zweiter = zugang("111222333", "b");
        // The same ID with another secret is reported as idBelegt while the first registrant holds
        // it.
        assertEquals("idBelegt", naechster());
        zweiter.stoppen();
        erster.stoppen();
    }

    @Test
    public void onlineNeuAnmeldenUndAbschalten() throws Exception {
        Fernzugang f = zugang("444555666", "g");
        assertEquals("verbunden", naechster());
        // online returns only those asked IDs that are currently registered; 999999999 was never
        // registered.
        assertEquals(Collections.singleton("444555666"),
                Fernzugang.online(adresse, Arrays.asList("444555666", "999999999")));
        // neuVerbinden drops the registration and, while aktiv, registers again: getrennt, then
        // verbunden.
        f.neuVerbinden();
        assertEquals("getrennt", naechster());
        assertEquals("verbunden", naechster());
        f.aktiv = false;
        f.neuVerbinden();
        assertEquals("getrennt", naechster());
        // With aktiv false, no new state follows within 6 seconds, and the ID is no longer online.
        assertNull(zustaende.poll(6, TimeUnit.SECONDS));
        assertEquals(Collections.emptySet(), Fernzugang.online(adresse, Arrays.asList("444555666")));
        f.stoppen();
    }

    @Test
    public void zertifikatOhneDenHostWirdAbgelehnt() throws Exception {
        Vermittler fremd = new Vermittler("127.0.0.2", 0);
        assertNull(Fernzugang.online("127.0.0.2:" + fremd.port(), Arrays.asList("1")));
        fremd.close();
    }

    @Test
    public void fehlgeschlagenerHandshakeSchliesstDieVerbindung() throws Exception {
        ServerSocket stumm = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        LinkedBlockingQueue<Socket> angenommen = ohneTls(stumm, false);
        // The silent server never answers the handshake, so online yields null; the loop below
        // then checks that the client closed its end.
        assertNull(Fernzugang.online("localhost:" + stumm.getLocalPort(), Arrays.asList("1")));
        Socket s = angenommen.poll(1, TimeUnit.SECONDS);
        s.setSoTimeout(2000);
        InputStream ein = s.getInputStream();
        // Erst die Begrüßung des Handshakes, dann das Ende; bliebe die Verbindung offen, liefe die
        // Zeit ab.
        while (ein.read() >= 0) { }
        stumm.close();
    }

    @Test
    public void stoppenUndGleichStartenLaesstNurEineSchleife() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        LinkedBlockingQueue<Socket> versuche = ohneTls(server, true);
        adresse = "localhost:" + server.getLocalPort();
        Fernzugang f = zugang("777888999", "g");
        assertNotNull(versuche.poll(10, TimeUnit.SECONDS));
        // Stopping and at once starting again must leave one loop, which makes exactly one
        // immediate new attempt.
        f.stoppen();
        f.starten();
        assertNotNull(versuche.poll(10, TimeUnit.SECONDS));
        // Die alte Schleife ist zu Ende: der nächste Versuch kommt erst nach der Pause.
        assertNull(versuche.poll(2, TimeUnit.SECONDS));
        f.stoppen();
        server.close();
    }
}
