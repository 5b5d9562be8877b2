/*
 * Shows a promotion pop-up dialog built from a PathItem's action settings: a background image, up
 * to three buttons, an optional close button and an optional countdown. showDialog must run first,
 * because it inflates the binding and sets path and deeplink, which every handler reads. Decline,
 * close and timeout call reportDismiss, while the two accept handlers call goal. Each of these
 * five exits cancels the countdown, stores an overlay key under the path id with its own interval,
 * and passes one PromotionResult carrying rf_metadata to onComplete. countDown is changed on the
 * Timer's thread and shown on the main thread.
 */
package com.obdevik.promotion

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import com.bumptech.glide.Glide
import com.obdevik.promotion.databinding.ModalBinding
import com.obdevik.promotion.logic.BgImageProvider
import com.obdevik.promotion.logic.PopUpSizeProvider
import com.obdevik.promotion.model.PopUpSize
import com.obdevik.promotion.utils.Utils
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RtModal(context: Context) : RtModalBase(context) {

    /**
     * Drives the one-second countdown. Every exit handler cancels it, and so does the cancel
     * listener set in setUpClose.
     */
    var countDownTimer = Timer()
    private lateinit var binding: ModalBinding
    private lateinit var popUpSize: PopUpSize

    /**
     * Seconds left before the timeout. setUpClose sets it, and then only the timer task changes
     * it.
     */
    var countDown = 0
    var countDownPrompt = "0 seconds remaining"
    var closeVisibility = 0

    override fun showDialog(action: PathItem?, onComplete: (PromotionResult) -> Unit) {
        super.showDialog(action, onComplete)
        // Must be inflated before any setUp method runs, since they all read the lateinit binding.
        binding = ModalBinding
            .inflate(LayoutInflater.from(context))

        setContentView(binding.root)

        path = action

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Computed even when action is null, because setUpButtonsContainer and setLayout below
        // read it either way.
        popUpSize = PopUpSizeProvider(context, action?.actions?.rf_settings_pop_up_size).containerSize
        // With a null action, no buttons, close button or impression are set up, but the dialog is
        // still shown at the provider's size.
        action?.let {
            this.deeplink =
                Utils.decodeDeeplink(action.actions?.rf_settings_deeplink)

            val bgImage = BgImageProvider(action.actions).bgImage

            // Glide is skipped when there is no image. The transparent placeholder keeps the area
            // blank while loading.
            bgImage?.let {
                Glide.with(binding.imageView2)
                    .load(bgImage)
                    .placeholder(ColorDrawable(Color.TRANSPARENT))
                    .into(binding.imageView2)
            }
            setUpClose(action)
            setUpButtons(action)
            impression()
        }

        setUpButtonsContainer()

        this.show()

        // The size is applied after show(), using the width and height from PopUpSizeProvider.
        window?.setLayout(popUpSize.size.width, popUpSize.size.height)

        // set font
        val typeface = PromotionManager.typeface

        // Only the accept button gets the typeface.
        binding.accept.typeface = typeface
    }

    private fun setUpButtons(action: PathItem) {

        // Shared background color for all buttons
        val backgroundColorStr = action.actions?.rf_settings_background_color
        // One parsed color is shared as the background of all three buttons.
        val backgroundColor = Utils.parseColor(backgroundColorStr)
        binding.accept.setBackgroundColor(backgroundColor)
        binding.decline.setBackgroundColor(backgroundColor)
        binding.button2.setBackgroundColor(backgroundColor)

        val cancelButton1 = action.actions?.rf_retention_cancel_button_text?.trim()
        // toBooleanStrictOrNull accepts only the exact text "true", so "True" or "yes" hides the
        // button. Text of "  " trims to empty and also hides it, whatever the flag says.
        binding.decline.visibility =
            if (!cancelButton1.isNullOrEmpty() &&
                (action.actions?.rf_settings_cancel_button_enabled?.toBooleanStrictOrNull() == true)) View.VISIBLE else View.GONE
        val cancelButtonColor = Utils.parseColor(action.actions?.rf_retention_cancel_button_text_color)

        val button2Text = action.actions?.rf_retention_confirm_button_2_text?.trim()
        binding.button2.visibility =
            if (!button2Text.isNullOrEmpty() &&
                (action.actions?.rf_settings_confirm_button_2_enabled?.toBooleanStrictOrNull() == true)) View.VISIBLE else View.GONE
        val button2Color = Utils.parseColor(action.actions?.rf_retention_confirm_button_2_text_color)

        val acceptText = action.actions?.rf_retention_confirm_button_text?.trim()
        // Unlike the other two buttons, accept has no enabled flag: any non-blank text shows it.
        binding.accept.visibility = if (!acceptText.isNullOrEmpty()) View.VISIBLE else View.GONE
        val acceptColor = Utils.parseColor(action.actions?.rf_retention_confirm_button_text_color)

        binding.accept.setOnClickListener { onAccept1()  }
        // The untrimmed text is displayed; trimming is used only for the visibility test.
        binding.accept.text = action.actions?.rf_retention_confirm_button_text
        binding.accept.setTextColor(acceptColor)

        binding.button2.setOnClickListener { onAccept2()  }
        binding.button2.text = action.actions?.rf_retention_confirm_button_2_text
        binding.button2.setTextColor(button2Color)

        binding.decline.setOnClickListener { onDecline()  }
        binding.decline.text = action.actions?.rf_retention_cancel_button_text
        binding.decline.setTextColor(cancelButtonColor)
    }

    private fun setUpButtonsContainer() {
        val buttonsContainerSize = popUpSize.buttonsContainerSize
        val paddingH = buttonsContainerSize.paddingH
        val paddingV = buttonsContainerSize.paddingV
        var layoutParams = binding.buttonGroup.layoutParams

        binding.buttonGroup.layoutParams = layoutParams
        // Relative padding, so the horizontal value goes to start and end and follows RTL layouts.
        binding.buttonGroup.setPaddingRelative(paddingH,paddingV,paddingH,paddingV)

        val buttonW = buttonsContainerSize.buttonSize.width
        // All three buttons get the same width, including any set to GONE.
        listOf(binding.button2, binding.decline, binding.accept).forEach {
            layoutParams = it.layoutParams
            layoutParams.width = buttonW
            it.layoutParams = layoutParams
        }
    }

    private fun setUpClose(action: PathItem) {
        val closeSeconds = action.actions?.rf_settings_close_seconds
        val hideTimer =
            action.actions?.rf_settings_hide_timer_text?.toBooleanStrictOrNull() ?: false
        // The timer is shown only when close seconds are given and the hide flag is not exactly
        // "true".
        val showTimer = !closeSeconds.isNullOrEmpty() && !hideTimer

        val closeEnabled = action.actions?.rf_settings_close_button_enabled?.toBooleanStrictOrNull() ?: false
        // The close button is independent of the timer, so a countdown can run with no close
        // button.
        binding.close.visibility = if (closeEnabled) View.VISIBLE else View.GONE
        binding.close.setOnClickListener {
            onAbort(null)
        }

        if (showTimer) {
            // Non-digits are stripped: "16sp" gives 16, "1.5" gives 15, and no digits gives 12.
            // The value is set in sp.
            val textSize =
                action.actions?.rf_settings_timer_font_size?.filter { it.isDigit() }?.toIntOrNull() ?: 12
            binding.timeoutText.textSize = textSize.toFloat()
            val textColor =
                Utils.parseColor(action.actions?.rf_settings_timer_font_color)
            binding.timeoutText.setTextColor(textColor)
            // A non-numeric value such as "abc" gives null, so no countdown starts even though
            // showTimer is true.
            val seconds = closeSeconds?.toIntOrNull()
            if (seconds != null) {
                countDown = seconds
                binding.timeoutText.visibility = View.VISIBLE
                // Back or a tap outside cancels the dialog without a button: the countdown stops with it.
                setOnCancelListener { countDownTimer.cancel() }
                // No delay and a 1000 ms period. With "3", the text shows 3, 2 and 1 at 0, 1 and 2
                // seconds, and the tick at 3 seconds finds countDown at 0 and times out.
                countDownTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer's thread. The timeout stores the key with the
                        // timeout interval, reports "timeout" and completes before dismissing.
                        if (countDown == 0) {
                            this.cancel()
                            path?.let {
                                it.id?.let {
                                    LocalStorage.createNewOverlayKey(
                                        it,
                                        orDefaultTimeout(path?.actions?.rf_settings_timeout_interval)
                                    )
                                }
                            }
                            reportDismiss("timeout")
                            onComplete(PromotionResult(PromotionResultCode.timeout, null, path?.actions?.rf_metadata))
                            dismiss()
                            return
                        }
                        // The value is captured before the decrement, because the main-thread
                        // block runs later, after countDown has already changed.
                        val remaining = countDown
                        countDown -= 1
                        // run() is on the Timer's thread, so the view update is posted to the main
                        // thread.
                        GlobalScope.launch(Dispatchers.Main) {
                            binding.timeoutText.text = remaining.toString()
                        }
                    }
                }, 0, 1000)
            }
        }
    }

    fun onDecline() {
        // Stops the countdown first so a tick cannot also time out. Completes with button3 and no
        // deeplink, after dismissing.
        countDownTimer.cancel()
        reportDismiss("decline")
        path?.let {
            it.id?.let {
                LocalStorage.createNewOverlayKey(
                    it,
                    orDefaultTimeout(path?.actions?.rf_settings_decline_interval)
                )
            }
        }
        this.dismiss()
        onComplete(PromotionResult(PromotionResultCode.button3, null, path?.actions?.rf_metadata))
    }

    fun onAccept1() {
        goal("accept")
        countDownTimer.cancel()
        // All three buttons are disabled so a second tap cannot schedule another completion before
        // the delayed task runs.
        binding.decline.isEnabled = false
        binding.button2.isEnabled = false
        binding.accept.isEnabled = false

        // This task cancels its Timer on its first run, so it acts once despite the 10 ms period
        // and the timer's thread ends. It runs on the timer's thread, not the main thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                path?.let {
                    it.id?.let {
                        LocalStorage.createNewOverlayKey(
                            it,
                            orDefaultTimeout(path?.actions?.rf_settings_accept_interval)
                        )
                    }
                }
                this@RtModal.dismiss()
                // The result carries the deeplink decoded in showDialog.
                onComplete(PromotionResult(PromotionResultCode.button1, deeplink, path?.actions?.rf_metadata))
            }
        }, 0, 10)
    }

    /**
     * Works like onAccept1, but records goal "accept2" and completes with button2. It uses the
     * same accept interval.
     */
    fun onAccept2() {
        goal("accept2")
        countDownTimer.cancel()
        binding.decline.isEnabled = false
        binding.button2.isEnabled = false
        binding.accept.isEnabled = false

        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                path?.let {
                    it.id?.let {
                        LocalStorage.createNewOverlayKey(
                            it,
                            orDefaultTimeout(path?.actions?.rf_settings_accept_interval)
                        )
                    }
                }
                this@RtModal.dismiss()
                onComplete(PromotionResult(PromotionResultCode.button2, deeplink, path?.actions?.rf_metadata))
            }
        }, 0, 10)
    }

    /**
     * Same as onAccept1.
     */
    fun onAccept() {
        onAccept1()
    }

    /**
     * Called by the close button. Stores the key with the dismiss interval and completes with the
     * dismiss code and no deeplink, before dismissing.
     */
    fun onAbort(view: View?) {
        countDownTimer.cancel()
        reportDismiss("dismiss")
        path?.let {
            it.id?.let {
                LocalStorage.createNewOverlayKey(
                    it,
                    orDefaultTimeout(path?.actions?.rf_settings_dismiss_interval)
                )
            }
        }
        onComplete(PromotionResult(PromotionResultCode.dismiss, null, path?.actions?.rf_metadata))
        this.dismiss()
    }

}
