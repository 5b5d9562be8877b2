/*
 * Holds package-level string keys shared across the app: asset and block type names, link and
 * navigation keys, tab names, view and card type names, ad interval modes, and message and
 * election keys. MyFirebaseMessagingService below uses REMOTE_MESSAGE as its broadcast action and
 * ASSET_BUNDLE_DATA as an extra key, so any receiver must match these exact strings. Several
 * values repeat across groups, so a value alone does not tell which group it came from.
 */
package com.callavia.android.base

// Assets
const val ASSETS_ARTICLE = "article"
const val ASSETS_PARA = "para"
const val ASSETS_TEXT = "text"
const val ASSETS_HTML = "html"
const val ASSETS_HTML_TABLE = "html_table"
const val ASSETS_TABLE = "table"
const val ASSETS_HTML_ID = "html_id"
const val ASSETS_TWITTER = "twitter"
const val ASSETS_YOUTUBE = "youtube"
const val ASSETS_IMAGE = "image"
const val ASSETS_IMAGE_COLLECTION = "image_collection"
const val ASSETS_COLLECTION = "collection"
const val ASSETS_COLLECTION_SUMMARY = "collection_summary"
const val ASSETS_COLLECTION_SUMMARY_THUMB = "collection_summary_thumb"
const val ASSETS_AUDIO = "audio"
const val ASSETS_LINK = "link"
const val ASSETS_VIDEO = "video"
const val ASSETS_PDF = "pdf"
const val ASSETS_QUOTE = "quote"
const val ASSETS_FOOTER = "footer"
/**
 * The value is article_children, not children, so raw data must carry that full string to match
 * this key.
 */
const val ASSETS_CHILDREN = "article_children"
const val ASSETS_ARTICLE_HEADER = "article_header"
const val ASSETS_ARTICLE_DYNAMIC_HEADER = "article_dynamic_header"
const val ASSETS_ARTICLE_VERTICAL_GALLERY_DYNAMIC_HEADER = "article_vertical_gallery_dynamic_header"
const val ASSETS_AUTHORS = "authors"
/**
 * relcontent, related and related_content are three distinct values, so a match on one never
 * matches the others.
 */
const val ASSETS_RELCONTENT = "relcontent"
const val ASSETS_RELATED = "related"
const val ASSETS_RELATED_CONTENT = "related_content"
const val ASSETS_LIST = "list"
const val ASSETS_NOTIFICATION_PROMPT = "notification_prompt"
/**
 * Unlike the other asset keys this value starts with a capital letter, and Kotlin string equality
 * is case-sensitive, so "ads" (the value of FOR_YOU_AD below) does not equal it.
 */
const val ASSETS_ADS = "Ads"
const val ASSETS_DYNAMIC_COLLECTION_NONE = "none"
/**
 * Series and timeline item keys share their group name as a prefix, for example series_video and
 * timeline_image.
 */
const val ASSETS_DYNAMIC_COLLECTION_SERIES = "series"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_ARTICLE = "series_article"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_LOAD_MORE = "series_load_more"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_IMAGE = "series_image"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_SHORT = "series_short"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_VIDEO = "series_video"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_UPDATE_TIME = "series_update_time"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE = "timeline"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_ARTICLE = "timeline_article"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_IMAGE = "timeline_image"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_SHORT = "timeline_short"
const val ASSETS_DYNAMIC_COLLECTION_PAGING_GALLERY = "paging_gallery"
const val ASSETS_DYNAMIC_COLLECTION_VERTICAL_GALLERY = "vertical_gallery"
const val ASSETS_POLL = "poll"

const val LINK_SELECT_SECTIONS = "select_sections"
const val LINK_SELECT_TOPICS = "select_topics"
const val LINK_NOTIFICATIONS = "notifications"
/**
 * The value uses a hyphen (sign-in), while the other link keys use underscores, so it must be
 * written exactly as here.
 */
const val LINK_LOGIN = "sign-in"
const val LINK_REGISTER = "register"
const val LINK_SUBSCRIBE = "subscribe"
const val LINK_EDITION_PUBLICATIONS = "edition_publications"
const val LINK_FOLLOW_AUTHOR = "follow_author"
const val LINK_SELECT_PUSH = "select_push"
const val LINK_SEARCH = "search"
/**
 * Same value as TAB_SECTION ("section"), and LINK_SEARCH equals TAB_SEARCH ("search"), so one
 * lookup mixing link and tab keys cannot tell these apart.
 */
const val LINK_SECTION = "section"
const val LINK_SECTION_ID = "section_id"
const val LINK_SECTION_SUFFIX = "section_suffix"
const val LINK_DATA = "link_data"
const val LINK_CONTENT = "content"
const val LINK_ASSET = "asset"
const val LINK_SECTION_NAME = "section_name"
const val EDITION_ID = "edition_id"
const val EDITION_DATE = "edition_date"
const val AD_FREE_ACQUIRED = "ad_free_acquired"

/**
 * MyFirebaseMessagingService writes its intent extras with the literals "asset_id", "asset_type",
 * "url" and "title", which equal ASSET_ID, ASSET_TYPE, ASSET_URL and ASSET_TITLE, so a receiver
 * reading with these constants finds them.
 */
