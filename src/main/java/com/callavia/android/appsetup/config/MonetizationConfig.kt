package com.callavia.android.appsetup.config

import com.callavia.android.articledetail.model.Article

object MonetizationConfig {
    val splashAd: String
        get() = AppConfig.config.splashAd.orEmpty()

    /** In seconds. */
    val splashAdDelay: Int
        get() = AppConfig.config.splashAdDelay

    /** Paragraph ads go into the asset types the main config lists. */
    fun isArticleParagraphAds(article: Article): Boolean =
        AppConfig.config.paragraphAdTypes.orEmpty().contains(article.type)

    /** Text items between two paragraph ads; 0 places none. */
    fun getArticleAdInterval(article: Article): Int =
        if (isArticleParagraphAds(article)) AppConfig.config.paragraphAdInterval else 0
}
