package io.cloudx.sdk;

public final class R {
    private R() {
        // Non-instantiable
    }

    public static final class style {

        public static final int CloudXMediationDebuggerTheme=0x7f1300aa; // 2131951786

        private style() {
            // Non-instantiable
        }
    }
    public static final class layout {

        public static final int cloudx_native_in_banner_compact=0x7f0d002e; // 2131558446
        public static final int cloudx_native_in_banner_compact_visible_media=0x7f0d002f; // 2131558447
        public static final int cloudx_native_in_banner_mrec=0x7f0d0030; // 2131558448

        private layout() {
            // Non-instantiable
        }
    }


    public static final class drawable {

        public static final int cloudx_ic_debugger_check=0x7f08009d; // 2131230877
        public static final int cloudx_ic_debugger_chevron=0x7f08009e; // 2131230878
        public static final int cloudx_ic_debugger_warning=0x7f08009f; // 2131230879
        public static final int cloudx_ic_debugger_x=0x7f0800a0; // 2131230880

        private drawable() {
            // Non-instantiable
        }
    }

    public static final class id {

        public static final int cloudx_native_image_asset_uri=0x7f0a00a8; // 2131361960
        public static final int cloudx_nib_body=0x7f0a00a9; // 2131361961
        public static final int cloudx_nib_cta=0x7f0a00aa; // 2131361962
        public static final int cloudx_nib_icon=0x7f0a00ab; // 2131361963
        public static final int cloudx_nib_media=0x7f0a00ac; // 2131361964
        public static final int cloudx_nib_options=0x7f0a00ad; // 2131361965
        public static final int cloudx_nib_title=0x7f0a00ae; // 2131361966

        private id() {
            // Non-instantiable
        }
    }


    public static final class color {

        public static final int cloudx_debugger_warning=0x7f06005e; // 2131099742


        public static final int cloudx_debugger_row_text=0x7f06005c; // 2131099740


        public static final int cloudx_debugger_primary_dark=0x7f06005a; // 2131099738

        public static final int cloudx_debugger_section_text=0x7f06005d; // 2131099741

        public static final int cloudx_debugger_chevron=0x7f060055; // 2131099733

        public static final int cloudx_debugger_error=0x7f060057; // 2131099735


        public static final int cloudx_debugger_primary=0x7f060059; // 2131099737


        public static final int cloudx_debugger_ok=0x7f060058; // 2131099736


        public static final int cloudx_debugger_row_background=0x7f06005b; // 2131099739

        public static final int cloudx_debugger_background=0x7f060054; // 2131099732

        public static final int cloudx_debugger_divider=0x7f060056; // 2131099734

        private color() {
            // Non-instantiable
        }
    }

    public static final class bool {

        public static final int isTablet=0x7f050010; // 2131034128

        private bool() {
            // Non-instantiable
        }
    }

}
