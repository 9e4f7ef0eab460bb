/*
 * Shows a consent card naming the requester taken from Dienst.instanz, and turns the user's choice
 * into exactly one call of Dienst.anfrageAntwort before closing. Allow starts the system
 * screen-capture consent with request code 7. Its result, Deny, Back, a missing capture intent or
 * the 85-second timer all lead into antworten, whose beantwortet flag lets only the first answer
 * through. When control cannot be switched on by the app itself, the card warns in advance, and
 * after an approval the accessibility settings are opened.
 */
package de.velvitia.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Zustimmungs-Fenster, das vor dem Freigeben einer Verbindung erscheint.
 * Es nennt den Namen des Helfers; ERLAUBEN löst die Aufnahme-Freigabe des
 * Systems aus, ABLEHNEN, Zurück oder Zeitablauf lehnen ab.
 */
public final class Anfrage extends Activity {

    /**
     * Set by the first answer; from then on antworten ignores further clicks, Back, a late capture
     * result or the timer.
     */
    private boolean beantwortet;
    private LinearLayout karte;         // Karte des Fensters (Breite bei Drehung)

    // Breite der Karte: höchstens 640 dp, sonst Bildschirmbreite abzüglich
    // 20 dp links und rechts.
    private int breite() {
        // Example: if ui.dp(640) is 1280 and ui.dp(40) is 80 on a screen 1080 px wide, the card
        // gets min(1280, 1000) = 1000 px.
        Oberflaeche ui = new Oberflaeche(this);
        return Math.min(ui.dp(640), getResources().getDisplayMetrics().widthPixels
                - ui.dp(40));
    }

    // Bei geänderter Konfiguration (z. B. Drehung) passt sich die Breite der Karte an
    @Override
    public void onConfigurationChanged(Configuration neu) {
        super.onConfigurationChanged(neu);
        // karte stays null when onCreate closed early because no request was pending, so there is
        // nothing to resize.
        if (karte != null) {
            LinearLayout.LayoutParams par =
                    (LinearLayout.LayoutParams) karte.getLayoutParams();
            // Recomputed from the current display metrics, so after a rotation the card follows
            // the new screen width.
            par.width = breite();
            karte.setLayoutParams(par);
        }
    }

    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        // Die Anfrage muss über dem Sperrbildschirm erscheinen, der Bildschirm
        // wird dafür eingeschaltet: auf Android 8.1+ per Activity-API,
        // darunter per FLAG_SHOW_WHEN_LOCKED / FLAG_TURN_SCREEN_ON
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Solange die Anfrage steht, bleibt der Bildschirm an
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Dienst dienst = Dienst.instanz;
        // With no running service or no pending requester name there is nothing to answer: the
        // activity closes without calling anfrageAntwort, and beantwortet stays false.
        if (dienst == null || dienst.anfrageName == null) {
            finish();
            return;
        }

        Oberflaeche ui = new Oberflaeche(this);
        LinearLayout karte = ui.karte();
        karte.setGravity(Gravity.CENTER_HORIZONTAL);

        karte.addView(ui.ueberschrift(dienst.anfrageName));
        TextView zeile = ui.text(Texte.t("möchte sich verbinden"), 16, Oberflaeche.TEXT, false);
        karte.addView(zeile);

        TextView sicherheit = ui.klein(Texte.t("Der Helfer sieht deinen Bildschirm"
                + " und kann ihn steuern. Du kannst jederzeit trennen."));
        sicherheit.setPadding(0, ui.dp(10), 0, ui.dp(6));
        sicherheit.setGravity(Gravity.CENTER);
        karte.addView(sicherheit);

        // Steht die Steuerung nicht an und lässt sie sich nicht selbst
        // einschalten, wird der Weg zu den Bedienungshilfen angekündigt
        if (!Steuerung.an() && !Steuerung.selbstMoeglich(this)) {
            TextView hinweis = ui.klein(Texte.t("Danach öffnen sich die Bedienungshilfen:"
                    + " dort \"GLX Remote Steuerung\" einschalten."));
            hinweis.setTextColor(Oberflaeche.AKZENT);
            hinweis.setGravity(Gravity.CENTER);
            karte.addView(hinweis);
        }

