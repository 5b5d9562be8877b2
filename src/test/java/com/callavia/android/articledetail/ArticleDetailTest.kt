/*
 * Drives ArticleDetailActivity under Robolectric against a stub news server that starts fresh
 * before each test. The first four tests open screens through openAsset, as the app does, and then
 * read views, the view model's live data, the local database and the intents each screen starts.
 * The last two build an ArticleDetailViewModel directly over a Volley queue whose Network answers
 * from the in-memory articles and members maps, so content rules can be checked without the
 * server. Checks pass await a block that returns null until the wanted state appears, which is why
 * so many of them end in takeIf. Prefs, NotificationConfig and UserProfile are global, so each
 * test resets what it relies on.
 */
package com.callavia.android.articledetail

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Network
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.toolbox.NoCache
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.idle
import com.callavia.android.startNewsServer
import com.callavia.android.storeAdminSettings
import com.callavia.android.demoProfileConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.base.ASSET_ID
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import com.callavia.android.user.UserProfile
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.UpgradeSubscriptionFragment
import com.callavia.android.utilities.ContextUtil
import com.callavia.android.utilities.openAsset
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.NewsServer

/**
 * openAsset shows an article, records it and saves it; a series pages; a gallery's children, related
 * content and the topic switch; access rules show the paywall, meter or upgrade and a subscribers' story offers
 * products. Then buildContent's rules, over articles served here.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleDetailTest {
    /**
     * A var because galleryChildrenLoadAPageAtATimeInOrder restarts the server over its own data,
     * and tearDown must stop whichever server is current.
     */
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = startNewsServer()
        // Signs out so the access rules start from an anonymous reader, whatever an earlier test's
        // sign-in left behind.
        UserProfile.signOut()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Calls openAsset from a bare Activity and replays the intent it started into a real
     * ArticleDetailActivity, so the extras (id, type, the source "search") are exactly the ones
     * openAsset sets. The controller is returned so a caller can drive the lifecycle, as the login
     * case does.
     */
    private fun start(id: String): ActivityController<ArticleDetailActivity> {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        openAsset(from, id, "article", "search", "")
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup()
    }

    private fun open(id: String) = start(id).get()

    /** The row at [position] of the screen's list, scrolled into view. */
    private fun RecyclerView.row(position: Int) = await { scrollToPosition(position); findViewHolderForAdapterPosition(position)?.itemView }

    @Test
    fun articleIsShownRecordedAndSaved() {
        val activity = open("art-council-budget")
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        // ifEmpty turns a blank title into null, so the wait goes on until the title is filled in.
        assertEquals("Council passes city budget with new bus line", await { title.text.toString().ifEmpty { null } })
        // The ConcatAdapter's first adapter holds the story's own rows. The wait ends once it has
        // any, and that count bounds the row scans below.
        val shown = await { (activity.findViewById<RecyclerView>(R.id.rvContent).adapter as? ConcatAdapter)?.adapters?.first()?.itemCount?.takeIf { it > 0 } }
        // ViewModelProvider on the activity returns the same view model the screen uses, so these
        // row types are the ones it rendered.
        val rows = ViewModelProvider(activity)[ArticleDetailViewModel::class.java].articleContents.value!!.map { it.assetType }
        assertEquals(10, shown)
        assertTrue(rows.containsAll(listOf("html_table", "youtube", "twitter", "html_id", "cio_banner", "footer")))
        // The story's paragraphs and its numbered list, as text in the order served.
        val list = activity.findViewById<RecyclerView>(R.id.rvContent)
        // Only rows whose item view is itself a TextView count as paragraphs; each is paired with
        // its text colour for the colour check.
        val paragraphs = (0 until shown).mapNotNull { (list.row(it) as? TextView)?.run { text.toString().trim() to currentTextColor } }
        assertEquals(
            listOf("The city council approved a \$48 million budget on Tuesday, keeping every library branch open.",
                "Transit gets the largest increase, paying for a new east-west bus line.",
                "1. Road repairs\n2. Longer library hours\n3. New bus line", "The budget takes effect on July 1."),
            paragraphs.map { it.first }
        )
        // The first paragraph must use the view model's main text colour.
        assertEquals(ViewModelProvider(activity)[ArticleDetailViewModel::class.java].getMainTextColor(), paragraphs[0].second)
        // The table's markup is loaded as it is; a link tapped in the footer opens outside the app, at that link.
        val pages = (0 until shown).mapNotNull { list.row(it).findViewById<WebView>(R.id.webView) }
            .associateBy { shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty() }
        // WebView rows are keyed by the HTML last given to loadDataWithBaseURL, so a row can be
        // found by what it shows.
        assertTrue(pages.keys.any { "<td>Parks</td>" in it })
        val footer = pages.entries.first { "Thanks for reading" in it.key }.value
        // A request shaped like a user's tap on a link in the main frame.
        val tap = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/more")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the WebView does not load the link itself; the client starts an
        // activity whose data is the link.
        assertTrue(shadowOf(footer).webViewClient.shouldOverrideUrlLoading(footer, tap))
        assertEquals("https://example.com/more", shadowOf(activity).nextStartedActivity.dataString)
        // The banner container holds exactly one child once the banner is placed.
        await { activity.findViewById<RelativeLayout>(R.id.rlBanner)?.takeIf { it.childCount == 1 } }
        // The history entry keeps the source that start passed to openAsset.
        assertEquals("search", await { DbUtil.getArticleHistory().firstOrNull { it.id == "art-council-budget" } }.source)
        // A free story keeps the restricted layout hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutRestricted).visibility)
        val bookmark = activity.findViewById<Button>(R.id.bBookmark)
        // Waits for the save label, which shows the story is not yet bookmarked, before the click
        // that saves it.
        await { bookmark.text.toString().takeIf { it == activity.getString(R.string.save_bookmark) } }
        bookmark.performClick()
        await { DbUtil.isBookmarked("art-council-budget").takeIf { it } }

        // 9 of the series' 10 items, load more and the banner; load more brings the 10th in its place, which opens.
        val seriesActivity = open("col-election-series")
        val series = seriesActivity.findViewById<RecyclerView>(R.id.rvContent)
        // The first adapter is kept so the next wait can tell when load more installs a different
        // one.
        val firstPage = await { series.adapter?.takeIf { it.itemCount == 11 } }
        // Row 9 is the tenth row: load more on the first page, the tenth item after it.
        val item = { series.row(9).findViewById<TextView>(R.id.tvTitle)?.text?.toString() }
        assertEquals(activity.getString(R.string.load_more), await { item() })
        series.row(9).performClick()
        // Compared by identity, because loading more replaces the adapter instead of updating it.
        await { series.adapter?.takeIf { it !== firstPage } }
        assertEquals("Photos: a day at the harbor", await { item() })
        series.row(9).performClick()
        // The item's intent carries its asset id under ASSET_ID.
        assertEquals("gal-harbor", shadowOf(seriesActivity).nextStartedActivity.getStringExtra(ASSET_ID))
    }

    @Test
    fun galleryChildrenAndRelatedContentOpenTheirAssetsAndTopicSwitchSubscribes() {
        // Subscriptions persist in NotificationConfig; clearing them makes the switch start off.
        NotificationConfig.notificationTopics.forEach(NotificationConfig::removeSubscribedTopic)
        // Clicks the first of the [count] rows of list [list] (1 children, 2 related) that end the screen's list.
        fun ArticleDetailActivity.opens(list: Int, count: Int): String? {
            val rows = findViewById<RecyclerView>(R.id.rvContent)
            // Waits until sub-adapter list has count items. Those lists end the ConcatAdapter, so
            // the first of them sits at the total minus count; a total of 20 with 6 related rows
            // gives position 14.
            val first = await { (rows.adapter as? ConcatAdapter)?.takeIf { it.adapters[list].itemCount == count } }.itemCount - count
            rows.row(first).performClick()
            return shadowOf(this).nextStartedActivity.getStringExtra(ASSET_ID)
        }
        // For a gallery, sub-adapter 1 holds its 3 children.
        assertEquals("img-harbor-sunrise", open("gal-harbor").opens(1, 3))
        // Related: assets sharing the tags "sports" or "harbor", newest first, without the article itself.
        val article = open("art-marathon-results")
        assertEquals("art-stadium-plan", article.opens(2, 6))
        val topic = article.findViewById<SwitchCompat>(R.id.swTopic)
        assertEquals("Sports", topic.text.toString())
        for (on in listOf(true, false)) {
            // Each change is made while the switch is pressed, as a user's touch would make it.
            topic.isPressed = true
            topic.isChecked = on
            // Waits until the second configured topic's state matches the switch.
            await { NotificationConfig.isTopicSubscribed(NotificationConfig.notificationTopics[1]).takeIf { it == on } }
        }
        // The server refuses to register the token: the switch goes back off and the progress bar away.
        Prefs.setFirebaseToken("")
        Prefs.adminSecret = "WRONG"
        topic.isPressed = true
        topic.isChecked = true
        topic.isPressed = false
        await { topic.takeIf { !it.isChecked } }
        await { article.findViewById<View>(R.id.progressBar).takeIf { it.visibility == View.GONE } }
    }

    @Test
    fun galleryChildrenLoadAPageAtATimeInOrder() {
        // The stub data is copied to a temporary directory, so the added assets leave the shared
        // files untouched.
        val data = createTempDirectory().toFile()
        File("stubs/data/news").copyRecursively(data)
        val ids = List(17) { "img-${it + 1}" }
        val assets = JsonParser.parseString(File(data, "assets.json").readText()).asJsonArray
        // 17 image assets, then a gallery listing all of them in order as its children.
        ids.forEach { assets.add(Gson().toJsonTree(mapOf("id" to it, "type" to "image", "title" to it))) }
        val children = ids.map { mapOf("id" to it, "assetType" to "image") }
        assets.add(Gson().toJsonTree(mapOf("id" to "gal-17", "type" to "collection", "isImageCollection" to true, "children" to children)))
        File(data, "assets.json").writeText(assets.toString())
        server.stop()
        // The server is restarted over the new data, and the admin settings are stored again for
        // it.
        server = NewsServer.start(dataDir = data)
        storeAdminSettings(server)

        val activity = open("gal-17")
        val loaded = ViewModelProvider(activity)[ArticleDetailViewModel::class.java].children
        val list = activity.findViewById<RecyclerView>(R.id.rvContent)
        // The first page overflows the list, so the next comes only when the end of the list is in view.
        await { loaded.value?.takeIf { it.size == 15 } }
        // After a further second of idling, still only 15 are shown: the remaining 2 of the 17
        // have not been asked for.
        idle(1000)
        assertEquals(15, (list.adapter as ConcatAdapter).adapters[1].itemCount)
        // Each poll scrolls to the last row to bring on the next page. The exact id list then
        // checks both the order and that nothing is repeated.
        val all = await { list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }; loaded.value?.takeIf { it.size >= 17 } }
        assertEquals(ids, all.map { it.id })
    }

    @Test
    fun accessRulesShowPaywallMeterUpgradeAndUnpaidPurchase() {
        // Waits for the restricted layout to show, then reads one of its texts.
        val text = { activity: Activity, id: Int ->
            await { activity.findViewById<View>(R.id.layoutRestricted).takeIf { it.visibility == View.VISIBLE } }
            activity.findViewById<TextView>(id).text.toString()
        }
        // The meter (1 free story) shows its message, then runs out.
        assertEquals("You have free stories left this month.", text(open("art-transit-fares"), R.id.tvRestrictedDescription))
        assertEquals("You have reached your free story limit", text(open("art-marathon-results"), R.id.tvRestrictedTitle))
        // A subscribers-only story; its subscribe button opens the offer tagged "paywall".
        val activity = open("art-stadium-plan")
        assertEquals("This story is for subscribers", text(activity, R.id.tvRestrictedTitle))
        activity.findViewById<Button>(R.id.bSubscribe).performClick()
        val offer = await { activity.supportFragmentManager.findFragmentByTag("paywall") as? UpgradeSubscriptionFragment }
        val products = await { offer.view?.findViewById<LinearLayout>(R.id.llProducts)?.takeIf { it.childCount > 0 } }
        assertEquals(2, products.childCount)
        // Tapping a product without completing the purchase shows the not-completed status, and
        // the reader does not become a subscriber.
        products.getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.purchase_not_completed), offer.requireView().findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(!UserProfile.isSubscriber())

        // Dismissed so the offer is not left over when the story is opened again.
        offer.dismiss()

        // Log in from the locked story and come back to it: the upgrade offer.
        val story = start("art-stadium-plan")
        val upgrade = story.get()
        await { upgrade.findViewById<View>(R.id.tvLogin).takeIf { it.isShown } }.performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(upgrade).nextStartedActivity)
        // The story is paused and stopped, as when the login screen covers it.
        story.pause().stop()
        val signIn = login.setup().get()
        signIn.findViewById<EditText>(R.id.etUserName).setText("reader")
        signIn.findViewById<EditText>(R.id.etPassword).setText("reader123")
        signIn.findViewById<View>(R.id.bSignIn).performClick()
        // Sign-in finishing its activity marks success.
        await { signIn.isFinishing.takeIf { it } }
        // Restarting and resuming replays the return to the story, now as a signed-in reader who
        // is not a subscriber.
        story.restart().resume()
        val fragment = await { upgrade.supportFragmentManager.findFragmentById(R.id.fContainer) as? UpgradeSubscriptionFragment }
        assertEquals("This story is for subscribers", await { fragment.view }.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    /**
     * Answers article requests by id in the test view model; rows() fills it.
     */
    private val articles = mutableMapOf<String, Article>()
    /**
     * The types follow the list for the first three and fall back to "article" after: m0 article,
     * m1 video, m2 audio, m3 to m9 article. The tests reassign it, and the Network below reads it
     * when each request arrives.
     */
    private var members = List(10) { SearchItem("m$it", type = listOf("article", "video", "audio").getOrElse(it) { "article" }) }

    /** A view model whose requests are answered from [articles] and [members] (related content, as many as asked). */
    private fun viewModel(): ArticleDetailViewModel {
        // Every request is answered at once from the maps; NoCache means each load reaches them
        // again.
        val queue = RequestQueue(NoCache(), Network { request ->
            val uri = Uri.parse(request.url)
            // A request without a limit gets 0 members.
            val limit = uri.getQueryParameter("limit")?.toInt() ?: 0
            // Related requests report the full members.size as the total but return only the first
            // limit members; any other request looks up articles by its id parameter.
            val body = if ("related" in request.url) Search(members.size, members.take(limit)) else articles[uri.getQueryParameter("id")]
            NetworkResponse(Gson().toJson(body).toByteArray())
        }).apply { start() }
        // The repository and the notification repository share the one queue.
        return ArticleDetailViewModel(ArticleDetailRepository(queue), ContextUtil(RuntimeEnvironment.getApplication()), NotificationRepository(queue))
    }

    /**
     * Stores the article, notes the current list and waits for a new list instance, so a reload is
     * seen even when the rows are equal.
     */
    private fun ArticleDetailViewModel.rows(article: Article, loadMore: Boolean = false): List<String> {
        articles[article.id] = article
        val before = articleContents.value
        loadArticle(article.id, loadMore)
        return await { articleContents.value?.takeIf { it !== before } }.map { it.assetType }
    }

    /**
     * A paragraph of length characters.
     */
    private fun para(length: Int = 10) = Article.Content(type = "para", html = "p".repeat(length))

    @Test
    fun adsGoByLengthOrByParagraphsAndPromptAndAuthorsAvoidThem() {
        // On a phone: the first ad once the body reaches 580 characters (an image counts 250), then one per 776 more.
        val byLength = listOf(para(300), Article.Content(assetType = "image"), para(100), para(1500), para(10))
        // The running body lengths are 300, 550, 650, 2150 and 2160, and ads come after the third,
        // fourth and fifth items.
        assertEquals(
            listOf("article_header", "para", "image", "para", "Ads", "para", "Ads", "para", "Ads", "cio_banner", "footer", "related_content"),
            viewModel().rows(Article("a", "article", contentAsList = byLength))
        )
        // An ad after every 2nd item; the prompt at the first paragraph past the middle, the authors box from three
        // quarters down but not next to an ad (here: at the end).
        Prefs.setMainConfig("""{"paragraphAdTypes": ["article"], "paragraphAdInterval": 2}""")
        Prefs.setProfileConfig(demoProfileConfig().replace("\"bottom\"", "\"\""))
        // Subscriptions are cleared; with the story tagged "breaking", the notification prompt
        // then appears among the rows.
        NotificationConfig.notificationTopics.forEach(NotificationConfig::removeSubscribedTopic)
        val article = Article("b", "article", sectionTags = listOf("breaking"), authors = listOf("A"), contentAsList = List(7) { para() })
        assertEquals(
            listOf("article_header", "para", "para", "Ads", "para", "para", "Ads", "notification_prompt", "para", "para", "Ads", "para",
                "authors", "cio_banner", "footer", "related_content"),
            viewModel().rows(article)
        )
    }

    @Test
    fun seriesTimelineAndGalleryRowsLoadMoreAndChildPages() {
        val viewModel = viewModel()
        // Mixed mode, so each member's own type picks its row kind.
        val series = Article("s", "collection", presentation = "series", isMixedMode = true)
        // The rows before the repeated series_article rows, with the members m0 to m2 as their
        // first three.
        val start = listOf("article_dynamic_header", "series_update_time", "series_article", "series_image", "series_short")
        // A series asks for 9 items: 9 of 10 shows load more, which asks for 9 more and gets the last one.
        assertEquals(start + List(6) { "series_article" } + listOf("series_load_more", "cio_banner"), viewModel.rows(series))
        // Load more on the same view model brings the tenth member; with all 10 in, the load more
        // row is gone.
        assertEquals(start + List(7) { "series_article" } + "cio_banner", viewModel.rows(series, loadMore = true))
        // Two pages asked for at once are added in order.
        val ids = List(17) { "c$it" }
        ids.forEach { articles[it] = Article(it, "image") }
        // The same 17 ids are passed twice in a row; children must still end as exactly those 17,
        // in order.
        viewModel.loadCollectionData(ids)
        viewModel.loadCollectionData(ids)
        assertEquals(ids, await { viewModel.children.value?.takeIf { it.size == 17 } }.map { it.id })
        // The Network closure reads members when each request arrives, so the shorter list applies
        // to the view models built after this.
        members = members.take(3)
        assertEquals(
            listOf("article_dynamic_header", "timeline_article", "timeline_image", "timeline_short", "cio_banner"),
            viewModel().rows(Article("t", "collection", presentation = "timeline", isMixedMode = true))
        )
        // A vertical gallery of one.
        members = members.take(1)
        // The one member is also served as an article, so the vertical gallery has something to
        // load.
        articles["m0"] = Article("m0", "article")
        val gallery = Article("v", "collection", presentation = "vertical_gallery", isMixedMode = true)
        assertEquals(1, viewModel().rows(gallery).count { it == "vertical_gallery" })
    }
}
