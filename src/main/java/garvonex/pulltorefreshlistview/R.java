package garvonex.pulltorefreshlistview;

public final class R {
    public static final class anim {
        public static final int rotate_down = 0x7f040001;
        public static final int rotate_up = 0x7f040002;
    }
    public static final class array {
        public static final int colors = 0x7f0a0000;
    }
    public static final class color {
        public static final int secondary_text = 0x7f050012;
        public static final int solid_white = 0x7f050011;
    }
    public static final class dimen {
        public static final int badge_spacing = 0x7f09001b;
        public static final int bounceTravelDistance = 0x7f090022;
        public static final int button_padding = 0x7f09000d;
        public static final int card_inset = 0x7f09001f;
        public static final int chevron_padding = 0x7f090020;
        public static final int divider_thickness = 0x7f090014;
        public static final int font_size_default = 0x7f09000f;
        public static final int font_size_large = 0x7f09000e;
        public static final int font_size_small = 0x7f090010;
        public static final int font_size_xsmall = 0x7f090011;
        public static final int icon_spacing = 0x7f09001c;
        public static final int image_margin_right = 0x7f09001e;
        public static final int image_margin_top = 0x7f09001d;
        public static final int inline_map_height = 0x7f090015;
        public static final int list_preferred_height = 0x7f090013;
        public static final int list_row_padding = 0x7f09000b;
        public static final int map_height = 0x7f090016;
        public static final int mini_user_image_size = 0x7f09000a;
        public static final int onebox_news_image = 0x7f090021;
        public static final int padding_large = 0x7f090026;
        public static final int padding_medium = 0x7f090025;
        public static final int padding_small = 0x7f090024;
        public static final int photo_attachment_size = 0x7f090017;
        public static final int reply_to_height = 0x7f090018;
        public static final int standard_spacing = 0x7f09000c;
        public static final int tap_to_refresh_height = 0x7f090023;
        public static final int text_single_line_height = 0x7f090012;
        public static final int toolbar_button_width = 0x7f090019;
        public static final int user_image_size = 0x7f090009;
        public static final int widget_header_height = 0x7f09001a;
    }
    public static final class drawable {
        public static final int ic_action_search = 0x7f0200a8;
        public static final int ic_launcher = 0x7f0200a9;
        public static final int ic_pull_arrow = 0x7f0200af;
        public static final int ic_pull_arrow_up = 0x7f0200b0;
    }
    public static final class id {
        public static final int menu_settings = 0x7f06010e;
        public static final int refresh_divider = 0x7f0600e7;
        public static final int refresh_icon = 0x7f0600e6;
        public static final int refresh_loading = 0x7f0600e5;
        public static final int refresh_text = 0x7f0600e4;
        public static final int refreshablelistview = 0x7f060050;
    }
    public static final class integer {
        public static final int bounceAnimTime = 0x7f080005;
        public static final int full_name_max_length = 0x7f080003;
        public static final int hideAnimTime = 0x7f080002;
        public static final int revealAnimTime = 0x7f080001;
        public static final int rotateAnimTime = 0x7f080004;
    }
    public static final class layout {
        public static final int activity_test = 0x7f030017;
        public static final int pull_to_refresh = 0x7f030035;
        public static final int pull_to_refresh_bottom = 0x7f030036;
    }
    public static final class menu {
        public static final int activity_test = 0x7f0d0000;
    }
    public static final class string {
        public static final int app_name = 0x7f07001a;
        public static final int loading = 0x7f07001f;
        public static final int menu_refresh = 0x7f07001b;
        public static final int refresh_pull_down = 0x7f07001d;
        public static final int refresh_pull_up = 0x7f070020;
        public static final int refresh_release = 0x7f07001e;
        public static final int title_activity_test = 0x7f07001c;
    }
    public static final class style {
        public static final int AppTheme = 0x7f0b0000;
    }
}
