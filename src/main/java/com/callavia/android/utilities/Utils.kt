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
 * A link opens in the browser, audio plays (url = the media) with its notification, anything else opens
 * the article screen. source says where the asset was opened from.
 */
fun openAsset(context: Context, id: String, type: String, source: String, url: String) {
    when (type) {
        ASSETS_LINK -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        ASSETS_AUDIO -> {
            AudioPlayer.setAudioCard(Card(uuid = id, resourceUrl = url, source = source), context)
            if (context is BaseActivity) {
                AudioNotification.createNotification(context, true, context.getString(R.string.audio))
                // The notification's play/pause button follows the player.
                AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
                    override fun onPaused() = AudioNotification.createNotification(context, false, "")
                    override fun onResumed() = AudioNotification.createNotification(context, true, "")
                })
            }
        }
        else -> context.startActivity(
            Intent(context, ArticleDetailActivity::class.java).putExtra(ASSET_ID, id).putExtra(EXTRA_SOURCE, source)
        )
    }
}

/** The activity this view is shown in. */
fun View.activity(): FragmentActivity {
    var current = context
    while (current is ContextWrapper && current !is FragmentActivity) {
        current = current.baseContext
    }
    return current as FragmentActivity
}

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
