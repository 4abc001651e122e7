package com.bytedance.sdk.openadsdk.component.interaction;

import resourceids.ColorIds;
import app.resourceids.DimenIds;
import app.resourceids.DrawableIds;
import resourceids.LayoutExtraIds;
import app.resourceids.LayoutIds;
import resourceids.RewardResultDialog;
import app.resourceids.StringIds;
import app.resourceids.ThemeAttrIds;
import app.resourceids.ViewIds;

public final class R {
    public static final class string {
        public static final int app_name = StringIds.app_name;

        public static final int ad = StringIds.ad;

        public static final int no_thank_you = StringIds.no_thank_you;

        public static final int star_4_8 = StringIds.star_4_8;

        public static final int tt_ad = StringIds.tt_ad;

        public static final int tt_00_00 = StringIds.tt_00_00;
        public static final int tt_ad_close_text = StringIds.tt_ad_close_text;

        public static final int tt_ad_clicked_text = StringIds.tt_ad_clicked_text;

        public static final int tt_ad_data_error = StringIds.tt_ad_data_error;

        public static final int tt_ad_showed_text = StringIds.tt_ad_showed_text;

        public static final int tt_ad_logo_txt = StringIds.tt_ad_logo_txt;

        public static final int tt_adslot_empty = StringIds.tt_adslot_empty;

        public static final int tt_adtype_not_match_rit = StringIds.tt_adtype_not_match_rit;

        public static final int tt_adslot_size_empty = StringIds.tt_adslot_size_empty;

        public static final int tt_adslot_id_error = StringIds.tt_adslot_id_error;

        public static final int tt_app_empty = StringIds.tt_app_empty;

        public static final int tt_app_name = StringIds.tt_app_name;

        public static final int tt_auto_play_cancel_text = StringIds.tt_auto_play_cancel_text;

        public static final int tt_banner_ad_load_image_error = StringIds.tt_banner_ad_load_image_error;

        public static final int tt_cancel = StringIds.tt_cancel;

        public static final int tt_click_to_replay = StringIds.tt_click_to_replay;

        public static final int tt_comment_num = StringIds.tt_comment_num;

        public static final int tt_comment_num_backup = StringIds.tt_comment_num_backup;

        public static final int tt_comment_score = StringIds.tt_comment_score;

        public static final int tt_confirm_download_have_app_name = StringIds.tt_confirm_download_have_app_name;

        public static final int tt_confirm_download = StringIds.tt_confirm_download;

        public static final int tt_content_type = StringIds.tt_content_type;
        public static final int tt_count_down_view = StringIds.tt_count_down_view;

        public static final int tt_dislike_header_tv_back = StringIds.tt_dislike_header_tv_back;
        public static final int tt_dislike_header_tv_title = StringIds.tt_dislike_header_tv_title;

        public static final int tt_error_access_method_pass = StringIds.tt_error_access_method_pass;
        public static final int tt_error_ad_able_false_msg = StringIds.tt_error_ad_able_false_msg;
        public static final int tt_error_ad_sec_false_msg = StringIds.tt_error_ad_sec_false_msg;
        public static final int tt_error_ad_type = StringIds.tt_error_ad_type;
        public static final int tt_error_adtype_differ = StringIds.tt_error_adtype_differ;
        public static final int tt_error_apk_sign_check_error = StringIds.tt_error_apk_sign_check_error;
        public static final int tt_error_code_adcount_error = StringIds.tt_error_code_adcount_error;
        public static final int tt_error_code_click_event_error = StringIds.tt_error_code_click_event_error;
        public static final int tt_error_image_size = StringIds.tt_error_image_size;
        public static final int tt_error_media_id = StringIds.tt_error_media_id;
        public static final int tt_error_media_type = StringIds.tt_error_media_type;
        public static final int tt_error_new_register_limit = StringIds.tt_error_new_register_limit;
        public static final int tt_error_origin_ad_error = StringIds.tt_error_origin_ad_error;
        public static final int tt_error_package_name = StringIds.tt_error_package_name;
        public static final int tt_error_redirect = StringIds.tt_error_redirect;
        public static final int tt_error_request_invalid = StringIds.tt_error_request_invalid;
        public static final int tt_error_slot_id_app_id_differ = StringIds.tt_error_slot_id_app_id_differ;
        public static final int tt_error_splash_ad_type = StringIds.tt_error_splash_ad_type;
        public static final int tt_error_union_os_error = StringIds.tt_error_union_os_error;
        public static final int tt_error_union_sdk_too_old = StringIds.tt_error_union_sdk_too_old;
        public static final int tt_error_unknow = StringIds.tt_error_unknow;
        public static final int tt_error_verify_reward = StringIds.tt_error_verify_reward;

        public static final int tt_feedback_experience_text = StringIds.tt_feedback_experience_text;
        public static final int tt_feedback_thank_text = StringIds.tt_feedback_thank_text;
        public static final int tt_feedback_submit_text = StringIds.tt_feedback_submit_text;

        public static final int tt_frequent_call_erroe = StringIds.tt_frequent_call_erroe;
        public static final int tt_full_screen_skip_tx = StringIds.tt_full_screen_skip_tx;
        public static final int tt_get_reward = StringIds.tt_get_reward;
        public static final int tt_init_setting_config_not_complete = StringIds.tt_init_setting_config_not_complete;
        public static final int tt_insert_ad_load_image_error = StringIds.tt_insert_ad_load_image_error;
        public static final int tt_label_cancel = StringIds.tt_label_cancel;
        public static final int tt_label_ok = StringIds.tt_label_ok;
        public static final int tt_lack_android_manifest_configuration = StringIds.tt_lack_android_manifest_configuration;
        public static final int tt_load_creative_icon_error = StringIds.tt_load_creative_icon_error;
        public static final int tt_load_creative_icon_response_error = StringIds.tt_load_creative_icon_response_error;
        public static final int tt_load_failed_text = StringIds.tt_load_failed_text;
        public static final int tt_load_success_text = StringIds.tt_load_success_text;

