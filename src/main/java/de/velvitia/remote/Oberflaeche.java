/*
 * Keeps the app-wide color palette in static fields and builds styled Android views scaled to the
 * screen. setzen copies one named palette from P into the color fields. Helpers read those fields
 * while building a view, so views built before a palette change keep their old colors. Each
 * instance computes a base scale from the display once. dp multiplies by density and s, while text
 * sizes are multiplied by s only. zoom is shared by all instances and reaches an existing one only
 * through zoomUebernehmen.
 */
package de.velvitia.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Programmweite Farben + Widget-Helfer + Skalierung.
 *  Die Farben sind static und gelten für alle Bildschirme; pro Instanz ist nur
 *  der Skalierungs-Faktor.
 */
final class Oberflaeche {
    /**
     * HG == 0 serves setzen as the marker that no palette has been applied yet.
     */
    static int HG, FLAECHE, FLAECHE2, TEXT, TEXT2, AKZENT, AKZENT_TEXT, LINIE,
            OK, GEFAHR;
    /** Aktiver Design-Schlüssel. */
    static String design = "glx";
    /**
     * Every array needs ten entries in the order listed below, since setzen reads indices 0 to 9.
     */
    private static final Map<String, int[]> P = new HashMap<String, int[]>();
    static {
        // Schlüssel -> {HG, FLAECHE, FLAECHE2, TEXT, TEXT2, AKZENT, AKZENT_TEXT, LINIE, OK, GEFAHR}
        P.put("glx",     new int[]{0xFF070D16,0xFF0C1624,0xFF12203A,0xFFE6F3FF,0xFF8FA7C2,0xFF18C8FF,0xFF04121C,0xFF1B2D47,0xFF3DDC84,0xFFFF5D6C});
        P.put("dunkel",  new int[]{0xFF151618,0xFF1D1F22,0xFF26292D,0xFFECECEC,0xFF9A9EA5,0xFF5AA9FF,0xFF08121E,0xFF30343A,0xFF3DDC84,0xFFFF6B6B});
        P.put("hell",    new int[]{0xFFEEF2F7,0xFFFFFFFF,0xFFF3F6FA,0xFF16202C,0xFF5D6B7C,0xFF0A72D6,0xFFFFFFFF,0xFFDDE3EA,0xFF1A9D55,0xFFD42A3B});
        P.put("oled",    new int[]{0xFF000000,0xFF000000,0xFF0D0D0D,0xFFF2F2F2,0xFF8A8A8A,0xFF18C8FF,0xFF000000,0xFF1C1C1C,0xFF3DDC84,0xFFFF5D6C});
        P.put("ozean",   new int[]{0xFF06191D,0xFF0A242A,0xFF0F3139,0xFFDDF6F4,0xFF86B3B0,0xFF2FE0C4,0xFF03201B,0xFF164149,0xFF6FDC7D,0xFFFF7A6B});
        P.put("wald",    new int[]{0xFF0D1510,0xFF131F17,0xFF1A2A1F,0xFFE5F1E6,0xFF93AB97,0xFF6FDC7D,0xFF0B1D0E,0xFF25392B,0xFF6FDC7D,0xFFFF7B6B});
        P.put("abend",   new int[]{0xFF170F1C,0xFF21152A,0xFF2C1C37,0xFFF6E9F2,0xFFB39BB0,0xFFFF8A3D,0xFF1E0D02,0xFF3A2747,0xFF6FDC7D,0xFFFF5B7A});
        P.put("rubin",   new int[]{0xFF140A0D,0xFF1E0F14,0xFF2A151C,0xFFF7E7EA,0xFFB8949B,0xFFFF4D6D,0xFF22030A,0xFF3A1D26,0xFF6FDC7D,0xFFFFB03B});
        P.put("sand",    new int[]{0xFFF3EDE2,0xFFFBF7F0,0xFFF1E9DC,0xFF2B241A,0xFF7A6B55,0xFFB5651D,0xFFFFFFFF,0xFFE2D6C3,0xFF2E8B45,0xFFC0392B});
        P.put("lavendel",new int[]{0xFFF1EEF9,0xFFFFFFFF,0xFFF6F3FD,0xFF231D33,0xFF6C6487,0xFF7B4FE0,0xFFFFFFFF,0xFFE3DDF3,0xFF2E8B45,0xFFD42A5B});
        P.put("silbermuschel",new int[]{0xFFE6D9B4,0xFFF8F1DF,0xFFEFE3C4,0xFF1F3D2A,0xFF5E6A4C,0xFF2F5D3A,0xFFF8F1DF,0xFFD6C48F,0xFF2F5D3A,0xFFA8322D});
        P.put("kontrast",new int[]{0xFF000000,0xFF000000,0xFF111111,0xFFFFFFFF,0xFFFFE500,0xFFFFE500,0xFF000000,0xFFFFFFFF,0xFF40FF80,0xFFFF4040});
        // Applying the default here makes the colors valid before the first view is built.
        setzen("glx");
    }

