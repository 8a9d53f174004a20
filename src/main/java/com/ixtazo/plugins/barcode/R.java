package com.ixtazo.plugins.barcode;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int close = 0x7f080082;
        public static int flash_off = 0x7f08009f;
        public static int flash_on = 0x7f0800a0;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_BarcodeScannerActivity = 0x7f120277;
    }
}
