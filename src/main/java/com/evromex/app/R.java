package com.evromex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int dark_surface = 2131034177;
        public static int dark_surface_elevated = 2131034178;
        public static int dark_surface_higher = 2131034179;
        public static int divider = 2131034222;
        public static int green = 2131034227;
        public static int live_red = 2131034230;
        public static int text_primary = 2131034907;
        public static int text_secondary = 2131034908;
        public static int white = 2131034911;
        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int bg_bubble_circle = 2131165306;
        public static int bg_live_badge = 2131165307;
        public static int bg_overlay_camera = 2131165308;
        public static int bg_overlay_close = 2131165309;
        public static int bg_trash_zone = 2131165310;
        public static int ic_bubble_logo = 2131165347;
        public static int ic_close = 2131165356;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_nav_home = 2131165366;
        public static int ic_nav_overlay = 2131165367;
        public static int ic_nav_settings = 2131165368;
        public static int ic_pause = 2131165369;
        public static int ic_play = 2131165370;
        public static int ic_record = 2131165371;
        public static int ic_stat_stream = 2131165373;
        public static int ic_stop = 2131165374;
        public static int splash_background = 2131165448;
        private drawable() {}
    }

    public static final class id {
        public static int bottomNav = 2131230820;
        public static int btn_activate_key = 2131230830;
        public static int btn_clear_thumbnail = 2131230831;
        public static int btn_close_panel = 2131230832;
        public static int btn_go_live = 2131230833;
        public static int btn_home_select_video = 2131230834;
        public static int btn_key_go_live = 2131230835;
        public static int btn_open_full_app = 2131230836;
        public static int btn_open_overlay_settings = 2131230837;
        public static int btn_paste_stream_key = 2131230838;
        public static int btn_pause = 2131230839;
        public static int btn_quick_mic = 2131230840;
        public static int btn_quick_pause = 2131230841;
        public static int btn_quick_stop = 2131230842;
        public static int btn_record = 2131230843;
        public static int btn_save_stream_key = 2131230844;
        public static int btn_save_youtube_details = 2131230845;
        public static int btn_select_pause_video = 2131230846;
        public static int btn_select_thumbnail = 2131230847;
        public static int btn_select_video = 2131230848;
        public static int btn_sign_in = 2131230849;
        public static int btn_stop = 2131230850;
        public static int btn_unhide_bubble = 2131230851;
        public static int btn_youtube_go_live = 2131230852;
        public static int btn_youtube_signin = 2131230853;
        public static int camera_preview = 2131230857;
        public static int card_bubble = 2131230859;
        public static int card_chat_overlay = 2131230860;
        public static int card_home_preview = 2131230861;
        public static int card_key_mode = 2131230862;
        public static int card_preview = 2131230863;
        public static int card_youtube_account = 2131230864;
        public static int card_youtube_mode = 2131230865;
        public static int chat_header_drag = 2131230875;
        public static int close_overlay = 2131230884;
        public static int edit_ae_key = 2131230939;
        public static int edit_stream_key = 2131230941;
        public static int edit_stream_url = 2131230942;
        public static int edit_youtube_desc = 2131230944;
        public static int edit_youtube_title = 2131230945;
        public static int fragment_container = 2131230973;
        public static int header_layout = 2131230985;
        public static int home_preview_chroma_gl = 2131230991;
        public static int home_preview_opengl = 2131230992;
        public static int img_logo = 2131231003;
        public static int img_trash_icon = 2131231004;
        public static int img_youtube_account_avatar = 2131231005;
        public static int img_youtube_thumbnail = 2131231006;
        public static int layout_youtube_channel_selector = 2131231020;
        public static int live_dot = 2131231030;
        public static int nav_home = 2131231091;
        public static int nav_overlays = 2131231092;
        public static int nav_settings = 2131231093;
        public static int opengl_view = 2131231129;
        public static int recycler_live_chat = 2131231155;
        public static int slider_bubble_alpha = 2131231197;
        public static int slider_bubble_size = 2131231198;
        public static int slider_chat_alpha = 2131231199;
        public static int slider_chroma = 2131231200;
        public static int slider_home_chroma = 2131231201;
        public static int slider_overlay_height = 2131231202;
        public static int slider_volume = 2131231203;
        public static int spinner_audio = 2131231211;
        public static int spinner_mic_source_type = 2131231212;
        public static int spinner_orientation = 2131231213;
        public static int spinner_resolution = 2131231214;
        public static int spinner_youtube_channels = 2131231215;
        public static int switch_chroma_key = 2131231237;
        public static int switch_home_chroma = 2131231238;
        public static int switch_overlay = 2131231239;
        public static int switch_quick_chat = 2131231240;
        public static int switch_quick_echo = 2131231241;
        public static int switch_quick_noise = 2131231242;
        public static int switch_settings_echo = 2131231243;
        public static int switch_settings_noise = 2131231244;
        public static int tab_stream_mode = 2131231246;
        public static int text_channel_name = 2131231267;
        public static int text_status = 2131231271;
        public static int text_title = 2131231272;
        public static int trash_container = 2131231297;
        public static int txt_bubble_alpha_label = 2131231299;
        public static int txt_bubble_size_label = 2131231300;
        public static int txt_chat_alpha_label = 2131231301;
        public static int txt_chat_author = 2131231302;
        public static int txt_chat_message = 2131231303;
        public static int txt_chroma_label = 2131231304;
        public static int txt_home_chroma_label = 2131231305;
        public static int txt_home_video_name = 2131231306;
        public static int txt_overlay_height_label = 2131231307;
        public static int txt_pause_video_name = 2131231308;
        public static int txt_preview_live_badge = 2131231309;
        public static int txt_selected_video_name = 2131231310;
        public static int txt_trash_label = 2131231311;
        public static int txt_volume_label = 2131231312;
        public static int txt_youtube_account_name = 2131231313;
        public static int txt_youtube_account_status = 2131231314;
        public static int txt_youtube_signed_in_status = 2131231315;
        public static int video_overlay_preview = 2131231323;
        public static int video_splash = 2131231324;
        private id() {}
    }

    public static final class layout {
        public static int activity_live = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_splash = 2131427359;
        public static int activity_stream_setup = 2131427360;
        public static int fragment_home = 2131427379;
        public static int fragment_overlays = 2131427380;
        public static int fragment_settings = 2131427381;
        public static int item_broadcast = 2131427384;
        public static int item_live_chat_message = 2131427385;
        public static int view_camera_overlay = 2131427447;
        public static int view_drag_trash = 2131427448;
        public static int view_floating_bubble = 2131427449;
        public static int view_floating_chat_overlay = 2131427450;
        public static int view_quick_settings_overlay = 2131427451;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class raw {
        public static int splash_intro = 2131755052;
        private raw() {}
    }

    public static final class string {
        public static int accessibility_service_desc = 2131820571;
        public static int app_name = 2131820573;
        public static int audio_source = 2131820575;
        public static int bitrate = 2131820576;
        public static int broadcast_description_hint = 2131820583;
        public static int broadcast_title_hint = 2131820584;
        public static int camera_permission_needed = 2131820592;
        public static int channel_loading = 2131820593;
        public static int connected = 2131820616;
        public static int connecting = 2131820617;
        public static int create_broadcast = 2131820619;
        public static int disable = 2131820620;
        public static int enable = 2131820621;
        public static int enter_stream_title = 2131820622;
        public static int fps = 2131820631;
        public static int go_live = 2131820632;
        public static int internal_audio = 2131820635;
        public static int live = 2131820637;
        public static int live_broadcasts = 2131820638;
        public static int mic_permission_needed = 2131820677;
        public static int microphone = 2131820678;
        public static int microphone_and_game = 2131820679;
        public static int network_error = 2131820742;
        public static int no_broadcasts = 2131820743;
        public static int no_stream_key = 2131820744;
        public static int notification_channel_overlay = 2131820745;
        public static int notification_channel_streaming = 2131820746;
        public static int notification_permission_needed = 2131820747;
        public static int oauth_client_id = 2131820748;
        public static int oauth_not_configured = 2131820749;
        public static int oauth_redirect_host = 2131820750;
        public static int oauth_redirect_scheme = 2131820751;
        public static int overlay_notification_text = 2131820752;
        public static int overlay_notification_title = 2131820753;
        public static int overlay_over_other_apps = 2131820754;
        public static int overlay_permission_needed = 2131820755;
        public static int permission_denied = 2131820761;
        public static int privacy_private = 2131820762;
        public static int privacy_public = 2131820763;
        public static int privacy_unlisted = 2131820764;
        public static int record = 2131820765;
        public static int recording = 2131820766;
        public static int resolution = 2131820767;
        public static int screen_capture_denied = 2131820768;
        public static int sign_in_cancelled = 2131820775;
        public static int sign_in_failed = 2131820776;
        public static int sign_in_with_google = 2131820777;
        public static int sign_out = 2131820778;
        public static int signing_in = 2131820779;
        public static int start_recording = 2131820780;
        public static int start_streaming = 2131820781;
        public static int stop_recording = 2131820783;
        public static int stop_streaming = 2131820784;
        public static int stream_key = 2131820785;
        public static int stream_key_hint = 2131820786;
        public static int streaming_in_progress = 2131820787;
        public static int streaming_service_notification_text = 2131820788;
        public static int streaming_service_notification_title = 2131820789;
        public static int tab_home = 2131820790;
        public static int tab_overlays = 2131820791;
        public static int tab_settings = 2131820792;
        public static int webcam_overlay = 2131820793;
        public static int webcam_overlay_desc = 2131820794;
        private string() {}
    }

    public static final class style {
        public static int Theme_EvroMex = 2131886603;
        public static int Theme_EvroMex_Live = 2131886604;
        public static int Theme_EvroMex_Splash = 2131886605;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2132017152;
        private xml() {}
    }
}
