package com.velnelia.cgad;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int bg_close = 2131230816;
        public static final int selector_sound_switch = 2131230916;
        public static final int selector_sound_switch_land = 2131230917;

        private drawable() {
        }
    }

    public static final class id {
        public static final int img_close;
        public static final int img_sound;
        public static final int progress_bar;
        public static final int surface_view;
        public static final int tv_count_timer;
        public static final int tv_download;
        public static final int view_shadow;

        static {
            img_close=2131296449;
            img_sound=2131296450;
            progress_bar=2131296535;
            surface_view=2131296606;
            tv_count_timer=2131296658;

            tv_download=2131296660;
            view_shadow=2131296695;
        }

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_cg_ad_play;

        static {
           activity_cg_ad_play=2131492895;
        }

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_close_ad = 2131558404;
        public static final int ic_sounds = 2131558407;
        public static final int ic_sounds_close = 2131558408;
        public static final int ic_sounds_close_land = 2131558409;
        public static final int ic_sounds_land = 2131558410;


        private mipmap() {
        }
    }

    public static final class string {
        public static final int close;
        public static final int download_now=2131689513;
        public static final int watch_not_enough_time;

        static {
            close=2131689510;

            watch_not_enough_time=2131689584;
        }

        private string() {
        }
    }

    public static final class style {
        public static final int NoTrans;

        static {
            NoTrans=2131755252;
        }

        private style() {
        }
    }

}
