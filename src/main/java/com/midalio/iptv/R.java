package com.midalio.iptv;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int faza_dark   = 0x7f03000c;
        public static int faza_yellow = 0x7f03000d;
    }

    public static final class drawable {
        private drawable() {}
        public static int tv_banner   = 0x7f050065;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_FazaFMIPTV = 0x7f0d002f;
    }
}
