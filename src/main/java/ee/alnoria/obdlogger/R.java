package ee.alnoria.obdlogger;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131427329;
        public static int channel_name = 2131427337;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Telltale = 2131492874;

        private style() {}
    }

    public static final class raw {
        public static int bip39_english = 2131361792;

        private raw() {}
    }

    public static final class font {
        public static int inter_variable = 2131034112;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }
}
