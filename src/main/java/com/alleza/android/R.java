package com.alleza.android;

public final class R {

    public static final class attr {
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 2131034112;
        public static final int ga_reportUncaughtExceptions = 2131034113;
    }

    public static final class color {
        public static final int black = 2131099650;
        public static final int greyish_blue = 2131099652;
        public static final int lead_pencil = 2131099651;
        public static final int light_blue = 2131099649;
        public static final int white = 2131099648;
    }

    public static final class drawable {
        public static final int add_feature_btn = 2130837504;
        public static final int arrange_layers = 2130837505;
        public static final int arrow_down_toggle = 2130837506;
        public static final int arrow_up_toggle = 2130837507;
        public static final int bg = 2130837508;
        public static final int bt_about = 2130837509;
        public static final int bt_background = 2130837510;
        public static final int bt_camera = 2130837511;
        public static final int bt_download = 2130837512;
        public static final int bt_download_2x = 2130837513;
        public static final int bt_info = 2130837514;
        public static final int bt_library = 2130837515;
        public static final int bt_settings = 2130837516;
        public static final int close = 2130837517;
        public static final int crop_texture_toggle = 2130837518;
        public static final int delete_btn = 2130837519;
        public static final int duplicate_toggle = 2130837520;
        public static final int editor_arrow_down = 2130837521;
        public static final int editor_arrow_down_disabled = 2130837522;
        public static final int editor_arrow_up = 2130837523;
        public static final int editor_arrow_up_disabled = 2130837524;
        public static final int editor_back = 2130837525;
        public static final int editor_clear = 2130837526;
        public static final int editor_close = 2130837527;
        public static final int editor_database = 2130837528;
        public static final int editor_deletelayer = 2130837529;
        public static final int editor_deletelayer_disabled = 2130837530;
        public static final int editor_duplicate = 2130837531;
        public static final int editor_duplicate_disabled = 2130837532;
        public static final int editor_flip_disabled = 2130837533;
        public static final int editor_flip_h = 2130837534;
        public static final int editor_layers = 2130837535;
        public static final int editor_lock_off = 2130837536;
        public static final int editor_lock_on = 2130837537;
        public static final int editor_share = 2130837538;
        public static final int editor_texttool = 2130837539;
        public static final int editor_texture = 2130837540;
        public static final int editor_texture_2x = 2130837541;
        public static final int editor_texture_selected = 2130837542;
        public static final int facebook = 2130837543;
        public static final int facebook_icon = 2130837544;
        public static final int flip_toggle = 2130837545;
        public static final int ic_empty = 2130837546;
        public static final int ic_error = 2130837547;
        public static final int ic_launcher = 2130837548;
        public static final int ic_stub = 2130837549;
        public static final int info_bg = 2130837550;
        public static final int left = 2130837551;
        public static final int lock_toggle = 2130837552;
        public static final int main = 2130837553;
        public static final int main_landscape = 2130837554;
        public static final int more = 2130837555;
        public static final int right = 2130837556;
        public static final int shelf = 2130837557;
        public static final int text_tool_font = 2130837558;
        public static final int texture_clear = 2130837559;
        public static final int texture_draw = 2130837560;
        public static final int texture_draw_checked = 2130837561;
        public static final int texture_newlayer = 2130837562;
        public static final int tick = 2130837563;
        public static final int top_panel_bg = 2130837564;
        public static final int transparent = 2130837565;
        public static final int translucent_background = 2130837567;
        public static final int white_disclosure = 2130837566;
    }

