package com.obdevik.promotion

/**
 * One prompt path from the ping: shown for its trigger, as its type ("modal", "video_modal" or
 * "bottom_banner"), with its settings in actions.
 */
data class PathItem(
    val id: String?,
    val action_group_id: String?,
    val trigger: String?,
    val type: String?,
    val actions: PathActions?,
)

/**
 * A path's settings; the server sends every value as text, except the metadata handed back with
 * the result.
 */
data class PathActions(
    val rf_widget_position: String? = null,
    val rf_banner_position_offset_x: String? = null,
    val rf_banner_position_offset_y: String? = null,
    val rf_settings_title_font_size: String? = null,
    val rf_settings_message_font_size: String? = null,
    val rf_retention_title: String? = null,
    val rf_retention_message: String? = null,
    val rf_settings_close_seconds: String? = null,
    val rf_settings_timeout_interval: String? = null,
    val rf_settings_decline_interval: String? = null,
    val rf_settings_accept_interval: String? = null,
    val rf_settings_dismiss_interval: String? = null,
    val rf_metadata: Map<String, String>? = null,
    val rf_settings_bg_image: String? = null,
    val rf_settings_pop_up_size: String? = null,
    val rf_settings_deeplink: String? = null,
    val rf_settings_background_color: String? = null,
    val rf_retention_cancel_button_text: String? = null,
    val rf_settings_cancel_button_enabled: String? = null,
    val rf_retention_cancel_button_text_color: String? = null,
    val rf_retention_confirm_button_2_text: String? = null,
    val rf_settings_confirm_button_2_enabled: String? = null,
    val rf_retention_confirm_button_2_text_color: String? = null,
    val rf_retention_confirm_button_text: String? = null,
    val rf_retention_confirm_button_text_color: String? = null,
    val rf_settings_hide_timer_text: String? = null,
    val rf_settings_close_button_enabled: String? = null,
    val rf_settings_timer_font_size: String? = null,
    val rf_settings_timer_font_color: String? = null,
    val rf_settings_video_src: String? = null,
)
