package cn.fenroren.okichat.android;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_monochrome = 0x7f0b0002;
        public static int ic_launcher_round = 0x7f0b0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0023;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f040034;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_OKichat = 0x7f0d010d;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {
        }
    }
}
