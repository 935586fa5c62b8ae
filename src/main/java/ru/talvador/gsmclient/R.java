package ru.talvador.gsmclient;

public final class R
{
	
	public static final class styleable
	{
		public static final int[] LoadingImageView = new int[]
		{ 2130771968, 2130771969, 2130771970 };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] SignInButton = new int[]
		{ 2130771971, 2130771972, 2130771973 };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
	
	public static final class style
	{
		public static final int AppBaseTheme = 2131099648;
		public static final int AppTheme = 2131099649;
	}
	
	public static final class string
	{
		public static final int OK = 2131034143;
		public static final int add = 2131034144;
		public static final int add_new_friend = 2131034145;
		public static final int app_name = 2131034146;
		public static final int approve_selected_friends = 2131034147;
		public static final int balance_add = 2131034148;
		public static final int cancel = 2131034149;
		public static final int common_google_play_services_api_unavailable_text = 2131034112;
		public static final int common_google_play_services_enable_button = 2131034113;
		public static final int common_google_play_services_enable_text = 2131034114;
		public static final int common_google_play_services_enable_title = 2131034115;
		public static final int common_google_play_services_install_button = 2131034116;
		public static final int common_google_play_services_install_text_phone = 2131034117;
		public static final int common_google_play_services_install_text_tablet = 2131034118;
		public static final int common_google_play_services_install_title = 2131034119;
		public static final int common_google_play_services_invalid_account_text = 2131034120;
		public static final int common_google_play_services_invalid_account_title = 2131034121;
		public static final int common_google_play_services_network_error_text = 2131034122;
		public static final int common_google_play_services_network_error_title = 2131034123;
		public static final int common_google_play_services_notification_ticker = 2131034124;
		public static final int common_google_play_services_resolution_required_text = 2131034125;
		public static final int common_google_play_services_resolution_required_title = 2131034126;
		public static final int common_google_play_services_restricted_profile_text = 2131034127;
		public static final int common_google_play_services_restricted_profile_title = 2131034128;
		public static final int common_google_play_services_sign_in_failed_text = 2131034129;
		public static final int common_google_play_services_sign_in_failed_title = 2131034130;
		public static final int common_google_play_services_unknown_issue = 2131034131;
		public static final int common_google_play_services_unsupported_text = 2131034132;
		public static final int common_google_play_services_unsupported_title = 2131034133;
		public static final int common_google_play_services_update_button = 2131034134;
		public static final int common_google_play_services_update_text = 2131034135;
		public static final int common_google_play_services_update_title = 2131034136;
		public static final int common_google_play_services_updating_text = 2131034137;
		public static final int common_google_play_services_updating_title = 2131034138;
		public static final int common_google_play_services_wear_update_text = 2131034139;
		public static final int common_open_on_phone = 2131034140;
		public static final int common_signin_button_text = 2131034141;
		public static final int common_signin_button_text_long = 2131034142;
		public static final int contacts_refreshing = 2131034150;
		public static final int download_prev_messages = 2131034151;
		public static final int email = 2131034152;
		public static final int exit_application = 2131034153;
		public static final int fill_both_username_and_password = 2131034154;
		public static final int friend_list = 2131034155;
		public static final int full_screen_image_close_button = 2131034156;
		public static final int full_screen_image_share_button = 2131034157;
		public static final int gcm_defaultSenderId = 2131034158;
		public static final int google_app_id = 2131034159;
		public static final int hello = 2131034160;
		public static final int loading_empty = 2131034161;
		public static final int local_service_connected = 2131034162;
		public static final int local_service_started = 2131034163;
		public static final int local_service_stopped = 2131034164;
		public static final int login = 2131034165;
		public static final int make_sure_username_and_password_correct = 2131034166;
		public static final int menu_chats_about = 2131034167;
		public static final int menu_chats_all_read = 2131034168;
		public static final int menu_chats_balance = 2131034169;
		public static final int menu_chats_check_update = 2131034170;
		public static final int menu_chats_exit = 2131034171;
		public static final int menu_chats_settings = 2131034172;
		public static final int menu_contact_find = 2131034173;
		public static final int menu_contact_reload = 2131034174;
		public static final int menu_message_albums = 2131034175;
		public static final int menu_message_camera = 2131034176;
		public static final int menu_message_check_all = 2131034177;
		public static final int menu_message_copy = 2131034178;
		public static final int menu_message_hide = 2131034179;
		public static final int menu_message_hide_chat = 2131034180;
		public static final int menu_message_hide_select = 2131034181;
		public static final int menu_message_reload = 2131034182;
		public static final int menu_message_share = 2131034183;
		public static final int menu_message_show = 2131034184;
		public static final int menu_message_show_chat = 2131034185;
		public static final int menu_message_trash = 2131034186;
		public static final int menu_message_uncheck_all = 2131034187;
		public static final int message_cannot_be_sent = 2131034188;
		public static final int messaging = 2131034189;
		public static final int new_friend_request_exist = 2131034190;
		public static final int no_friend = 2131034191;
		public static final int not_connected_to_network = 2131034192;
		public static final int not_connected_to_service = 2131034193;
		public static final int password = 2131034194;
		public static final int password_again = 2131034195;
		public static final int request_sent = 2131034196;
		public static final int search_contact_text_field = 2131034197;
		public static final int settings_permission = 2131034198;
		public static final int settings_reset = 2131034199;
		public static final int settings_show_hidden_messages = 2131034200;
		public static final int sign_up = 2131034201;
		public static final int signup_failed = 2131034202;
		public static final int signup_fill_all_fields = 2131034203;
		public static final int signup_successfull = 2131034204;
		public static final int signup_type_same_password_in_password_fields = 2131034205;
		public static final int signup_username_crashed = 2131034206;
		public static final int type_friend_username = 2131034207;
		public static final int user_offline = 2131034208;
		public static final int username = 2131034209;
		public static final int username_and_password_length_short = 2131034210;
	}
	
