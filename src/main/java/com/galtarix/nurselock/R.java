package com.galtarix.nurselock;

public final class R {

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099704;
        public static int colorPrimaryDark = 2131099705;
        public static int iconBackground = 2131099771;
        public static int notification_icon_color = 2131099853;
        public static int splashscreen_background = 2131099870;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_paywallmascot = 2131230806;
        public static int assets_veronicareviewer = 2131230807;
        public static int ic_launcher_background = 2131230866;
        public static int rn_edit_text_material = 2131230913;
        public static int splashscreen_logo = 2131230917;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427349;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131755011;
        public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 2131755012;
        public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 2131755013;
        public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 2131755014;
        public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 2131755015;
        public static int node_modules_expogooglefonts_inter_300light_inter_300light = 2131755016;
        public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 2131755017;
        public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131755018;
        public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 2131755019;
        public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131755020;
        public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 2131755021;
        public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131755022;
        public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 2131755023;
        public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131755024;
        public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 2131755025;
        public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131755026;
        public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 2131755027;
        public static int node_modules_expogooglefonts_inter_900black_inter_900black = 2131755028;
        public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 2131755029;
        public static int node_modules_expogooglefonts_jetbrainsmono_100thin_italic_jetbrainsmono_100thin_italic = 2131755030;
        public static int node_modules_expogooglefonts_jetbrainsmono_100thin_jetbrainsmono_100thin = 2131755031;
        public static int node_modules_expogooglefonts_jetbrainsmono_200extralight_italic_jetbrainsmono_200extralight_italic = 2131755032;
        public static int node_modules_expogooglefonts_jetbrainsmono_200extralight_jetbrainsmono_200extralight = 2131755033;
        public static int node_modules_expogooglefonts_jetbrainsmono_300light_italic_jetbrainsmono_300light_italic = 2131755034;
        public static int node_modules_expogooglefonts_jetbrainsmono_300light_jetbrainsmono_300light = 2131755035;
        public static int node_modules_expogooglefonts_jetbrainsmono_400regular_italic_jetbrainsmono_400regular_italic = 2131755036;
        public static int node_modules_expogooglefonts_jetbrainsmono_400regular_jetbrainsmono_400regular = 2131755037;
        public static int node_modules_expogooglefonts_jetbrainsmono_500medium_italic_jetbrainsmono_500medium_italic = 2131755038;
        public static int node_modules_expogooglefonts_jetbrainsmono_500medium_jetbrainsmono_500medium = 2131755039;
        public static int node_modules_expogooglefonts_jetbrainsmono_600semibold_italic_jetbrainsmono_600semibold_italic = 2131755040;
        public static int node_modules_expogooglefonts_jetbrainsmono_600semibold_jetbrainsmono_600semibold = 2131755041;
        public static int node_modules_expogooglefonts_jetbrainsmono_700bold_italic_jetbrainsmono_700bold_italic = 2131755042;
        public static int node_modules_expogooglefonts_jetbrainsmono_700bold_jetbrainsmono_700bold = 2131755043;
        public static int node_modules_expogooglefonts_jetbrainsmono_800extrabold_italic_jetbrainsmono_800extrabold_italic = 2131755044;
        public static int node_modules_expogooglefonts_jetbrainsmono_800extrabold_jetbrainsmono_800extrabold = 2131755045;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int expo_splash_screen_resize_mode = 2131820649;
        public static int expo_splash_screen_status_bar_translucent = 2131820650;
        public static int expo_system_ui_user_interface_style = 2131820651;
        public static int gcm_defaultSenderId = 2131820666;
        public static int google_api_key = 2131820670;
        public static int google_app_id = 2131820671;
        public static int google_crash_reporting_api_key = 2131820672;
        public static int google_storage_bucket = 2131820673;
        public static int project_id = 2131820731;
        public static int react_native_dev_server_ip = 2131820735;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886090;
        public static int Theme_App_SplashScreen = 2131886490;

        private style() {
        }
    }

    private R() {
    }
}
