package com.quaredex.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099691;
        public static int colorPrimary = 2131099692;
        public static int colorPrimaryDark = 2131099693;
        public static int splash_background = 2131099740;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131230799;
        public static int splash = 2131230911;
        public static int splash_logo = 2131230912;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755098;
        public static int title_activity_main = 2131755101;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarFullscreen = 2131820551;
        public static int AppTheme_NoActionBarLaunch = 2131820552;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
