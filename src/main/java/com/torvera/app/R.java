package com.torvera.app;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int bg_card = 0x7f020000;
        public static final int bg_pill_active = 0x7f020001;
        public static final int bg_pill_inactive = 0x7f020002;
        public static final int ic_eq_notif = 0x7f020003;
        public static final int ic_launcher_background = 0x7f020004;
        public static final int ic_launcher_foreground = 0x7f020005;
        public static final int seekbar_progress = 0x7f020006;
        public static final int seekbar_thumb = 0x7f020007;
    }

    public static final class string {
        public static final int action_disable = 0x7f040000;
        public static final int app_name = 0x7f040001;
        public static final int notif_channel_name = 0x7f040002;
        public static final int notif_text = 0x7f040003;
        public static final int notif_title = 0x7f040004;
    }

    public static final class color {
        public static final int bg_black = 0x7f010000;
        public static final int bg_card = 0x7f010001;
        public static final int border_subtle = 0x7f010002;
        public static final int nothing_red = 0x7f010003;
        public static final int text_primary = 0x7f010004;
        public static final int text_secondary = 0x7f010005;
        public static final int track_gray = 0x7f010006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
