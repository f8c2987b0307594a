package com.dratelix.autoswipe;

/**
 * Resource identifiers used in the project.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7F040007;
        public static int ic_launcher_foreground = 0x7F040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class string {
        private string() {}

        public static int accessibility_desc = 0x7F090000;
        public static int app_name = 0x7F090002;
        public static int service_label = 0x7F090050;
    }

    public static final class style {
        private style() {}

        public static int Theme_AutoSwipe = 0x7F0A0008;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7F0C0000;
        public static int data_extraction_rules = 0x7F0C0001;
        public static int update_paths = 0x7F0C0002;
    }
}