	public static final class raw
	{
		public static final int app5 = 2130968576;
	}
	
	public static final class menu
	{
		public static final int attach_menu = 2131296256;
		public static final int chats = 2131296257;
		public static final int chats_context = 2131296258;
		public static final int contact = 2131296259;
		public static final int message = 2131296260;
		public static final int messages_check = 2131296261;
	}
	
	public static final class layout
	{
		public static final int balance_card_screen = 2130903040;
		public static final int balance_screen = 2130903041;
		public static final int contact_row = 2130903042;
		public static final int contacts_screen = 2130903043;
		public static final int friend_list_screen = 2130903044;
		public static final int fullscreen_image = 2130903045;
		public static final int in_row = 2130903046;
		public static final int list_screen = 2130903047;
		public static final int login_screen = 2130903048;
		public static final int messaging_screen = 2130903049;
		public static final int out_row = 2130903050;
		public static final int settings_screen = 2130903051;
	}
	
	public static final class integer
	{
		public static final int google_play_services_version = 2131230720;
	}
	
	public static final class id
	{
		public static final int add_balance_button = 2131361803;
		public static final int adjust_height = 2131361792;
		public static final int adjust_width = 2131361793;
		public static final int attachButton = 2131361833;
		public static final int attachImageView = 2131361832;
		public static final int attachRelativeLayout = 2131361831;
		public static final int auto = 2131361798;
		public static final int btnClose = 2131361814;
		public static final int btnShare = 2131361815;
		public static final int button = 2131361830;
		public static final int cancelButton = 2131361834;
		public static final int chats_about = 2131361850;
		public static final int chats_all_read = 2131361846;
		public static final int chats_balance = 2131361845;
		public static final int chats_contacts = 2131361844;
		public static final int chats_exit = 2131361849;
		public static final int chats_reload = 2131361843;
		public static final int chats_settings = 2131361847;
		public static final int check_update = 2131361848;
		public static final int contactAppIcon = 2131361807;
		public static final int contactName = 2131361805;
		public static final int contactPhone = 2131361806;
		public static final int contactPhoto = 2131361804;
		public static final int contact_list_find = 2131361854;
		public static final int contact_list_reload = 2131361853;
		public static final int contacts_loading = 2131361809;
		public static final int container = 2131361828;
		public static final int copy = 2131361855;
		public static final int current_balance = 2131361802;
		public static final int dark = 2131361799;
		public static final int date = 2131361812;
		public static final int from = 2131361810;
		public static final int fullImageTextView = 2131361816;
		public static final int hide = 2131361857;
		public static final int hideChat = 2131361851;
		public static final int hideSelect = 2131361859;
		public static final int icon_only = 2131361795;
		public static final int image = 2131361818;
		public static final int imageView = 2131361820;
		public static final int imgDisplay = 2131361813;
		public static final int light = 2131361800;
		public static final int list = 2131361829;
		public static final int loading = 2131361819;
		public static final int login = 2131361824;
		public static final int menuItemSelectFromAlbums = 2131361841;
		public static final int menuItemSelectFromCamera = 2131361842;
		public static final int message = 2131361811;
		public static final int messageCheckBox = 2131361817;
		public static final int messages_check_all = 2131361862;
		public static final int messages_check_cancel = 2131361861;
		public static final int messages_trash = 2131361864;
		public static final int messages_uncheck_all = 2131361863;
		public static final int none = 2131361794;
		public static final int password = 2131361823;
		public static final int progress = 2131361836;
		public static final int regButton = 2131361826;
		public static final int reload = 2131361860;
		public static final int remindButton = 2131361825;
		public static final int restoreButton = 2131361827;
		public static final int searchContact = 2131361808;
		public static final int sendMessageButton = 2131361835;
		public static final int settings_permissions_button = 2131361839;
		public static final int settings_push_token = 2131361838;
		public static final int settings_reset_button = 2131361840;
		public static final int settings_show_hidden_messages = 2131361837;
		public static final int share = 2131361856;
		public static final int show = 2131361858;
		public static final int showChat = 2131361852;
		public static final int standard = 2131361796;
		public static final int textView = 2131361821;
		public static final int userName = 2131361822;
		public static final int webView = 2131361801;
		public static final int wide = 2131361797;
	}
	
