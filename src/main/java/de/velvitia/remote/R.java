package de.velvitia.remote;

/** Ressourcen-IDs. */
public final class R {
    public static final class string {
        public static final int steuerung_name = 2130837505;
        public static final int steuerung_beschreibung = 2130837504;
    }
    public static final class drawable {
        public static final int logo = 2130771969;
        public static final int banner = 2130771968;
        public static final int symbol = 2130771970;
        public static final int symbol_app = 2130771971;
    }
    public static final class xml {
        public static final int steuerung = 2130903040;
    }
}
