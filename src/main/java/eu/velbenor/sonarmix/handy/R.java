package eu.velbenor.sonarmix.handy;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f090001;
        public static int prueffaeche_name         = 0x7f09004c;
        public static int steuer_dienst_name       = 0x7f090057;
        public static int steuer_dienst_kurz       = 0x7f090056;
        public static int steuer_dienst_beschreibung = 0x7f090055;
    }

    public static final class xml {
        private xml() {}
        public static int steuer_dienst = 0x7f0c0000;
    }

    public static final class dimen {
        private dimen() {}
        public static int abstand_s     = 0x7f030002;
        public static int abstand_m     = 0x7f030001;
        public static int abstand_l     = 0x7f030000;
        public static int abstand_xl    = 0x7f030003;
        public static int tipp          = 0x7f03001f;
        public static int tipp_l        = 0x7f030020;
        public static int radius_m      = 0x7f03001a;
        public static int schrift_klein = 0x7f03001c;
        public static int schrift_text  = 0x7f03001d;
        public static int schrift_titel = 0x7f03001e;
        public static int schrift_code  = 0x7f03001b;
    }

    public static final class color {
        private color() {}
        public static int sm_grund      = 0x7f02000b;
        public static int sm_flaeche    = 0x7f020008;
        public static int sm_flaeche_hoch = 0x7f020009;
        public static int sm_flaeche_tief = 0x7f02000a;
        public static int sm_linie      = 0x7f02000c;
        public static int sm_akzent     = 0x7f020006;
        public static int sm_text       = 0x7f02000e;
        public static int sm_text_dim   = 0x7f02000f;
        public static int sm_ok         = 0x7f02000d;
        public static int sm_warn       = 0x7f020010;
        public static int sm_fehler     = 0x7f020007;
    }

    public static final class raw {
        private raw() {}
        public static int pruefclip = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_symbol = 0x7f040006;
    }
}
