package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130968631;
        public static final int font = 2130968869;
        public static final int fontProviderAuthority = 2130968871;
        public static final int fontProviderCerts = 2130968872;
        public static final int fontProviderFetchStrategy = 2130968874;
        public static final int fontProviderFetchTimeout = 2130968875;
        public static final int fontProviderPackage = 2130968876;
        public static final int fontProviderQuery = 2130968877;
        public static final int fontStyle = 2130968879;
        public static final int fontVariationSettings = 2130968880;
        public static final int fontWeight = 2130968881;
        public static final int ttcIndex = 2130969305;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099908;
        public static final int notification_icon_bg_color = 2131099909;
        public static final int ripple_material_light = 2131099927;
        public static final int secondary_text_default_material_light = 2131099929;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165295;
        public static final int compat_button_inset_vertical_material = 2131165296;
        public static final int compat_button_padding_horizontal_material = 2131165297;
        public static final int compat_button_padding_vertical_material = 2131165298;
        public static final int compat_control_corner_material = 2131165299;
        public static final int compat_notification_large_icon_max_height = 2131165300;
        public static final int compat_notification_large_icon_max_width = 2131165301;
        public static final int notification_action_icon_size = 2131165475;
        public static final int notification_action_text_size = 2131165476;
        public static final int notification_big_circle_margin = 2131165477;
        public static final int notification_content_margin_start = 2131165478;
        public static final int notification_large_icon_height = 2131165479;
        public static final int notification_large_icon_width = 2131165480;
        public static final int notification_main_column_padding_top = 2131165481;
        public static final int notification_media_narrow_margin = 2131165482;
        public static final int notification_right_icon_size = 2131165483;
        public static final int notification_right_side_padding_top = 2131165484;
        public static final int notification_small_icon_background_padding = 2131165485;
        public static final int notification_small_icon_size_as_large = 2131165486;
        public static final int notification_subtext_size = 2131165487;
        public static final int notification_top_pad = 2131165488;
        public static final int notification_top_pad_large_text = 2131165489;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231260;
        public static final int notification_bg = 2131231261;
        public static final int notification_bg_low = 2131231262;
        public static final int notification_bg_low_normal = 2131231263;
        public static final int notification_bg_low_pressed = 2131231264;
        public static final int notification_bg_normal = 2131231265;
        public static final int notification_bg_normal_pressed = 2131231266;
        public static final int notification_icon_background = 2131231267;
        public static final int notification_template_icon_bg = 2131231269;
        public static final int notification_template_icon_low_bg = 2131231270;
        public static final int notification_tile_bg = 2131231271;
        public static final int notify_panel_notification_icon_bg = 2131231272;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131361849;
        public static final int action_divider = 2131361851;
        public static final int action_image = 2131361852;
        public static final int action_text = 2131361859;
        public static final int actions = 2131361860;
        public static final int async = 2131361902;
        public static final int blocking = 2131361917;
        public static final int chronometer = 2131361952;
        public static final int forever = 2131362096;
        public static final int icon = 2131362164;
        public static final int icon_group = 2131362166;
        public static final int info = 2131362176;
        public static final int italic = 2131362191;
        public static final int line1 = 2131362201;
        public static final int line3 = 2131362202;
        public static final int normal = 2131362427;
        public static final int notification_background = 2131362429;
        public static final int notification_main_column = 2131362430;
        public static final int notification_main_column_container = 2131362431;
        public static final int right_icon = 2131362473;
        public static final int right_side = 2131362474;
        public static final int tag_transition_group = 2131362552;
        public static final int tag_unhandled_key_event_manager = 2131362553;
        public static final int tag_unhandled_key_listeners = 2131362554;
        public static final int text = 2131362558;
        public static final int text2 = 2131362559;
        public static final int time = 2131362564;
        public static final int title = 2131362565;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427345;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131558568;
        public static final int notification_action_tombstone = 2131558569;
        public static final int notification_template_custom_big = 2131558576;
        public static final int notification_template_icon_group = 2131558577;
        public static final int notification_template_part_chronometer = 2131558581;
        public static final int notification_template_part_time = 2131558582;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886430;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131951936;
        public static final int TextAppearance_Compat_Notification_Info = 2131951937;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131951939;
        public static final int TextAppearance_Compat_Notification_Time = 2131951942;
        public static final int TextAppearance_Compat_Notification_Title = 2131951944;
        public static final int Widget_Compat_NotificationActionContainer = 2131952062;
        public static final int Widget_Compat_NotificationActionText = 2131952063;

        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968631, 2130968922};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968869, 2130968879, 2130968880, 2130968881, 2130969305};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }
}
