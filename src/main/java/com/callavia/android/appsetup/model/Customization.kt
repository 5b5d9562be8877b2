/*
 * Holds one immutable set of app appearance and behaviour settings, grouped by screen area
 * (blocks, sections, navigation, articles, collections, the For You feed) and by integration
 * (analytics, messaging, consent and other services, each with an enable flag plus its
 * identifiers). Colours, fonts, endpoints and filter lists are kept as strings, exactly as given.
 * Appearance choices, counts and sort order are plain Int values whose meanings are not defined
 * here. The class has no methods or logic of its own, so reading code decides what each value
 * means and how it is applied. Card badges are the only nested data, carried as a list of
 * CardBadge.
 */
package com.callavia.android.appsetup.model

/**
 * Every property is a constructor val with no default, so a caller must supply all of them, in
 * order or by name, to build an instance. No property can change after construction. As a data
 * class it gets equals, hashCode, toString, copy and componentN functions over all these
 * properties. Two instances are equal only when every field matches, including the cardBadges
 * list. To change a single setting, use copy with that one named argument, which gives a new
 * instance and leaves the original untouched.
 */
data class Customization(
    // Block Settings
    val blockSettingsEnabled: Boolean,
    val blockViewColor: String,
    val blockCardBgColor: String,
    val blockPrimaryColor: String,
    val blockSecondaryColor: String,
    val blockTitleColor: String,
    val blockAccentColor: String,
    val blockTimestampSetting: Int,
    val blockSourceAppearance: Int,
    val blockAccentBarAppearance: Int,
    val defaultImage: String,

    // Section Settings
    val sectionSettingsEnabled: Boolean,
    val sectionViewColor: String,
    val sectionTextColor: String,
    val sectionHeaderTextColor: String,
    val sectionCellFillColor: String,
    val sectionIndicatorColor: Int,
    val headerCellFillColor: String,

    // Navigation Settings
    val navigationSettingsEnabled: Boolean,
    val navBarBgColor: String,
    val navBarTextColor: String,
    val tabBarBgColor: String,
    val tabBarSelectedColor: String,
    val tabBarUnselectedColor: String,
    val stickyAdBgColor: String,
    val buttonColor: String,
    val buttonTextColor: String,

    // Article Settings
    val articleSettingsEnabled: Boolean,
    val articleFontStyle: String,
    val articleTextColor: String,
    val articleLinkColor: String,
    val articleBackgroundColor: String,
    val articleEmbeddedBgColor: String,
    val articleEmbeddedTextColor: String,
    val articleFooterContent: String,
    val articleShowRelatedContent: Int,
    val articleHideAssetFlags: Boolean,
    val authorBoxPosition: String,

    // Collection Settings
    val collectionSettingsEnabled: Boolean,
    val collectionBgColor: String,
    val collectionTextColor: String,
    val collectionCaptionTextColor: String,
    val collectionGridButtonBgColor: String,
    val collectionGridButtonIconColor: String,
    val collectionGridCellFillColor: String,
    val collectionGridCellStrokeColor: String,

    // App Customization
    val useNativeEndpoint: Boolean,
    val customEndpointUrl: String,
    val enableCustomEndpoint: Boolean,
    val showNativeNewsletter: Boolean,
    val showWebLogin: Boolean,
    val showSectionSlider: Boolean,
    val appMinVersion: String,
    val showDarkStatusBar: Boolean,
    val htmlMode: Boolean,
    val disableLogin: Boolean,

    // Chart Beat
    val enableChartBeatAnalytics: Boolean,
    val chartBeatId: String,
    val chartBeatDomain: String,

    // Customer IO
    val enableCustomerIO: Boolean,
    val customerIOSiteId: String,
    val customerIOApiKey: String,

    // Osana
    val enableOsana: Boolean,
    val osanaCustomerId: String,
    val osanaConfigId: String,
    val osanaDomain: String,

    // Red Fast
    val enableObdeVik: Boolean,
    val obdeVikAppId: String,

    val hidePrintShare: Boolean,
    val showCaseIssueTitle: String,
    val additionalIssueTitle: String,
    val hideShowCaseDate: Boolean,
    val additionalIssueCount: Int,
    val disableSearch: Boolean,
    val sortBy: Int,
    val dateRange: String,
    val assetTypes: String,
    val excludeApContent: Boolean,
    val excludeFlags: String,
    val excludeSections: String,
    val excludeKeywords: String,

    // ForYou Settings
    val forYouEnableSettings: Boolean,
    val forYouHeaderBackgroundColor: String,
    val forYouHeaderTextColor: String,
    val forYouHeaderIcon: String,
    val forYouHeaderCardBackgroundColor: String,
    val forYouHeaderCardTextColor: String,
    val forYouHeaderCardIconTextColor: String,
    val forYouHeaderTitleText: String,
    val forYouHeaderSubtitle: String,
    val forYouRecommendedAssetCount: Int,
    val forYouShowSectionSlider: Int,
    val forYouFeedBackgroundColor: String,
    val forYouFeedCardBackgroundColor: String,
    val forYouFeedCardTextColor: String,
    val forYouFeedCardIconTextColor: String,
    val forYouFeedSectionTitleTextColor: String,
    val forYouFeedSectionAccentColor: String,

    // Card Badges
    val cardBadges: List<CardBadge>
)
