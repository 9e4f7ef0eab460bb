/*
 * Haupt's jobs on a German device: ID and password, both switches, turning control on, the
 * home-screen choice, the design, closing; Start on boot; and the Daten and Oberflaeche rules.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Builds Haupt under the German qualifier and clicks views found by their exact text through
 * Hilfen. Each test then checks what landed in Daten, the clipboard, a toast, the secure settings,
 * or the started activities and services. Where a value changes, a fresh Haupt is built to see it
 * shown, and tests that change the static design in Oberflaeche set it back to glx at the end. A
 * boot broadcast checks autostart, and the last two tests check Daten's ID and password rules and
 * Oberflaeche's handling of an unknown design.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class HauptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Daten daten = new Daten(app);

    private View haupt() {
        return Robolectric.buildActivity(Haupt.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void idPasswortUndNeuesPasswort() {
        View h = haupt();
        String alt = daten.passwort();
        assertNotNull(Hilfen.finden(h, "Hilfe bekommen"));
        assertNotNull(Hilfen.finden(h, alt));
        // The ID is shown grouped by Daten.formatiert; clicking it copies the ungrouped ID and
        // shows Kopiert.
        Hilfen.klick(h, Daten.formatiert(daten.glxId()));
        assertEquals(daten.glxId(), app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Kopiert", ShadowToast.getTextOfLatestToast());
        Hilfen.klick(h, "Neues Passwort");
        h = haupt();
        assertNotEquals(alt, daten.passwort());
        assertNotNull(Hilfen.finden(h, daten.passwort()));
        // By this point a start of Dienst has been recorded.
        assertEquals(Dienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void schalterWerdenGespeichert() {
        View h = haupt();
        Hilfen.klick(h, "Fernzugriff erlauben");
        // Both switches start on, and a single click turns each one off; the status line then
        // shows that remote access is off.
        assertFalse(daten.erlauben());
        assertNotNull(Hilfen.finden(h, "\u25CF  Fernzugriff ist ausgeschaltet"));
        Hilfen.klick(h, "Mit dem Gerät starten");
        assertFalse(daten.autostart());
    }

    @Test
    public void einschaltenSelbstOderUeberDieBedienungshilfen() {
        Hilfen.klick(haupt(), "Einschalten");
        // Without WRITE_SECURE_SETTINGS, the button only opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        View h = haupt();
        assertNotNull(Hilfen.finden(h, "Schaltet sich nach Updates selbst wieder ein."));
        // With the permission granted, a new Haupt shows the hint, and the click writes Steuerung
        // into the enabled services itself, starting no activity.
        Hilfen.klick(h, "Einschalten");
        assertTrue(Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains("de.velvitia.remote.Steuerung"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startseiteWaehlen() throws Exception {
        // A home activity in package start.a, listed in the choice under its package name.
        Hilfen.aktivitaet("start.a", "Heim", Intent.CATEGORY_HOME);
        View h = haupt();
        Hilfen.klick(h, "System");
        assertEquals("system", daten.startseite());
        Hilfen.klick(h, "start.a");
        assertEquals("start.a", daten.startseite());
    }

    @Test
    public void designUndBeenden() {
        daten.design("hell");
        View h = haupt();
        // Design hell paints the first child of the content view with 0xFFEEF2F7.
        assertEquals(0xFFEEF2F7, ((ColorDrawable) ((ViewGroup) h.findViewById(android.R.id.content))
                .getChildAt(0).getBackground()).getColor());
        // Back on a second Haupt asks for confirmation; confirming stops Dienst once the looper
        // has run.
        Robolectric.buildActivity(Haupt.class).setup().get().onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(Hilfen.finden(d.getWindow().getDecorView(), "GLX Remote beenden?"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Dienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Oberflaeche.setzen("glx");
    }

    @Test
    public void startNurMitAutostart() {
        daten.autostart(false);
        // The boot broadcast starts Dienst only while autostart is on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        daten.autostart(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Dienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void datenRegeln() {
        String id = daten.glxId(), geheim = daten.geheimnis();
        // The ID has nine digits with no leading zero, and it stays the same for a new Daten.
        assertTrue(id.matches("[1-9][0-9]{8}"));
        assertEquals(id, new Daten(app).glxId());
        // idWeiter changes the ID but keeps the secret.
        daten.idWeiter();
        assertNotEquals(id, daten.glxId());
        assertEquals(geheim, daten.geheimnis());
        assertEquals("123 456 789", Daten.formatiert("123456789"));
        // Nine digits are grouped in threes; a five-digit string stays as it is.
        assertEquals("12345", Daten.formatiert("12345"));
        // Passwords have six characters from an alphabet without 0, 1, i, l or o, and they persist
        // across a new Daten.
        assertTrue(daten.passwort().matches("[abcdefghjkmnpqrstuvwxyz23456789]{6}"));
        assertEquals(daten.passwort(), new Daten(app).passwort());
    }

    @Test
    public void unbekanntesDesignBehaeltDasAktuelle() {
        assertTrue(Oberflaeche.setzen("wald"));
        int hg = Oberflaeche.HG;
        // An unknown design returns false and leaves design and HG as wald set them.
        assertFalse(Oberflaeche.setzen("gibt-es-nicht"));
        assertEquals("wald", Oberflaeche.design);
        assertEquals(hg, Oberflaeche.HG);
        Oberflaeche.setzen("glx");
    }
}
