package com.example.offlinemenuapp;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034209;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int Theme_OfflineMenuApp = 2131624207;

        private style() {}
    }

    public static final class id {
        public static int btnUpdate = 2131230786;
        public static int webView = 2131230916;
        public static int footer = 2131230808;
        public static int loadingOverlay  = 2131230829;
        public static int loadingProgress = 2131230831;
        public static int loadingPercent  = 2131230830;
        public static int loadingText     = 2131230833;
        public static int loadingSubText  = 2131230832;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {}
    }
}
