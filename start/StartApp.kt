// The start: runs the app under Robolectric (its host here) against the stand-in servers on 127.0.0.1, as a
// user would: the launcher activity, the admin settings entered in its dialog, then the screens that follow.
// It writes each screen's view tree (target/start/*.txt) and a picture of it (target/start/*.png), and stops.
// Run it with `bash build/start.sh`; it is not one of the tests.
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.callavia.android.R
import com.callavia.android.appsetup.DialogAdminSetup
import com.callavia.android.appsetup.SetupActivity
import com.obdevik.promotion.BASE_URL_KEY
import com.obdevik.promotion.SHARED_PREFERENCE
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.NewsServer
import stubserver.PromotionServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The folder is created when the test class is built, so later writes do not fail on a missing
     * directory.
     */
    private val out = File("target/start").apply { mkdirs() }

    /**
     * Idles the main looper so posted work runs, then polls the supplier and returns its first
     * non-null value. It throws "timed out" after 10 s. The 20 ms sleep between polls lets other
     * threads, such as the local servers answering, make progress.
     */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun tree(view: View, depth: Int, into: StringBuilder) {
        // getResourceEntryName throws for ids that have no resource entry, so such ids are left
        // out instead of ending the dump.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        into.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        id?.let { into.append(" #").append(it) }
        if (view is TextView && view.text.isNotEmpty()) into.append(" \"").append(view.text).append('"')
        // Only views that are not VISIBLE get a marker, which keeps ordinary lines short.
        if (view.visibility != View.VISIBLE) into.append(if (view.visibility == View.GONE) " (gone)" else " (invisible)")
        into.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) tree(view.getChildAt(i), depth + 1, into)
    }

    private fun write(name: String, root: View) {
        File(out, "$name.txt").writeText(StringBuilder().also { tree(root, 0, it) }.toString())
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects that, so
        // only the text dump is written in that case.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("start: wrote target/start/$name.txt")
    }

    private fun show(activity: Activity, name: String) {
        // Waits for layout, because a decor view with zero width would be written without a
        // picture.
        await { activity.window.decorView.takeIf { it.width > 0 } }
        write(name, activity.window.decorView)
    }

    @Test
    fun start() {
        val news = NewsServer.start()
        val promotion = PromotionServer.start()
        try {
            // The base URL key is pointed at the local promotion server before the first activity
            // is built.
            RuntimeEnvironment.getApplication().getSharedPreferences(SHARED_PREFERENCE, 0).edit()
                .putString(BASE_URL_KEY, promotion.baseUrl).commit()
            val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
            // The admin dialog is found by its fragment tag "admin", which can appear after setup
            // returns, so the lookup is polled.
            val dialog = await { setup.supportFragmentManager.findFragmentByTag("admin") as? DialogAdminSetup }
            val view = dialog.requireView()
            write("1-admin-dialog", view.rootView)
            // The URL and credentials are those NewsServer checks, as HTTP basic auth of key and
            // secret, on its API paths.
            view.findViewById<EditText>(R.id.etUrl).setText(news.baseUrl)
            view.findViewById<EditText>(R.id.etProfile).setText(NewsServer.PROFILE_ID)
            view.findViewById<EditText>(R.id.etServiceKey).setText(NewsServer.SERVICE_KEY)
            view.findViewById<EditText>(R.id.etSecret).setText(NewsServer.SERVICE_SECRET)
            view.findViewById<View>(R.id.bOk).performClick()
            // Robolectric records the started intent instead of launching it, so each next screen
            // is read from the shadow and built by hand in the loop.
            var intent = await { shadowOf(setup).nextStartedActivity }
            // Numbering goes on after "1-admin-dialog", so the files sort in the order the screens
            // were shown.
            var step = 2
            while (true) {
                val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                val next = Robolectric.buildActivity(activityClass, intent).setup().get()
                show(next, "$step-${activityClass.simpleName}")
                // The walk ends at the first screen with no bContinue button. Otherwise that
                // button is clicked and the intent it starts is awaited.
                val continueButton = next.findViewById<View?>(R.id.bContinue) ?: break
                continueButton.performClick()
                intent = await { shadowOf(next).nextStartedActivity }
                step++
            }
        } finally {
            news.stop()
            promotion.stop()
        }
    }
}
