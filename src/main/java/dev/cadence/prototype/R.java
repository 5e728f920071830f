package dev.cadence.prototype;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f040000;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {
        }
    }
}
