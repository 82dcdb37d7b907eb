package com.galvaro.tv;

public final class R {
    private R() { }
    public static final class drawable {
        private drawable() { }
        public static int app_icon = 2131099648;
        public static int banner = 2131099649;
        public static int google_translate = 2131099669;
        public static int tutorial_scene = 2131099691;
        public static int tv_banner = 2131099692;
        public static int wordmark = 2131099693;
    }
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }
    public static final class string {
        private string() { }
        public static int app_name = 2131492865;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131492873;
        public static int com_google_firebase_crashlytics_version_control_info = 2131492874;
        public static int compat_service_description = 2131492893;
        public static int compat_service_name = 2131492894;
        public static int gcm_defaultSenderId = 2131492895;
        public static int google_api_key = 2131492896;
        public static int google_app_id = 2131492897;
        public static int google_crash_reporting_api_key = 2131492898;
        public static int google_storage_bucket = 2131492899;
        public static int mobile_app_url = 2131492900;
        public static int project_id = 2131492901;
    }
    public static final class style {
        private style() { }
        public static int AppDialog = 2131558400;
        public static int AppTheme = 2131558401;
        public static int AppThemeWithActionBar = 2131558402;
    }
    public static final class xml {
        private xml() { }
        public static int compat_accessibility_service = 2131689472;
        public static int data_extraction_rules = 2131689473;
    }
}
