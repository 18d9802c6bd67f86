package ru.r28.msh;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int msh_accent = 0x7f030004;
        public static int msh_bg = 0x7f030005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050006;
        public static int ic_launcher_foreground = 0x7f050007;
        public static int ic_launcher_monochrome = 0x7f050008;
        public static int ic_notification = 0x7f050009;
    }

    public static final class font {
        private font() {}
        public static int inter_medium = 0x7f060000;
        public static int inter_regular = 0x7f060001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_MSH = 0x7f0c0009;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }
}
