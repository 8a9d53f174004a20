package ir.alrorel.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int colorAccent = 0x7f060030;
        public static int colorPrimary = 0x7f060031;
        public static int colorPrimaryDark = 0x7f060032;
        public static int ic_launcher_background = 0x7f06006e;
        public static int splash_background = 0x7f0603b8;
        public static int widget_background = 0x7f0603c3;
        public static int widget_brand = 0x7f0603c4;
        public static int widget_button = 0x7f0603c5;
        public static int widget_secondary = 0x7f0603c6;
        public static int widget_text = 0x7f0603c7;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800af;
        public static int ic_launcher_foreground = 0x7f0800b0;
        public static int ic_notification = 0x7f0800b9;
        public static int ic_shortcut_add = 0x7f0800bb;
        public static int ic_shortcut_calendar = 0x7f0800bc;
        public static int ic_shortcut_today = 0x7f0800bd;
        public static int ic_widget_check = 0x7f0800be;
        public static int ic_widget_checked = 0x7f0800bf;
        public static int ic_widget_next = 0x7f0800c0;
        public static int ic_widget_prev = 0x7f0800c1;
        public static int splash = 0x7f08010c;
        public static int splash_icon = 0x7f08010d;
        public static int widget_background = 0x7f080111;
        public static int widget_bar = 0x7f080112;
        public static int widget_button = 0x7f080113;
        public static int widget_logo = 0x7f080114;
        public static int widget_preview = 0x7f080115;
        public static int widget_tint = 0x7f080116;
    }

    public static final class id {

        private id() {
        }

        public static int FirstFragment = 0x7f090005;
        public static int SecondFragment = 0x7f09000e;
        public static int action_FirstFragment_to_SecondFragment = 0x7f090037;
        public static int action_SecondFragment_to_FirstFragment = 0x7f090038;
        public static int nav_graph = 0x7f090159;
        public static int row_bar = 0x7f0901a8;
        public static int row_check = 0x7f0901a9;
        public static int row_time = 0x7f0901ab;
        public static int row_tint = 0x7f0901ac;
        public static int row_title = 0x7f0901ad;
        public static int row_title_muted = 0x7f0901ae;
        public static int row_who = 0x7f0901af;
        public static int widget_date = 0x7f09023b;
        public static int widget_empty = 0x7f09023c;
        public static int widget_header = 0x7f09023d;
        public static int widget_left = 0x7f09023e;
        public static int widget_logo = 0x7f09023f;
        public static int widget_message = 0x7f090240;
        public static int widget_month = 0x7f090241;
        public static int widget_next = 0x7f090242;
        public static int widget_page = 0x7f090243;
        public static int widget_pager = 0x7f090244;
        public static int widget_prev = 0x7f090245;
        public static int widget_root = 0x7f090246;
        public static int widget_rows = 0x7f090247;
        public static int widget_weekday = 0x7f090248;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0c001f;
        public static int widget_message = 0x7f0c0077;
        public static int widget_row = 0x7f0c0078;
        public static int widget_today = 0x7f0c0079;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_background = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0003;
        public static int ic_launcher_monochrome = 0x7f0e0004;
        public static int ic_launcher_round = 0x7f0e0005;
    }

    public static final class navigation {

        private navigation() {
        }

        public static int nav_graph = 0x7f0f0000;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f11001c;
        public static int bazaar_rsa_public_key = 0x7f11001f;
        public static int custom_url_scheme = 0x7f110045;
        public static int myket_rsa_public_key = 0x7f11010d;
        public static int package_name = 0x7f110116;
        public static int title_activity_main = 0x7f110130;
        public static int widget_description = 0x7f110133;
        public static int widget_name = 0x7f110134;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000e;
    }

    public static final class xml {

        private xml() {
        }

        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int widget_today_info = 0x7f140007;
    }
}
