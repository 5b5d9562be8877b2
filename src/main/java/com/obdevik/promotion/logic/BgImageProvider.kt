package com.obdevik.promotion.logic

import com.obdevik.promotion.PathActions

/**
 * The background image URL of a path, or null when it sets none.
 */
class BgImageProvider(actions: PathActions?) {
    val bgImage: String? = actions?.rf_settings_bg_image?.takeIf { it.isNotBlank() }
}