    /** Palette zum Schlüssel übernehmen; {@code true}, wenn sich das Design änderte.
     *  Ein unbekannter Schlüssel fällt nur beim allerersten Aufruf auf „glx“
     *  zurück, sonst bleibt das aktuelle Design. */
    static boolean setzen(String schluessel) {
        // null becomes the empty key, which P lacks, so it is treated as unknown.
        int[] p = P.get(schluessel == null ? "" : schluessel);
        if (p == null) {
            if (HG != 0) return false; // bereits gesetzt – altes Design bleibt
            p = P.get("glx"); schluessel = "glx";
        }
        // HG is 0 only during the first call, from the static initializer. Afterwards, e.g.
        // calling setzen("wald") twice returns true, then false.
        boolean geaendert = !schluessel.equals(design) || HG == 0;
        design = schluessel;
        HG = p[0]; FLAECHE = p[1]; FLAECHE2 = p[2]; TEXT = p[3]; TEXT2 = p[4];
        AKZENT = p[5]; AKZENT_TEXT = p[6]; LINIE = p[7]; OK = p[8]; GEFAHR = p[9];
        return geaendert;
    }

    /** Heller Hintergrund? */
    static boolean hell() {
        // Compares the channel sum with 450 out of a possible 765, e.g. 0xFFEEF2F7 gives
        // 238+242+247=727 (light) and 0xFF070D16 gives 42 (dark).
        return Color.red(HG) + Color.green(HG) + Color.blue(HG) > 450;
    }

    /** Lineare Mischung zweier Farben ({@code anteil} 0 = a, 1 = b), ohne Alpha. */
    static int mischen(int a, int b, float anteil) {
        // Example: mischen(0xFF000000, 0xFFFFFFFF, 0.25f) rounds 63.75 to 64 per channel, giving
        // 0xFF404040; alpha always comes out 0xFF.
        return Color.rgb(
                Math.round(Color.red(a) * (1 - anteil) + Color.red(b) * anteil),
                Math.round(Color.green(a) * (1 - anteil) + Color.green(b) * anteil),
                Math.round(Color.blue(a) * (1 - anteil) + Color.blue(b) * anteil));
    }

    /**
     * Changing this alone resizes nothing already built; each instance must call zoomUebernehmen.
     */
    static float zoom = 1f;

    final Context c;
    /**
     * Display density in pixels per dp.
     */
    final float d;
    /** Effektiver Skalierungs-Faktor – {@code basis × zoom}. */
    float s;
    private float basis = 1f;

    Oberflaeche(Context context) {
        this.c = context;
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        d = m.density;
        // Skalierung an der Display-Größe in dp ausrichten (Bezug 960 × 540), begrenzt auf 0,6–1,6
        float g1 = Math.max(m.widthPixels, m.heightPixels) / m.density / 960f; // dp, lange Seite
        float g2 = Math.min(m.widthPixels, m.heightPixels) / m.density / 540f; // dp, kurze Seite
        // The smaller ratio wins, so the layout fits the tighter side. E.g. 1920×1080 px at
        // density 2 is 960×540 dp, giving basis 1; 1280×720 at density 1 gives 1.33.
        basis = Math.max(0.60f, Math.min(1.60f, Math.min(g1, g2)));
        s = basis * zoom;
    }

    /** Effektiven Skalierungs-Faktor nach einer Änderung von {@code zoom} neu berechnen. */
    void zoomUebernehmen() { s = basis * zoom; }

    /** dp -> px, skaliert. */
    int dp(float v) { return Math.round(v * d * s); }

