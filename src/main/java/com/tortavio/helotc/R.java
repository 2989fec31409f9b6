package com.tortavio.helotc;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int channelArray=0x7f060000;
        public static final int channelValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int email_button=0x7f080006;
        public static final int generic=0x7f080000;
        public static final int manufacturer=0x7f080002;
        public static final int model=0x7f080003;
        public static final int product=0x7f080004;
        public static final int resolution=0x7f080005;
        public static final int videoView=0x7f080001;
        public static final int webkit=0x7f080007;
    }
    public static final class layout {
        public static final int genericactivity=0x7f030000;
        public static final int helpactivity=0x7f030001;
        public static final int movieactivity=0x7f030002;
        public static final int unsupported=0x7f030003;
        public static final int webactivity=0x7f030004;
    }
    public static final class raw {
        public static final int video1c=0x7f050000;
        public static final int video2c=0x7f050001;
        public static final int video3c=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int bad_multitouch=0x7f070009;
        public static final int copy=0x7f070008;
        public static final int dontknow=0x7f070002;
        public static final int email=0x7f070007;
        public static final int manufacturer=0x7f070003;
        public static final int model=0x7f070004;
        public static final int product=0x7f070005;
        public static final int resolution=0x7f070006;
        public static final int unsupported=0x7f070001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
