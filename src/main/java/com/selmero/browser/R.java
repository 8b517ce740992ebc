package com.selmero.browser;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 2131558428;
        public static int privacy_title = 2131558444;
        public static int privacy_agree = 2131558442;
        public static int privacy_disagree = 2131558443;
    }

    public static final class color {
        private color() { }

        public static int ic_launcher_background = 2131034168;
        public static int primary = 2131034186;
        public static int primary_dark = 2131034187;
        public static int primary_light = 2131034190;
        public static int bg = 2131034145;
        public static int surface = 2131034205;
        public static int divider = 2131034161;
        public static int text_primary = 2131034213;
        public static int text_secondary = 2131034214;
        public static int text_tertiary = 2131034215;
        public static int text_placeholder = 2131034212;
        public static int success = 2131034204;
        public static int warning = 2131034218;
        public static int danger = 2131034156;
        public static int coupon = 2131034155;
        public static int mask = 2131034170;
        public static int input_bg = 2131034169;
        public static int pressed = 2131034185;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_back = 2131165272;
        public static int ic_close = 2131165279;
        public static int ic_refresh = 2131165309;
        public static int ic_more = 2131165301;
        public static int ic_search = 2131165311;
        public static int ic_plus = 2131165307;
        public static int ic_check = 2131165275;
        public static int ic_chevron = 2131165276;
        public static int ic_bookmark = 2131165273;
        public static int ic_history = 2131165293;
        public static int ic_trash = 2131165316;
        public static int ic_share = 2131165313;
        public static int ic_settings = 2131165312;
        public static int ic_home = 2131165294;
        public static int ic_location = 2131165298;
        public static int ic_game = 2131165289;
        public static int ic_news = 2131165303;
        public static int ic_cloud = 2131165280;
        public static int ic_mall = 2131165300;
        public static int ic_fire = 2131165286;
        public static int ic_clock = 2131165278;
        public static int ic_user = 2131165318;
        public static int ic_logout = 2131165299;
        public static int ic_privacy = 2131165308;
        public static int ic_notice = 2131165304;
        public static int ic_download = 2131165283;
        public static int ic_upload = 2131165317;
        public static int ic_folder = 2131165287;
        public static int ic_image = 2131165296;
        public static int ic_video = 2131165319;
        public static int ic_copy = 2131165281;
        public static int ic_link = 2131165297;
        public static int ic_scan = 2131165310;
        public static int ic_heart = 2131165292;
        public static int ic_star = 2131165314;
        public static int ic_offline = 2131165305;
        public static int ic_edit = 2131165284;
        public static int ic_movie = 2131165302;
        public static int ic_food = 2131165288;
        public static int ic_hotel = 2131165295;
        public static int ic_ticket = 2131165315;
        public static int ic_coupon = 2131165282;
        public static int ic_cart = 2131165274;
        public static int ic_play = 2131165306;
        public static int ic_empty = 2131165285;
        public static int ic_gift = 2131165290;
        public static int ic_circle = 2131165277;
        public static int ic_grid = 2131165291;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 2131623941;
        public static int PlayerTheme = 2131624108;
    }
}
