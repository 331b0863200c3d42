package com.galmevex.mars;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165321;

        private drawable() {
        }
    }
}