        public static final int tt_msgPlayable = StringIds.tt_msgPlayable;
        public static final int tt_negtiveBtnBtnText = StringIds.tt_negtiveBtnBtnText;
        public static final int tt_negtive_txt = StringIds.tt_negtive_txt;
        public static final int tt_net_error = StringIds.tt_net_error;
        public static final int tt_no_ad = StringIds.tt_no_ad;
        public static final int tt_no_ad_parse = StringIds.tt_no_ad_parse;
        public static final int tt_no_network = StringIds.tt_no_network;

        public static final int tt_parse_fail = StringIds.tt_parse_fail;
        public static final int tt_permission_denied = StringIds.tt_permission_denied;
        public static final int tt_playable_btn_play = StringIds.tt_playable_btn_play;
        public static final int tt_postiveBtnText = StringIds.tt_postiveBtnText;
        public static final int tt_postiveBtnTextPlayable = StringIds.tt_postiveBtnTextPlayable;
        public static final int tt_postive_txt = StringIds.tt_postive_txt;
        public static final int tt_reder_ad_load_timeout = StringIds.tt_reder_ad_load_timeout;
        public static final int tt_render_diff_template_invalid = StringIds.tt_render_diff_template_invalid;
        public static final int tt_render_fail_meta_invalid = StringIds.tt_render_fail_meta_invalid;
        public static final int tt_render_fail_template_parse_error = StringIds.tt_render_fail_template_parse_error;
        public static final int tt_render_fail_timeout = StringIds.tt_render_fail_timeout;
        public static final int tt_render_fail_unknown = StringIds.tt_render_fail_unknown;
        public static final int tt_render_main_template_invalid = StringIds.tt_render_main_template_invalid;
        public static final int tt_render_render_parse_error = StringIds.tt_render_render_parse_error;
        public static final int tt_request_body_error = StringIds.tt_request_body_error;
        public static final int tt_request_pb_error = StringIds.tt_request_pb_error;

        public static final int tt_reward_feedback = StringIds.tt_reward_feedback;
        public static final int tt_reward_msg = StringIds.tt_reward_msg;
        public static final int tt_reward_video_show_error = StringIds.tt_reward_video_show_error;
        public static final int tt_ror_code_show_event_error = StringIds.tt_ror_code_show_event_error;
        public static final int tt_reward_screen_skip_tx = StringIds.tt_reward_screen_skip_tx;

        public static final int tt_skip_ad_time_text = StringIds.tt_skip_ad_time_text;

        public static final int tt_splash_ad_load_image_error = StringIds.tt_splash_ad_load_image_error;
        public static final int tt_splash_cache_expired_error = StringIds.tt_splash_cache_expired_error;
        public static final int tt_splash_cache_parse_error = StringIds.tt_splash_cache_parse_error;
        public static final int tt_splash_not_have_cache_error = StringIds.tt_splash_not_have_cache_error;
        public static final int tt_splash_skip_tv = StringIds.tt_splash_skip_tv;
        public static final int tt_sys_error = StringIds.tt_sys_error;

        public static final int tt_template_load_fail = StringIds.tt_template_load_fail;
        public static final int tt_tip = StringIds.tt_tip;
        public static final int tt_toast_ad_on_rewarded = StringIds.tt_toast_ad_on_rewarded;
        public static final int tt_toast_later_download = StringIds.tt_toast_later_download;
        public static final int tt_toast_no_ad = StringIds.tt_toast_no_ad;
        public static final int tt_toast_start_loading = StringIds.tt_toast_start_loading;
        public static final int tt_toast_tiktok_ad_failed = StringIds.tt_toast_tiktok_ad_failed;
        public static final int tt_txt_skip = StringIds.tt_txt_skip;
        public static final int tt_unlike = StringIds.tt_unlike;
        public static final int tt_video_continue_play = StringIds.tt_video_continue_play;
        public static final int tt_video_download_apk = StringIds.tt_video_download_apk;
        public static final int tt_video_dial_phone = StringIds.tt_video_dial_phone;
        public static final int tt_video_retry_des_txt = StringIds.tt_video_retry_des_txt;
        public static final int tt_video_mobile_go_detail = StringIds.tt_video_mobile_go_detail;
        public static final int tt_video_without_wifi_tips = StringIds.tt_video_without_wifi_tips;

        public static final int tt_video_retry_des = StringIds.tt_video_retry_des;
        public static final int tt_video_bytesize_MB = StringIds.tt_video_bytesize_MB;
        public static final int tt_video_bytesize = StringIds.tt_video_bytesize;
        public static final int tt_video_bytesize_M = StringIds.tt_video_bytesize_M;

        public static final int tt_wap_empty = StringIds.tt_wap_empty;
        public static final int tt_web_title_default = StringIds.tt_web_title_default;
        public static final int tt_will_play = StringIds.tt_will_play;

        public static final int yes_i_agree = StringIds.yes_i_agree;
    }

    public static final class anim {
        public static final int tt_dislike_animation_dismiss = ThemeAttrIds.tt_dislike_animation_dismiss;
        public static final int tt_dislike_animation_show = ThemeAttrIds.tt_dislike_animation_show;
    }

    public static final class drawable {
        public static final int tt_ad_backup_bg_top_right = DrawableIds.tt_ad_backup_bg_top_right;
        public static final int tt_ad_backup_bk = DrawableIds.tt_ad_backup_bk;
        public static final int tt_ad_backup_bk2 = DrawableIds.tt_ad_backup_bk2;
        public static final int tt_ad_cover_btn_begin_bg = DrawableIds.tt_ad_cover_btn_begin_bg;
        public static final int tt_ad_cover_btn_draw_begin_bg = DrawableIds.tt_ad_cover_btn_draw_begin_bg;
        public static final int tt_ad_download_progress_bar_horizontal = DrawableIds.tt_ad_download_progress_bar_horizontal;
        public static final int tt_ad_logo = DrawableIds.tt_ad_logo;
        public static final int tt_ad_logo_background = DrawableIds.tt_ad_logo_background;
        public static final int tt_ad_logo_new = DrawableIds.tt_ad_logo_new;
        public static final int tt_ad_skip_btn_bg = DrawableIds.tt_ad_skip_btn_bg;
        public static final int tt_back_video = DrawableIds.tt_back_video;
        public static final int tt_backup_btn_1 = DrawableIds.tt_backup_btn_1;
        public static final int tt_backup_btn_2 = DrawableIds.tt_backup_btn_2;
        public static final int tt_browser_download_selector = DrawableIds.tt_browser_download_selector;
        public static final int tt_browser_progress_style = DrawableIds.tt_browser_progress_style;

