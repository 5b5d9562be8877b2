package com.callavia.android.utilities.network

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Shows a web page's full-screen video over the whole activity, with the system bars hidden. */
class FullScreenWebChromeClient(private val activity: Activity) : WebChromeClient() {
    private var customView: View? = null
    private var callback: CustomViewCallback? = null

    private val insetsController: WindowInsetsControllerCompat
        get() = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        this.callback = callback
        (activity.window.decorView as ViewGroup).addView(
            view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        (activity.window.decorView as ViewGroup).removeView(view)
        insetsController.show(WindowInsetsCompat.Type.systemBars())
        customView = null
        callback?.onCustomViewHidden()
        callback = null
    }
}
