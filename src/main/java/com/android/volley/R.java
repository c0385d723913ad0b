package com.android.volley;

public final class R {
    public static final class string {
        public static final int generic_error = 0x7f080082;
        public static final int no_internet = 0x7f08008b;
        public static final int no_network_connection = 0x7f08008d;
        public static final int auth_failed = 0x7f08007c;
        public static final int parsing_failed = 0x7f080091;
        public static final int generic_server_down = 0x7f080083;
        public static final int generic_server_timeout = 0x7f080084;
    }

    public static final class dimen {
        public static final int photo_crop_width = 0x7f09009e;
        public static final int photo_preview_size = 0x7f09009f;
        public static final int photo_crop_stroke_width = 0x7f09009d;
    }


    public static final class color {
        public static final int solid_black = 0x7f0d0055;
        public static final int photo_crop_highlight_color = 0x7f0d0044;
        public static final int photo_crop_dim_color = 0x7f0d0043;
    }
}