        public static final int tt_circle_solid_mian = DrawableIds.tt_circle_solid_mian;
        public static final int tt_close_move_details_normal = DrawableIds.tt_close_move_details_normal;
        public static final int tt_close_move_details_pressed = DrawableIds.tt_close_move_details_pressed;

        public static final int tt_close_move_detail = DrawableIds.tt_close_move_detail;
        public static final int tt_comment_tv = DrawableIds.tt_comment_tv;
        public static final int tt_custom_dialog_bg = DrawableIds.tt_custom_dialog_bg;
        public static final int tt_detail_video_btn_bg = DrawableIds.tt_detail_video_btn_bg;
        public static final int tt_dislike_bottom_seletor = DrawableIds.tt_dislike_bottom_seletor;
        public static final int tt_dislike_cancle_bg_selector = DrawableIds.tt_dislike_cancle_bg_selector;
        public static final int tt_dislike_dialog_bg = DrawableIds.tt_dislike_dialog_bg;
        public static final int tt_dislike_icon = DrawableIds.tt_dislike_icon;
        public static final int tt_dislike_icon2 = DrawableIds.tt_dislike_icon2;
        public static final int tt_dislike_middle_seletor = DrawableIds.tt_dislike_middle_seletor;
        public static final int tt_dislike_top_bg = DrawableIds.tt_dislike_top_bg;
        public static final int tt_dislike_top_seletor = DrawableIds.tt_dislike_top_seletor;
        public static final int tt_download_corner_bg = DrawableIds.tt_download_corner_bg;

        public static final int tt_draw_back_bg = DrawableIds.tt_draw_back_bg;
        public static final int tt_enlarge_video = DrawableIds.tt_enlarge_video;
        public static final int tt_forward_video = DrawableIds.tt_forward_video;
        public static final int tt_install_bk = DrawableIds.tt_install_bk;
        public static final int tt_install_btn_bk = DrawableIds.tt_install_btn_bk;
        public static final int tt_leftbackbutton_titlebar_photo_preview = DrawableIds.tt_leftbackbutton_titlebar_photo_preview;
        public static final int tt_leftbackicon_selector_for_dark = DrawableIds.tt_leftbackicon_selector_for_dark;
        public static final int tt_leftbackicon_selector = DrawableIds.tt_leftbackicon_selector;
        public static final int tt_lefterbackicon_titlebar_for_dark = DrawableIds.tt_lefterbackicon_titlebar_for_dark;
        public static final int tt_lefterbackicon_titlebar_press_for_dark = DrawableIds.tt_lefterbackicon_titlebar_press_for_dark;
        public static final int tt_lefterbackicon_titlebar_press = DrawableIds.tt_lefterbackicon_titlebar_press;
        public static final int tt_lefterbackicon_titlebar = DrawableIds.tt_lefterbackicon_titlebar;

        public static final int tt_mute_btn_bg = DrawableIds.tt_mute_btn_bg;
        public static final int tt_mute = DrawableIds.tt_mute;

        public static final int tt_new_play_video = DrawableIds.tt_new_play_video;
        public static final int tt_new_pause_video_press = DrawableIds.tt_new_pause_video_press;
        public static final int tt_new_pause_video = DrawableIds.tt_new_pause_video;
        public static final int tt_normalscreen_loading = DrawableIds.tt_normalscreen_loading;
        public static final int tt_pangle_ad_banner_logo_bg = DrawableIds.tt_pangle_ad_banner_logo_bg;
        public static final int tt_pangle_ad_close_btn_bg = DrawableIds.tt_pangle_ad_close_btn_bg;
        public static final int tt_pangle_ad_close_drawable = DrawableIds.tt_pangle_ad_close_drawable;

        public static final int tt_pangle_ad_logo_bg = DrawableIds.tt_pangle_ad_logo_bg;
        public static final int tt_pangle_ad_ratingbar_style = DrawableIds.tt_pangle_ad_ratingbar_style;
        public static final int tt_pangle_ad_mute_btn_bg = DrawableIds.tt_pangle_ad_mute_btn_bg;
        public static final int tt_pangle_banner_btn_bg = DrawableIds.tt_pangle_banner_btn_bg;
        public static final int tt_pangle_btn_bg = DrawableIds.tt_pangle_btn_bg;
        public static final int tt_pangle_close_icon = DrawableIds.tt_pangle_close_icon;
        public static final int tt_pangle_logo_red = DrawableIds.tt_pangle_logo_red;
        public static final int tt_pangle_star_empty_bg = DrawableIds.tt_pangle_star_empty_bg;
        public static final int tt_pangle_star_full_bg = DrawableIds.tt_pangle_star_full_bg;
        public static final int tt_play_movebar_textpage = DrawableIds.tt_play_movebar_textpage;

