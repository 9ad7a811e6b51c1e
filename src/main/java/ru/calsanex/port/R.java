package ru.calsanex.port;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;

        private mipmap() {}
    }
}
