/*
 * Holds fixed constants for this build: device type, whether it is the TV build, the program name
 * chosen from that flag, and the version.
 */
package de.velvitia.remote;

/**
 * Feste Angaben zur App-Variante: Gerätetyp, Programmname und Version.
 */
final class App {

    /** Der Gerätetyp dieser Variante */
    static final String TYP = "tv";

    /** Diese Variante ist die TV-Ausgabe */
    static final boolean TV = true;
    static final boolean QUICK_NEUES_PASSWORT = false;

    /** Der Programmname */
    static final String PROGRAMM = TV ? "GLX Remote TV" : "GLX Remote";
    static final String VERSION = "0.1.6";
}
