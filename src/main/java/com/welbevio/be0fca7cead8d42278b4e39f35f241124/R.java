package com.welbevio.be0fca7cead8d42278b4e39f35f241124;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
    }
    public static final class style {
        public static final int AppTheme = 2130903040;
    }
}
