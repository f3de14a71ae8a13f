package app.melderix.common;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int button_text = 2130903042;
        public static int red = 2130903055;
    }

    public static final class drawable {
        private drawable() {}

        public static int button_bg = 2131034116;
        public static int progress_track = 2131034220;
        public static int seek_bg = 2131034221;
        public static int top_shade = 2131034223;
    }

    public static final class id {
        private id() {}

        public static int error = 2131165249;
        public static int errorRetry = 2131165250;
        public static int errorText = 2131165251;
        public static int errorTitle = 2131165252;
        public static int playSub = 2131165340;
        public static int playTitle = 2131165341;
        public static int playerView = 2131165343;
        public static int seekBar = 2131165360;
        public static int seekDelta = 2131165361;
        public static int seekOverlay = 2131165362;
        public static int seekPreview = 2131165363;
        public static int seekTime = 2131165364;
        public static int tapFeedback = 2131165382;
        public static int titleBar = 2131165388;
    }

    public static final class layout {
        private layout() {}

        public static int activity_player = 2131296258;
    }

    public static final class style {
        private style() {}

        public static int Theme_MeldeRix_Player = 2131558441;
        public static int TvButton = 2131558442;
    }
}