	public static final class drawable
	{
		public static final int address_book = 2130837504;
		public static final int address_book_small = 2130837505;
		public static final int android = 2130837506;
		public static final int attach = 2130837507;
		public static final int bg = 2130837508;
		public static final int button = 2130837509;
		public static final int button_background = 2130837510;
		public static final int cancel_blue = 2130837511;
		public static final int cancel_small = 2130837512;
		public static final int check_small = 2130837513;
		public static final int common_full_open_on_phone = 2130837514;
		public static final int common_google_signin_btn_icon_dark = 2130837515;
		public static final int common_google_signin_btn_icon_dark_disabled = 2130837516;
		public static final int common_google_signin_btn_icon_dark_focused = 2130837517;
		public static final int common_google_signin_btn_icon_dark_normal = 2130837518;
		public static final int common_google_signin_btn_icon_dark_pressed = 2130837519;
		public static final int common_google_signin_btn_icon_light = 2130837520;
		public static final int common_google_signin_btn_icon_light_disabled = 2130837521;
		public static final int common_google_signin_btn_icon_light_focused = 2130837522;
		public static final int common_google_signin_btn_icon_light_normal = 2130837523;
		public static final int common_google_signin_btn_icon_light_pressed = 2130837524;
		public static final int common_google_signin_btn_text_dark = 2130837525;
		public static final int common_google_signin_btn_text_dark_disabled = 2130837526;
		public static final int common_google_signin_btn_text_dark_focused = 2130837527;
		public static final int common_google_signin_btn_text_dark_normal = 2130837528;
		public static final int common_google_signin_btn_text_dark_pressed = 2130837529;
		public static final int common_google_signin_btn_text_light = 2130837530;
		public static final int common_google_signin_btn_text_light_disabled = 2130837531;
		public static final int common_google_signin_btn_text_light_focused = 2130837532;
		public static final int common_google_signin_btn_text_light_normal = 2130837533;
		public static final int common_google_signin_btn_text_light_pressed = 2130837534;
		public static final int common_ic_googleplayservices = 2130837535;
		public static final int common_plus_signin_btn_icon_dark = 2130837536;
		public static final int common_plus_signin_btn_icon_dark_disabled = 2130837537;
		public static final int common_plus_signin_btn_icon_dark_focused = 2130837538;
		public static final int common_plus_signin_btn_icon_dark_normal = 2130837539;
		public static final int common_plus_signin_btn_icon_dark_pressed = 2130837540;
		public static final int common_plus_signin_btn_icon_light = 2130837541;
		public static final int common_plus_signin_btn_icon_light_disabled = 2130837542;
		public static final int common_plus_signin_btn_icon_light_focused = 2130837543;
		public static final int common_plus_signin_btn_icon_light_normal = 2130837544;
		public static final int common_plus_signin_btn_icon_light_pressed = 2130837545;
		public static final int common_plus_signin_btn_text_dark = 2130837546;
		public static final int common_plus_signin_btn_text_dark_disabled = 2130837547;
		public static final int common_plus_signin_btn_text_dark_focused = 2130837548;
		public static final int common_plus_signin_btn_text_dark_normal = 2130837549;
		public static final int common_plus_signin_btn_text_dark_pressed = 2130837550;
		public static final int common_plus_signin_btn_text_light = 2130837551;
		public static final int common_plus_signin_btn_text_light_disabled = 2130837552;
		public static final int common_plus_signin_btn_text_light_focused = 2130837553;
		public static final int common_plus_signin_btn_text_light_normal = 2130837554;
		public static final int common_plus_signin_btn_text_light_pressed = 2130837555;
		public static final int download_button = 2130837556;
		public static final int ic_launcher = 2130837557;
		public static final int iphone = 2130837558;
		public static final int logo = 2130837559;
		public static final int message_row_in = 2130837560;
		public static final int message_row_out = 2130837561;
		public static final int no_photo = 2130837562;
		public static final int noimage = 2130837563;
		public static final int reload = 2130837564;
		public static final int reload_small = 2130837565;
		public static final int rounded_edit_text = 2130837566;
		public static final int roundimage = 2130837567;
		public static final int search = 2130837568;
		public static final int search_small = 2130837569;
		public static final int send_message = 2130837570;
		public static final int trash_small = 2130837571;
		public static final int uncheck_small = 2130837572;
	}
	
