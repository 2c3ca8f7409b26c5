package com.lanlero.campaign.common;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_lanlero = 0x7f040008;

        private drawable() {}
    }
}
