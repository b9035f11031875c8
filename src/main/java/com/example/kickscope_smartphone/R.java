package com.example.kickscope_smartphone;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int view_home = 2131427454;
        public static int item_game = 2131427378;
        public static int item_section = 2131427384;
        public static int item_filter = 2131427377;
        public static int item_live_card = 2131427382;
        public static int item_hero = 2131427380;
        public static int item_hero_mix = 2131427381;
        public static int item_row = 2131427383;
        public static int item_head = 2131427379;
        public static int sheet_game = 2131427451;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }

    public static final class id {
        private id() {}
        // home
        public static int homeRoot = 2131230976;
        public static int homeList = 2131230974;
        public static int homeRefresh = 2131230975;
        public static int homeState = 2131230977;
        public static int homeStateIcon = 2131230979;
        public static int homeStateText = 2131230980;
        public static int homeStateBtn = 2131230978;
        // filter
        public static int filterRow = 2131230926;
        // hero
        public static int heroLogo = 2131230966;
        public static int heroEyebrow = 2131230965;
        public static int heroDate = 2131230963;
        public static int heroTitle = 2131230968;
        public static int heroStats = 2131230967;
        // live
        public static int liveCard = 2131231013;
        public static int lvTag = 2131231022;
        public static int lvCompetition = 2131231018;
        public static int lvNames = 2131231021;
        public static int lvHomeCrest = 2131231019;
        public static int lvHomeMono = 2131231020;
        public static int lvAwayBox = 2131231014;
        public static int lvAwayCrest = 2131231015;
        public static int lvAwayMono = 2131231016;
        public static int lvChannels = 2131231017;
        // nächstes
        public static int nextCard = 2131231110;
        public static int nextBadge = 2131231109;
        public static int nextLabel = 2131231119;
        public static int nextCompetition = 2131231112;
        public static int nextCountdown = 2131231113;
        public static int nextCountdownLbl = 2131231114;
        public static int nextNames = 2131231120;
        public static int nextHomeCrest = 2131231117;
        public static int nextHomeMono = 2131231118;
        public static int nextVs = 2131231121;
        public static int nextAwayBox = 2131231106;
        public static int nextAwayCrest = 2131231107;
        public static int nextAwayMono = 2131231108;
        public static int nextChannels = 2131231111;
        public static int nextDetails = 2131231115;
        public static int nextFollow = 2131231116;
        // row
        public static int rowRoot = 2131231188;
        public static int rowAway = 2131231187;
        public static int rwCrest = 2131231190;
        public static int rwMono = 2131231192;
        public static int rwNames = 2131231193;
        public static int rwSub = 2131231194;
        public static int rwTime = 2131231195;
        public static int rwFree = 2131231191;
        // section
        public static int secDot = 2131231216;
        public static int secTitle = 2131231218;
        public static int secSub = 2131231217;
        // game card
        public static int gameCard = 2131230949;
        public static int gCompetition = 2131230943;
        public static int gLive = 2131230947;
        public static int gHome = 2131230944;
        public static int gAway = 2131230939;
        public static int gHomeCrest = 2131230945;
        public static int gAwayCrest = 2131230940;
        public static int gHomeMono = 2131230946;
        public static int gAwayMono = 2131230941;
        public static int gTime = 2131230948;
        public static int gChannels = 2131230942;
        // highlight
        public static int hdDot = 2131230959;
        public static int hdTitle = 2131230961;
        public static int hdLink = 2131230960;
        // main
        public static int nav = 2131231087;
        public static int root = 2131231185;
        public static int webview = 2131231342;
        public static int progress = 2131231170;
        public static int refresh = 2131231177;
        public static int nav_start = 2131231092;
        public static int nav_live = 2131231090;
        public static int nav_highlights = 2131231088;
        public static int nav_manager = 2131231091;
        public static int nav_konto = 2131231089;
        // hero day
        public static int heroDay = 2131230964;
        // sheet
        public static int shChannels = 2131231222;
        public static int shCompetition = 2131231223;
        public static int shFixture = 2131231224;
        public static int shFollow = 2131231225;
        public static int shInferred = 2131231226;
        public static int shNote = 2131231227;
        public static int shShare = 2131231228;
        public static int shWeb = 2131231229;
        public static int shWhen = 2131231230;
        // stats
        public static int statFree = 2131231264;
        public static int statLive = 2131231265;
        public static int statTotal = 2131231266;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_home = 2131165316;
        public static int bg_card = 2131165308;
        public static int bg_chip = 2131165310;
        public static int bg_chip_free = 2131165311;
        public static int bg_chip_pay = 2131165312;
        public static int bg_hero = 2131165314;
        public static int bg_hero_card = 2131165315;
        public static int bg_card_live = 2131165309;
        public static int bg_live_tag = 2131165318;
        public static int bg_live_badge = 2131165317;
        public static int bg_stat = 2131165322;
        public static int bg_crest = 2131165313;
        public static int bg_pill = 2131165319;
        public static int bg_pill_active = 2131165320;
        public static int nav_bg = 2131165513;
        public static int ic_start = 2131165389;
        public static int ic_live = 2131165373;
        public static int ic_highlights = 2131165370;
        public static int ic_manager = 2131165377;
        public static int ic_konto = 2131165372;
        public static int ic_notify = 2131165383;
        public static int ks_icon = 2131165392;
        public static int ks_emblem = 2131165391;
        public static int ks_logo = 2131165393;
        public static int ks_wort = 2131165394;
        public static int splash_logo = 2131165528;
        public static int bg_btn_sand = 2131165307;
        public static int bg_btn_ghost = 2131165306;
        public static int bg_sheet = 2131165321;
        public static int bg_badge_sand = 2131165305;
        public static int ic_pdf = 2131165387;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131035107;
        public static int brand = 2131034146;
        public static int nav_item = 2131035082;
        public static int ks_navy = 2131034235;
        public static int ks_navy_dark = 2131034236;
        public static int ks_blue_soft = 2131034225;
        public static int ks_sand = 2131034238;
        public static int ks_gold = 2131034226;
        public static int ks_gold_deep = 2131034227;
        public static int ks_accent = 2131034224;
        public static int ks_green = 2131034228;
        public static int ks_live = 2131034230;
        public static int ks_violet = 2131034241;
        public static int ks_pay = 2131034237;
        public static int ks_surface = 2131034239;
        public static int ks_ink = 2131034229;
        public static int ks_muted = 2131034231;
        public static int ks_muted_2 = 2131034232;
        public static int ks_text = 2131034240;
        public static int ks_nav_idle = 2131034233;
        public static int ks_nav_indicator = 2131034234;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820574;
        public static int sc_live_short = 2131820757;
        public static int sc_live_long = 2131820756;
        public static int sc_highlights_short = 2131820755;
        public static int sc_highlights_long = 2131820754;
        public static int sc_pdf_short = 2131820761;
        public static int sc_pdf_long = 2131820760;
        public static int sc_manager_short = 2131820759;
        public static int sc_manager_long = 2131820758;
        // Tabs
        public static int tab_start = 2131820773;
        public static int tab_live = 2131820771;
        public static int tab_highlights = 2131820769;
        public static int tab_manager = 2131820772;
        public static int tab_konto = 2131820770;
    }

    public static final class style {
        private style() {}
        public static int Theme_KickScope = 2131886776;
        public static int KickScope_NavLabel = 2131886390;
        public static int KickScope_NavLabel_Active = 2131886391;
        public static int KickScope_NavIndicator = 2131886389;
        // Splash-Theme (@style/Theme.KickScope.Splash)
        public static int Theme_KickScope_Splash = 2131886777;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2132017161;
        public static int share_paths = 2132017160;
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