const val ASSET_ID = "asset_id"
const val ASSET_URL = "url"
const val ASSET_TYPE = "asset_type"
const val ASSET_TITLE = "title"
/**
 * Key of the analytics Bundle that MyFirebaseMessagingService attaches to its REMOTE_MESSAGE
 * broadcast.
 */
const val ASSET_BUNDLE_DATA = "asset_bundle"

/**
 * Tab keys are lower-case with no separators, for example foryou and notificationslist, unlike the
 * underscore style of the other groups.
 */
const val TAB_YOUR_STORIES = "foryou"
const val TAB_HOME = "home"
const val TAB_SECTION = "section"
const val TAB_BOOKMARKS = "saved"
const val TAB_FAVORITES = "favorites"
const val TAB_NOTIFICATIONS_LIST = "notificationslist"
const val TAB_SEARCH = "search"
const val TAB_PROFILE = "profile"
const val TAB_MANAGE_ACCOUNT = "manageaccount"
const val TAB_MANAGE_WEATHER = "manageweather"
const val TAB_SECTIONS = "sections"
const val TAB_FORYOU_SECTION = "foryousection"
const val TAB_EEDITION = "eedition"
const val TAB_WEBKIT = "webkit"
const val TAB_TEXT_SETTINGS = "textsettings"
const val TAB_READING_EXPERIENCE = "readingexperience"
const val TAB_SECTION_FEED = "sectionfeed"
const val TAB_TOPICS_LIST = "topicslist"
const val TAB_ARTICLE_HISTORY = "articlehistory"

const val BREAKING_NEWS = "breaking_news"
/**
 * The only numeric constant here, declared as a Long so it passes to Long parameters without
 * conversion.
 */
const val BREAKING_NEWS_SLIDE = 45000L

/**
 * Hyphenated, unlike the underscore-separated view type keys below.
 */
const val FLOATING_BANNER_AD = "floating-ad-block"

//View Types
const val MEGA = "mega"
const val RECOMMENDED = "recommended"
const val HEADLINE = "headline"
const val HEADLINE_WITH_PREVIEW = "headline_with_preview"
const val BANNER = "banner"
const val CONTINUE_WATCHING = "continue_watching"
const val PINNED_CONTENT = "pinned_content"
const val AUDIO_SLIDER = "audio_slider"
const val LIVE_VIDEO = "live_video"
const val MEGA_SLIDER = "mega_slider"
const val HORIZONTAL_SLIDER = "horizontal_slider"
const val VIDEO_SLIDER = "video_slider"
const val NOTIFICATION_SLIDER = "notification_slider"
const val WEATHER_ALERT_SLIDER = "weather_alert_slider"
const val WEATHER_ALERT = "weather_alert"
const val WEATHER_CUSTOM = "weather_custom"
const val WEATHER_WEEK = "weather_week"
const val WEATHER_HOURLY = "weather_hourly"
const val WEATHER_GLIMPSE = "weather_glimpse"
const val WEATHER_CURRENT = "weather_current"
const val EMPTY_HOLDER = "empty_holder"
const val UTILITY_TEXT = "utility_card_text"
const val UTILITY_IMAGE = "utility_card_image"
const val REFRESH_DATA = "refresh_data"
const val ALERT_BANNER = "alert_banner"
const val YOUR_STORIES_SUGGEST = "your_stories_suggest"
const val NOTIFICATION_TOPICS = "notification_topics"
const val CIO_BANNER = "cio_banner"
const val PLAYER = "player"

//Your stories
const val FOR_YOU_DAILY_TOP = "daily_top"
const val FOR_YOU_BOOKMARKS = "bookmarks"
const val FOR_YOU_CHOOSER = "chooser"
const val FOR_YOU_AD = "ads"
/**
 * Same value as ASSETS_AUTHORS ("authors").
 */
const val FOR_YOU_AUTHORS = "authors"
const val FOR_YOU_NO_PREVIEW = "no_preview"
const val FOR_YOU_PREVIEW = "preview"
const val FOR_YOU_SHOW_MORE = "show_more"

//Singles
const val SQUARE = "square"
const val FEATURE = "feature"
const val TWO_COLUMN = "two_column_grid"
const val PORTRAIT = "portrait"
const val ROW_HORIZONTAL = "horizontal"

//Section defines
const val AD_INTERVAL_ASSETS = "assets"
/**
 * The three ad interval values are distinct plain words: assets, blocks and manual.
 */
const val AD_INTERVAL_BLOCKS = "blocks"
const val AD_INTERVAL_MANUAL = "manual"

//Remote messages
const val REMOTE_MESSAGE = "remote_message"
/**
 * Written as an HTTP header name, so it keeps its capitals and hyphens; HTTP compares header names
 * without regard to case.
 */
const val X_CALLAVIA_NOW_API_VERSION = "X-Callavia-Now-API-Version"
const val CLOSE_ALL_ARTICLES = "close_all_articles"
const val EXTENDED_DETAILS = "extended_details"

//Election elements
const val ELECTION_CANDIDATES = "candidates-block"
const val ELECTION_ISSUES = "issues-block"
/**
 * Same value as ASSETS_TABLE ("table"), while ELECTION_CANDIDATES and ELECTION_ISSUES use hyphens.
 */
const val ELECTION_TABLE = "table"
const val ELECTION_PROGRESS = "progress"
