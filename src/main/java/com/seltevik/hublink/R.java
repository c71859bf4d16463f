package com.seltevik.hublink;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int vhub_extraction_rules = 0x7f130008;
    }
}
