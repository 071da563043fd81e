package com.example.beatmonkey.crystal;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was generated from the resource data.
 * It should not be modified by hand.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_ape_fav_filled=0x7f080130;
    public static int ic_ape_fav_outline=0x7f080131;
    public static int ic_ape_filled=0x7f080132;
    public static int ic_ape_outline=0x7f080133;
    public static int ic_beatmonkey=0x7f080136;
    public static int ic_beatmonkey_ape=0x7f080137;
    public static int ic_beatmonkey_ape_background=0x7f080138;
    public static int ic_beatmonkey_ape_foreground=0x7f080139;
    public static int ic_crystal_background=0x7f080141;
    public static int ic_crystal_foreground=0x7f080142;
    public static int ic_crystal_heart_filled=0x7f080143;
    public static int ic_crystal_heart_outline=0x7f080144;
    public static int ic_crystal_logo=0x7f080145;
    public static int ic_discoball=0x7f080148;
    public static int ic_discoball_emoji=0x7f080149;
    public static int ic_google_logo=0x7f08014a;
    public static int ic_launcher_seal_background=0x7f08016b;
    public static int ic_spotify_search=0x7f0801f8;
    public static int splash_animation=0x7f0802a2;
    public static int wl_vinyl_plate_01_afterhours_picture_disc=0x7f0802a6;
    public static int wl_vinyl_plate_02_amber_smoke=0x7f0802a7;
    public static int wl_vinyl_plate_03_ghost_etch=0x7f0802a8;
    public static int wl_vinyl_plate_04_cobalt_current=0x7f0802a9;
    public static int wl_vinyl_plate_05_cherry_splatter=0x7f0802aa;
    public static int wl_vinyl_plate_06_acid_core=0x7f0802ab;
    public static int wl_vinyl_plate_07_molten_copper=0x7f0802ac;
    public static int wl_vinyl_plate_08_deep_sea=0x7f0802ad;
    public static int wl_vinyl_plate_09_solar_grid=0x7f0802ae;
    public static int wl_vinyl_plate_10_night_transit=0x7f0802af;
    public static int wl_vinyl_plate_11_op_art=0x7f0802b0;
    public static int wl_vinyl_plate_12_orbit_etch=0x7f0802b1;
    public static int wl_vinyl_plate_13_ferns_etch=0x7f0802b2;
    public static int wl_vinyl_plate_14_radar_etch=0x7f0802b3;
    public static int wl_vinyl_plate_15_faultline_etch=0x7f0802b4;
  }

  public static final class font {
    private font() {}

    public static int archivo_black=0x7f090000;
    public static int permanent_marker=0x7f090001;
    public static int space_grotesk=0x7f090003;
    public static int space_mono_bold=0x7f090004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class plurals {
    private plurals() {}

    public static int wl_cat_djs_sets_suffix=0x7f0f0002;
    public static int wl_cat_end_of_shelf=0x7f0f0003;
    public static int wl_dig_sets_count=0x7f0f0004;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f10001e;
    public static int cancel=0x7f100261;
    public static int share_at_time_label=0x7f100262;
    public static int share_without_time=0x7f100263;
    public static int watch_on_youtube=0x7f100264;
    public static int wl_bag_cue_toast=0x7f100124;
    public static int wl_bag_cues_empty_body=0x7f100125;
    public static int wl_bag_cues_empty_title=0x7f100126;
    public static int wl_bag_delete_confirm=0x7f100127;
    public static int wl_bag_delete_offline_body=0x7f100128;
    public static int wl_bag_delete_offline_cd=0x7f100129;
    public static int wl_bag_delete_offline_title=0x7f10012a;
    public static int wl_bag_kicker=0x7f10012b;
    public static int wl_bag_offline_empty_body=0x7f10012c;
    public static int wl_bag_offline_empty_title=0x7f10012d;
    public static int wl_bag_offline_storage_meta=0x7f10012e;
    public static int wl_bag_offline_storage_title=0x7f10012f;
    public static int wl_bag_retry_download_cd=0x7f100130;
    public static int wl_bag_seg_offline=0x7f100131;
    public static int wl_bag_seg_sets=0x7f100132;
    public static int wl_bag_seg_tracks=0x7f100133;
    public static int wl_bag_sets_empty_body=0x7f100134;
    public static int wl_bag_sets_empty_title=0x7f100135;
    public static int wl_bag_title=0x7f100136;
    public static int wl_bag_tracks_empty_body=0x7f100137;
    public static int wl_bag_tracks_empty_title=0x7f100138;
    public static int wl_bag_tracks_no_cue=0x7f100139;
    public static int wl_bag_tracks_outbox_pending=0x7f10013a;
    public static int wl_bag_tracks_pending_badge=0x7f10013b;
    public static int wl_bag_tracks_play_cd=0x7f10013c;
    public static int wl_bag_tracks_play_set_cd=0x7f10013d;
    public static int wl_bag_tracks_remove_cd=0x7f10013e;
    public static int wl_bag_tracks_retry_sync=0x7f10013f;
    public static int wl_bag_tracks_sync_now=0x7f100140;
    public static int wl_bag_tracks_syncing=0x7f100141;
    public static int wl_booth_artist_bio=0x7f100142;
    public static int wl_booth_cast_playing=0x7f100143;
    public static int wl_booth_collapse_cd=0x7f100144;
    public static int wl_booth_filter_all=0x7f100145;
    public static int wl_booth_filter_ids=0x7f100146;
    public static int wl_booth_menu_open_set_sub=0x7f100147;
    public static int wl_booth_menu_report_sub=0x7f100148;
    public static int wl_booth_menu_share_sub=0x7f100149;
    public static int wl_booth_mix_badge=0x7f10014a;
    public static int wl_booth_next_track_cd=0x7f10014b;
    public static int wl_booth_now_on_turntable=0x7f10014c;
    public static int wl_booth_now_playing=0x7f10014d;
    public static int wl_booth_now_track=0x7f10014e;
    public static int wl_booth_open_set=0x7f10014f;
    public static int wl_booth_output_connecting=0x7f100150;
    public static int wl_booth_prev_track_cd=0x7f100151;
    public static int wl_booth_report_tracklist=0x7f100152;
    public static int wl_booth_share_set=0x7f100153;
    public static int wl_booth_skip_back_15=0x7f100154;
    public static int wl_booth_skip_fwd_30=0x7f100155;
    public static int wl_booth_sync_to_now=0x7f100156;
    public static int wl_booth_tracklist_add=0x7f100157;
    public static int wl_booth_tracklist_cd=0x7f100158;
    public static int wl_booth_tracklist_count=0x7f100159;
    public static int wl_booth_undo_back=0x7f10015a;
    public static int wl_booth_visualizer_cd=0x7f10015b;
    public static int wl_booth_what_is_this=0x7f10015c;
    public static int wl_booth_youtube_cd_checking=0x7f10015d;
    public static int wl_booth_youtube_cd_failed=0x7f10015e;
    public static int wl_booth_youtube_cd_search=0x7f10015f;
    public static int wl_booth_youtube_cd_source=0x7f100160;
    public static int wl_booth_youtube_cd_unavailable=0x7f100161;
    public static int wl_booth_youtube_checking=0x7f100162;
    public static int wl_booth_youtube_launch_failed=0x7f100163;
    public static int wl_booth_youtube_search_failed_notice=0x7f100164;
    public static int wl_booth_youtube_search_notice=0x7f100165;
    public static int wl_booth_youtube_status_checking=0x7f100166;
    public static int wl_booth_youtube_status_failed=0x7f100167;
    public static int wl_booth_youtube_status_import=0x7f100168;
    public static int wl_booth_youtube_status_linked=0x7f100169;
    public static int wl_booth_youtube_status_search=0x7f10016a;
    public static int wl_booth_youtube_status_unavailable=0x7f10016b;
    public static int wl_booth_youtube_unavailable=0x7f10016c;
    public static int wl_brand_title=0x7f10016d;
    public static int wl_cancel=0x7f100265;
    public static int wl_cat_clear_filters=0x7f10016e;
    public static int wl_cat_col_dj_event=0x7f10016f;
    public static int wl_cat_col_length=0x7f100170;
    public static int wl_cat_col_sleeve=0x7f100171;
    public static int wl_cat_crate_filter_prefix=0x7f100172;
    public static int wl_cat_djs_count=0x7f100173;
    public static int wl_cat_djs_merge_body=0x7f100174;
    public static int wl_cat_djs_merge_button=0x7f100175;
    public static int wl_cat_djs_merge_cancel=0x7f100176;
    public static int wl_cat_djs_merge_confirm=0x7f100177;
    public static int wl_cat_djs_merge_failed=0x7f100178;
    public static int wl_cat_djs_merge_primary=0x7f100179;
    public static int wl_cat_djs_merge_success=0x7f10017a;
    public static int wl_cat_djs_merge_title=0x7f10017b;
    public static int wl_cat_djs_no_genre=0x7f10017c;
    public static int wl_cat_djs_select=0x7f10017d;
    public static int wl_cat_djs_selected_count=0x7f10017e;
    public static int wl_cat_empty_djs=0x7f10017f;
    public static int wl_cat_empty_festivals=0x7f100180;
    public static int wl_cat_empty_sets=0x7f100181;
    public static int wl_cat_fest_logo_missing=0x7f100182;
    public static int wl_cat_fest_logo_present=0x7f100183;
    public static int wl_cat_fest_unsorted_desc=0x7f100184;
    public static int wl_cat_fetching_more=0x7f100185;
    public static int wl_cat_filter_1_to_2h=0x7f100186;
    public static int wl_cat_filter_all=0x7f100187;
    public static int wl_cat_filter_in_bag=0x7f100188;
    public static int wl_cat_filter_no_event=0x7f100189;
    public static int wl_cat_filter_offline=0x7f10018a;
    public static int wl_cat_filter_over_2h=0x7f10018b;
    public static int wl_cat_filter_under_1h=0x7f10018c;
    public static int wl_cat_filter_unplayed=0x7f10018d;
    public static int wl_cat_flag_downloading=0x7f10018e;
    public static int wl_cat_flag_in_bag=0x7f10018f;
    public static int wl_cat_flag_new=0x7f100190;
    public static int wl_cat_flag_no_event=0x7f100191;
    public static int wl_cat_flag_offline=0x7f100192;
    public static int wl_cat_flag_on_deck=0x7f100193;
    public static int wl_cat_flag_playing=0x7f100194;
    public static int wl_cat_kicker=0x7f100195;
    public static int wl_cat_loaded_count=0x7f100196;
    public static int wl_cat_loading=0x7f100197;
    public static int wl_cat_search_clear_cd=0x7f100198;
    public static int wl_cat_search_djs_placeholder=0x7f100199;
    public static int wl_cat_search_festivals_placeholder=0x7f10019a;
    public static int wl_cat_search_sets_placeholder=0x7f10019b;
    public static int wl_cat_seg_djs=0x7f10019c;
    public static int wl_cat_seg_festivals=0x7f10019d;
    public static int wl_cat_seg_sets=0x7f10019e;
    public static int wl_cat_sort_az=0x7f10019f;
    public static int wl_cat_sort_longest=0x7f1001a0;
    public static int wl_cat_sort_newest=0x7f1001a1;
    public static int wl_cat_title=0x7f1001a2;
    public static int wl_deck_cast_prefix=0x7f1001a3;
    public static int wl_deck_id_prompt=0x7f1001a4;
    public static int wl_deck_open_player_cd=0x7f1001a5;
    public static int wl_deck_pause_cd=0x7f1001a6;
    public static int wl_deck_play_cd=0x7f1001a7;
    public static int wl_deck_skip_back_15=0x7f1001a8;
    public static int wl_deck_skip_back_15_cd=0x7f1001a9;
    public static int wl_deck_sonos_prefix=0x7f1001aa;
    public static int wl_dig_all_link=0x7f1001ab;
    public static int wl_dig_catalogue_open_cd=0x7f1001ac;
    public static int wl_dig_catalogue_subtitle=0x7f1001ad;
    public static int wl_dig_catalogue_title=0x7f1001ae;
    public static int wl_dig_chip_new_in=0x7f1001af;
    public static int wl_dig_chip_surprise=0x7f1001b0;
    public static int wl_dig_chip_unsorted=0x7f1001b1;
    public static int wl_dig_chip_unsorted_plain=0x7f1001b2;
    public static int wl_dig_crate_empty=0x7f1001b3;
    public static int wl_dig_crate_kicker=0x7f1001b4;
    public static int wl_dig_crate_next_cd=0x7f1001b5;
    public static int wl_dig_crate_prev_cd=0x7f1001b6;
    public static int wl_dig_djs_title=0x7f1001b7;
    public static int wl_dig_festival_crates=0x7f1001b8;
    public static int wl_dig_in_progress_plural=0x7f1001b9;
    public static int wl_dig_in_progress_single=0x7f1001ba;
    public static int wl_dig_loading=0x7f1001bb;
    public static int wl_dig_min_left=0x7f1001bc;
    public static int wl_dig_misc_label=0x7f1001bd;
    public static int wl_dig_notifications_cd=0x7f1001be;
    public static int wl_dig_resume_prefix=0x7f1001bf;
    public static int wl_dig_search_cd=0x7f1001c0;
    public static int wl_dig_section_title=0x7f1001c1;
    public static int wl_dig_sleeve_home_studio=0x7f1001c2;
    public static int wl_dig_sleeve_no_event=0x7f1001c3;
    public static int wl_dig_sleeve_yt_art=0x7f1001c4;
    public static int wl_dig_spotlight_action_default=0x7f1001c5;
    public static int wl_dig_spotlight_kicker=0x7f1001c6;
    public static int wl_dig_turntable_title=0x7f1001c7;
    public static int wl_dig_whole_crate=0x7f1001c8;
    public static int wl_login_divider=0x7f1001c9;
    public static int wl_login_google=0x7f1001ca;
    public static int wl_login_password=0x7f1001cb;
    public static int wl_login_share_debug_log=0x7f1001cc;
    public static int wl_login_submit=0x7f1001cd;
    public static int wl_login_subtitle=0x7f1001ce;
    public static int wl_login_title=0x7f1001cf;
    public static int wl_login_username=0x7f1001d0;
    public static int wl_output_chooser_cd=0x7f1001d1;
    public static int wl_set_action_bag_cd=0x7f1001d2;
    public static int wl_set_action_download_cd=0x7f1001d3;
    public static int wl_set_action_pause=0x7f1001d4;
    public static int wl_set_action_play=0x7f1001d5;
    public static int wl_set_action_resume=0x7f1001d6;
    public static int wl_set_action_share_cd=0x7f1001d7;
    public static int wl_set_add_tl_body=0x7f1001d8;
    public static int wl_set_add_tl_cancel=0x7f1001d9;
    public static int wl_set_add_tl_confirm=0x7f1001da;
    public static int wl_set_add_tl_failed=0x7f1001db;
    public static int wl_set_add_tl_placeholder=0x7f1001dc;
    public static int wl_set_add_tl_submitted=0x7f1001dd;
    public static int wl_set_add_tl_title=0x7f1001de;
    public static int wl_set_added_prefix=0x7f1001df;
    public static int wl_set_audio_unavailable=0x7f1001e0;
    public static int wl_set_back=0x7f1001e1;
    public static int wl_set_cues_empty_body=0x7f1001e2;
    public static int wl_set_cues_empty_title=0x7f1001e3;
    public static int wl_set_id_button=0x7f100266;
    public static int wl_set_id_failed=0x7f1001e4;
    public static int wl_set_id_manual=0x7f1001e5;
    public static int wl_set_id_manual_artist=0x7f1001e6;
    public static int wl_set_id_manual_save=0x7f1001e7;
    public static int wl_set_id_manual_sub=0x7f1001e8;
    public static int wl_set_id_manual_title=0x7f1001e9;
    public static int wl_set_id_recognise=0x7f1001ea;
    public static int wl_set_id_recognise_sub=0x7f1001eb;
    public static int wl_set_id_sheet_title=0x7f1001ec;
    public static int wl_set_id_updated=0x7f1001ed;
    public static int wl_set_mark_played_toast=0x7f1001ee;
    public static int wl_set_menu_add_tl=0x7f1001ef;
    public static int wl_set_menu_bio=0x7f1001f0;
    public static int wl_set_menu_download=0x7f1001f1;
    public static int wl_set_menu_downloaded=0x7f1001f2;
    public static int wl_set_menu_downloading=0x7f1001f3;
    public static int wl_set_menu_from_zero=0x7f1001f4;
    public static int wl_set_menu_from_zero_sub=0x7f1001f5;
    public static int wl_set_menu_mark_played=0x7f1001f6;
    public static int wl_set_menu_mark_played_sub=0x7f1001f7;
    public static int wl_set_menu_refile=0x7f1001f8;
    public static int wl_set_menu_refile_sub=0x7f1001f9;
    public static int wl_set_menu_replace_tl=0x7f1001fa;
    public static int wl_set_menu_tl_sub=0x7f1001fb;
    public static int wl_set_menu_youtube=0x7f1001fc;
    public static int wl_set_menu_youtube_missing=0x7f1001fd;
    public static int wl_set_menu_youtube_verified=0x7f1001fe;
    public static int wl_set_misfiled_action=0x7f1001ff;
    public static int wl_set_misfiled_note=0x7f100200;
    public static int wl_set_more_also_at=0x7f100201;
    public static int wl_set_more_cd=0x7f100202;
    public static int wl_set_more_no_other=0x7f100203;
    public static int wl_set_more_profile=0x7f100204;
    public static int wl_set_no_event=0x7f100205;
    public static int wl_set_pill_ids=0x7f100206;
    public static int wl_set_pill_no_tracklist=0x7f100207;
    public static int wl_set_pill_offline=0x7f100208;
    public static int wl_set_pill_tracks=0x7f100209;
    public static int wl_set_pill_youtube=0x7f10020a;
    public static int wl_set_refile_body=0x7f10020b;
    public static int wl_set_refile_no_festival=0x7f10020c;
    public static int wl_set_refile_saved=0x7f10020d;
    public static int wl_set_refile_title=0x7f10020e;
    public static int wl_set_resume_hint=0x7f10020f;
    public static int wl_set_share_from_pos=0x7f100210;
    public static int wl_set_share_from_start=0x7f100211;
    public static int wl_set_share_title=0x7f100212;
    public static int wl_set_tab_more=0x7f100213;
    public static int wl_set_tab_tracklist=0x7f100214;
    public static int wl_set_tab_tracklist_count=0x7f100215;
    public static int wl_set_tl_add_button=0x7f100216;
    public static int wl_set_tl_empty_body=0x7f100217;
    public static int wl_set_tl_empty_title=0x7f100218;
    public static int wl_set_tl_fav_track_add_cd=0x7f100219;
    public static int wl_set_tl_fav_track_remove_cd=0x7f10021a;
    public static int wl_set_tl_id_follow=0x7f10021b;
    public static int wl_set_tl_id_follow_toast=0x7f10021c;
    public static int wl_set_tl_id_following=0x7f10021d;
    public static int wl_set_tl_id_subtitle=0x7f10021e;
    public static int wl_set_tl_id_subtitle_following=0x7f10021f;
    public static int wl_set_tl_id_title=0x7f100220;
    public static int wl_set_tl_id_unfollow_toast=0x7f100221;
    public static int wl_set_tl_id_what_is_this=0x7f100222;
    public static int wl_set_tl_loading=0x7f100223;
    public static int wl_set_tl_mashup_prefix=0x7f100224;
    public static int wl_set_tl_mix_label=0x7f100225;
    public static int wl_set_tl_more_cd=0x7f100226;
    public static int wl_set_trk_hear_transition=0x7f100227;
    public static int wl_set_trk_hear_transition_sub=0x7f100228;
    public static int wl_set_trk_identify=0x7f100229;
    public static int wl_set_trk_identify_invalid=0x7f10022a;
    public static int wl_set_trk_identify_started=0x7f10022b;
    public static int wl_set_trk_kicker=0x7f10022c;
    public static int wl_set_trk_no_timestamp=0x7f10022d;
    public static int wl_set_trk_play_from=0x7f10022e;
    public static int wl_set_trk_remove_moment=0x7f10022f;
    public static int wl_set_trk_remove_moment_sub=0x7f100230;
    public static int wl_set_trk_save_moment=0x7f100231;
    public static int wl_set_trk_save_moment_no_cue_sub=0x7f100232;
    public static int wl_set_trk_save_moment_sub=0x7f100233;
    public static int wl_set_trk_share=0x7f100234;
    public static int wl_set_trk_share_sub=0x7f100235;
    public static int wl_set_trk_spotify=0x7f100236;
    public static int wl_set_trk_youtube=0x7f100237;
    public static int wl_set_unsorted_note=0x7f100238;
    public static int wl_set_wave_hint=0x7f100239;
    public static int wl_splash_seal_ring=0x7f10023a;
    public static int wl_splash_tap_skip=0x7f10023b;
    public static int wl_startup_resume_action=0x7f10023c;
    public static int wl_startup_resume_action_cd=0x7f10023d;
    public static int wl_startup_resume_toast=0x7f10023e;
    public static int wl_studio_auto_download_favorites_wifi=0x7f10023f;
    public static int wl_studio_auto_download_favorites_wifi_sub=0x7f100240;
    public static int wl_studio_cast_devices=0x7f100241;
    public static int wl_studio_cast_devices_sub=0x7f100242;
    public static int wl_studio_confirm_link_ok=0x7f100243;
    public static int wl_studio_confirm_link_title=0x7f100244;
    public static int wl_studio_google_relogin=0x7f100245;
    public static int wl_studio_google_relogin_sub=0x7f100246;
    public static int wl_studio_kicker=0x7f100247;
    public static int wl_studio_legacy_shell=0x7f100248;
    public static int wl_studio_legacy_shell_sub=0x7f100249;
    public static int wl_studio_manage_logos=0x7f10024a;
    public static int wl_studio_manage_logos_sub=0x7f10024b;
    public static int wl_studio_notifications=0x7f10024c;
    public static int wl_studio_notifications_sub=0x7f10024d;
    public static int wl_studio_report_bug=0x7f10024e;
    public static int wl_studio_report_bug_sub=0x7f10024f;
    public static int wl_studio_resume_shared_link=0x7f100250;
    public static int wl_studio_screenrecord=0x7f100251;
    public static int wl_studio_screenrecord_sub=0x7f100252;
    public static int wl_studio_section_account=0x7f100253;
    public static int wl_studio_section_admin=0x7f100254;
    public static int wl_studio_section_debug=0x7f100255;
    public static int wl_studio_section_preferences=0x7f100256;
    public static int wl_studio_section_theme=0x7f100257;
    public static int wl_studio_title=0x7f100258;
    public static int wl_tab_catalogue=0x7f100259;
    public static int wl_tab_dig=0x7f10025a;
    public static int wl_tab_record_bag=0x7f10025b;
    public static int wl_tab_studio=0x7f10025c;
    public static int wl_theme_berlin_concrete=0x7f10025d;
    public static int wl_theme_midnight_crate=0x7f10025e;
    public static int wl_theme_warm_vinyl_dub=0x7f10025f;
    public static int wl_theme_white_label=0x7f100260;
  }

  public static final class style {
    private style() {}

    public static int Theme_BeatmonkeyCrystal_Splash=0x7f110147;
    public static int Theme_VibePlayground=0x7f11014d;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc=0x7f130000;
    public static int file_paths=0x7f130001;
  }
}