        public static final int tt_playable_btn_bk = DrawableIds.tt_playable_btn_bk;
        public static final int tt_playable_progress_style = DrawableIds.tt_playable_progress_style;
        public static final int tt_privacy_back_icon = DrawableIds.tt_privacy_back_icon;
        public static final int tt_privacy_bg = DrawableIds.tt_privacy_bg;
        public static final int tt_privacy_btn_bg = DrawableIds.tt_privacy_btn_bg;
        public static final int tt_privacy_webview_bg = DrawableIds.tt_privacy_webview_bg;
        public static final int tt_refreshing_video_textpage_normal = DrawableIds.tt_refreshing_video_textpage_normal;
        public static final int tt_refreshing_video_textpage_pressed = DrawableIds.tt_refreshing_video_textpage_pressed;
        public static final int tt_refreshing_video_textpage = DrawableIds.tt_refreshing_video_textpage;
        public static final int tt_reward_countdown_bg = DrawableIds.tt_reward_countdown_bg;
        public static final int tt_reward_dislike_icon = DrawableIds.tt_reward_dislike_icon;
        public static final int tt_reward_full_new_bar_bg = DrawableIds.tt_reward_full_new_bar_bg;
        public static final int tt_reward_full_new_bar_btn_bg = DrawableIds.tt_reward_full_new_bar_btn_bg;
        public static final int tt_reward_full_video_backup_btn_bg = DrawableIds.tt_reward_full_video_backup_btn_bg;
        public static final int tt_reward_video_download_btn_bg = DrawableIds.tt_reward_video_download_btn_bg;
        public static final int tt_seek_progress = DrawableIds.tt_seek_progress;
        public static final int tt_seek_thumb_fullscreen_press = DrawableIds.tt_seek_thumb_fullscreen_press;
        public static final int tt_seek_thumb_fullscreen_selector = DrawableIds.tt_seek_thumb_fullscreen_selector;
        public static final int tt_seek_thumb_fullscreen = DrawableIds.tt_seek_thumb_fullscreen;
        public static final int tt_seek_thumb_normal = DrawableIds.tt_seek_thumb_normal;
        public static final int tt_seek_thumb_press = DrawableIds.tt_seek_thumb_press;

        public static final int tt_seek_thumb = DrawableIds.tt_seek_thumb;
        public static final int tt_shadow_btn_back_withoutnight = DrawableIds.tt_shadow_btn_back_withoutnight;
        public static final int tt_shadow_btn_back = DrawableIds.tt_shadow_btn_back;
        public static final int tt_shadow_fullscreen_top = DrawableIds.tt_shadow_fullscreen_top;
        public static final int tt_shadow_lefterback_titlebar_press_withoutnight = DrawableIds.tt_shadow_lefterback_titlebar_press_withoutnight;
        public static final int tt_shadow_lefterback_titlebar_press = DrawableIds.tt_shadow_lefterback_titlebar_press;
        public static final int tt_shadow_lefterback_titlebar_withoutnight = DrawableIds.tt_shadow_lefterback_titlebar_withoutnight;
        public static final int tt_shadow_lefterback_titlebar = DrawableIds.tt_shadow_lefterback_titlebar;

        public static final int tt_shrink_fullscreen = DrawableIds.tt_shrink_fullscreen;
        public static final int tt_shrink_video = DrawableIds.tt_shrink_video;
        public static final int tt_skip_text_bg = DrawableIds.tt_skip_text_bg;
        public static final int tt_splash_mute = DrawableIds.tt_splash_mute;
        public static final int tt_splash_unmute = DrawableIds.tt_splash_unmute;
        public static final int tt_star_empty_bg = DrawableIds.tt_star_empty_bg;
        public static final int tt_star_full_bg = DrawableIds.tt_star_full_bg;
        public static final int tt_stop_movebar_textpage = DrawableIds.tt_stop_movebar_textpage;
        public static final int tt_suggestion_logo = DrawableIds.tt_suggestion_logo;

        public static final int tt_titlebar_close_drawable = DrawableIds.tt_titlebar_close_drawable;
        public static final int tt_titlebar_close_for_dark = DrawableIds.tt_titlebar_close_for_dark;
        public static final int tt_titlebar_close_press_for_dark = DrawableIds.tt_titlebar_close_press_for_dark;
        public static final int tt_titlebar_close_press = DrawableIds.tt_titlebar_close_press;
        public static final int tt_titlebar_close_seletor_for_dark = DrawableIds.tt_titlebar_close_seletor_for_dark;
        public static final int tt_titlebar_close_seletor = DrawableIds.tt_titlebar_close_seletor;
        public static final int tt_titlebar_close = DrawableIds.tt_titlebar_close;

        public static final int tt_unmute = DrawableIds.tt_unmute;
        public static final int tt_video_black_desc_gradient = DrawableIds.tt_video_black_desc_gradient;
        public static final int tt_video_close = DrawableIds.tt_video_close;
        public static final int tt_video_close_drawable = DrawableIds.tt_video_close_drawable;
        public static final int tt_video_loading_progress_bar = DrawableIds.tt_video_loading_progress_bar;
        public static final int tt_video_progress = DrawableIds.tt_video_progress;
        public static final int tt_video_progress_drawable = DrawableIds.tt_video_progress_drawable;

        public static final int tt_video_traffic_continue_play_bg = DrawableIds.tt_video_traffic_continue_play_bg;
        public static final int tt_white_lefterbackicon_titlebar_press = DrawableIds.tt_white_lefterbackicon_titlebar_press;

        public static final int tt_white_lefterbackicon_titlebar = DrawableIds.tt_white_lefterbackicon_titlebar;
    }

