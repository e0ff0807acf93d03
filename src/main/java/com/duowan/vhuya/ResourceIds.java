/*
 * Groups fixed integer constants by kind (layouts, view ids, strings, drawables, colors and one
 * dimension), each kind in its own nested static class, so callers write qualified names such as
 * ResourceIds.Ids.vhuya_seekbar. Every field is a static final int set from a literal, which makes
 * it a compile-time constant that javac copies into each class that reads it. After a number here
 * changes, every user must be recompiled or it keeps the old value. Nothing computes or checks
 * these numbers, so a wrong one shows up only where it is used.
 */
package com.duowan.vhuya;

/**
 * Holds no fields of its own and serves only as the enclosing namespace for the constant groups
 * below.
 */
public final class ResourceIds {

    /**
     * Layout constants whose values are not in declaration order; the field order carries no
     * meaning, since each value is read by name.
     */
    public final static class Layouts {
        public static final int vhuya_player_activity = 2130968796;
        public static final int vhuya_portrait_controller_view = 2130968797;
        public static final int vhuya_landscape_controller_view = 2130968795;
        public static final int vhuya_rate_dropdown_view = 2130968798;
        public static final int vhuya_volume_brightness_view = 2130968799;
        public static final int vhuya_fullscreen_activity = 2130968794;
        public static final int vhuya_fragment_activity = 2130968792;
        public static final int vhuya_fragment_player = 2130968793;
    }

    /**
     * View id constants, split by blank lines into groups; all thirty-eight values in this class
     * are distinct, so no two ids collide even where names are close.
     */
    public final static class Ids {

        public static final int vhuya_fragment_container = 2131559126;
        public static final int vhuya_ll_container = 2131559127;
        public static final int vhuya_fl_player_container = 2131559128;
        public static final int vhuya_video_view = 2131559152;
        public static final int vhuya_tv_error_tip = 2131559131;
        public static final int vhuya_progress_bar = 2131559130;
        public static final int vhuya_iv_thumbnail = 2131559129;

        public static final int vhuya_top_bar = 2131559132;
        public static final int vhuya_btn_back = 2131559133;
        public static final int vhuya_tv_title = 2131559134;
        public static final int vhuya_et_barrage = 2131559136;

        public static final int vhuya_btn_share = 2131559137;
        public static final int vhuya_btn_lock = 2131559138;
        public static final int vhuya_barrage_color = 2131559139;
        public static final int vhuya_bottom_bar = 2131559140;
        /**
         * vhuya_seek and vhuya_seekbar on the next line are separate ids with different values;
         * either compiles in the same places, so the compiler will not catch picking the wrong
         * one.
         */
        public static final int vhuya_seek = 2131559156;
        public static final int vhuya_seekbar = 2131559141;
        public static final int vhuya_btn_play = 2131559142;
        public static final int vhuya_tv_play_time = 2131559144;
        public static final int vhuya_ll_time = 2131559143;
        public static final int vhuya_tv_duration = 2131559145;
        public static final int vhuya_btn_barrage = 2131559147;
        public static final int vhuya_cb_barrage = 2131559146;
        public static final int vhuya_tv_rate = 2131559148;
        public static final int vhuya_btn_full_screen = 2131559149;
        public static final int vhuya_text_url = 2131559150;
        public static final int vhuya_text_speed = 2131559151;


        public static final int vhuya_control = 2131559153;
        public static final int vhuya_ly_seekbar = 2131559154;
        public static final int vhuya_txt_current_duration = 2131559155;
        public static final int vhuya_txt_total_duration = 2131559157;
        public static final int vhuya_ly_controll = 2131559158;
        public static final int vhuya_btn_stop = 2131559159;
        public static final int vhuya_btn_next = 2131559160;
        public static final int vhuya_barrage_bar = 2131559161;
        public static final int vhuya_iv_bg = 2131559163;
        public static final int vhuya_rg_rate = 2131559162;


        /**
         * Shares its simple name with Strings.vhuya_send_barrage but holds a different value, so
         * only the enclosing class tells them apart; statically importing that name from both
         * groups makes the bare name ambiguous.
         */
        public static final int vhuya_send_barrage = 2131559135;
    }

    /**
     * String constants; the nine values rise by exactly one per line in declaration order, from
     * 2131100006 to 2131100014.
     */
    public final static class Strings {
        public static final int vhuya_app_name = 2131100006;
        public static final int vhuya_duration_format_time = 2131100007;
        public static final int vhuya_hint_barrage = 2131100008;
        public static final int vhuya_lockscreen_transport_pause_description = 2131100009;
        public static final int vhuya_lockscreen_transport_play_description = 2131100010;
        public static final int vhuya_player_error_text_invalid_progressive_playback = 2131100011;
        public static final int vhuya_player_error_text_unknown = 2131100012;
        public static final int vhuya_send_barrage = 2131100013;
        public static final int vhuya_start_play_time = 2131100014;
    }

