package sg.com.sylavik.sglife;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020000;
        public static int status_bar = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int launcher_logo = 0x7f040000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int brand_original = 0x7f080000;
        public static int ic_launcher = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int asset_statements = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int LauncherBaseTheme = 0x7f0a0000;
        public static int LauncherTheme = 0x7f0a0001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int poster_share_paths = 0x7f0c0001;

        private xml() {}
    }
}