    public static final class id {
        public static final int DuplicateDescription = 2131230734;
        public static final int DuplicateDivider = 2131230736;
        public static final int DuplicateImageLayout = 2131230731;
        public static final int DuplicateImageView = 2131230732;
        public static final int DuplicatePurchaseBtn = 2131230733;
        public static final int DuplicateText = 2131230735;
        public static final int addFeatureBtn = 2131230757;
        public static final int arrangeDescription = 2131230740;
        public static final int arrangeDivider = 2131230742;
        public static final int arrangeImageLayout = 2131230737;
        public static final int arrangeImageView = 2131230738;
        public static final int arrangePurchaseBtn = 2131230739;
        public static final int arrangeText = 2131230741;
        public static final int bottomPanel = 2131230758;
        public static final int button_upload_pic = 2131230779;
        public static final int cancel = 2131230803;
        public static final int catCell_buyBtn = 2131230745;
        public static final int catCell_description = 2131230746;
        public static final int catCell_image = 2131230744;
        public static final int catCell_mainView = 2131230743;
        public static final int cat_listView = 2131230781;
        public static final int cat_topPanel = 2131230780;
        public static final int clear = 2131230761;
        public static final int database = 2131230759;
        public static final int deleteBtn = 2131230751;
        public static final int downBtn = 2131230755;
        public static final int duplicateBtn = 2131230753;
        public static final int editText_pictext = 2131230776;
        public static final int emailImage = 2131230802;
        public static final int flipBtn = 2131230752;
        public static final int flipDescription = 2131230728;
        public static final int flipImageLayout = 2131230725;
        public static final int flipImageView = 2131230726;
        public static final int flipPurchaseBtn = 2131230727;
        public static final int flipText = 2131230729;
        public static final int frameLayout = 2131230748;
        public static final int imageView1 = 2131230722;
        public static final int imageView2 = 2131230730;
        public static final int imageView_left = 2131230774;
        public static final int imageView_pic = 2131230772;
        public static final int imageView_right = 2131230775;
        public static final int infoBtn = 2131230756;
        public static final int infoWeb = 2131230786;
        public static final int itemCell_image = 2131230789;
        public static final int itemCell_lock = 2131230790;
        public static final int itemCell_mainView = 2131230787;
        public static final int itemCell_name = 2131230791;
        public static final int item_grid = 2131230785;
        public static final int item_topPanel = 2131230783;
        public static final int linearLayout1 = 2131230771;
        public static final int linearLayout3 = 2131230773;
        public static final int linearLayout31 = 2131230777;
        public static final int linearLayout7 = 2131230778;
        public static final int lockBtn = 2131230750;
        public static final int main_relativeLayout = 2131230792;
        public static final int more_features_topPanel = 2131230720;
        public static final int openPicture = 2131230793;
        public static final int photo = 2131230794;
        public static final int previewButtonPanel = 2131230795;
        public static final int previewCancel = 2131230797;
        public static final int previewImage = 2131230798;
        public static final int previewSelect = 2131230796;
        public static final int price = 2131230784;
        public static final int progressBar = 2131230747;
        public static final int restore = 2131230782;
        public static final int saveToAlbum = 2131230800;
        public static final int share = 2131230762;
        public static final int shareUsingFB = 2131230801;
        public static final int shelf = 2131230788;
        public static final int textView = 2131230799;
        public static final int textView1 = 2131230724;
        public static final int texture = 2131230760;
        public static final int textureGallery = 2131230770;
        public static final int textureToolsMainLayout = 2131230763;
        public static final int textureToolsPanel = 2131230764;
        public static final int textureTv = 2131230765;
        public static final int toolClearCrop = 2131230767;
        public static final int toolClose = 2131230769;
        public static final int toolCrop = 2131230766;
        public static final int toolNewLayer = 2131230768;
        public static final int topPanel = 2131230749;
        public static final int upBtn = 2131230754;
        public static final int upgradeBtn = 2131230723;
        public static final int upgradeLayout = 2131230721;
    }

    public static final class layout {
        public static final int add_feature_layout = 2130903040;
        public static final int add_feature_layout_large = 2130903041;
        public static final int category_cell = 2130903042;
        public static final int category_cell_large = 2130903043;
        public static final int editor = 2130903044;
        public static final int fb_picture_share = 2130903045;
        public static final int idb_categories = 2130903046;
        public static final int idb_categories_large = 2130903047;
        public static final int idb_items = 2130903048;
        public static final int info = 2130903049;
        public static final int item_cell = 2130903050;
        public static final int item_texture = 2130903051;
        public static final int main = 2130903052;
        public static final int preview_dialog = 2130903053;
        public static final int share_dialog = 2130903054;
    }

