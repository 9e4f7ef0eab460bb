/*
 * Netz's rules that the sessions rest on: both sides derive the same keys, a tampered or
 * out-of-order encrypted frame reads as null, an over-long length is refused.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

public class NetzTest {

    private Netz.Verbindung sender, empfaenger;
    private InputStream draht;
    private OutputStream zumEmpfaenger;

    /** Zwei Socket-Paare: sender -> draht, zumEmpfaenger -> empfaenger. */
    private static Socket[] paar() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket a = new Socket(InetAddress.getLoopbackAddress(), s.getLocalPort());
            return new Socket[]{a, s.accept()};
        }
    }

    @Before
    public void verbinden() throws Exception {
        Socket[] eins = paar(), zwei = paar();
        sender = new Netz.Verbindung(eins[0], false, "a");
        draht = eins[1].getInputStream();
        zumEmpfaenger = zwei[0].getOutputStream();
        empfaenger = new Netz.Verbindung(zwei[1], false, "b");
        Netz.Schluesseltausch geraet = new Netz.Schluesseltausch(), helfer = new Netz.Schluesseltausch();
        byte[] vk = Netz.sha256(Netz.utf8("abc234"));
        byte[][] k = geraet.ableiten(helfer.oeffentlich, vk, Netz.utf8("n1"), Netz.utf8("n2"));
        byte[][] h = helfer.ableiten(geraet.oeffentlich, vk, Netz.utf8("n1"), Netz.utf8("n2"));
        assertArrayEquals(k[0], h[0]);
        assertArrayEquals(k[1], h[1]);
        sender.verschluesseln(k[0], k[1]);
        empfaenger.verschluesseln(h[1], h[0]);
    }

    private byte[] rahmen() throws Exception {
        byte[] kopf = new byte[4];
        Fernzugang.voll(draht, kopf);
        byte[] rest = new byte[Netz.leseInt(kopf, 0)];
        Fernzugang.voll(draht, rest);
        return Netz.verbinden(kopf, rest);
    }

    @Test
    public void verschluesselterRahmenKommtAn() throws Exception {
        sender.senden(Netz.CHAT, "hallo");
        zumEmpfaenger.write(rahmen());
        byte[] f = empfaenger.lesen();
        assertEquals(Netz.CHAT, f[0]);
        assertEquals("hallo", new String(f, 1, f.length - 1, "UTF-8"));
    }

    @Test
    public void veraenderterRahmenIstNull() throws Exception {
        sender.senden(Netz.CHAT, "hallo");
        byte[] r = rahmen();
        r[6] ^= 1;
        zumEmpfaenger.write(r);
        assertNull(empfaenger.lesen());
    }

    @Test
    public void vertauschteRahmenSindNull() throws Exception {
        sender.senden(Netz.CHAT, "eins");
        sender.senden(Netz.CHAT, "zwei");
        byte[] eins = rahmen();
        zumEmpfaenger.write(rahmen());
        zumEmpfaenger.write(eins);
        assertNull(empfaenger.lesen());
    }

    @Test
    public void ueberlangeLaengeWirdAbgelehnt() throws Exception {
        Socket[] p = paar();
        Netz.Verbindung klar = new Netz.Verbindung(p[1], false, "c");
        byte[] kopf = new byte[5];
        kopf[0] = (byte) Netz.CHAT;
        Netz.schreibeInt(kopf, 1, (64 << 20) + 1);
        p[0].getOutputStream().write(kopf);
        assertNull(klar.lesen());
    }
}
