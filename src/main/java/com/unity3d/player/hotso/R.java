package com.unity3d.player.hotso;

/** 手动维护的资源 id 表 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int unitySurfaceView = 0x7f0800be;
    }

    public static final class string {
        private string() {}

        public static int FreeformWindowOrientation_landscape=0x7f0d0007;
        public static int FreeformWindowOrientation_portrait=0x7f0d0008;
        public static int FreeformWindowSize_maximize=0x7f0d0009;
        public static int FreeformWindowSize_phone=0x7f0d000a;
        public static int FreeformWindowSize_tablet=0x7f0d000b;
        public static int game_view_content_description=0x7f0d0047;
    }

    public static final class color {
        private color() {}
        public static int staticSplashScreenBackgroundColor=0x7f05004f;

    }

    public static final class style {
        private style() {}
        public static int BaseUnityTheme=0x7f0e00a3;
        public static int UnityThemeSelector=0x7f0e0118;
        public static int UnityThemeSelector_Translucent=0x7f0e0119;

    }
}