    /** Gerundetes Rechteck mit Hintergrund und optionalem Rand. */
    GradientDrawable form(int fuell, int rand, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fuell);
        d.setCornerRadius(dp(radiusDp));
        // At least one pixel, so the border doesn't vanish when dp(1) rounds to 0, e.g. density
        // 0.75 with s 0.6.
        if (rand != 0) d.setStroke(Math.max(1, dp(1)), rand);
        return d;
    }

    /** Kartenbehälter mit Fläche, Rand und Innenabstand. */
    LinearLayout karte() {
        LinearLayout k = new LinearLayout(c);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackground(form(FLAECHE, LINIE, 14));
        k.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(14);
        k.setLayoutParams(lp);
        return k;
    }

    TextView text(String s, float gross_dp, int farbe, boolean fett) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize without a unit uses sp: the framework applies density and font scale itself,
        // so only s is multiplied in.
        t.setTextSize(this.s * gross_dp);
        t.setTextColor(farbe);
        if (fett) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    TextView ueberschrift(String s) {
        TextView t = text(s, 17, TEXT, true);
        t.setPadding(0, 0, 0, dp(4));
        return t;
    }

    TextView klein(String s) { return text(s, 13, TEXT2, false); }

    /** Leiste über einem Feld – klein & weit gesperrt. */
    TextView feldname(String s) {
        TextView t = text(s.toUpperCase(), 11.5f, TEXT2, false);
        t.setLetterSpacing(0.08f);
        t.setPadding(0, dp(12), 0, dp(2));
        return t;
    }

    /** Große Mono-Anzeige (Code, Kennwort, Adresse, Zahl). */
    TextView gross(String s) {
        TextView t = text(s, 34, TEXT, true);
        t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        t.setLetterSpacing(0.06f);
        t.setTextIsSelectable(false);
        return t;
    }

    /** Steuer-Knopf: primär in Akzent, sonst dezent mit Rand. */
    Button knopf(String text, boolean primaer, View.OnClickListener klick) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false); // Android stellt sonst automatisch auf GROSS
        b.setTextSize(14.5f * s);
        b.setTextColor(primaer ? AKZENT_TEXT : TEXT);
        StateListDrawable bg = new StateListDrawable();
        // Fokus vor gedrückt: der Fokus wird durch Farbe und dicken Rand sichtbar.
        GradientDrawable f = form(primaer ? AKZENT : mischen(FLAECHE2, AKZENT, 0.25f), 0, 10);
        f.setStroke(dp(3), primaer ? TEXT : AKZENT);
        // StateListDrawable picks the first matching entry in insertion order. A focused, pressed
        // button thus shows the focus look, and the empty state set must stay last because it
        // matches everything.
        bg.addState(new int[]{android.R.attr.state_focused}, f);
        bg.addState(new int[]{android.R.attr.state_pressed},
                form(primaer ? mischen(AKZENT, 0xFFFFFFFF, 0.3f) : mischen(FLAECHE2, AKZENT, 0.35f),
                        AKZENT, 10));
        bg.addState(new int[]{}, form(primaer ? AKZENT : FLAECHE2, primaer ? 0 : LINIE, 10));
        b.setBackground(bg);
        // Keine Zustands-Animation beim Fokuswechsel.
        b.setStateListAnimator(null);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Keine Mindestbreite, Höhe wächst mit dem Text
        b.setMinHeight(dp(44)); b.setMinimumHeight(dp(44));
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMaxHeight(Integer.MAX_VALUE);
        b.setIncludeFontPadding(true);
        b.setFocusable(true);   // D-Pad / Tastatur
        b.setOnClickListener(klick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(10);
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    /** Zwei Knöpfe gleich breit nebeneinander; Text darf zweizeilig werden und
     *  wird sonst am Ende gekürzt. Ein Knopf darf null sein. */
    LinearLayout knopfReihe(Button links, Button rechts) {
        LinearLayout z = zeile();
        z.setGravity(Gravity.TOP);
        // Null buttons are skipped, so a single button fills the whole row.
        for (Button b : new Button[]{links, rechts}) {
            if (b == null) continue;
            b.setSingleLine(false);
            b.setMaxLines(2);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(14), dp(10), dp(14), dp(10));
            b.setMinHeight(dp(50)); b.setMinimumHeight(dp(50));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only a left button followed by a right one gets a gap, so no button gets a trailing
            // margin at the row's end.
            lp.rightMargin = (b == rechts || rechts == null) ? 0 : dp(10);
            lp.topMargin = dp(10);
            z.addView(b, lp);
        }
        return z;
    }

    /** Waagerechte Reihe, senkrecht zentriert. */
    LinearLayout zeile() {
        LinearLayout z = new LinearLayout(c);
        z.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so buttons with one or two text lines align by gravity rather
        // than by text baseline.
        z.setBaselineAligned(false);
        z.setGravity(Gravity.CENTER_VERTICAL);
        return z;
    }

    /** Statuszeile mit farbigem Punkt. */
    TextView punkt(boolean ok, String text) {
        // Prefixes a filled circle; its color and the text color follow ok.
        TextView t = text("\u25CF  " + text, 13, ok ? OK : TEXT2, false);
        t.setPadding(0, dp(10), 0, 0);
        t.setTextColor(new ColorStateList(
                new int[][]{new int[]{}}, new int[]{ok ? OK : TEXT2}));
        return t;
    }
}
