package com.telvetro.product.uc;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d0045;
    }

    public static final class style {
        private style() {
        }

        public static int AppBaseTheme = 0x7f0e0005;

        public static int AppTheme = 0x7f0e0006;

        public static int DemoActivityTheme = 0x7f0e00a4;
    }

    public static final class xml {
        private xml() {
        }

        public static int shortcuts = 0x7f100003;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dotline = 0x7f070059;
    }
}
