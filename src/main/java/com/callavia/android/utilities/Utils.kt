package com.callavia.android.utilities

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.callavia.android.R
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.ASSETS_AUDIO
import com.callavia.android.base.ASSETS_LINK
import com.callavia.android.base.ASSET_ID
import com.callavia.android.base.BaseActivity
import com.callavia.android.feed.model.Card
import com.callavia.android.mediaplayer.AudioNotification
import com.callavia.android.mediaplayer.AudioPlayer
import com.callavia.android.search.model.SearchItem
import io.customer.messaginginapp.ui.InlineInAppMessageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val EXTRA_SOURCE = "source"

/** Now as ISO-8601 UTC, e.g. "2025-05-01T10:00:00Z". */
fun getUTCTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/**
 * A link opens in the browser, audio plays (url = the media) with its notification under its title, anything
 * else opens the article screen. source says where the asset was opened from.
 */
fun openAsset(context: Context, id: String, type: String, source: String, url: String, title: String = "") {
    when (type) {
        ASSETS_LINK -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        ASSETS_AUDIO -> {
            AudioPlayer.setAudioCard(Card(uuid = id, resourceUrl = url, title = title, source = source), context)
            val activity = context.activity()
            if (activity is BaseActivity) {
                AudioNotification.createNotification(activity, true, title.ifEmpty { context.getString(R.string.audio) })
                // The notification's play/pause button follows the player.
                AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
                    override fun onPaused() = AudioNotification.createNotification(activity, false, "")
                    override fun onResumed() = AudioNotification.createNotification(activity, true, "")
                })
            }
        }
        else -> context.startActivity(
            Intent(context, ArticleDetailActivity::class.java).putExtra(ASSET_ID, id).putExtra(EXTRA_SOURCE, source)
        )
    }
}

/** A list's asset: an audio one plays its media. */
fun openAsset(context: Context, item: SearchItem, source: String) = openAsset(
    context, item.id, item.type.orEmpty(), source,
    (if (item.type == ASSETS_AUDIO) item.resourceUrl else item.url).orEmpty(), item.title.orEmpty()
)

/** The activity this context belongs to, through the wrappers around it; null for the application. */
fun Context.activity(): FragmentActivity? {
    var current = this
    while (current is ContextWrapper && current !is FragmentActivity) {
        current = current.baseContext
    }
    return current as? FragmentActivity
}

/** The activity this view is shown in. */
fun View.activity(): FragmentActivity = context.activity()!!

fun Activity.hideKeyboard() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

/** Shows the HTML with its links clickable. */
fun TextView.setClickableHtml(html: String) {
    text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
    movementMethod = LinkMovementMethod.getInstance()
}

/** True when the text holds at least one HTML tag. */
fun String.isHtml(): Boolean = Regex("</?[a-zA-Z][^>]*>").containsMatchIn(this)

/** Wraps an HTML fragment in a page sized to the screen width, with media no wider than it. */
fun applyHtmlFullWidth(html: String): String =
    "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<style>body{margin:0}img,iframe,video{max-width:100%;height:auto}</style></head><body>$html</body></html>"

/** Shows Customer.io's inline message for this element id in place of what the layout held. */
fun RelativeLayout.showCIOBanner(elementId: String) {
    removeAllViews()
    addView(InlineInAppMessageView(context).also { it.elementId = elementId })
}
