package ir.quadaza.atlastamin_customer;

public final class R {

    public static final class anim {
        public static int rotate_animation = 2130837548;

        private anim() {
        }
    }

    public static final class attr {
        public static int fullscreenBackgroundColor = 2130903562;
        public static int fullscreenTextColor = 2130903563;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int black_overlay = 2131034146;
        public static int gradient_end = 2131034205;
        public static int gradient_start = 2131034206;
        public static int gray_600 = 2131034207;
        public static int light_blue_600 = 2131034210;
        public static int light_blue_900 = 2131034211;
        public static int light_blue_A200 = 2131034212;
        public static int light_blue_A400 = 2131034213;
        public static int purple_200 = 2131034848;
        public static int purple_500 = 2131034849;
        public static int purple_700 = 2131034850;
        public static int teal_200 = 2131034863;
        public static int teal_700 = 2131034864;
        public static int white = 2131034867;
        public static int white_30 = 2131034868;
        public static int white_70 = 2131034869;
        public static int white_80 = 2131034870;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_cancel = 2131165314;
        public static int button_update = 2131165315;
        public static int dialog_background = 2131165321;
        public static int dialog_header_background = 2131165322;
        public static int divider_vertical = 2131165323;
        public static int gradient_splash_background = 2131165324;
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int loading_gradient_background = 2131165339;
        public static int logo = 2131165340;
        public static int retry_button_background = 2131165413;

        private drawable() {
        }
    }

    public static final class font {
        public static int yean_bakh = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int androidAppVersionCode = 2131296332;
        public static int androidAppVersionText = 2131296333;
        public static int appSubtitle = 2131296338;
        public static int appTitle = 2131296339;
        public static int cancelButton = 2131296361;
        public static int dialogDescription = 2131296410;
        public static int dialogTitle = 2131296411;
        public static int dialogVersion = 2131296412;
        public static int dialog_description_text = 2131296414;
        public static int errorDetailText = 2131296443;
        public static int errorMessageText = 2131296444;
        public static int errorOverlay = 2131296445;
        public static int horizontalProgress = 2131296479;
        public static int loadingLayout = 2131296507;
        public static int loadingSpinner = 2131296508;
        public static int loadingStatusText = 2131296509;
        public static int logoImage = 2131296510;
        public static int logoProgressRing = 2131296511;
        public static int retryButton = 2131296631;
        public static int rootContainer = 2131296637;
        public static int updateButton = 2131296751;
        public static int webView = 2131296762;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_splash = 2131492893;
        public static int dialog_update = 2131492910;
        public static int error_overlay = 2131492911;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int logo = 2131623938;
        public static int logo_daraman = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int app_name_fa = 2131755037;
        public static int app_slogon = 2131755038;
        public static int app_version = 2131755039;
        public static int dummy_button = 2131755051;
        public static int dummy_content = 2131755052;
        public static int server_x_api_key = 2131755170;
        public static int title_activity_splash = 2131755174;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int Base_Theme_ClubProfilePWA = 2131820634;
        public static int ThemeOverlay_ClubProfilePWA_FullscreenContainer = 2131821182;
        public static int Theme_ClubProfilePWA = 2131821091;
        public static int Theme_ClubProfilePWA_Fullscreen = 2131821092;
        public static int Widget_Theme_ClubProfilePWA_ActionBar_Fullscreen = 2131821664;
        public static int Widget_Theme_ClubProfilePWA_ButtonBar_Fullscreen = 2131821665;

        private style() {
        }
    }

    public static final class styleable {
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;
        public static int[] FullscreenAttrs = {2130903562, 2130903563};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
