package com.elravo;

public final class R {
    public static final class attr {
        public static int classname=0x7f010000;
        public static int max=0x7f010001;
    }
    public static final class color {
        public static int combination_color=0x7f050005;
        public static int home_activity_divider=0x7f050003;
        public static int home_button_label=0x7f050004;
        public static int home_button_normal=0x7f050001;
        public static int home_button_pressed=0x7f050002;
        public static int window_background=0x7f050000;
    }
    public static final class drawable {
        public static int ab_rainbow_bg=0x7f020000;
        public static int adk_outline=0x7f020001;
        public static int ic_alarm=0x7f020002;
        public static int ic_brightness=0x7f020003;
        public static int ic_clock=0x7f020004;
        public static int ic_color=0x7f020005;
        public static int ic_display=0x7f020006;
        public static int ic_launcher=0x7f020007;
        public static int ic_launcher_adk=0x7f020008;
        public static int ic_lock=0x7f020009;
        public static int ic_presets=0x7f02000a;
        public static int ic_unlock=0x7f02000b;
        public static int ic_volume=0x7f02000c;
        public static int scrubber_control_holo_dark=0x7f02000d;
        public static int scrubber_horizontal_blue_holo_dark=0x7f02000e;
        public static int scrubber_horizontal_green_holo_dark=0x7f02000f;
        public static int scrubber_horizontal_holo_dark=0x7f020010;
        public static int scrubber_horizontal_red_holo_dark=0x7f020011;
        public static int scrubber_vertical_blue_holo_dark=0x7f020012;
        public static int scrubber_vertical_green_holo_dark=0x7f020013;
        public static int scrubber_vertical_red_holo_dark=0x7f020014;
    }
    public static final class id {
        public static int CoreView=0x7f080002;
        public static int General=0x7f080001;
        public static int Image=0x7f080000;
    }
    public static final class layout {
        public static int banner=0x7f030000;
        public static int d2d_core=0x7f030001;
    }
    public static final class string {
        public static int app_name=0x7f060000;
    }
    public static final class style {
        public static int Theme_ADK2=0x7f070000;
        public static int Theme_ADK2_ActionBar=0x7f070001;
    }
    public static final class array {
        public static int alarm_sounds=0x7f040000;
    }
    public static final class styleable {
        public static final int[] ActivityPreference={
            0x7f010000
        };
        public static final int ActivityPreference_classname=0;
        public static final int[] SeekBarPreference={
            0x7f010001
        };
        public static final int SeekBarPreference_max=0;
    }
}
