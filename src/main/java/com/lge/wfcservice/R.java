package com.lge.wfcservice;

public final class R {

    public static final class xml {
        public static final int additions = 2131034112;
        public static final int ims_error_code_metropcs = 2131034113;
        public static final int ims_error_code_rgs = 2131034114;
        public static final int ims_error_code_tmo = 2131034115;
        public static final int ims_policy = 2131034116;
        public static final int network_security_config = 2131034117;
        public static final int token_sync = 2131034118;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361793;
        public static final int AppTheme = 2131361792;
        public static final int wfc_item = 2131361794;
        public static final int wfc_item_content = 2131361795;
    }

    public static final class string {
        public static final int app_name = 2131230730;
        public static final int att_wfc_activation_complete = 2131230735;
        public static final int att_wfc_activation_fail = 2131230737;
        public static final int att_wfc_activation_progress = 2131230736;
        public static final int att_wfc_dont_show_msg = 2131230744;
        public static final int att_wfc_invalid_svc_name_error_dialog = 2131230756;
        public static final int att_wfc_ses_progressing_msg = 2131230745;
        public static final int att_wfc_setup_complete = 2131230754;
        public static final int att_wfc_setup_complete_desc = 2131230755;
        public static final int att_wfc_wifi_off_warning_noti = 2131230734;
        public static final int att_wfc_wifi_off_warning_noti_title = 2131230733;
        public static final int att_wfc_wifi_unavail_noti = 2131230752;
        public static final int barred_country_internationalcall_error_message = 2131230841;
        public static final int barred_country_ok = 2131230842;
        public static final int calling_plus_tty_on = 2131230879;
        public static final int confNumber = 2131230721;
        public static final int config_dialer_intent = 2131230729;
        public static final int config_pick_wifi_ap_intent = 2131230727;
        public static final int config_pick_wifi_ap_intent_LGUI_V4_2 = 2131230728;
        public static final int config_wfc_preference_intent = 2131230722;
        public static final int config_wfc_preference_intent_canada = 2131230723;
        public static final int config_wfc_preference_intent_metropcs = 2131230724;
        public static final int config_wfc_tutorial_intent = 2131230725;
        public static final int config_wifi_settings_intent = 2131230726;
        public static final int css_enable_checkbox = 2131230907;
        public static final int default_error_code = 2131230720;
        public static final int dlg_cancel = 2131230894;
        public static final int e911_location_toast = 2131230903;
        public static final int first_wfc_call_bottommsg = 2131230767;
        public static final int first_wfc_call_checkbox = 2131230768;
        public static final int first_wfc_call_topmsg = 2131230766;
        public static final int gcm_defaultSenderId = 2131230751;
        public static final int ims_error = 2131230769;
        public static final int ims_error_content = 2131230770;
        public static final int ims_ready = 2131230904;
        public static final int ims_ready_common = 2131230778;
        public static final int ims_ready_content = 2131230905;
        public static final int ims_ready_content_common = 2131230780;
        public static final int ims_ready_content_rgs = 2131230779;
        public static final int ims_ready_rgs = 2131230777;
        public static final int location_detection_error_disable = 2131230846;
        public static final int location_detection_error_enable = 2131230845;
        public static final int location_detection_error_message = 2131230844;
        public static final int location_detection_error_title = 2131230843;
        public static final int location_services_cancel = 2131230839;
        public static final int location_services_disabled_message = 2131230838;
        public static final int location_services_disabled_title = 2131230837;
        public static final int location_services_enable = 2131230840;
        public static final int missing_e911_msg = 2131230900;
        public static final int missing_e911_msg_metropcs = 2131230901;
        public static final int missing_e911_msg_rgs = 2131230776;
        public static final int missing_e911_msg_tracfone = 2131230902;
        public static final int networkconnected = 2131230862;
        public static final int noti_calling_plus_title = 2131230871;
        public static final int noti_calling_plus_title_failed = 2131230872;
        public static final int noti_cp_setup_wfc_msg = 2131230878;
        public static final int noti_cp_setup_wfc_title = 2131230877;
        public static final int noti_cp_smf_failed_msg = 2131230876;
        public static final int noti_cp_smf_for_ims_msg = 2131230875;
        public static final int noti_international_911_msg = 2131230882;
        public static final int noti_international_911_title = 2131230881;
        public static final int noti_location_services_msg = 2131230892;
        public static final int noti_location_services_title = 2131230891;
        public static final int noti_location_services_toast = 2131230893;
        public static final int noti_tap_to_opt_in_vzw = 2131230910;
        public static final int noti_tty_off_toast = 2131230897;
        public static final int noti_tty_warning_title = 2131230895;
        public static final int noti_volte_wfc_Blacklisted_msg = 2131230884;
        public static final int noti_volte_wfc_enable_location_services = 2131230889;
        public static final int noti_volte_wfc_location_services_toast = 2131230890;
        public static final int noti_volte_wfc_location_unavailable_msg = 2131230888;
        public static final int noti_volte_wfc_location_unavailable_title = 2131230887;
        public static final int noti_wfc_action = 2131230849;
        public static final int noti_wfc_enabling_service_message = 2131230851;
        public static final int noti_wfc_error_authentication_notification_message = 2131230854;
        public static final int noti_wfc_error_authentication_notification_trying_message = 2131230855;
        public static final int noti_wfc_error_location_service_message = 2131230850;
        public static final int noti_wfc_error_network_connectivity_message = 2131230852;
        public static final int noti_wfc_error_network_connectivity_message_trying = 2131230853;
        public static final int noti_wfc_go_to_settings_msg = 2131230859;
        public static final int noti_wfc_location_timeout_msg = 2131230858;
        public static final int noti_wfc_location_timeout_title = 2131230857;
        public static final int noti_wfc_refresh_success_message = 2131230856;
        public static final int noti_wfc_setup_wfc_msg = 2131230870;
        public static final int noti_wfc_setup_wfc_title = 2131230869;
        public static final int noti_wfc_smf_failed_msg = 2131230861;
        public static final int noti_wfc_smf_for_ims_msg = 2131230860;
        public static final int noti_wfc_title = 2131230847;
        public static final int noti_wfc_title_failed = 2131230848;
        public static final int noti_wfc_tty_warning_msg = 2131230896;
        public static final int noti_wfc_unavailable_other_msg = 2131230886;
        public static final int noti_wfc_unavailable_smf_msg = 2131230885;
        public static final int noti_wfc_unavailable_title = 2131230883;
        public static final int ok_btn = 2131230759;
        public static final int oobe_wifi_connected_bottommsg = 2131230899;
        public static final int oobe_wifi_connected_bottommsg_fido = 2131230775;
        public static final int oobe_wifi_connected_bottommsg_rgs = 2131230774;
        public static final int oobe_wifi_connected_title = 2131230772;
        public static final int oobe_wifi_connected_topmsg = 2131230898;
        public static final int oobe_wifi_connected_topmsg_rgs = 2131230773;
        public static final int skip_label = 2131230873;
        public static final int sp_att_cancel = 2131230732;
        public static final int sp_att_ok = 2131230747;
        public static final int sp_att_tryagain = 2131230753;
        public static final int sp_dismiss_NORMAL = 2131230874;
        public static final int sp_do_not_remind_NORMAL = 2131230868;
        public static final int sp_network_error = 2131230742;
        public static final int sp_network_unavailable = 2131230743;
        public static final int sp_no_sim = 2131230740;
        public static final int sp_not_available_during_a_call_NORMAL = 2131230880;
        public static final int sp_progress_loading = 2131230749;
        public static final int sp_progress_turning_on = 2131230748;
        public static final int sp_sim_is_not_ready = 2131230741;
        public static final int sp_warning_not_change_setting_during_call = 2131230746;
        public static final int sp_wfc_unavailable = 2131230750;
        public static final int sp_wificalling_turn_on_noti_desc = 2131230739;
        public static final int url_rgs = 2131230781;
        public static final int url_tmo = 2131230906;
        public static final int vowifi_international_addr_legal_msg = 2131230867;
        public static final int vowifi_international_addr_legal_ok = 2131230866;
        public static final int vowifi_international_warning = 2131230865;
        public static final int vowifi_setting_airplane_mode_off_msg = 2131230864;
        public static final int vowifi_setting_airplane_mode_off_title = 2131230863;
        public static final int wfc_auto_connection_pref_change = 2131230908;
        public static final int wfc_disabled_popup_msg_2 = 2131230912;
        public static final int wfc_disabled_popup_title = 2131230911;
        public static final int wfc_mobile_data_off_alert_msg_common = 2131230810;
        public static final int wfc_mobile_data_off_alert_title_common = 2131230809;
        public static final int wfc_pending_popup_msg = 2131230913;
        public static final int wfc_pending_popup_title = 2131230914;
        public static final int wfc_tab_notification = 2131230909;
        public static final int wifi_calling_status_cs_preferred = 2131230784;
        public static final int wifi_calling_status_cs_preferred_common = 2131230794;
        public static final int wifi_calling_status_disabled = 2131230782;
        public static final int wifi_calling_status_disabled_common = 2131230792;
        public static final int wifi_calling_status_disabling = 2131230788;
        public static final int wifi_calling_status_disabling_common = 2131230798;
        public static final int wifi_calling_status_enabled = 2131230786;
        public static final int wifi_calling_status_enabled_common = 2131230796;
        public static final int wifi_calling_status_enabling = 2131230783;
        public static final int wifi_calling_status_enabling_common = 2131230793;
        public static final int wifi_calling_status_err24 = 2131230791;
        public static final int wifi_calling_status_err24_common = 2131230801;
        public static final int wifi_calling_status_invalid_sim = 2131230789;
        public static final int wifi_calling_status_invalid_sim_common = 2131230799;
        public static final int wifi_calling_status_mobile_nw_preferred = 2131230785;
        public static final int wifi_calling_status_mobile_nw_preferred_common = 2131230795;
        public static final int wifi_calling_status_no_wifi = 2131230787;
        public static final int wifi_calling_status_no_wifi_common = 2131230797;
        public static final int wifi_calling_status_wifi_off = 2131230790;
        public static final int wifi_calling_status_wifi_off_common = 2131230800;
        public static final int wifi_capability_title_no = 2131230771;
        public static final int wifi_disconnected_msg = 2131230823;
        public static final int wifi_disconnected_msg_rgs = 2131230824;
        public static final int wifi_disconnected_title = 2131230814;
        public static final int wifi_enabled_home_msg = 2131230765;
        public static final int wifi_enabled_home_title = 2131230764;
        public static final int wifi_enabled_mms_msg = 2131230763;
        public static final int wifi_enabled_mms_title = 2131230762;
        public static final int wifi_enabled_msg = 2131230761;
        public static final int wifi_enabled_title = 2131230760;
        public static final int wifi_quick_toggle_summary = 2131230738;
        public static final int wifi_roveout_msg = 2131230758;
        public static final int wifi_roveout_title = 2131230757;
        public static final int wificalling_No_WiFi_msg = 2131230832;
        public static final int wificalling_No_WiFi_title = 2131230831;
        public static final int wificalling_No_cellular_msg = 2131230828;
        public static final int wificalling_No_cellular_title = 2131230827;
        public static final int wificalling_activation_btn = 2131230813;
        public static final int wificalling_activation_msg = 2131230812;
        public static final int wificalling_activation_msg_default = 2131230817;
        public static final int wificalling_activation_msg_frdm = 2131230816;
        public static final int wificalling_activation_req_msg = 2131230834;
        public static final int wificalling_activation_req_title = 2131230833;
        public static final int wificalling_capability_msg = 2131230811;
        public static final int wificalling_capability_msg_frdm = 2131230815;
        public static final int wificalling_error_notification_description2_frdm = 2131230820;
        public static final int wificalling_error_notification_description_common = 2131230822;
        public static final int wificalling_error_notification_description_frdm = 2131230819;
        public static final int wificalling_error_notification_description_rgs = 2131230821;
        public static final int wificalling_error_notification_title_common = 2131230818;
        public static final int wificalling_label = 2131230731;
        public static final int wificalling_location_service_alert_msg = 2131230803;
        public static final int wificalling_location_service_alert_msg2_common = 2131230806;
        public static final int wificalling_location_service_alert_msg_common = 2131230805;
        public static final int wificalling_location_service_alert_neg_btn_common = 2131230808;
        public static final int wificalling_location_service_alert_pos_btn_common = 2131230807;
        public static final int wificalling_location_service_alert_title = 2131230802;
        public static final int wificalling_location_service_alert_title_common = 2131230804;
        public static final int wificalling_sim_invalid_msg = 2131230830;
        public static final int wificalling_sim_invalid_title = 2131230829;
        public static final int wificalling_waring_btn_close = 2131230825;
        public static final int wificalling_waring_btn_register = 2131230826;
        public static final int wificalling_wfc_info_checkbox = 2131230836;
        public static final int wificalling_wfc_info_msg = 2131230835;
    }