    /**
     * Drawable constants; like Strings, the values rise by one per line with no gaps, so these
     * forty-eight fields run from 2130838027 to 2130838074.
     */
    public final static class Drawables {
        public static final int vhuya_barrage_bg = 2130838027;
        /**
         * The eight numbered selectors take consecutive values, so selector n equals selector1
         * plus n minus 1; for example, selector4 is 2130838028 + 3 = 2130838031.
         */
        public static final int vhuya_barrage_color_selector1 = 2130838028;
        public static final int vhuya_barrage_color_selector2 = 2130838029;
        public static final int vhuya_barrage_color_selector3 = 2130838030;
        public static final int vhuya_barrage_color_selector4 = 2130838031;
        public static final int vhuya_barrage_color_selector5 = 2130838032;
        public static final int vhuya_barrage_color_selector6 = 2130838033;
        public static final int vhuya_barrage_color_selector7 = 2130838034;
        public static final int vhuya_barrage_color_selector8 = 2130838035;
        public static final int vhuya_barrage_off = 2130838036;
        public static final int vhuya_barrage_on = 2130838037;
        public static final int vhuya_barrage_selector = 2130838038;
        public static final int vhuya_dropdown_bg = 2130838039;
        public static final int vhuya_error_bg = 2130838040;
        public static final int vhuya_full_non_screen_selector = 2130838041;
        public static final int vhuya_full_screen_icon = 2130838042;
        public static final int vhuya_full_screen_selected_icon = 2130838043;
        public static final int vhuya_full_screen_selector = 2130838044;
        public static final int vhuya_go_back = 2130838045;
        public static final int vhuya_go_back_selected = 2130838046;
        public static final int vhuya_go_back_selector = 2130838047;
        public static final int vhuya_loading = 2130838048;
        public static final int vhuya_lock = 2130838049;
        public static final int vhuya_lock_selector = 2130838050;
        public static final int vhuya_non_full_screen_icon = 2130838051;
        public static final int vhuya_non_full_screen_selected_icon = 2130838052;
        public static final int vhuya_non_full_screen_selector = 2130838053;
        public static final int vhuya_pause_icon = 2130838054;
        public static final int vhuya_pause_selected_icon = 2130838055;
        public static final int vhuya_pause_video_selector = 2130838056;
        public static final int vhuya_play_icon = 2130838057;
        public static final int vhuya_play_selected_icon = 2130838058;
        public static final int vhuya_play_video_selector = 2130838059;
        public static final int vhuya_progress = 2130838060;
        public static final int vhuya_progress_bg = 2130838061;
        public static final int vhuya_progress_secondary = 2130838062;
        public static final int vhuya_rate_arrow_icon = 2130838063;
        public static final int vhuya_rate_arrow_selected_icon = 2130838064;
        public static final int vhuya_rate_dropdown_selector = 2130838065;
        public static final int vhuya_seek_bar_selector = 2130838066;
        public static final int vhuya_seek_bar_thumb_selector = 2130838067;
        public static final int vhuya_share_icon = 2130838068;
        public static final int vhuya_share_selector = 2130838069;
        public static final int vhuya_thumb_icon = 2130838070;
        public static final int vhuya_thumb_selected_icon = 2130838071;
        public static final int vhuya_unlock = 2130838072;
        public static final int vhuya_video_brightness_bg = 2130838073;
        public static final int vhuya_video_volumn_bg = 2130838074;
    }

    /**
     * Color constants; the first two values lie above all the rest, and the others are not in
     * declaration order, so no entry can be derived from a neighbouring one.
     */
    public final static class Colors {
        public static final int vhuya_rate_item_selector = 2131493203;
        public static final int vhuya_rate_selector = 2131493204;
        public static final int vhuya_time_rate_color = 2131493171;
        public static final int vhuya_time_rate_pressed_color = 2131493172;
        public static final int vhuya_rate_normal = 2131493170;
        public static final int vhuya_rate_highlight = 2131493169;
        public static final int vhuya_rate_disable = 2131493168;

        /**
         * The eight numbered colors are consecutive, running from 2131493157 for color1 to
         * 2131493164 for color8, and share the numbering 1 to 8 with the selectors in Drawables.
         */
        public static final int vhuya_barrage_color1 = 2131493157;
        public static final int vhuya_barrage_color2 = 2131493158;
        public static final int vhuya_barrage_color3 = 2131493159;
        public static final int vhuya_barrage_color4 = 2131493160;
        public static final int vhuya_barrage_color5 = 2131493161;
        public static final int vhuya_barrage_color6 = 2131493162;
        public static final int vhuya_barrage_color7 = 2131493163;
        public static final int vhuya_barrage_color8 = 2131493164;
        public static final int vhuya_barrage_stroke_color = 2131493167;
        public static final int vhuya_barrage_selected_stroke_color = 2131493166;
        public static final int vhuya_barrage_hint_color = 2131493165;
    }

    /**
     * Holds one dimension constant whose name matches Ids.vhuya_barrage_color but whose value
     * differs, so code must name the group it means.
     */
    public final static class Dimens {
        public static final int vhuya_barrage_color = 2131427328;
    }
}
