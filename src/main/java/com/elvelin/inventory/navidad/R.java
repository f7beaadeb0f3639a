package com.elvelin.inventory.navidad;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int felis_application_id_filters = 2130903041;
        public static final int felis_native_html_array = 2130903042;

        private array() {
        }
    }

    public static final class bool {
        public static final int felis_anrs_enable_async_shared_preferences = 2131034118;
        public static final int felis_app_has_parental_gate = 2131034119;
        public static final int felis_inventory_align_banners_absolute_center = 2131034120;
        public static final int felis_kill_app_on_quit = 2131034121;
        public static final int felis_limit_advertising_id_sharing = 2131034122;
        public static final int felis_open_urls_internally = 2131034123;
        public static final int felis_resizable_activity = 2131034124;
        public static final int felis_rich_notifications = 2131034125;
        public static final int felis_skip_legacy_uid_providers = 2131034126;
        public static final int felis_third_party_analytics_logging = 2131034127;
        public static final int is_portrait = 2131034129;

        private bool() {
        }
    }

    public static final class dimen {
        public static final int felis_app_max_aspect_ratio = 2131165343;
        public static final int felis_be_screen_scale_factor = 2131165344;

        private dimen() {
        }
    }

    public static final class id {
        public static final int a11_ad = 2131361802;

        private id() {
        }
    }

    public static final class integer {
        public static final int felis_app_orientation = 2131427335;

        private integer() {
        }
    }

    public static final class layout {
        public static final int a11_ad_container = 2131558400;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886133;
        public static final int felis_advertising_id_implementation = 2131886292;
        public static final int felis_app_build_flavor = 2131886293;
        public static final int felis_app_build_type = 2131886294;
        public static final int felis_app_name_compact = 2131886295;
        public static final int felis_app_publisher_id = 2131886296;
        public static final int felis_app_publisher_name = 2131886297;
        public static final int felis_app_store_build = 2131886298;
        public static final int felis_app_store_group = 2131886299;
        public static final int felis_backend_app_id_override = 2131886300;
        public static final int felis_config_rest_id = 2131886301;
        public static final int felis_notification_prefix = 2131886302;
        public static final int felis_restore_id_prefix = 2131886303;
        public static final int felis_restore_id_second_prefix = 2131886304;
        public static final int o7feliscore_app_language = 2131886398;
        public static final int o7inventory_implementation_version = 2131886399;

        private string() {
        }
    }

    public static final class style {
        public static final int UidRequestActivityTheme = 2131951986;

        private style() {
        }
    }
}
