/*
 * Frames the byte messages of one TCP connection for glx-remote, optionally encrypts them, and
 * supplies the cryptographic helpers used to set that up. A Schluesseltausch creates a fresh P-256
 * key pair. Its ableiten turns the peer's public key, the vk bytes and both nonces into two
 * 32-byte keys, one per direction, via ECDH, SHA-256 and hkdf. Those keys go into
 * Verbindung.verschluesseln. From then on senden and lesen switch from plain [typ][length][data]
 * frames to AES-GCM frames, each direction counting its own frames. nachweis and hmac produce
 * name-keyed proofs over the same values.
 */
package de.velvitia.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Wire-Protokoll von glx-remote.
 *
 *  Transport: ein TCP-Strom, im Klartext jede Nachricht {@code [typ:u8][laenge:u32 LE][daten]}.
 *  Nach {@link Verbindung#verschluesseln} AES-256-GCM mit Laufnummern-IV
 *  (16 Byte Tag, als ein Blob im Frame): {@code [laenge:u32 LE][verschluesselt(typ + daten)]}.
 */
final class Netz {
    static final int TCP_PORT  = 47810;
    static final int SUCH_PORT = 47811;

    // ---- Nachrichten-Typen ----
    static final int HALLO = 1, ANMELDUNG = 2, ANTWORT = 3;
    /**
     * Types are written as a single byte, so every value must stay within 0 to 255.
     */
    static final int BILD = 10, MAUS = 20, TASTE = 21, EINSTELLUNG = 22,
            FENSTER = 23, ZUSTAND = 24, SCHLUESSEL = 25, APP = 71, CHAT = 30,
            ORDNER = 50, ORDNER_ANTWORT = 51, DATEI_HOLEN = 55, TON_STATUS = 61,
            TRENNEN = 40;

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    /** HMAC-SHA256 über alle Teile; ein leerer Schlüssel wird durch ein Null-Byte ersetzt. */
    static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        // SecretKeySpec rejects an empty key array, so an empty key becomes a one-byte zero key
        // instead of throwing.
        m.init(new SecretKeySpec(key.length > 0 ? key : new byte[1], "HmacSHA256"));
        for (byte[] p : parts) m.update(p);
        return m.doFinal();
    }

    /** HMAC-SHA256 über den Verbindungsschlüssel (und ggf. die Nonces), mit dem
     *  normalisierten Namen (getrimmt, klein) als Schlüssel. */
    static byte[] nachweis(String computer, byte[] vk, byte[] die, byte[] dieNonce)
            throws GeneralSecurityException {
        // Trimming and lower-casing with Locale.ROOT gives " Office-PC" and "office-pc" the same
        // key on both ends, whatever the device language.
        byte[] msg = utf8(computer.trim().toLowerCase(Locale.ROOT));
        // With die null only vk is authenticated and dieNonce is ignored. Otherwise the arrays are
        // fed in order without separators, so both sides must use the same order.
        return die == null ? hmac(msg, vk) : hmac(msg, vk, die, dieNonce);
    }

    /**
     * Concatenates in argument order with no length prefixes, e.g. {1,2} and {3} give {1,2,3}; a
     * null element throws.
     */
    static byte[] verbinden(byte[]... parts) {
        int n = 0; for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n]; int p = 0;
        for (byte[] a : parts) { System.arraycopy(a, 0, all, p, a.length); p += a.length; }
        return all;
    }

    static byte[] sha256(byte[] b) {
        // Every Java platform must provide SHA-256, so the checked exception is rewrapped instead
        // of declared.
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Hex in Großbuchstaben. */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // For a Byte, %02X prints the unsigned value, so {0x0A, (byte) 0xFF} becomes "0AFF".
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    /** HKDF-SHA256 (RFC 5869) mit nur einem Block – höchstens 32 Byte. */
    static byte[] hkdf(byte[] secret, byte[] salt, byte[] info, int length)
            throws GeneralSecurityException {
        // Extract step: the salt is the HMAC key and the secret is the message, giving a 32-byte
        // pseudorandom key.
        byte[] prk = hmac(salt, secret);
        // Expand step reduced to its first block, HMAC(prk, info || 0x01). That block has 32
        // bytes, so a length above 32 makes arraycopy throw.
        byte[] t = hmac(prk, info, new byte[]{1});
        byte[] out = new byte[length];
        System.arraycopy(t, 0, out, 0, length);
        return out;
    }

    // ---- Ganzzahl-Hilfen (LE) ----
    static void schreibeInt(byte[] b, int off, int v) {
        // Lowest byte first, e.g. 0x01020304 is stored as 04 03 02 01.
        b[off] = (byte) v; b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16); b[off + 3] = (byte) (v >> 24);
    }

    static int leseInt(byte[] b, int off) {
        // Masking with 0xFF stops sign extension. A set top bit still yields a negative int, which
        // lesen rejects as a length.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    /** Eine verschlüsselbare Byte-Verbindung mit eigenen Sende-/Empfangs-Laufnummern. */
    static final class Verbindung implements Closeable {
        final InputStream ein;
        final OutputStream aus;
        /**
         * Closing this socket in schliessen also ends ein and aus.
         */
        final Closeable besitzer;
        final boolean ueberServer;
        final String gegenueber;
        /**
         * Volatile so a close from one thread is seen by others without locking; senden checks it
         * before every frame.
         */
        volatile boolean offen = true;
        /**
         * Each GCM nonce comes from these counters, so both ends must exchange exactly the same
         * sequence of encrypted frames. One lost or skipped frame makes every later decryption
         * fail.
         */
        private long zAus, zEin;
        /**
         * Null until verschluesseln. kAus alone decides whether senden encrypts, and kEin whether
         * lesen decrypts.
         */
        private SecretKeySpec kAus, kEin;

        Verbindung(Socket besitzer, boolean ueberServer, String gegenueber)
                throws IOException {
            // Nagle is off so small frames leave at once, together with the flush after every
            // frame.
            besitzer.setTcpNoDelay(true);
            this.ein = new BufferedInputStream(besitzer.getInputStream(), 65536);
            this.aus = new BufferedOutputStream(besitzer.getOutputStream(), 65536);
            this.besitzer = besitzer;
            this.ueberServer = ueberServer;
            this.gegenueber = gegenueber;
        }

        /**
         * Both directions switch with their next frame, so both ends must call this at the same
         * protocol point. The counters only advance on encrypted frames, so the first encrypted
         * frame uses number 0.
         */
        void verschluesseln(byte[] schlAus, byte[] schlEin) {
            kAus = new SecretKeySpec(schlAus, "AES");
            kEin = new SecretKeySpec(schlEin, "AES");
        }

        boolean verschluesselt() { return kAus != null; }

        static byte[] nonce(long zahl) {
            byte[] n = new byte[12];
            // The first four bytes stay zero and the counter follows little-endian, e.g. zahl 1
            // gives 00 00 00 00 01 00 00 00 00 00 00 00.
            for (int i = 0; i < 8; i++) n[4 + i] = (byte) (zahl >> (i * 8));
            return n;
        }

        /**
         * Synchronized so header and body of concurrent sends don't interleave and each zAus value
         * pairs with exactly one frame. Any failure, including null daten, closes the connection
         * without telling the caller.
         */
        synchronized void senden(int typ, byte[] daten) {
            if (!offen) return;
            try {
                if (kAus == null) {
                    byte[] hdr = new byte[5];
                    hdr[0] = (byte) typ; schreibeInt(hdr, 1, daten.length);
                    aus.write(hdr); aus.write(daten);
                } else {
                    // The type byte travels inside the ciphertext, so it is hidden and
                    // authenticated, unlike the clear header of plain frames.
                    byte[] ct = new byte[daten.length + 1];
                    ct[0] = (byte) typ; System.arraycopy(daten, 0, ct, 1, daten.length);
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    // Post-increment: this frame uses the current counter, the next frame the
                    // following one.
                    c.init(Cipher.ENCRYPT_MODE, kAus, new GCMParameterSpec(128, nonce(zAus++)));
                    byte[] ver = c.doFinal(ct); // Text + Tag (16 Byte) zusammen
                    // The length covers ciphertext plus tag, e.g. 10 data bytes become 11 plain
                    // bytes and 27 sent.
                    byte[] hdr = new byte[4]; schreibeInt(hdr, 0, ver.length);
                    aus.write(hdr); aus.write(ver);
                }
                aus.flush();
            } catch (Exception e) { offen = false; schliessen(); }
        }

        void senden(int typ, String s) { senden(typ, utf8(s)); }

        private void voll(byte[] buf) throws IOException {
            int g = 0;
            while (g < buf.length) {
                // read may return fewer bytes than asked, hence the loop; end of stream mid-frame
                // becomes EOFException.
                int n = ein.read(buf, g, buf.length - g);
                if (n < 0) throw new EOFException();
                g += n;
            }
        }

        /** Liest einen Frame (Typ-Byte + Daten), entschlüsselt falls nötig;
         *  null bei Fehler oder Verbindungsende. */
        byte[] lesen() {
            try {
                if (kEin == null) {
                    byte[] hdr = new byte[5]; voll(hdr);
                    int n = leseInt(hdr, 1);
                    // 64 << 20 is 67108864 bytes. Lengths with the top bit set arrive negative and
                    // are refused before any allocation.
                    if (n < 0 || n > 64 << 20) { offen = false; return null; }
                    byte[] out = new byte[n + 1];
                    out[0] = hdr[0];
                    byte[] daten = new byte[n]; voll(daten);
                    System.arraycopy(daten, 0, out, 1, n);
                    return out;
                }
                byte[] hdr = new byte[4]; voll(hdr);
                int n = leseInt(hdr, 0);
                // At least 17 bytes: the 16-byte tag plus the type byte. At most 64 MiB of data
                // plus type and tag.
                if (n < 17 || n > 64 * 1024 * 1024 + 17) { offen = false; return null; }
                byte[] ver = new byte[n]; voll(ver);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, kEin, new GCMParameterSpec(128, nonce(zEin++)));
                // The result has the same layout as the plain branch: type at index 0, then the
                // data.
                return c.doFinal(ver); // prüft Tag + schneidet ihn ab
            } catch (Exception e) {
                // End of stream, socket errors and a failed tag check all end here, so the caller
                // only sees null.
                offen = false; return null;
            }
        }

        void schliessen() {
            offen = false;
            // Close errors are ignored, so repeated calls from senden's failure path and from
            // close do no harm.
            try { besitzer.close(); } catch (Exception ignored) {}
        }
        @Override public void close() { schliessen(); }
    }

    /** ECDH-Schlüsseltausch auf P-256 + HKDF ->
     *  (gegenstelle->helfer, helfer->gegenstelle). */
    static final class Schluesseltausch {
        final KeyPair paar;
        final byte[] oeffentlich;

        Schluesseltausch() throws GeneralSecurityException {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            paar = g.generateKeyPair();
            // X.509 encoding, which ableiten on the other end parses with X509EncodedKeySpec.
            oeffentlich = paar.getPublic().getEncoded();
        }

        byte[][] ableiten(byte[] gegenstelle, byte[] vk, byte[] nonce,
                          byte[] helferNonce) throws GeneralSecurityException {
            PublicKey g = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(gegenstelle));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(paar.getPrivate());
            ka.doPhase(g, true);
            // The raw shared secret is hashed before it serves as HKDF input.
            byte[] proto = sha256(ka.generateSecret()); // Protokoll-Geheimnis
            // The salt binds both keys to vk and both nonces; both ends must join them in this
            // order.
            byte[] salz = verbinden(vk, nonce, helferNonce);
            // Index 0 is the gegenstelle->helfer key and index 1 the reverse, so the two ends must
            // pass them to verschluesseln crosswise.
            return new byte[][]{
                    hkdf(proto, salz, utf8("glx-remote gegenstelle->helfer"), 32),
                    hkdf(proto, salz, utf8("glx-remote helfer->gegenstelle"), 32)};
        }
    }
}
