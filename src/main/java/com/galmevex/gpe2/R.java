package com.galmevex.gpe2;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034206;
        public static int white = 2131034717;
        private color() {}
    }

    public static final class drawable {
        public static int border_background = 2131165300;
        public static int bordered_bg = 2131165301;
        public static int circle_button_background = 2131165310;
        public static int ic_arrow_back = 2131165316;
        public static int ic_call = 2131165317;
        public static int ic_launcher_background = 2131165320;
        public static int ic_launcher_foreground = 2131165321;
        private drawable() {}
    }

    public static final class id {
        public static int action_search = 2131230787;
        public static int back_arrow = 2131230808;
        public static int buttonCallUs = 2131230820;
        public static int category_image = 2131230826;
        public static int category_name = 2131230827;
        public static int circularButton = 2131230840;
        public static int contactTextView = 2131230850;
        public static int descriptionTextView = 2131230871;
        public static int detailImageView = 2131230877;
        public static int editTextText = 2131230899;
        public static int editTextText2 = 2131230900;
        public static int fragment_container = 2131230925;
        public static int globalProgressBar = 2131230931;
        public static int item_image = 2131230958;
        public static int item_name = 2131230959;
        public static int item_price = 2131230960;
        public static int negoTextView = 2131231038;
        public static int progressBar = 2131231071;
        public static int recyclerView_categories = 2131231077;
        public static int recyclerView_search_results = 2131231078;
        public static int recyclerView_topCategories = 2131231079;
        public static int search_view = 2131231106;
        public static int textView = 2131231170;
        public static int textView2 = 2131231171;
        public static int textView3 = 2131231172;
        public static int textViewThree = 2131231173;
        public static int ticker = 2131231183;
        public static int toolbar = 2131231189;
        public static int top_category_image = 2131231192;
        public static int top_category_name = 2131231193;
        public static int txtDiscount = 2131231203;
        public static int zoomImageView = 2131231227;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_category = 2131427373;
        public static int fragment_detail = 2131427374;
        public static int fragment_search_results = 2131427375;
        public static int fragment_start = 2131427376;
        public static int fragment_top_categoy = 2131427377;
        public static int fragment_zoom = 2131427378;
        public static int item_category = 2131427379;
        public static int item_search_result = 2131427380;
        public static int register = 2131427435;
        public static int start = 2131427439;
        public static int top_category = 2131427441;
        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int hello_blank_fragment = 2131755053;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Gpe2 = 2131820628;
        public static int Theme_Gpe2 = 2131821058;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
