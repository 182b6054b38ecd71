package com.caltenor.ai.mdisdk;

final public class R {
    private R(){}

    public static final class attr {
        private attr() {}

        public static int field_name = 2130969184;
    }

    public static  final class styleable {
        public static int[] SardineEditText = {2130969184};
        public static int SardineEditText_field_name = 0;
        private styleable() {}
    }
}
