package app.melderix.phone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int chip_text = 2130903045;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge = 2131034112;
        public static int bottom_scrim = 2131034113;
        public static int btn_gray = 2131034114;
        public static int btn_white = 2131034115;
        public static int chip_bg = 2131034117;
        public static int poster_bg = 2131034218;
        public static int poster_shade = 2131034219;
        public static int top_scrim = 2131034222;
    }

    public static final class id {
        private id() {}

        public static int back = 2131165225;
        public static int backdrop = 2131165226;
        public static int backdropBox = 2131165227;
        public static int chipList = 2131165231;
        public static int chipMovies = 2131165232;
        public static int chipShows = 2131165233;
        public static int chips = 2131165234;
        public static int empty = 2131165238;
        public static int emptyText = 2131165239;
        public static int emptyTitle = 2131165240;
        public static int epImage = 2131165241;
        public static int epMeta = 2131165242;
        public static int epOverview = 2131165243;
        public static int epProgress = 2131165244;
        public static int epProgressFill = 2131165245;
        public static int epTitle = 2131165246;
        public static int episodes = 2131165247;
        public static int episodesTitle = 2131165248;
        public static int fileInfo = 2131165305;
        public static int genres = 2131165311;
        public static int heroImage = 2131165312;
        public static int heroList = 2131165313;
        public static int heroMeta = 2131165314;
        public static int heroPlay = 2131165315;
        public static int heroTitle = 2131165316;
        public static int left = 2131165324;
        public static int list = 2131165327;
        public static int meta = 2131165328;
        public static int myList = 2131165329;
        public static int overview = 2131165338;
        public static int play = 2131165339;
        public static int playTv = 2131165342;
        public static int poster = 2131165345;
        public static int posterBadge = 2131165346;
        public static int posterImage = 2131165347;
        public static int posterProgress = 2131165348;
        public static int posterProgressFill = 2131165349;
        public static int posterShade = 2131165350;
        public static int posterTitle = 2131165351;
        public static int progress = 2131165352;
        public static int progressBox = 2131165353;
        public static int remote = 2131165354;
        public static int restart = 2131165355;
        public static int rowList = 2131165358;
        public static int rowTitle = 2131165359;
        public static int settings = 2131165365;
        public static int spinner = 2131165367;
        public static int title = 2131165387;
        public static int topBar = 2131165389;
        public static int tvStatus = 2131165390;
        public static int watched = 2131165393;
    }

    public static final class layout {
        private layout() {}

        public static int activity_phone_detail = 2131296256;
        public static int activity_phone_home = 2131296257;
        public static int item_phone_episode = 2131296272;
        public static int item_phone_hero = 2131296273;
        public static int item_phone_row = 2131296274;
        public static int item_poster = 2131296275;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class style {
        private style() {}

        public static int ActionButton = 2131558400;
        public static int BigButton = 2131558401;
        public static int Chip = 2131558402;
        public static int Theme_MeldeRix_Phone = 2131558440;
    }
}
