package br.com.syridor.pass;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int pass_call = 2131230720;
        public static int pass_call_bell = 2131230721;
        public static int pass_call_highlight = 2131230722;
        public static int pass_call_pulse = 2131230723;
        public static int pass_call_triple = 2131230724;
        public static int pass_call_wood = 2131230725;
    }

    public static final class drawable {
        private drawable() {}

        public static int pass_banner = 2130968588;
        public static int pass_icon = 2130968589;
        public static int pass_wordmark = 2130968590;
    }
}
