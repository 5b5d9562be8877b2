package com.obdevik.promotion

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.obdevik.promotion.databinding.BottomBannerBinding
import com.obdevik.promotion.utils.ScreenSize
import com.obdevik.promotion.utils.Utils
import java.util.Timer
import java.util.TimerTask

class RtBottomBanner (
    context: Context
) : RtModalBase(context) {

    private val countDownTimer = Timer()
    private var countDown = 0

    private lateinit var binding: BottomBannerBinding

    override fun showDialog(action: PathItem?, onComplete: (PromotionResult) -> Unit) {
        path = action
        if (action == null) return
        super.showDialog(action, onComplete)
        binding = BottomBannerBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        deeplink = Utils.decodeDeeplink(action.actions?.rf_settings_deeplink)
        setUpButtons(action)
        window?.attributes?.apply {
            width = (ScreenSize.getWindowWidth() * 0.9).toInt()
            height = (ScreenSize.getWindowHeight() * 0.2).toInt()
            gravity = getGravity(action.actions?.rf_widget_position)
            x = getBannerMargin(action.actions?.rf_banner_position_offset_x)
            y = getBannerMargin(action.actions?.rf_banner_position_offset_y)
            flags = flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            window?.attributes = this
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            binding.root.setOnClickListener { onAccept() }
            getImage(action)?.let {
                Glide.with(binding.imageView)
                    .load(it)
                    .placeholder(ColorDrawable(Color.TRANSPARENT))
                    .into(binding.imageView)
            }
            show()

            binding.title.apply {
                action.actions?.rf_settings_title_font_size?.let {
                    val pxSize = it.filter { it.isDigit() }.toFloatOrNull()
                    if(pxSize != null){
                        textSize = pxSize
                    }
                }
                text = action.actions?.rf_retention_title ?: ""
            }
            binding.message.apply {
                action.actions?.rf_settings_message_font_size?.let {
                    val pxSize = it.filter { it.isDigit() }.toFloatOrNull()
                    if(pxSize != null){
                        textSize = pxSize
                    }
                }
                text = action.actions?.rf_retention_message ?: ""
            }
            action.actions?.rf_settings_close_seconds?.let {
                if(it.isEmpty()) return@let
                val timeout = it.toIntOrNull() ?: return@let
                countDown = timeout
                // Back or a tap outside cancels the banner without a button: the countdown stops with it.
                setOnCancelListener { countDownTimer.cancel() }
                countDownTimer.schedule(object : TimerTask() {
                    override fun run() {
                        if (countDown == 0) {
                            cancel()
                            path?.id?.let {
                                LocalStorage.createNewOverlayKey(it, orDefaultTimeout(path?.actions?.rf_settings_timeout_interval))
                            }
                            reportDismiss("timeout")
                            onComplete.invoke(PromotionResult(PromotionResultCode.timeout, null, path?.actions?.rf_metadata))
                            dismiss()
                        } else {
                            countDown--
                        }
                    }
                }, 0, 1000)
            }
            impression()
        }
    }


    private fun setUpButtons(item: PathItem) {
        binding.decline.setOnClickListener { onDecline() }
    }

    private fun getImage(pathItem: PathItem): String? {
        return pathItem.actions?.rf_settings_bg_image
    }
    private fun getBannerWidth(width: String?): Int{
        return (dpToPx(width?.filter { it.isDigit() }?.toIntOrNull()) ?: ScreenSize.getWindowWidth() * 0.9).toInt()
    }

    private fun getBannerMargin(margin: String?): Int{
        return requireNotNull(dpToPx(margin?.filter { it.isDigit() || it == '-' }?.toIntOrNull() ?: 16))
    }

    private fun dpToPx(dp: Int?): Int? {
        if(dp == null) return null
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    private fun getBannerHeight(height: String?): Int{
        return (dpToPx(height?.filter { it.isDigit() }?.toIntOrNull()) ?: (ScreenSize.getWindowWidth() * 0.1)).toInt()
    }

    private fun getGravity(widgetPosition: String?): Int {
        return when (widgetPosition) {
            "top_center" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "top_right" -> Gravity.TOP or Gravity.END
            "top_left" -> Gravity.TOP or Gravity.START
            "bottom_center" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            "bottom_left" -> Gravity.BOTTOM or Gravity.START
            "bottom_right" -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
    }

    fun onDecline(){
        countDownTimer.cancel()
        reportDismiss("decline")
        path?.id?.let {
            LocalStorage.createNewOverlayKey(it, orDefaultTimeout(path?.actions?.rf_settings_decline_interval))
        }
        dismiss()
        onComplete.invoke(PromotionResult(PromotionResultCode.button3,
            null, path?.actions?.rf_metadata))
    }


    fun onAccept2(){
        countDownTimer.cancel()
        dismiss()
        onComplete.invoke(PromotionResult(PromotionResultCode.button2, deeplink, path?.actions?.rf_metadata))
    }

    fun onAccept(){
        countDownTimer.cancel()
        goal("accept")
        binding.decline.visibility= View.GONE
        // A second tap on the banner does nothing, so accept is counted and reported once.
        binding.root.isEnabled = false
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                timer.cancel()
                path?.id?.let {
                    LocalStorage.createNewOverlayKey(it, orDefaultTimeout(path?.actions?.rf_settings_accept_interval))
                }
                dismiss()
                onComplete.invoke(PromotionResult(PromotionResultCode.button1, deeplink, path?.actions?.rf_metadata))
            }
        }, 0, 10)
    }

    fun onAbort(view: View){
        countDownTimer.cancel()
        reportDismiss("dismiss")
        path?.id?.let {
            LocalStorage.createNewOverlayKey(it, orDefaultTimeout(path?.actions?.rf_settings_dismiss_interval))
        }
        onComplete.invoke(PromotionResult(PromotionResultCode.dismiss, null, path?.actions?.rf_metadata))
        dismiss()
    }


}
