package com.meldezo.XTruck;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f050000;
    }
    public static final class drawable {
        public static final int cancel_default=0x7f020000;
        public static final int cancel_press=0x7f020001;
        public static final int close_default=0x7f020002;
        public static final int close_press=0x7f020003;
        public static final int dialog=0x7f020004;
        public static final int hover_cancel=0x7f020005;
        public static final int hover_close=0x7f020006;
        public static final int hover_ok=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int ok_default=0x7f020009;
        public static final int ok_press=0x7f02000a;
    }
    public static final class id {
        public static final int cancel=0x7f080003;
        public static final int close=0x7f080000;
        public static final int content=0x7f080001;
        public static final int ok=0x7f080002;
    }
    public static final class layout {
        public static final int mydialog=0x7f030000;
    }
    public static final class raw {
        public static final int logov=0x7f040000;
        public static final int opening_sound=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int g_class_name=0x7f060000;
        public static final int ui_quit_cancel=0x7f060004;
        public static final int ui_quit_conment=0x7f060002;
        public static final int ui_quit_ok=0x7f060003;
    }
    public static final class style {
        public static final int mydialog=0x7f070001;
        public static final int noborder=0x7f070000;
    }
}