    public static final class mipmap {
        public static final int att_wificall = 2130903040;
        public static final int ic_launcher = 2130903041;
    }

    public static final class layout {
        public static final int activate_complete_dialog = 2130968576;
        public static final int config_layout = 2130968577;
        public static final int dialog_view_error24 = 2130968578;
        public static final int dialog_view_first_wfc_call = 2130968579;
        public static final int dialog_view_missing_e911_rgs = 2130968580;
        public static final int dialog_view_missing_e911_tmo = 2130968581;
        public static final int dialog_view_oobe_wifi_connected_rgs = 2130968582;
        public static final int dialog_view_oobe_wifi_connected_tmo = 2130968583;
        public static final int dialog_view_wifion_rgs = 2130968584;
        public static final int dialog_view_wifion_tmo = 2130968585;
        public static final int dialog_wfc_info = 2130968586;
        public static final int native_volte_wfc_international_modal = 2130968587;
        public static final int native_wfc_international_modal = 2130968588;
        public static final int native_wfc_setup_wfc_modal = 2130968589;
        public static final int wifioffnoti_dialog = 2130968590;
    }

    public static final class integer {
        public static final int check_ipmu_limit = 2131165191;
        public static final int delayed_check_impu = 2131165185;
        public static final int delayed_release_wakelock = 2131165184;
        public static final int delayed_stop_check_impu = 2131165186;
        public static final int delayed_to_check_activity = 2131165192;
        public static final int delayed_update_wifi_notification = 2131165194;
        public static final int google_play_services_version = 2131165195;
        public static final int period_to_check_activity = 2131165193;
        public static final int retry_limit = 2131165190;
        public static final int rssi_rove_in = 2131165187;
        public static final int rssi_rove_out = 2131165188;
        public static final int rssi_rove_threshold = 2131165189;
    }

