/*
 * TLS for the relay connection: the platform's socket factory with the platform's trust, and a
 * host-name check around the handshake. Before it, the socket asks for the HTTPS endpoint check;
 * after it, the peer certificate must name the host in its subject alternative names (DNS names,
 * with a leading wildcard for one label, or IP addresses), otherwise the connection is refused.
 */
package de.velvitia.remote;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** TLS-Verbindungen zum Vermittler: Fabrik und Namensprüfung. */
final class Tls {

    private Tls() { }

    /** Die TLS-Fabrik der Plattform mit ihren vertrauenswürdigen Zertifikaten. */
    static SSLSocketFactory fabrik() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /** Vor dem Handshake: die Namensprüfung der Plattform anfordern, soweit sie es kann. */
    static void namePruefenVorbereiten(SSLSocket s) {
        try {
            SSLParameters p = s.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(p);
        } catch (RuntimeException e) {
            // Ältere Plattformen kennen die Prüfung nicht; namePruefenNachher prüft selbst.
        }
    }

    /** Nach dem Handshake: das Zertifikat muss den Host nennen, sonst wird abgelehnt. */
    static void namePruefenNachher(SSLSocket s, String host) throws IOException {
        Certificate[] kette = s.getSession().getPeerCertificates();
        if (kette.length > 0 && kette[0] instanceof X509Certificate
                && nennt((X509Certificate) kette[0], host)) return;
        throw new SSLPeerUnverifiedException("Zertifikat nennt " + host + " nicht");
    }

    private static boolean nennt(X509Certificate z, String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        Collection<List<?>> namen;
        try { namen = z.getSubjectAlternativeNames(); } catch (Exception e) { return false; }
        if (namen == null) return false;
        for (List<?> n : namen) {
            // Typ 2: DNS-Name, Typ 7: IP-Adresse
            Object art = n.get(0);
            String wert = String.valueOf(n.get(1)).toLowerCase(Locale.ROOT);
            if (Integer.valueOf(7).equals(art) && wert.equals(h)) return true;
            if (!Integer.valueOf(2).equals(art)) continue;
            if (wert.equals(h)) return true;
            if (wert.startsWith("*.") && h.indexOf('.') > 0
                    && h.substring(h.indexOf('.')).equals(wert.substring(1))) return true;
        }
        return false;
    }
}