    public static final class id {
        public static final int pangle_banner_root_view = ViewIds.pangle_banner_root_view;
        public static final int ratio_frame_layout = ViewIds.ratio_frame_layout;
        public static final int ratio_image_view = ViewIds.ratio_image_view;
        public static final int tt_ad_close = ViewIds.tt_ad_close;
        public static final int tt_ad_logo = ViewIds.tt_ad_logo;
        public static final int tt_ad_logo_layout = ViewIds.tt_ad_logo_layout;
        public static final int tt_ad_website = ViewIds.tt_ad_website;
        public static final int tt_backup_draw_bg = ViewIds.tt_backup_draw_bg;
        public static final int tt_backup_logoLayout = ViewIds.tt_backup_logoLayout;
        public static final int tt_battery_time_layout = ViewIds.tt_battery_time_layout;
        public static final int tt_browser_download_btn = ViewIds.tt_browser_download_btn;
        public static final int tt_browser_download_btn_stub = ViewIds.tt_browser_download_btn_stub;
        public static final int tt_browser_progress = ViewIds.tt_browser_progress;
        public static final int tt_browser_titlebar_dark_view_stub = ViewIds.tt_browser_titlebar_dark_view_stub;
        public static final int tt_browser_titlebar_view_stub = ViewIds.tt_browser_titlebar_view_stub;
        public static final int tt_browser_webview = ViewIds.tt_browser_webview;
        public static final int tt_browser_webview_loading = ViewIds.tt_browser_webview_loading;
        public static final int tt_bu_close = ViewIds.tt_bu_close;
        public static final int tt_bu_desc = ViewIds.tt_bu_desc;
        public static final int tt_bu_dislike = ViewIds.tt_bu_dislike;
        public static final int tt_bu_download = ViewIds.tt_bu_download;
        public static final int tt_bu_icon = ViewIds.tt_bu_icon;
        public static final int tt_bu_img = ViewIds.tt_bu_img;
        public static final int tt_bu_img_1 = ViewIds.tt_bu_img_1;
        public static final int tt_bu_img_2 = ViewIds.tt_bu_img_2;
        public static final int tt_bu_img_3 = ViewIds.tt_bu_img_3;
        public static final int tt_bu_img_container = ViewIds.tt_bu_img_container;
        public static final int tt_bu_img_content = ViewIds.tt_bu_img_content;
        public static final int tt_bu_name = ViewIds.tt_bu_name;
        public static final int tt_bu_score = ViewIds.tt_bu_score;
        public static final int tt_bu_score_bar = ViewIds.tt_bu_score_bar;
        public static final int tt_bu_title = ViewIds.tt_bu_title;
        public static final int tt_bu_total_title = ViewIds.tt_bu_total_title;
        public static final int tt_bu_video_container = ViewIds.tt_bu_video_container;
        public static final int tt_bu_video_container_inner = ViewIds.tt_bu_video_container_inner;
        public static final int tt_bu_video_icon = ViewIds.tt_bu_video_icon;
        public static final int tt_bu_video_name1 = ViewIds.tt_bu_video_name1;
        public static final int tt_bu_video_name2 = ViewIds.tt_bu_video_name2;
        public static final int tt_bu_video_score = ViewIds.tt_bu_video_score;
        public static final int tt_bu_video_score_bar = ViewIds.tt_bu_video_score_bar;
        public static final int tt_column_line = ViewIds.tt_column_line;
        public static final int tt_dislike_header_back = ViewIds.tt_dislike_header_back;
        public static final int tt_dislike_header_tv = ViewIds.tt_dislike_header_tv;
        public static final int tt_dislike_line1 = ViewIds.tt_dislike_line1;
        public static final int tt_dislike_title_content = ViewIds.tt_dislike_title_content;
        public static final int tt_filer_words_lv = ViewIds.tt_filer_words_lv;
        public static final int tt_filer_words_lv_second = ViewIds.tt_filer_words_lv_second;
        public static final int tt_group_image1 = ViewIds.tt_group_image1;
        public static final int tt_group_image2 = ViewIds.tt_group_image2;
        public static final int tt_group_image3 = ViewIds.tt_group_image3;
        public static final int tt_image = ViewIds.tt_image;
        public static final int tt_image_layout = ViewIds.tt_image_layout;
        public static final int tt_info_layout = ViewIds.tt_info_layout;
        public static final int tt_insert_ad_img = ViewIds.tt_insert_ad_img;
        public static final int tt_insert_ad_logo = ViewIds.tt_insert_ad_logo;
        public static final int tt_insert_ad_text = ViewIds.tt_insert_ad_text;
        public static final int tt_insert_dislike_icon_img = ViewIds.tt_insert_dislike_icon_img;
        public static final int tt_insert_express_ad_fl = ViewIds.tt_insert_express_ad_fl;
        public static final int tt_install_btn_no = ViewIds.tt_install_btn_no;
        public static final int tt_install_btn_yes = ViewIds.tt_install_btn_yes;
        public static final int tt_install_content = ViewIds.tt_install_content;
        public static final int tt_install_title = ViewIds.tt_install_title;
        public static final int tt_item_arrow = ViewIds.tt_item_arrow;
        public static final int tt_item_tv = ViewIds.tt_item_tv;
        public static final int tt_layout_image_group = ViewIds.tt_layout_image_group;
        public static final int tt_main_image = ViewIds.tt_main_image;
        public static final int tt_message = ViewIds.tt_message;

        public static final int tt_native_video_container = ViewIds.tt_native_video_container;
        public static final int tt_native_video_frame = ViewIds.tt_native_video_frame;
        public static final int tt_native_video_img_cover = ViewIds.tt_native_video_img_cover;
        public static final int tt_native_video_img_cover_viewStub = ViewIds.tt_native_video_img_cover_viewStub;
        public static final int tt_native_video_img_id = ViewIds.tt_native_video_img_id;
        public static final int tt_native_video_layout = ViewIds.tt_native_video_layout;
        public static final int tt_native_video_play = ViewIds.tt_native_video_play;
        public static final int tt_native_video_titlebar = ViewIds.tt_native_video_titlebar;
        public static final int tt_negtive = ViewIds.tt_negtive;

        public static final int tt_pangle_ad_btn = ViewIds.tt_pangle_ad_btn;
        public static final int tt_pangle_ad_close_layout = ViewIds.tt_pangle_ad_close_layout;
        public static final int tt_pangle_ad_content = ViewIds.tt_pangle_ad_content;
        public static final int tt_pangle_ad_content_layout = ViewIds.tt_pangle_ad_content_layout;
        public static final int tt_pangle_ad_icon = ViewIds.tt_pangle_ad_icon;
        public static final int tt_pangle_ad_icon_adapter = ViewIds.tt_pangle_ad_icon_adapter;
        public static final int tt_pangle_ad_image_layout = ViewIds.tt_pangle_ad_image_layout;
        public static final int tt_pangle_ad_logo = ViewIds.tt_pangle_ad_logo;
        public static final int tt_pangle_ad_main_img = ViewIds.tt_pangle_ad_main_img;
        public static final int tt_pangle_ad_root = ViewIds.tt_pangle_ad_root;
        public static final int tt_pangle_ad_score = ViewIds.tt_pangle_ad_score;
        public static final int tt_pangle_ad_score_num = ViewIds.tt_pangle_ad_score_num;
        public static final int tt_pangle_ad_title = ViewIds.tt_pangle_ad_title;
        public static final int tt_playable_ad_close = ViewIds.tt_playable_ad_close;
        public static final int tt_playable_ad_close_layout = ViewIds.tt_playable_ad_close_layout;