    public static final class id {
        public static final int bottommsg = 2131427331;
        public static final int checkbox = 2131427332;
        public static final int css_enable_checkbox = 2131427328;
        public static final int icon = 2131427330;
        public static final int remind_me = 2131427334;
        public static final int title = 2131427333;
        public static final int topmsg = 2131427329;
        public static final int volte_wfc_international_modal_msg = 2131427335;
        public static final int wfc_international_modal_checkbox = 2131427336;
        public static final int wfc_international_modal_msg = 2131427337;
        public static final int wfc_setup_wfc_modal_checkbox = 2131427339;
        public static final int wfc_setup_wfc_modal_msg = 2131427338;
    }

    public static final class drawable {
        public static final int ic_volte_blk = 2130837504;
        public static final int ic_volte_wht = 2130837505;
        public static final int ic_warning_blk = 2130837506;
        public static final int ic_warning_wht = 2130837507;
        public static final int ic_wfc_blk = 2130837508;
        public static final int ic_wfc_wht = 2130837509;
        public static final int ims_error_icon_canada = 2130837510;
        public static final int ims_error_icon_metropcs = 2130837511;
        public static final int ims_error_icon_tmus = 2130837512;
        public static final int ims_incall_icon_metropcs = 2130837513;
        public static final int ims_incall_icon_tmus = 2130837514;
        public static final int ims_ready_icon = 2130837515;
        public static final int ims_ready_icon_canada = 2130837516;
        public static final int ims_ready_icon_metropcs = 2130837517;
        public static final int ims_ready_icon_tmus = 2130837518;
        public static final int indi_notify_calling_plus_error_spcs = 2130837519;
        public static final int indi_notify_vowifi_error_spcs = 2130837520;
        public static final int indi_notify_vowifi_spcs = 2130837521;
        public static final int indi_notify_vowifi_spcs_1 = 2130837522;
        public static final int indi_notify_vowifi_spcs_2 = 2130837523;
        public static final int indi_notify_vowifi_spcs_3 = 2130837524;
        public static final int noti_enabling_animation = 2130837525;
        public static final int stat_notify_wifi_call_att = 2130837526;
        public static final int stat_sys_calling_plus_spcs = 2130837527;
        public static final int stat_sys_sprint_vowifi_dim = 2130837528;
        public static final int stat_sys_voicecall_volte = 2130837529;
        public static final int stat_sys_voicecall_wfc = 2130837530;
        public static final int stat_sys_vowifi_off_spcs = 2130837531;
        public static final int stat_sys_vowifi_spcs = 2130837532;
    }

    public static final class color {
        public static final int gray = 2131099648;
    }

    public static final class attr {
    }

    public static final class array {
        public static final int config_wifion_classes = 2131296257;
        public static final int config_wifion_packages = 2131296256;
        public static final int wfc_dialog_left_btn = 2131296268;
        public static final int wfc_dialog_left_btn_rgs = 2131296261;
        public static final int wfc_dialog_msg = 2131296265;
        public static final int wfc_dialog_msg_metropcs = 2131296266;
        public static final int wfc_dialog_msg_rgs = 2131296260;
        public static final int wfc_dialog_msg_tracfone = 2131296267;
        public static final int wfc_dialog_right_btn = 2131296269;
        public static final int wfc_dialog_right_btn_rgs = 2131296262;
        public static final int wfc_dialog_title = 2131296264;
        public static final int wfc_dialog_title_rgs = 2131296259;
        public static final int wifi_calling_status = 2131296263;
        public static final int wifi_calling_status_rgs = 2131296258;
    }
}
