package com.evrovel.sdk;

public final class R {
    private R() {
        // Non-instantiable
    }

    public static final class drawable {

        private drawable() {
            // Non-instantiable
        }

        public static final int close = 2131230875;
        public static final int close_zone = 2131230876;
        public static final int forward = 2131231024;
        public static final int ring = 2131231278;
        public static final int round4 = 2131231279;
        public static final int star = 2131231280;
        public static final int store = 2131231281;
    }

    public static final class id {

        private id() {
            // Non-instantiable
        }

        public static final int closeImage = 2131361956;
        public static final int closeZone = 2131361957;
        public static final int countdown = 2131361994;
        public static final int countdownText = 2131361995;
        public static final int cta = 2131361996;
        public static final int ctaCategory = 2131361997;
        public static final int ctaIcon = 2131361998;
        public static final int ctaName = 2131361999;
        public static final int ctaRating = 2131362000;
        public static final int loading = 2131362207;
        public static final int root = 2131362475;
        public static final int star = 2131362527;
        public static final int store = 2131362536;
    }

    public static final class layout {

        private layout() {
            // Non-instantiable
        }

        public static final int activity_renderer = 2131558429;
    }
}