        public static final int tt_positive = ViewIds.tt_positive;
        public static final int tt_privacy_accept_btn = ViewIds.tt_privacy_accept_btn;
        public static final int tt_privacy_back = ViewIds.tt_privacy_back;
        public static final int tt_privacy_back_layout = ViewIds.tt_privacy_back_layout;
        public static final int tt_privacy_introduce_msg = ViewIds.tt_privacy_introduce_msg;
        public static final int tt_privacy_reject_btn = ViewIds.tt_privacy_reject_btn;
        public static final int tt_privacy_webview = ViewIds.tt_privacy_webview;

        public static final int tt_rl_download = ViewIds.tt_rl_download;
        public static final int tt_root_view = ViewIds.tt_root_view;
        public static final int tt_score_val = ViewIds.tt_score_val;

        public static final int tt_splash_ad_gif = ViewIds.tt_splash_ad_gif;
        public static final int tt_splash_express_container = ViewIds.tt_splash_express_container;
        public static final int tt_splash_skip_btn = ViewIds.tt_splash_skip_btn;

        public static final int tt_splash_video_ad_mute = ViewIds.tt_splash_video_ad_mute;
        public static final int tt_splash_video_container = ViewIds.tt_splash_video_container;
        public static final int tt_title = ViewIds.tt_title;

        public static final int tt_titlebar_back = ViewIds.tt_titlebar_back;
        public static final int tt_titlebar_close = ViewIds.tt_titlebar_close;

        public static final int tt_titlebar_title = ViewIds.tt_titlebar_title;
        public static final int tt_video_ad_bottom_layout = ViewIds.tt_video_ad_bottom_layout;
        public static final int tt_video_ad_button = ViewIds.tt_video_ad_button;
        public static final int tt_video_ad_button_draw = ViewIds.tt_video_ad_button_draw;

        public static final int tt_video_ad_close = ViewIds.tt_video_ad_close;
        public static final int tt_video_ad_cover = ViewIds.tt_video_ad_cover;
        public static final int tt_video_ad_cover_center_layout = ViewIds.tt_video_ad_cover_center_layout;
        public static final int tt_video_ad_cover_center_layout_draw = ViewIds.tt_video_ad_cover_center_layout_draw;
        public static final int tt_video_ad_covers = ViewIds.tt_video_ad_covers;
        public static final int tt_video_ad_finish_cover_image = ViewIds.tt_video_ad_finish_cover_image;
        public static final int tt_video_ad_full_screen = ViewIds.tt_video_ad_full_screen;

        public static final int tt_video_ad_logo_image = ViewIds.tt_video_ad_logo_image;
        public static final int tt_video_ad_name = ViewIds.tt_video_ad_name;
        public static final int tt_video_ad_replay = ViewIds.tt_video_ad_replay;
        public static final int tt_video_back = ViewIds.tt_video_back;
        public static final int tt_video_btn_ad_image_tv = ViewIds.tt_video_btn_ad_image_tv;
        public static final int tt_video_close = ViewIds.tt_video_close;

        public static final int tt_video_current_time = ViewIds.tt_video_current_time;
        public static final int tt_video_draw_layout_viewStub = ViewIds.tt_video_draw_layout_viewStub;
        public static final int tt_video_fullscreen_back = ViewIds.tt_video_fullscreen_back;
        public static final int tt_video_loading_cover_image = ViewIds.tt_video_loading_cover_image;
        public static final int tt_video_loading_progress = ViewIds.tt_video_loading_progress;
        public static final int tt_video_loading_retry = ViewIds.tt_video_loading_retry;
        public static final int tt_video_loading_retry_layout = ViewIds.tt_video_loading_retry_layout;

        public static final int tt_video_play = ViewIds.tt_video_play;
        public static final int tt_video_progress = ViewIds.tt_video_progress;
        public static final int tt_video_retry = ViewIds.tt_video_retry;
        public static final int tt_video_retry_des = ViewIds.tt_video_retry_des;
        public static final int tt_video_seekbar = ViewIds.tt_video_seekbar;
        public static final int tt_video_time_left_time = ViewIds.tt_video_time_left_time;
        public static final int tt_video_time_play = ViewIds.tt_video_time_play;
        public static final int tt_video_title = ViewIds.tt_video_title;
        public static final int tt_video_top_layout = ViewIds.tt_video_top_layout;
        public static final int tt_video_top_title = ViewIds.tt_video_top_title;
        public static final int tt_video_traffic_continue_play_btn = ViewIds.tt_video_traffic_continue_play_btn;
        public static final int tt_video_traffic_continue_play_tv = ViewIds.tt_video_traffic_continue_play_tv;

        public static final int tt_video_traffic_tip_layout = ViewIds.tt_video_traffic_tip_layout;
        public static final int tt_video_traffic_tip_layout_viewStub = ViewIds.tt_video_traffic_tip_layout_viewStub;
        public static final int tt_video_traffic_tip_tv = ViewIds.tt_video_traffic_tip_tv;
    }

    public static final class dimen {
        public static final int tt_video_container_maxheight =  DimenIds.tt_video_container_maxheight;
        public static final int tt_video_container_minheight = DimenIds.tt_video_container_minheight;
        public static final int tt_video_cover_padding_horizon = DimenIds.tt_video_cover_padding_horizon;
        public static final int tt_video_cover_padding_vertical = DimenIds.tt_video_cover_padding_vertical;
    }

