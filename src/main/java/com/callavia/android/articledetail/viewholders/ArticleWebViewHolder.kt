/*
 * Renders one article asset inside a WebView, choosing how to load it from the asset type string.
 * bindViewHolder turns on JavaScript, DOM storage and overview mode and installs a full-screen
 * chrome client, then branches to one of five paths. Table markup is wrapped in a styled HTML
 * page, a YouTube asset becomes an embed URL at a fixed video height, tweet content gets the
 * Twitter widget script, footer HTML opens its links outside the app, and a child article is
 * fetched through the view model and loaded when it arrives. updateTextSize does nothing for this
 * holder.
 */
package com.callavia.android.articledetail.viewholders

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.R
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.databinding.ArticleAssetWebviewBinding
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.applyHtmlFullWidth
import com.callavia.android.utilities.network.createYoutubeEmbedUrl
import com.callavia.android.utilities.network.FullScreenWebChromeClient

import kotlinx.coroutines.launch

class ArticleWebViewHolder(val binding: ArticleAssetWebviewBinding) :
    RecyclerView.ViewHolder(binding.root),
    ArticleContentViewHolder {

    @SuppressLint("SetJavaScriptEnabled")
    override fun bindViewHolder(
        contents: ArticleContents,
        viewModel: ArticleDetailViewModel
    ) {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.domStorageEnabled = true
            // The chrome client receives the activity hosting this WebView, looked up through the
            // activity() extension on the view.
            webChromeClient =
                FullScreenWebChromeClient(this.activity())
            // An asset type matching none of these five cases leaves the WebView with its settings
            // changed but loads nothing for this bind.
            when (contents.assetType) {
                "html_table" -> {
                    // Loaded with a base URL, so the markup is taken as it is and "%" or "#" in a
                    // cell is not read as URL encoding.
                    loadDataWithBaseURL(
                        null,
                        "<!DOCTYPE html>" +
                            "<html><style>" +
                            "table, th, td {" +
                            "border: 1px solid black;" +
                            "border-collapse: collapse;" +
                            "}" +
                            "td,th{" +
                            "padding: 10px;" +
                            "}" +
                            "</style></head>" +
                            "<body>" + contents.content +
                            "</body></html>",
                        "text/html",
                        "UTF-8",
                        null
                    )
                }

                "youtube" -> {
                    // getDimension returns pixels as a float and toInt drops the fraction, so
                    // 180.6 becomes 180; requestLayout makes the new height take effect.
                    layoutParams.height = context.resources.getDimension(R.dimen.video_height).toInt()
                    requestLayout()
                    webViewClient =
                        object : WebViewClient() {
                            // Returning true in both branches keeps the WebView from navigating on
                            // its own: a URL containing "embed" is reloaded in this view, and any
                            // other URL, such as a link out of the player, goes to an ACTION_VIEW
                            // intent.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request?.url.toString()
                                if (url.contains("embed")) {
                                    loadUrl(url)
                                } else {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                                return true
                            }
                        }
                    // The first load is a direct loadUrl, so it does not pass through
                    // shouldOverrideUrlLoading above.
                    loadUrl(createYoutubeEmbedUrl(contents.resourceUrl))
                }

                "twitter" -> {
                    // A plain client keeps navigation from the widget script inside the WebView
                    // with default handling.
                    webViewClient =
                        WebViewClient()
                    // fromHtml(...).toString() strips tags and decodes entities, so only the
                    // decoded text, with any escaped markup turned into real tags, comes before
                    // the appended widget script.
                    val html =
                        Html.fromHtml(contents.content, Html.FROM_HTML_MODE_COMPACT)
                            .toString() + "<script type=\"text/javascript\" src=\"https://platform.twitter.com/widgets.js\"></script>"
                    // The twitter.com base URL gives the page that origin, so the widget script
                    // and any relative links resolve against it.
                    loadDataWithBaseURL(
                        "https://twitter.com",
                        html,
                        "text/html",
                        "UTF-8",
                        ""
                    )
                }

                "footer" -> {
                    webViewClient =
                        object : WebViewClient() {
                            // The page comes from loadDataWithBaseURL below, which never reaches
                            // shouldOverrideUrlLoading, so it counts as loaded: every navigation
                            // (a tapped link) is handed to an external app. The flag is per client,
                            // and each bind creates a new client.
                            var urlLoaded = true
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // When the flag is true the link goes to an ACTION_VIEW intent,
                                // and returning true stops the WebView from following it.
                                return if (urlLoaded) {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, request?.url)
                                    )
                                    true
                                } else {
                                    urlLoaded = true
                                    false
                                }
                            }
                        }
                    // Relative links and images in the footer resolve against AdminConfig.baseUrl.
                    loadDataWithBaseURL(
                        AdminConfig.baseUrl,
                        applyHtmlFullWidth(contents.content),
                        "text/html",
                        "UTF-8",
                        ""
                    )
                }

                "html_id" -> {
                    // The child arrives through a callback; launching on the activity's
                    // lifecycleScope runs the load on the main thread and drops it once that
                    // activity is destroyed.
                    viewModel.loadChildArticle(contents.assetId) { child ->
                        binding.webView.activity().lifecycleScope.launch {
                            binding.webView.loadDataWithBaseURL(
                                AdminConfig.baseUrl,
                                applyHtmlFullWidth(child.contentAsString),
                                "text/html",
                                "UTF-8",
                                ""
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The WebView lays out its own text, so this holder does not respond to text size changes.
     */
    override fun updateTextSize() {
        // no-op
    }
}