        Button ablehnen = ui.knopf(Texte.t("Ablehnen"), false, new View.OnClickListener() {
            // Deny sends result code 0 and no data, the same as Back and the timer.
            public void onClick(View v) { antworten(false, 0, null); }
        });
        final Button erlauben = ui.knopf(Texte.t("Erlauben"), true, new View.OnClickListener() {
            public void onClick(View v) { freigeben(); }
        });
        LinearLayout reihe = ui.knopfReihe(ablehnen, erlauben);
        reihe.setPadding(0, ui.dp(6), 0, ui.dp(4));
        karte.addView(reihe, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Die Karte auf dunklem Grund zentriert, nie aus dem Bild gedrückt:
        // bei Großschrift oder kleinem Fenster scrollt sie
        LinearLayout aussen = new LinearLayout(this);
        aussen.setGravity(Gravity.CENTER);
        aussen.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        aussen.setBackgroundColor(Oberflaeche.HG);
        // Kept in the field so onConfigurationChanged can adjust the width later.
        this.karte = karte;
        aussen.addView(karte, new LinearLayout.LayoutParams(breite(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView rollen = new ScrollView(this);
        rollen.setFillViewport(true);
        rollen.setBackgroundColor(Oberflaeche.HG);
        rollen.addView(aussen);
        setContentView(rollen);

        // Für die Fernbedienung: der Fokus steht direkt auf ERLAUBEN
        erlauben.requestFocus();

        // Eine offene Anfrage läuft nach 85 Sekunden als abgelehnt aus
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The Handler is created on the main thread, like the click and result callbacks,
                // so this check never runs at the same time as antworten; if the user already
                // answered, the timer does nothing.
                if (!beantwortet) antworten(false, 0, null);
            }
        }, 85000);
    }

    private void freigeben() {
        MediaProjectionManager pm = getSystemService(MediaProjectionManager.class);
        // Ab Android 14 wird die Aufnahme des Standard-Bildschirms angefragt
        Intent absicht = (Build.VERSION.SDK_INT >= 34)
                ? pm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                : pm.createScreenCaptureIntent();
        try {
            // Request code 7 must match the check in onActivityResult, where the system's answer
            // arrives.
            startActivityForResult(absicht, 7);
        } catch (Exception e) {
            // Keine Aufnahme-Freigabe des Systems verfügbar: als abgelehnt melden
            antworten(false, 0, null);
        }
    }

    @Override
    protected void onActivityResult(int code, int ergebnis, Intent daten) {
        // Results for any other request code are ignored.
        if (code != 7) return;
        // Only RESULT_OK together with a data intent counts as approval; a cancel or missing data
        // is passed on as a denial with the raw result code.
        boolean ja = (ergebnis == RESULT_OK && daten != null);
        // Ließ sich die Steuerung nicht selbst einschalten, muss der Nutzer
        // das in den Bedienungshilfen tun
        boolean bedienungshilfeOeffnen = ja && !Steuerung.an() && !Steuerung.selbstEinschalten(getApplicationContext());
        // antworten finishes this activity, so the follow-up below uses the application context
        // instead.
        antworten(ja, ergebnis, daten);
        if (bedienungshilfeOeffnen) {
            Haupt.bedienungshilfe(getApplicationContext());
            Toast.makeText(getApplicationContext(),
                    Texte.t("Bitte \"GLX Remote Steuerung\" einschalten,"
                    + " damit der Helfer steuern kann."), Toast.LENGTH_LONG).show();
        }
    }

    private void antworten(boolean erlaubt, int ergebnis, Intent daten) {
        // Only the first call passes; beantwortet is never reset within one activity instance.
        if (beantwortet) return;
        beantwortet = true;
        Dienst dienst = Dienst.instanz;
        // If the service is gone by now, the answer is dropped, but the activity still closes.
        if (dienst != null) dienst.anfrageAntwort(erlaubt, ergebnis, daten);
        finish();
    }

    @Override
    public void onBackPressed() {
        antworten(false, 0, null);          // Zurück heißt Ablehnen
    }
}