    public static final class color {
        public static final int tt_cancle_bg = ColorIds.tt_cancle_bg;
        public static final int tt_divider = ColorIds.tt_divider;
        public static final int tt_download_app_name = ColorIds.tt_download_app_name;
        public static final int tt_download_bar_background = ColorIds.tt_download_bar_background;
        public static final int tt_download_bar_background_new = ColorIds.tt_download_bar_background_new;
        public static final int tt_download_text_background = ColorIds.tt_download_text_background;
        public static final int tt_full_interaction_bar_background = ColorIds.tt_full_interaction_bar_background;
        public static final int tt_full_interaction_dialog_background = ColorIds.tt_full_interaction_dialog_background;

        public static final int tt_full_screen_skip_bg = ColorIds.tt_full_screen_skip_bg;
        public static final int tt_full_status_bar_color = ColorIds.tt_full_status_bar_color;
        public static final int tt_header_font = ColorIds.tt_header_font;
        public static final int tt_heise3 = ColorIds.tt_heise3;
        public static final int tt_listview = ColorIds.tt_listview;
        public static final int tt_listview_press = ColorIds.tt_listview_press;

        public static final int tt_rating_comment = ColorIds.tt_rating_comment;
        public static final int tt_rating_comment_vertical = ColorIds.tt_rating_comment_vertical;
        public static final int tt_rating_star = ColorIds.tt_rating_star;
        public static final int tt_skip_red = ColorIds.tt_skip_red;
        public static final int tt_ssxinbaise4_press = ColorIds.tt_ssxinbaise4_press;
        public static final int tt_ssxinbaise4 = ColorIds.tt_ssxinbaise4;
        public static final int tt_ssxinheihui3 = ColorIds.tt_ssxinheihui3;
        public static final int tt_ssxinhongse1 = ColorIds.tt_ssxinhongse1;
        public static final int tt_ssxinmian11 = ColorIds.tt_ssxinmian11;
        public static final int tt_ssxinmian15 = ColorIds.tt_ssxinmian15;
        public static final int tt_ssxinmian1 = ColorIds.tt_ssxinmian1;
        public static final int tt_ssxinmian6 = ColorIds.tt_ssxinmian6;
        public static final int tt_ssxinmian7 = ColorIds.tt_ssxinmian7;
        public static final int tt_ssxinmian8 = ColorIds.tt_ssxinmian8;

        public static final int tt_ssxinxian11_selected = ColorIds.tt_ssxinxian11_selected;
        public static final int tt_ssxinxian11 = ColorIds.tt_ssxinxian11;
        public static final int tt_ssxinxian3_press = ColorIds.tt_ssxinxian3_press;
        public static final int tt_ssxinxian3 = ColorIds.tt_ssxinxian3;
        public static final int tt_ssxinzi12 = ColorIds.tt_ssxinzi12;
        public static final int tt_ssxinzi15 = ColorIds.tt_ssxinzi15;
        public static final int tt_ssxinzi4 = ColorIds.tt_ssxinzi4;
        public static final int tt_ssxinzi9 = ColorIds.tt_ssxinzi9;
        public static final int tt_text_font = ColorIds.tt_text_font;

        public static final int tt_trans_black = ColorIds.tt_trans_black;
        public static final int tt_trans_half_black = ColorIds.tt_trans_half_black;
        public static final int tt_video_player_text_withoutnight = ColorIds.tt_video_player_text_withoutnight;
        public static final int tt_video_player_text = ColorIds.tt_video_player_text;
        public static final int tt_video_playerbg_color = ColorIds.tt_video_playerbg_color;
        public static final int tt_video_shadow_color = ColorIds.tt_video_shadow_color;
        public static final int tt_video_shaoow_color_fullscreen = ColorIds.tt_video_shaoow_color_fullscreen;
        public static final int tt_video_time_color = ColorIds.tt_video_time_color;
        public static final int tt_video_traffic_tip_background_color = ColorIds.tt_video_traffic_tip_background_color;

        public static final int tt_white = ColorIds.tt_white;
        public static final int tt_black = ColorIds.tt_black;
        public static final int tt_titlebar_background_light = ColorIds.tt_titlebar_background_light;
        public static final int tt_transparent = ColorIds.tt_transparent;
        public static final int tt_video_transparent = ColorIds.tt_video_transparent;
        public static final int tt_draw_btn_back = ColorIds.tt_draw_btn_back;

        public static final int tt_titlebar_background_dark = ColorIds.tt_titlebar_background_dark;
        public static final int tt_titlebar_background_ffffff = ColorIds.tt_titlebar_background_ffffff;

   }

    public static final class style {
        public static final int Theme_Dialog_TTDownload = RewardResultDialog.Theme_Dialog_TTDownload;
        public static final int Theme_Dialog_TTDownloadOld = RewardResultDialog.Theme_Dialog_TTDownloadOld;
        public static final int tt_dislikeDialog = RewardResultDialog.tt_dislikeDialog;

        public static final int tt_dislikeDialogAnimation =  RewardResultDialog.tt_dislikeDialogAnimation;

        public static final int tt_dislikeDialog_new = RewardResultDialog.tt_dislikeDialog_new;
        public static final int tt_full_screen = RewardResultDialog.tt_full_screen;
        public static final int tt_full_screen_interaction = RewardResultDialog.tt_full_screen_interaction;
        public static final int tt_Widget_ProgressBar_Horizontal = RewardResultDialog.tt_Widget_ProgressBar_Horizontal;

        public static final int quick_option_dialog = RewardResultDialog.quick_option_dialog;
        public static final int tt_ss_popup_toast_anim = RewardResultDialog.tt_ss_popup_toast_anim;

        public static final int EditTextStyle = RewardResultDialog.EditTextStyle;
        public static final int tt_custom_dialog = RewardResultDialog.tt_custom_dialog;
        public static final int tt_back_view = RewardResultDialog.tt_back_view;
        public static final int tt_widget_gifView = RewardResultDialog.tt_widget_gifView;

