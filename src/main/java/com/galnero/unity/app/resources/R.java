package com.galnero.unity.app.resources;

public final class R {
    private R() {
        // Non-instantiable
    }

    public static final class xml {

        private xml() {
            // Non-instantiable
        }

        public static final int file_paths = 2132082690;
    }
}
