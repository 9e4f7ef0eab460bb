/*
 * Wraps the private preference store with the device's settings and derives its identity from a
 * stable device key: the Android ID, or a random replacement key saved when first needed. glxId
 * and geheimnis hash that key with different prefixes, so both stay constant until idWeiter raises
 * the counter, which changes only the ID. The access password and the other settings are stored on
 * write, with defaults applied on read.
 */
package de.velvitia.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * Die Einstellungen des Geräts. Geräte-ID und Geheimnis werden aus einem
 * Geräte-Kennzeichen abgeleitet (Android ID, sonst eine gespeicherte
 * Ersatzkennung).
 */
final class Daten {

    final Context c;
    final SharedPreferences p;

    Daten(Context kontext) {
        // The application context is kept so the object can outlive the activity or service that
        // created it.
        this.c = kontext.getApplicationContext();
        this.p = c.getSharedPreferences("glx-remote", Context.MODE_PRIVATE);
    }

    /** Das Kennzeichen des Geräts: die Android ID, eine eigene
      Ersatzkennung dort, wo keine geliefert wird. */
    private String kennung() {
        String a = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the stored replacement key, which is created
        // once and reused afterwards, so the derived ID and secret stay stable across restarts.
        if (a == null || a.isEmpty()) {
            String gespeichert = p.getString("ersatzKennung", null);
            a = gespeichert != null ? gespeichert : neueKennung();
        }
        return a;
    }

    private String neueKennung() {
        // Sixteen random bytes rendered by Netz.hex; apply writes in the background, and the
        // returned value is used right away either way.
        String k = Netz.hex(new SecureRandom().generateSeed(16));
        p.edit().putString("ersatzKennung", k).apply();
        return k;
    }

    /** Die neunstellige Geräte-ID: aus Kennzeichen und Zähler abgeleitet. */
    String glxId() {
        int zaehler = p.getInt("idVersuch", 0);
        // With counter 0 the input gets no suffix, so the ID from before any idWeiter call stays
        // the same; counter 2 appends "|2".
        String eingang = "GLX-Remote|android|" + kennung()
                + (zaehler > 0 ? "|" + zaehler : "");
        byte[] d = Netz.sha256(Netz.utf8(eingang));
        long wert = 0;
        // Die ersten 8 Bytes des Abdrucks, little-endian
        for (int i = 7; i >= 0; i--) wert = (wert << 8) | (d[i] & 0xFF);
        // remainderUnsigned treats wert as unsigned and gives 0 to 899999999; adding 100000000
        // yields 100000000 to 999999999, so the ID always has nine digits and no leading zero. A
        // remainder of 5 gives "100000005".
        return Long.toString(100000000L + Long.remainderUnsigned(wert, 900000000L));
    }

    /** ID neu vergeben: der Zähler wird erhöht, die nächste Geräte-ID wird
      eine andere. */
    void idWeiter() {
        // Only the ID depends on this counter; geheimnis stays the same, and the new count takes
        // effect at the next glxId call.
        p.edit().putInt("idVersuch", p.getInt("idVersuch", 0) + 1).apply();
    }

    /** Das Geheimnis des Geräts: ein Abdruck seines Kennzeichens. */
    String geheimnis() {
        return Netz.hex(Netz.sha256(Netz.utf8("GLX-Remote-Geheimnis|android|" + kennung())));
    }

    /** Die angezeigte ID in Dreiergruppen (Muster "100 000 000") */
    static String formatiert(String id) {
        // "123456789" becomes "123 456 789"; any other length is returned unchanged.
        if (id.length() != 9) return id;
        return id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6);
    }

    /** Das Zugangs-Passwort: sechs Zeichen, einmal erzeugt, bleibt bis zur
      Neuerzeugung gleich. Enthält keine verwechselbaren Zeichen (0/o, 1/l/i). */
    String passwort() {
        String pw = p.getString("passwort", "");
        // Empty means nothing stored yet: the new password is saved at once, so later calls return
        // the same one.
        if (pw.isEmpty()) {
            pw = neuesPasswort();
            p.edit().putString("passwort", pw).apply();
        }
        return pw;
    }

    /** Das Passwort ersetzen. */
    String passwortNeu() {
        String pw = neuesPasswort();
        p.edit().putString("passwort", pw).apply();
        return pw;
    }

    static String neuesPasswort() {
        // 31 symbols over six positions give 31^6 = 887,503,681 possible passwords, each symbol
        // picked uniformly by SecureRandom.nextInt.
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom zufall = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(alphabet.charAt(zufall.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** Ob eingehende Anfragen erlaubt sind. */
    boolean erlauben() {
        // Default true: requests count as allowed until erlauben(false) has been stored.
        return p.getBoolean("erlauben", true);
    }

    void erlauben(boolean wert) {
        p.edit().putBoolean("erlauben", wert).apply();
    }

    /** Ob der Dienst nach dem Hochfahren von selbst startet. */
    boolean autostart() {
        return p.getBoolean("autostart", true);
    }

    void autostart(boolean wert) {
        p.edit().putBoolean("autostart", wert).apply();
    }

    /** Das Design der Oberfläche, Vorgabe "glx". */
    String design() {
        return p.getString("design", "glx");
    }

    void design(String wert) {
        p.edit().putString("design", wert).apply();
    }

    /** Die gemerkte Startseite; leer heißt: keine gemerkt. */
    String startseite() {
        return p.getString("startseite", "");
    }

    void startseite(String wert) {
        p.edit().putString("startseite", wert).apply();
    }

    /** Die Adresse des Vermittlers, Vorgabe Fernzugang.VORGABE. */
    String server() {
        return p.getString("server", Fernzugang.VORGABE);
    }
}
