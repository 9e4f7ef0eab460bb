/*
 * Builds a list of home-screen apps and starts either the chosen one or another app by short name
 * or package name. liste collects HOME activities from the package manager, then adds installed
 * packages from BEKANNT, each as {package, label, "1"/"0"}. aktuell picks an entry from that list
 * using the stored choice from Daten. offen turns a package into a launch intent through three
 * fallbacks, and oeffnen chains aktuell and offen. app works independently, trying a list of
 * candidate packages per button name.
 */
package de.velvitia.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

// Sucht und startet die Startseite (Launcher) sowie bekannte Apps per Paketname.
final class Startseite {

  // Bekannte Launcher-Apps, die zusaetzlich zu den gefundenen Home-Apps angeboten werden, sofern installiert.
  static final String[] BEKANNT = {"com.spocky.projengmenu",
    "com.google.android.apps.tv.launcherx",
    "com.google.android.tvlauncher",
    "com.amazon.tv.launcher",
    "ca.dstudio.atvlauncher.free",
    "ca.dstudio.atvlauncher.pro",
    "com.wolf.firelauncher",
    "com.teslacoilsw.launcher",
    "com.microsoft.launcher"};

  // Liste der Startseiten, je Eintrag {Paketname, Name, "1" wenn keine System-App sonst "0"}.
  static List<String[]> liste(Context context) {
    // liste has no stored state, so every call queries the package manager again; aktuell, and
    // through it oeffnen, rebuild the list on each use.
    PackageManager pkg = context.getPackageManager();
    List<String[]> ergebnis = new ArrayList<String[]>();
    // Alle Home-Apps ausser der eigenen, den Einstellungen und Einrichtungsassistenten.
    List<ResolveInfo> home = pkg.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
    // Each HOME activity yields one ResolveInfo, so a package with several HOME activities appears
    // several times here; eintragen drops the repeats.
    for (ResolveInfo r : home) {
      String p = r.activityInfo.packageName;
      if (p.equals(context.getPackageName())) continue;
      if (p.equals("com.android.settings")) continue;
      // This is a substring test, so any package whose name merely contains these words is also
      // skipped.
      if (p.contains("setupwizard") || p.contains("provision")) continue;
      eintragen(pkg, ergebnis, p);
    }
    // Bekannte Launcher dazutun, soweit vorhanden.
      for (String paket : BEKANNT) {
      // offen is used as the installed check: a package counts if any of its three lookups yields
      // an intent, not only if it has a HOME activity.
      if (offen(pkg, paket) == null) continue; // nicht installiert
      eintragen(pkg, ergebnis, paket);
    }
    // The order is HOME results first, then BEKANNT order; aktuell's fallback relies on this order
    // when picking the first non-system entry.
    return ergebnis;
  }

