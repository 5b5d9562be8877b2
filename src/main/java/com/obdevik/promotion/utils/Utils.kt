/*
 * Screen-dependent sizing, device classification, and parsing of "key=value&..." strings and hex
 * colors, all in a stateless singleton. The sizing method reads the window's own context
 * resources, while the device checks read system-wide Resources. getDeviceType tests TV before
 * tablet, so a large TV screen still reports tv. parseColor reorders trailing-alpha hex before
 * handing it to the platform parser.
 */
package com.obdevik.promotion.utils

import android.app.UiModeManager
import android.content.Context.UI_MODE_SERVICE
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.util.Size
import android.view.Window
import kotlin.math.pow
import kotlin.math.sqrt

object Utils {

    enum class Device {
        phone, tablet, tv
    }

    fun getPromotionWidthHeight(window: Window): Size {
        val width = window.context.resources.displayMetrics.widthPixels
        var height = window.context.resources.displayMetrics.heightPixels
        // Clamps height to the shorter side: 1080x2340 portrait gives 1080, so a non-TV square of
        // 810x810.
        if (width <= height) {
            height = width
        }
        return with(window.context.getSystemService(UI_MODE_SERVICE) as UiModeManager) {
            val portraitWidth: Double
            val portraitHeight: Double
            // TV case: 1920 wide gives 1267.2 by 950.4, truncated to 1267x950.
            if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION){
                portraitWidth = width * 0.66
                portraitHeight = portraitWidth * 0.75
            } else {
                portraitHeight = height * 0.75
                portraitWidth = portraitHeight
            }
            Size(
                portraitWidth.toInt(),
                portraitHeight.toInt()
            )
        }
    }

    fun decodeDeeplink(deeplinkString: String?): Map<String, String> {
        val deeplinkMap = mutableMapOf<String, String>()
        // A null string gives an empty map; pieces without exactly one "=" are skipped, and a
        // repeated key keeps its last value.
        deeplinkString?.split("&")?.forEach {
            val arr = it.split("=")
            if (arr.size == 2) {
                deeplinkMap[arr[0]] = arr[1]
            }
        }
        return deeplinkMap
    }

    // Compares the whole type field: watch, appliance and VR headset types share the television bit
    fun isTV() =
        Resources.getSystem().configuration.uiMode.and(Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION


    fun isPortrait() =
        Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    fun isTablet(): Boolean {
        val dm = Resources.getSystem().displayMetrics
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels
        val xdpi = dm.xdpi
        val ydpi = dm.ydpi
        // Physical diagonal from per-axis dpi: 1200x1920 at 240 dpi is 5 by 8 inches, about 9.43,
        // so tablet.
        val widthInches = screenWidth.toDouble() / xdpi.toDouble()
        val heightInches = screenHeight.toDouble() / ydpi.toDouble()
        val widthSquared = widthInches.pow(2.0)
        val heightSquared = heightInches.pow(2.0)
        val screenInches = sqrt(widthSquared + heightSquared)
        return screenInches >= 7.0
    }

    fun getDeviceType(): Device {
        return when {
            isTV() -> Device.tv
            isTablet() -> Device.tablet
            else -> Device.phone
        }
    }

    fun parseColor(color: String?, defaultColor: Int = 0): Int {
        // Invalid color strings make Color.parseColor throw IllegalArgumentException, which falls
        // back to defaultColor.
        return try {
            if (color.isNullOrEmpty()) {
                defaultColor
            } else {
                Color.parseColor(rearrangeColor(color))
            }
        } catch (e: Exception) {
            defaultColor
        }
    }

    // Moves the trailing alpha of "#RRGGBBAA" to the front, as "#AARRGGBB"
    private fun rearrangeColor(color: String): String {
        return when {
            color.startsWith("#") && color.length == 9 -> {
                "#" + color.substring(7) + color.substring(1, 7)
            }
            else -> {
                return color
            }
        }
    }

    fun dpToPx(dp: Int?): Int? {
        // Null stays null; the result truncates, so 10dp at density 2.625 gives 26.
        return dp?.times(Resources.getSystem().displayMetrics.density)?.toInt()
    }
}
