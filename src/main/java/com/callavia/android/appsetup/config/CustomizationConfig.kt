/*
 * Every value is read from ProfileConfig on each access, so this object caches nothing and a newly
 * stored profile shows at once. Most getters go through settings, which throws when the stored
 * profile has no customization, and through Color.parseColor, which throws on text it cannot
 * parse. Only the customization property, and the calls that check it first, fall back when no
 * profile is stored.
 */
package com.callavia.android.appsetup.config

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.callavia.android.appsetup.model.Customization

/**
 * The profile's customization settings; colours are parsed from their "#RRGGBB" strings.
 */
object CustomizationConfig {
    /** Null while no valid profile config is stored. */
    val customization: Customization?
        get() = runCatching { ProfileConfig.customization }.getOrNull()

    /**
     * Unlike customization, this throws through ProfileConfig's checkNotNull, so every getter
     * built on it needs a loaded profile.
     */
    private val settings: Customization
        get() = ProfileConfig.customization

    /**
     * For example, "#FF0000" gives opaque red. A malformed string throws IllegalArgumentException
     * instead of returning a default.
     */
    private fun color(value: String): Int = Color.parseColor(value)

    val sectionTextColor get() = color(settings.sectionTextColor)
    val sectionCellBackgroundColor get() = color(settings.sectionCellFillColor)
    val sectionBackgroundColor get() = color(settings.sectionViewColor)
    val sectionHeaderColor get() = color(settings.sectionHeaderTextColor)
    val headerCellFillColor get() = color(settings.headerCellFillColor)
    /**
     * Returned as stored and not parsed, like the search flag and asset types below.
     */
    val sectionIndicatorColor get() = settings.sectionIndicatorColor
    val buttonColor get() = color(settings.buttonColor)
    val buttonTextColor get() = color(settings.buttonTextColor)
    val feedBackgroundColor get() = color(settings.blockViewColor)
    val blockAccentColor get() = color(settings.blockAccentColor)
    val articleBackgroundColor get() = color(settings.articleBackgroundColor)
    val articleTextColor get() = color(settings.articleTextColor)
    val collectionTextColor get() = color(settings.collectionTextColor)
    val isSearchDisabled get() = settings.disableSearch
    val searchAssetTypes get() = settings.assetTypes

    // These two are also reached before a profile is loaded (setup error dialog, any activity).
    fun showDarkStatusBar(): Boolean = customization?.showDarkStatusBar == true

    fun enableChartBeatAnalytics(): Boolean = customization?.enableChartBeatAnalytics == true

    fun getCustomEndpoint(): String = settings.customEndpointUrl

    /**
     * The single footer string becomes a one-item list; an empty footer gives an empty list.
     */
    fun getArticleFooterContent(): List<String> = listOf(settings.articleFooterContent).filter { it.isNotEmpty() }

    /**
     * Any nonzero value turns related content on, not only 1.
     */
    fun showArticleRelatedContent(): Boolean = settings.articleShowRelatedContent != 0

    fun getAuthorBoxPosition(): String = settings.authorBoxPosition

    /** Without a profile the views keep their layout colours. */
    fun setSelectedColors(view: TextView) {
        // Returns before the throwing getters are reached when no profile is stored. The lines
        // below can still throw if a colour string is malformed.
        customization ?: return
        view.setTextColor(buttonTextColor)
        view.setBackgroundColor(buttonColor)
    }

    /**
     * The same two colours as the selected state, swapped.
     */
    fun setUnselectedColors(view: TextView) {
        customization ?: return
        view.setTextColor(buttonColor)
        view.setBackgroundColor(buttonTextColor)
    }

    fun setSecondaryColor(view: CompoundButton) {
        val tint = ColorStateList.valueOf(color(settings.blockSecondaryColor))
        // A SwitchCompat takes the tint on its thumb; any other CompoundButton takes it on its
        // button drawable.
        if (view is SwitchCompat) view.thumbTintList = tint else view.buttonTintList = tint
    }
}
