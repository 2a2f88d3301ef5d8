package tv.zenvilio.litriptv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_dark = 2131099681;
        public static int card_dark = 2131099692;
        public static int ic_banner_background = 2131099752;
        public static int iptv_accent = 2131099753;
        public static int zenvilio_blue = 2131099754;
        public static int text_muted = 2131100431;
        public static int white = 2131100434;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230841;
        public static int bg_search_tv = 2131230842;
        public static int channel_item_bg = 2131230851;
        public static int focus_item = 2131230938;
        public static int focus_player = 2131230939;
        public static int group_item_bg = 2131230940;
        public static int ic_launcher_background = 2131230951;
        public static int ic_launcher_foreground = 2131230952;
        public static int ic_logo_placeholder = 2131230953;
        public static int ic_search = 2131230961;
        public static int led_off = 2131230964;
        public static int led_on = 2131230965;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnClearSearch = 2131361880;
        public static int btnEpgFsClose = 2131361881;
        public static int btnEye = 2131361882;
        public static int btnList1Es = 2131361883;
        public static int btnList1World = 2131361884;
        public static int btnList2Es = 2131361885;
        public static int btnList2World = 2131361886;
        public static int btnList3Es = 2131361887;
        public static int btnList3World = 2131361888;
        public static int btnLogin = 2131361889;
        public static int channelRoot = 2131361899;
        public static int descBox = 2131361928;
        public static int epgPanel = 2131361960;
        public static int epgTextBox = 2131361961;
        public static int etPass = 2131361963;
        public static int etSearch = 2131361964;
        public static int etUser = 2131361965;
        public static int groupRoot = 2131362046;
        public static int headerLeft = 2131362049;
        public static int ivLogo = 2131362069;
        public static int ivSearch = 2131362070;
        public static int ledInternet = 2131362075;
        public static int ledVpn = 2131362076;
        public static int playerView = 2131362189;
        public static int playerViewFs = 2131362190;
        public static int rowInternet = 2131362207;
        public static int rowList1 = 2131362208;
        public static int rowList2 = 2131362209;
        public static int rowList3 = 2131362210;
        public static int rowVpn = 2131362211;
        public static int rvChannels = 2131362213;
        public static int rvEpgFs = 2131362214;
        public static int rvGroups = 2131362215;
        public static int searchContainer = 2131362226;
        public static int statusPanel = 2131362269;
        public static int subtitle = 2131362274;
        public static int svEpgFsDesc = 2131362276;
        public static int svNext = 2131362277;
        public static int svNow = 2131362278;
        public static int title = 2131362311;
        public static int tvConnStatus = 2131362329;
        public static int tvEpgChannel = 2131362330;
        public static int tvEpgFsDesc = 2131362331;
        public static int tvEpgFsStatus = 2131362332;
        public static int tvEpgFsTitle = 2131362333;
        public static int tvEpgItemTime = 2131362334;
        public static int tvEpgItemTitle = 2131362335;
        public static int tvEpgStatus = 2131362336;
        public static int tvGroup = 2131362337;
        public static int tvHeader = 2131362338;
        public static int tvHint = 2131362339;
        public static int tvInternet = 2131362340;
        public static int tvLegal = 2131362341;
        public static int tvList1 = 2131362342;
        public static int tvList2 = 2131362343;
        public static int tvList3 = 2131362344;
        public static int tvName = 2131362345;
        public static int tvNext = 2131362346;
        public static int tvNow = 2131362347;
        public static int tvVpn = 2131362348;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_epg_fullscreen = 2131558428;
        public static int activity_iptv = 2131558429;
        public static int activity_iptv_select = 2131558430;
        public static int activity_login = 2131558431;
        public static int activity_player_fullscreen = 2131558432;
        public static int item_channel = 2131558461;
        public static int item_epg_programme = 2131558462;
        public static int item_group = 2131558463;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131689472;
        public static int ic_banner_foreground = 2131689473;
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
        public static int ic_launcher_round = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZenvilioIPTV = 2131886663;

        private style() {
        }
    }
}