        public static final int tt_landing_page = RewardResultDialog.tt_landing_page;
        public static final int tt_privacy_dialogTheme = RewardResultDialog.tt_privacy_dialogTheme;
        public static final int tt_wg_insert_dialog = RewardResultDialog.tt_wg_insert_dialog;
    }

    public static final class layout {
        public static final int tt_activity_ttlandingpage_playable = LayoutExtraIds.tt_activity_ttlandingpage_playable;
        public static final int tt_activity_ttlandingpage = LayoutExtraIds.tt_activity_ttlandingpage;

        public static final int tt_activity_videolandingpage = LayoutExtraIds.tt_activity_videolandingpage;
        public static final int tt_activity_website = LayoutExtraIds.tt_activity_website;

        public static final int tt_backup_ad = LayoutExtraIds.tt_backup_ad;
        public static final int tt_backup_ad1 = LayoutExtraIds.tt_backup_ad1;
        public static final int tt_backup_ad2 = LayoutExtraIds.tt_backup_ad2;
        public static final int tt_backup_ad_round_top_right = LayoutExtraIds.tt_backup_ad_round_top_right;

        public static final int tt_backup_banner_layout1 = LayoutExtraIds.tt_backup_banner_layout1;
        public static final int tt_backup_banner_layout2 = LayoutExtraIds.tt_backup_banner_layout2;
        public static final int tt_backup_banner_layout3 = LayoutExtraIds.tt_backup_banner_layout3;
        public static final int tt_backup_banner_layout4_video = LayoutExtraIds.tt_backup_banner_layout4_video;

        public static final int tt_backup_banner_layout4 = LayoutExtraIds.tt_backup_banner_layout4;
        public static final int tt_backup_draw = LayoutExtraIds.tt_backup_draw;
        public static final int tt_backup_feed_horizontal = LayoutExtraIds.tt_backup_feed_horizontal;

        public static final int tt_backup_feed_img_group = LayoutExtraIds.tt_backup_feed_img_group;
        public static final int tt_backup_feed_img_small = LayoutExtraIds.tt_backup_feed_img_small;
        public static final int tt_backup_feed_video = LayoutExtraIds.tt_backup_feed_video;
        public static final int tt_backup_feed_vertical = LayoutExtraIds.tt_backup_feed_vertical;

        public static final int tt_backup_full_reward = LayoutExtraIds.tt_backup_full_reward;
        public static final int tt_backup_insert_layout1 = LayoutExtraIds.tt_backup_insert_layout1;
        public static final int tt_backup_insert_layout2_3 = LayoutExtraIds.tt_backup_insert_layout2_3;
        public static final int tt_backup_insert_layout2_image_1_1 = LayoutExtraIds.tt_backup_insert_layout2_image_1_1;

        public static final int tt_backup_insert_layout2 = LayoutExtraIds.tt_backup_insert_layout2;
        public static final int tt_backup_insert_layout3_2_image_191_1 = LayoutExtraIds.tt_backup_insert_layout3_2_image_191_1;
        public static final int tt_backup_insert_layout3_2_image_1_1 = LayoutExtraIds.tt_backup_insert_layout3_2_image_1_1;
        public static final int tt_backup_insert_layout3 = LayoutExtraIds.tt_backup_insert_layout3;

        public static final int tt_browser_download_layout = LayoutExtraIds.tt_browser_download_layout;
        public static final int tt_browser_titlebar_for_dark = LayoutExtraIds.tt_browser_titlebar_for_dark;
        public static final int tt_browser_titlebar = LayoutExtraIds.tt_browser_titlebar;
        public static final int tt_custom_dailog_layout = LayoutExtraIds.tt_custom_dailog_layout;

        public static final int tt_dialog_listview_item = LayoutExtraIds.tt_dialog_listview_item;
        public static final int tt_dislike_dialog_layout = LayoutExtraIds.tt_dislike_dialog_layout;

        public static final int tt_install_dialog_layout = LayoutExtraIds.tt_install_dialog_layout;

        public static final int tt_insert_ad_layout = LayoutExtraIds.tt_insert_ad_layout;
        public static final int tt_native_video_ad_view = LayoutExtraIds.tt_native_video_ad_view;
        public static final int tt_native_video_img_cover_layout = LayoutExtraIds.tt_native_video_img_cover_layout;
        public static final int tt_pangle_ad_banner_layout_600_150 = LayoutExtraIds.tt_pangle_ad_banner_layout_600_150;
        public static final int tt_pangle_ad_banner_layout_600_300 = LayoutExtraIds.tt_pangle_ad_banner_layout_600_300;
        public static final int tt_pangle_ad_instersitial_layout_2_3 = LayoutExtraIds.tt_pangle_ad_instersitial_layout_2_3;
        public static final int tt_pangle_ad_instersitial_layout_3_2_1_1 = LayoutExtraIds.tt_pangle_ad_instersitial_layout_3_2_1_1;
        public static final int tt_pangle_ad_instersitial_layout_3_2 = LayoutExtraIds.tt_pangle_ad_instersitial_layout_3_2;
        public static final int tt_pangle_native_image_video_layout = LayoutExtraIds.tt_pangle_native_image_video_layout;

        public static final int tt_privacy_dialog = LayoutExtraIds.tt_privacy_dialog;
        public static final int tt_splash_view = LayoutExtraIds.tt_splash_view;
        public static final int tt_video_ad_cover_layout = LayoutExtraIds.tt_video_ad_cover_layout;
        public static final int tt_video_detail_layout = LayoutExtraIds.tt_video_detail_layout;

        public static final int tt_video_draw_btn_layout = LayoutExtraIds.tt_video_draw_btn_layout;
        public static final int tt_video_play_layout_for_live = LayoutExtraIds.tt_video_play_layout_for_live;
        public static final int tt_video_traffic_tip = LayoutExtraIds.tt_video_traffic_tip;
        public static final int tt_video_traffic_tips_layout = LayoutExtraIds.tt_video_traffic_tips_layout;
    }

    public static final class integer {
        public static final int tt_video_progress_max = LayoutIds.tt_video_progress_max;
    }
}
