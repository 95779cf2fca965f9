package ch.midaro.lenaxguard;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_guard = 2130771968;
        public static int ic_kid_home = 2130771969;
        public static int ic_kid_key = 2130771970;
        public static int ic_kid_speaker = 2130771971;
        public static int ic_launcher = 2130771972;
        public static int ic_launcher_bg = 2130771973;
        public static int ic_launcher_fg = 2130771974;
        public static int ic_launcher_mono = 2130771975;
        public static int ic_mark_observe = 2130771976;
        public static int ic_mark_off = 2130771977;
        public static int ic_mark_offline = 2130771978;
        public static int ic_mark_ok = 2130771979;
        public static int ic_mark_warn = 2130771980;
        public static int ic_note = 2130771981;
        public static int kid_ask = 2130771982;
        public static int kid_bedtime = 2130771983;
        public static int kid_blocked = 2130771984;
        public static int kid_denied = 2130771985;
        public static int kid_settings = 2130771986;
        public static int kid_timeup = 2130771987;
        public static int kid_wait = 2130771988;
        public static int kid_warn = 2130771989;
        public static int kid_yes = 2130771990;
        private drawable() {}
    }

    public static final class xml {
        public static int device_admin = 2130903040;
        private xml() {}
    }
}
