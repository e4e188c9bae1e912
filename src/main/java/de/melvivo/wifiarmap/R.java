package de.melvivo.wifiarmap;

public final class R {
    private R() {}

    public static final class plurals {
        private plurals() {}
        public static int access_points = 2131230720;
        public static int jumps = 2131230721;
        public static int points = 2131230722;
        public static int record_jump_warning = 2131230723;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361800;
        public static int ar_align_hide = 2131361801;
        public static int ar_align_reset = 2131361802;
        public static int ar_align_show = 2131361803;
        public static int ar_axes_hint = 2131361804;
        public static int ar_err_apk_too_old = 2131361805;
        public static int ar_err_camera_busy = 2131361806;
        public static int ar_err_camera_denied = 2131361807;
        public static int ar_err_camera_lost = 2131361808;
        public static int ar_err_declined = 2131361809;
        public static int ar_err_generic = 2131361810;
        public static int ar_err_incompatible = 2131361811;
        public static int ar_err_not_installed = 2131361812;
        public static int ar_err_sdk_too_old = 2131361813;
        public static int ar_floor_detected = 2131361814;
        public static int ar_floor_height = 2131361815;
        public static int ar_floor_not_detected = 2131361816;
        public static int ar_hide_panels = 2131361817;
        public static int ar_how_steps = 2131361818;
        public static int ar_how_title = 2131361819;
        public static int ar_opacity = 2131361820;
        public static int ar_shift_x = 2131361821;
        public static int ar_shift_z = 2131361822;
        public static int ar_show_heat = 2131361823;
        public static int ar_show_panels = 2131361824;
        public static int ar_show_path = 2131361825;
        public static int ar_start = 2131361826;
        public static int ar_stop = 2131361827;
        public static int ar_yaw = 2131361828;
        public static int chip_no_session = 2131361836;
        public static int close = 2131361837;
        public static int debug_title = 2131361847;
        public static int debug_clear_log = 2131361840;
        public static int debug_copy_report = 2131361841;
        public static int debug_log_empty = 2131361842;
        public static int debug_log_hint = 2131361843;
        public static int debug_report_copied = 2131361844;
        public static int debug_report_note = 2131361845;
        public static int debug_restart_wifi = 2131361846;
        public static int detail_aps_title = 2131361850;
        public static int detail_ar = 2131361851;
        public static int detail_bssid_empty = 2131361852;
        public static int detail_bssid_masked = 2131361853;
        public static int detail_drift_hint = 2131361854;
        public static int detail_file_info = 2131361855;
        public static int detail_heatmap = 2131361856;
        public static int detail_map_caption = 2131361857;
        public static int detail_share_csv = 2131361858;
        public static int duration_min = 2131361860;
        public static int export_ap_all = 2131361861;
        public static int export_ap_one = 2131361862;
        public static int export_caption_floor = 2131361863;
        public static int export_caption_params = 2131361864;
        public static int export_caption_title = 2131361865;
        public static int export_caption_view = 2131361866;
        public static int export_failed = 2131361867;
        public static int export_height_part = 2131361868;
        public static int floor_assumed = 2131361869;
        public static int floor_detected = 2131361870;
        public static int heatmap_all_aps = 2131361871;
        public static int heatmap_export_png = 2131361872;
        public static int heatmap_floor_chip = 2131361873;
        public static int heatmap_fresh_only = 2131361874;
        public static int heatmap_in_ar = 2131361875;
        public static int heatmap_legend = 2131361876;
        public static int heatmap_reset = 2131361877;
        public static int heatmap_title = 2131361878;
        public static int home_debug = 2131361879;
        public static int home_intro = 2131361880;
        public static int home_new_measurement = 2131361881;
        public static int home_saved_empty = 2131361882;
        public static int home_saved_title = 2131361883;
        public static int home_settings = 2131361884;
        public static int map_no_points = 2131361953;
        public static int msg_arcore_install_ar = 2131361954;
        public static int msg_arcore_install_start = 2131361955;
        public static int msg_background_ar_ended = 2131361956;
        public static int msg_background_measurement_saved = 2131361957;
        public static int msg_load_failed = 2131361958;
        public static int msg_no_points = 2131361959;
        public static int msg_save_failed = 2131361960;
        public static int nav_back = 2131361961;
        public static int perm_camera_reason = 2131361964;
        public static int perm_camera_title = 2131361965;
        public static int perm_card_title = 2131361966;
        public static int perm_denied_hint = 2131361967;
        public static int perm_enable_location = 2131361968;
        public static int perm_grant = 2131361969;
        public static int perm_location_off_reason = 2131361970;
        public static int perm_location_off_title = 2131361971;
        public static int perm_location_reason = 2131361972;
        public static int perm_location_title = 2131361973;
        public static int perm_nearby_reason = 2131361974;
        public static int perm_nearby_title = 2131361975;
        public static int perm_open_app_settings = 2131361976;
        public static int record_bssid = 2131361979;
        public static int record_debug_off = 2131361980;
        public static int record_debug_on = 2131361981;
        public static int record_debug_pose = 2131361982;
        public static int record_debug_stats = 2131361983;
        public static int record_no_wifi_no_points = 2131361984;
        public static int record_overlay_live_off = 2131361985;
        public static int record_overlay_live_on = 2131361986;
        public static int record_points_time = 2131361987;
        public static int record_ready = 2131361988;
        public static int record_rssi = 2131361989;
        public static int record_start = 2131361990;
        public static int record_stop = 2131361991;
        public static int roaming_count = 2131361992;
        public static int saved_unreadable = 2131361993;
        public static int settings_language = 2131361995;
        public static int settings_language_hint = 2131361996;
        public static int settings_language_system = 2131361997;
        public static int settings_title = 2131361998;
        public static int share_title_csv = 2131361999;
        public static int share_title_png = 2131362000;
        public static int stat_duration = 2131362002;
        public static int stat_height_range = 2131362003;
        public static int stat_jumps = 2131362004;
        public static int stat_path = 2131362005;
        public static int stat_points = 2131362006;
        public static int stat_roaming = 2131362007;
        public static int stat_rssi = 2131362008;
        public static int stat_start_end = 2131362009;
        public static int tracking_reason_bad_state = 2131362019;
        public static int tracking_reason_camera = 2131362020;
        public static int tracking_reason_features = 2131362021;
        public static int tracking_reason_light = 2131362022;
        public static int tracking_reason_motion = 2131362023;

        public static int wifi_detail_line = 2131362024;

        public static int wifi_masked_warning = 2131362025;
        public static int wifi_not_connected = 2131362026;
    }

    public static final class style {
        private style() {}
        public static int Theme_WifiARMap = 2131427337;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
        public static int locales_config = 2131558401;
    }
}
