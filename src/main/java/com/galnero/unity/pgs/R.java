package com.galnero.unity.pgs;

public final class R {
    private R() {
        // Non-instantiable
    }

    public static final class raw {

        private raw() {
            // Non-instantiable
        }

        public static final int general_configuration = 2131820550;
    }

    public static final class string {

        private string() {
            // Non-instantiable
        }

        public static final int api_metadata_ad_id = 2131886129;
        public static final int api_metadata_api_ver = 2131886130;
        public static final int api_metadata_app_id = 2131886131;
        public static final int api_metadata_client_ver = 2131886132;
        public static final int game_services_project_id = 2131886306;
        public static final int game_services_web_client_id = 2131886307;
    }
}