	public static final class color
	{
		public static final int common_action_bar_splitter = 2131165184;
		public static final int common_google_signin_btn_text_dark = 2131165201;
		public static final int common_google_signin_btn_text_dark_default = 2131165185;
		public static final int common_google_signin_btn_text_dark_disabled = 2131165186;
		public static final int common_google_signin_btn_text_dark_focused = 2131165187;
		public static final int common_google_signin_btn_text_dark_pressed = 2131165188;
		public static final int common_google_signin_btn_text_light = 2131165202;
		public static final int common_google_signin_btn_text_light_default = 2131165189;
		public static final int common_google_signin_btn_text_light_disabled = 2131165190;
		public static final int common_google_signin_btn_text_light_focused = 2131165191;
		public static final int common_google_signin_btn_text_light_pressed = 2131165192;
		public static final int common_plus_signin_btn_text_dark = 2131165203;
		public static final int common_plus_signin_btn_text_dark_default = 2131165193;
		public static final int common_plus_signin_btn_text_dark_disabled = 2131165194;
		public static final int common_plus_signin_btn_text_dark_focused = 2131165195;
		public static final int common_plus_signin_btn_text_dark_pressed = 2131165196;
		public static final int common_plus_signin_btn_text_light = 2131165204;
		public static final int common_plus_signin_btn_text_light_default = 2131165197;
		public static final int common_plus_signin_btn_text_light_disabled = 2131165198;
		public static final int common_plus_signin_btn_text_light_focused = 2131165199;
		public static final int common_plus_signin_btn_text_light_pressed = 2131165200;
	}
	
	public static final class attr
	{
		public static final int buttonSize = 2130771971;
		public static final int circleCrop = 2130771970;
		public static final int colorScheme = 2130771972;
		public static final int imageAspectRatio = 2130771969;
		public static final int imageAspectRatioAdjust = 2130771968;
		public static final int scopeUris = 2130771973;
	}
}