    public static final class string {
        public static final int alert = 2130968604;
        public static final int app_name = 2130968577;
        public static final int arrange_layers = 2130968635;
        public static final int arrange_layers_text = 2130968636;
        public static final int auto_saved = 2130968625;
        public static final int buy = 2130968623;
        public static final int cancel = 2130968584;
        public static final int confirmation = 2130968613;
        public static final int connected_to_facebook = 2130968595;
        public static final int dialog_msg1 = 2130968637;
        public static final int dialog_msg10 = 2130968646;
        public static final int dialog_msg11 = 2130968647;
        public static final int dialog_msg12 = 2130968648;
        public static final int dialog_msg13 = 2130968649;
        public static final int dialog_msg14 = 2130968650;
        public static final int dialog_msg15 = 2130968651;
        public static final int dialog_msg16 = 2130968652;
        public static final int dialog_msg2 = 2130968638;
        public static final int dialog_msg3 = 2130968639;
        public static final int dialog_msg4 = 2130968640;
        public static final int dialog_msg5 = 2130968641;
        public static final int dialog_msg6 = 2130968642;
        public static final int dialog_msg7 = 2130968643;
        public static final int dialog_msg8 = 2130968644;
        public static final int dialog_msg9 = 2130968645;
        public static final int dont_show_again = 2130968603;
        public static final int download = 2130968597;
        public static final int downloaded = 2130968598;
        public static final int downloading = 2130968620;
        public static final int downloading_please_wait = 2130968616;
        public static final int duplicate_image = 2130968633;
        public static final int duplicate_text = 2130968634;
        public static final int email_image = 2130968581;
        public static final int error = 2130968608;
        public static final int error_in_downloading = 2130968617;
        public static final int error_in_facebook_login = 2130968593;
        public static final int error_in_getting_data = 2130968618;
        public static final int error_purchasing = 2130968607;
        public static final int finalizing = 2130968594;
        public static final int flip_image = 2130968631;
        public static final int flip_text = 2130968632;
        public static final int for_beginners = 2130968596;
        public static final int ga_trackingId = 2130968576;
        public static final int getting_data_please_wait = 2130968615;
        public static final int image_database = 2130968599;
        public static final int image_saved_successfully = 2130968627;
        public static final int information = 2130968602;
        public static final int more_features = 2130968600;
        public static final int network_error = 2130968585;
        public static final int network_error_msg = 2130968587;
        public static final int network_error_title = 2130968586;
        public static final int no = 2130968612;
        public static final int not_purchased_yet = 2130968606;
        public static final int of = 2130968619;
        public static final int ok = 2130968583;
        public static final int paid = 2130968624;
        public static final int please_wait = 2130968609;
        public static final int print_image = 2130968582;
        public static final int purchase = 2130968605;
        public static final int remove_layer = 2130968610;
        public static final int retry = 2130968588;
        public static final int rotating = 2130968622;
        public static final int save_image = 2130968614;
        public static final int save_to_album = 2130968579;
        public static final int send_email_using = 2130968626;
        public static final int share_dialog_title = 2130968578;
        public static final int share_error = 2130968590;
        public static final int share_success = 2130968591;
        public static final int share_using_fb = 2130968580;
        public static final int sharing_on_facebook = 2130968589;
        public static final int texture_tools = 2130968601;
        public static final int updating_on_facebook = 2130968592;
        public static final int upgrade = 2130968630;
        public static final int upgrade_database_text = 2130968629;
        public static final int upgrade_text = 2130968628;
        public static final int upload_picture = 2130968621;
        public static final int yes = 2130968611;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int Theme_Translucent = 2131165186;
    }
}
