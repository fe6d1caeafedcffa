package nl.gartatec.bellen;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_stat_bel = 2130968603;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() { }
        public static int fb_app = 2131361818;
        public static int fb_key = 2131361819;
        public static int fb_project = 2131361820;
        public static int fb_sender = 2131361821;
    }

    public static final class style {
        private style() { }
        public static int Thema = 2131427333;
    }
}
