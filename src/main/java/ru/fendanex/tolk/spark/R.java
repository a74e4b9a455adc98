package ru.fendanex.tolk.spark;

/**
 * Ресурсы модуля spark.
 */
public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int spark_ambience = 2131558405;
        public static int spark_attack   = 2131558406;
        public static int spark_brazier  = 2131558407;
        public static int spark_crack    = 2131558408;
        public static int spark_dash     = 2131558409;
        public static int spark_death    = 2131558410;
        public static int spark_echo     = 2131558411;
        public static int spark_fall     = 2131558412;
        public static int spark_fire     = 2131558413;
        public static int spark_flip     = 2131558414;
        public static int spark_hit      = 2131558415;
        public static int spark_light    = 2131558416;
        public static int spark_pulse    = 2131558417;
        public static int spark_relay    = 2131558418;
        public static int spark_shatter  = 2131558419;
        public static int spark_shield   = 2131558420;
        public static int spark_step     = 2131558421;
        public static int spark_wait     = 2131558422;
        public static int spark_win      = 2131558423;
    }

    public static final class style {
        private style() {}

        public static int TolkSparkTheme = 2131689751;
    }
}
