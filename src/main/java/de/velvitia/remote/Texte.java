/*
 * Supplies UI text in German or English. t returns the German string unchanged when the device
 * language is German. Otherwise it looks the string up in a fixed map keyed by the exact German
 * text and returns the English value. Any text without an entry falls back to the German original,
 * so callers always get a usable string.
 */
package de.velvitia.remote;

// Uebersetzt die deutschen Texte ins Englische, wenn die Systemsprache nicht Deutsch ist.
final class Texte {
  /**
   * This is evaluated once, when the class loads, so a language change at runtime has no effect
   * until the process restarts; any German region (de_DE, de_AT, de_CH) matches because only the
   * language is compared.
   */
  static final boolean DE = "de".equals(java.util.Locale.getDefault().getLanguage());

  /**
   * Keys are the full German strings exactly as callers pass them, so a change of spelling,
   * punctuation or quotes on either side silently stops the translation.
   */
  private static final java.util.Map<String, String> ZW = new java.util.HashMap<String, String>();
  static {
    // The static block fills the map before t can first run, and nothing writes to it afterwards,
    // so lookups only read a fixed table.
    ZW.put("1. Unten auf Einschalten drücken, die Bedienungshilfen öffnen sich.", "1. Press Turn on below, the accessibility settings open.");
    ZW.put("2. Unter Dienste \"GLX Remote Steuerung\" wählen, einschalten und mit OK bestätigen.", "2. Under Services choose \"GLX Remote control\", turn it on and confirm with OK.");
    ZW.put("Schaltet sich nach Updates selbst wieder ein.", "Turns itself back on after updates.");
    ZW.put("Selbst-Einschalten nicht freigegeben (einmalig vom PC).", "Self turn-on not unlocked (once from the PC).");
    ZW.put("Abbrechen", "Cancel");
    ZW.put("GLX Remote beenden?", "Close GLX Remote?");
    ZW.put("Beenden: Niemand kann sich mehr verbinden, bis du GLX Remote wieder öffnest. Im Hintergrund: Die App bleibt für deinen Helfer erreichbar.", "Close: nobody can connect until you open GLX Remote again. In background: the app stays reachable for your helper.");
    ZW.put("Im Hintergrund", "In background");
    ZW.put("Beenden", "Close");
    ZW.put("Nachricht von", "Message from");
    // The key must match the caller's text character for character, including the escaped quotes
    // and the long wording; a single differing space leaves this text in German.
    ZW.put("3. Springt der Schalter zurück auf Aus: In den Bedienungshilfen \"Interaktionssteuerung\" öffnen, \"Bedienungshilfen-Kurzbefehl\" wählen und den Schieber einschalten. Dann \"Verknüpfter Dienst\" wählen und dort \"GLX Remote Steuerung\" auswählen.", "3. If the switch jumps back to Off: in Accessibility open \"Interaction controls\", choose \"Accessibility shortcut\" and turn on the slider. Then choose \"Linked service\" and select \"GLX Remote Steuerung\" there.");
    ZW.put("4. Hilft das nicht, gibt die Box die Steuerung für Apps außerhalb des Play Stores nicht frei. Dann einmalig vom PC aus freigeben (Anleitung in GLX Remote Server unter Einstellungen, Android und TV).", "4. If that does not help, the box does not allow control for apps from outside the Play Store. Then unlock it once from the PC (guide in GLX Remote Server under Settings, Android and TV).");
    ZW.put("Startseite", "Home screen");
    ZW.put("System", "System");
    ZW.put("Bitte \"GLX Remote Steuerung\" einschalten, damit der Helfer steuern kann.",
      "Please turn on \"GLX Remote control\" so the helper can control the device.");
    ZW.put("Danach öffnen sich die Bedienungshilfen: dort \"GLX Remote Steuerung\" einschalten.",
      "Then the accessibility settings open: turn on \"GLX Remote control\" there.");
    ZW.put("Hilfe bekommen", "Get help");
    ZW.put("Gib diese Daten der Person, die dir helfen soll.", "Give these details to the person who will help you.");
    ZW.put("Deine GLX-ID", "Your GLX ID");
    ZW.put("Passwort", "Password");
    ZW.put("Neues Passwort", "New password");
    ZW.put("Fernzugriff erlauben", "Allow remote access");
    ZW.put("Mit GLX-Server verbunden, übers Internet erreichbar", "Connected to GLX server, reachable over the internet");
    ZW.put("GLX-Server nicht erreichbar, nur Heimnetz", "GLX server not reachable, home network only");
    ZW.put("Fernzugriff ist ausgeschaltet", "Remote access is off");
    ZW.put("Steuerung erlauben", "Allow control");
    ZW.put("Damit der Helfer tippen und wischen kann, schalte einmal die Bedienungshilfe GLX Remote ein.",
      "So the helper can tap and swipe, turn on the GLX Remote accessibility service once.");
    ZW.put("Damit der Helfer mit der Fernbedienung steuern kann, schalte einmal die Bedienungshilfe GLX Remote ein.",
      "So the helper can use the remote control, turn on the GLX Remote accessibility service once.");
    ZW.put("Einschalten", "Turn on");
    ZW.put("Steuerung ist eingeschaltet.", "Control is turned on.");
    ZW.put("Benachrichtigungen erlauben", "Allow notifications");
    ZW.put("Damit Anfragen auch ankommen, wenn die App im Hintergrund ist.", "So requests arrive even when the app is in the background.");
    ZW.put("Erlauben", "Allow");
    ZW.put("Ablehnen", "Decline");
    // Lookup is by whole string, so only a caller passing exactly this fragment gets the English
    // text; a longer sentence that contains it stays German.
    ZW.put("möchte sich verbinden", "wants to connect");
    ZW.put("Der Helfer sieht deinen Bildschirm und kann ihn steuern. Du kannst jederzeit trennen.",
      "The helper sees your screen and can control it. You can disconnect at any time.");
    ZW.put("Verbunden mit", "Connected to");
    ZW.put("Trennen", "Disconnect");
    ZW.put("Nachricht an den Helfer", "Message to the helper");
    ZW.put("Senden", "Send");
    ZW.put("Mit dem Gerät starten", "Start with the device");
    ZW.put("GLX Remote ist bereit", "GLX Remote is ready");
    ZW.put("Sitzung läuft", "Session running");
    ZW.put("Anfrage", "Request");
    ZW.put("Chat", "Chat");
    ZW.put("Version", "Version");
    ZW.put("Kopiert", "Copied");
    // Entries whose value equals the key (such as "Chat" or "Version") give the same output as no
    // entry at all, since unknown keys are returned unchanged.
    ZW.put("So geht es: Der Helfer gibt in GLX Remote Server deine GLX-ID und das Passwort ein. Du bestätigst hier, dann sieht er deinen Bildschirm.",
      "How it works: the helper enters your GLX ID and password in GLX Remote Server. You confirm here, then they see your screen.");
  }

  /**
   * Example: on an English device, t("Abbrechen") returns "Cancel" and t("Unbekannt") returns
   * "Unbekannt"; a null argument returns null, because HashMap.get(null) finds no entry.
   */
  static String t(String s) {
    // On German devices the map is never consulted, so a string without an entry still shows
    // correctly here.
    if (DE) return s;
    String en = ZW.get(s);
    return en != null ? en : s;
  }
}
