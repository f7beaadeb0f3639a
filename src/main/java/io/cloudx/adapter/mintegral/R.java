package io.cloudx.adapter.mintegral;

public final class R {
    private R() {
        // Non-instantiable
    }

    public static final class raw {
        public static final int keep = 0x7f110008; // 2131820552

        private raw() {
            // Non-instantiable
        }
    }
}