  private static void eintragen(PackageManager pkg, List<String[]> ziel, String paket) {
    // Linear scan keeps exactly one entry per package; a package found as HOME activity keeps that
    // entry when it reappears from BEKANNT.
    for (String[] e : ziel) if (e[0].equals(paket)) return; // ein Eintrag je Paket
    // These defaults stay if getApplicationInfo throws, for example for a package that is not
    // installed: the label is the package name and the flag is "0".
    String name = paket; int keineSystemApp = 0;
    try {
      ApplicationInfo ai = pkg.getApplicationInfo(paket, 0);
      name = String.valueOf(pkg.getApplicationLabel(ai));
      // The flag is "1" only when neither system flag is set; an updated system app therefore
      // counts as system ("0").
      if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
        && ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) keineSystemApp = 1;
    } catch (Exception ignored) {}
    ziel.add(new String[]{paket, name, String.valueOf(keineSystemApp)});
  }

  // Die gewaehlte Startseite; ohne Treffer die erste Nicht-System-App, bei "system" null.
  static String[] aktuell(Context context, Daten daten) {
    List<String[]> liste = liste(context);
    String gewaehlt = daten.startseite();
    // "system" means no home screen is chosen, so oeffnen returns false and starts nothing.
    if ("system".equals(gewaehlt)) return null; // Standard: nichts anruehren
    // An empty choice, or one whose package is no longer in the list, falls through to the
    // fallback below.
    if (!gewaehlt.isEmpty()) {
      for (String[] e : liste) if (e[0].equals(gewaehlt)) return e;
    }
    // Example: list [{a, A, "0"}, {b, B, "1"}] with an empty choice returns {b, B, "1"}; if every
    // entry is "0", the result is null.
    for (String[] e : liste) if ("1".equals(e[2])) return e;
    return null;
  }

  // Start-Intent fuer ein Paket: zuerst als Home-Activity, dann LEANBACK, dann normaler Start.
  static Intent offen(PackageManager pkg, String paket) {
    try {
      // setPackage restricts resolution to that package's HOME activity, so no other launcher can
      // match.
      Intent home = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME).setPackage(paket);
      ResolveInfo treffer = pkg.resolveActivity(home, 0);
      if (treffer != null && treffer.activityInfo != null) {
        // The explicit component makes the intent start exactly the resolved activity.
        return home.setComponent(new ComponentName(paket, treffer.activityInfo.name));
      }
    } catch (Exception ignored) {}
    try {
      Intent i = pkg.getLeanbackLaunchIntentForPackage(paket);
      if (i != null) return i;
    } catch (Exception ignored) {}
    // This can still return null when the package has no launcher activity, and callers treat null
    // as not startable.
    try { return pkg.getLaunchIntentForPackage(paket); } catch (Exception e) { return null; }
  }

  // Zeigt die Startseite. false, wenn keine da ist oder der Start fehlschlaegt.
  static boolean oeffnen(Context context, Daten daten) {
    String[] ziel = aktuell(context, daten);
    if (ziel == null) return false;
    Intent i = offen(context.getPackageManager(), ziel[0]);
    if (i == null) return false;
    // NEW_TASK is required because the Context need not be an Activity; RESET_TASK_IF_NEEDED
    // brings an existing task of the target back to its entry screen.
    try { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)); return true; }
    catch (Exception e) { return false; }
  }

  // Oeffnet die Einstellungen oder eine App per Kurzname bzw. Paketname. false, wenn nichts gestartet wurde.
  static boolean app(Context context, String knopf) {
    if ("einstellungen".equals(knopf)) {
      try { context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
      catch (Exception e) { return false; }
    }
    String[] kandidaten;
    switch (knopf) {
      case "youtube": kandidaten = new String[]{"com.google.android.youtube.tv", "com.google.android.youtube.googletv", "com.google.android.youtube"}; break;
      case "netflix": kandidaten = new String[]{"com.netflix.ninja", "com.netflix.mediaclient"}; break;
      case "prime": kandidaten = new String[]{"com.amazon.amazonvideo.livingroom", "com.amazon.avod.thirdpartyclient", "com.amazon.avod"}; break;
      case "disney": kandidaten = new String[]{"com.disney.disneyplus"}; break;
      case "play": kandidaten = new String[]{"com.android.vending"}; break;
      // Any other string, including an empty one, is treated as a package name and tried as the
      // only candidate.
      default: kandidaten = new String[]{knopf}; break; // freier Paketname
    }
    PackageManager pkg = context.getPackageManager();
    // Candidates are tried in order, and the first one that starts wins; a missing package or a
    // failed start moves on to the next.
    for (String p : kandidaten) {
      Intent i = null;
      try { i = pkg.getLeanbackLaunchIntentForPackage(p); } catch (Exception ignored) {}
      if (i == null) { try { i = pkg.getLaunchIntentForPackage(p); } catch (Exception ignored) {} }
      if (i == null) continue;
      try { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)); return true; }
      catch (Exception e) { /* naechster Kandidat */ }
    }
    // Reached when no candidate is installed or every start threw.
    return false;
  }
}
