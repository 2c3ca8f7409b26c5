package com.lanlero.campaign.supporter;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_launcher_monochrome = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int configured_api_url = 0x7f090008;
        public static int configured_campaign = 0x7f090009;

        private string() {}
    }
}
