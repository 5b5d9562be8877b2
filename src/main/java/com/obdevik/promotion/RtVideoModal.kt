/*
 * Shows a promotion dialog with a looping video, up to three buttons, an optional close button and
 * an optional countdown, all set up from the string settings of a PathItem's actions. showDialog
 * builds the view. setUpClose and setUpButtons wire the controls, and setUpButtonsContainer sizes
 * them from popUpSize, which must already be set. Each button outcome and the countdown timeout
 * stores an overlay key for the path id with that outcome's interval and reports a PromotionResult
 * through onComplete. Each button outcome also cancels countDownTimer, so no timeout can follow.
 */
package com.obdevik.promotion

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.obdevik.promotion.databinding.VideoModalBinding
import com.obdevik.promotion.logic.PopUpSizeProvider
import com.obdevik.promotion.model.PopUpSize
import com.obdevik.promotion.utils.Utils
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RtVideoModal(context: Context) : RtModalBase(context) {
    private lateinit var binding: VideoModalBinding
    /**
     * Seconds left before the timeout. It is set from the close-seconds setting, then read and
     * decremented only by the countdown task on the timer thread.
     */
    var countDown = 0
    override fun showDialog(action: PathItem?, onComplete: (result: PromotionResult) -> (Unit)) {
        super.showDialog(action, onComplete)

        binding = VideoModalBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        this.path = action
        // Computed on every call, even with a null action, because setUpButtonsContainer below
        // reads it unconditionally.
        popUpSize = PopUpSizeProvider(context, action?.actions?.rf_settings_pop_up_size).containerSize
        if (action != null) {
            deeplink = Utils.decodeDeeplink(action.actions?.rf_settings_deeplink)

            binding.buttonGroup.visibility = View.VISIBLE
            impression()
            binding.videoView.setVideoPath(action.actions?.rf_settings_video_src)
            binding.videoView.setOnCompletionListener {
                binding.videoView.visibility = View.GONE
            }
            binding.videoView.start()
            // This listener is the one in effect: each time the video ends it starts playback
            // again, so the video loops while the dialog is open.
            binding.videoView.setOnCompletionListener { mediaPlayer ->
                mediaPlayer.start()
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the modal with its buttons stays up.
            binding.videoView.setOnErrorListener { mp, what, extra ->
                Log.e(javaClass.name, "Error encountered with video player type = $what extraCode = $extra")
                true
            }
            setUpClose(action)
            setUpButtons(action)
        }
        setUpButtonsContainer()

        show()

        val window = window!!
        val size = Utils.getPromotionWidthHeight(window)
        window.setLayout(size.width, size.height)

        val typeface = PromotionManager.typeface
        binding.accept.typeface = typeface
    }

    private fun setUpButtons(path: PathItem) {
        // One parsed background colour is shared by all three buttons; each button keeps its own
        // text colour.
        val buttonBackground = Utils.parseColor(path.actions?.rf_settings_background_color)
        binding.apply {
            accept.setBackgroundColor(buttonBackground)
            decline.setBackgroundColor(buttonBackground)
            button2.setBackgroundColor(buttonBackground)
        }

        val declineText = path.actions?.rf_retention_cancel_button_text
        // Shown when the text is non-blank and the enabled setting is exactly "true".
        binding.decline.visibility =
            if (
                !declineText?.trim().isNullOrEmpty()
                && path.actions?.rf_settings_cancel_button_enabled?.toBooleanStrictOrNull() == true
            ) View.VISIBLE else View.GONE
        val cancelColor = Utils.parseColor(path.actions?.rf_retention_cancel_button_text_color)

        val button2Text = path.actions?.rf_retention_confirm_button_2_text
        // Same rule as decline: the flag must be exactly "true", so a value like "True" or "yes"
        // makes toBooleanStrictOrNull return null and hides the button.
        binding.button2.visibility =
            if (
                !button2Text?.trim().isNullOrEmpty()
                && path.actions?.rf_settings_confirm_button_2_enabled?.toBooleanStrictOrNull() == true
            ) View.VISIBLE else View.GONE
        val button2Color = Utils.parseColor(path.actions?.rf_retention_confirm_button_2_text_color)

        val acceptText = path.actions?.rf_retention_confirm_button_text
        // The first confirm button has no enabled flag: any non-blank text shows it, and null or
        // whitespace-only text hides it.
        binding.accept.visibility = if (!acceptText?.trim().isNullOrEmpty()) View.VISIBLE else View.GONE
        val acceptColor = Utils.parseColor(path.actions?.rf_retention_confirm_button_text_color)

        // Text, colours and listeners are applied even to hidden buttons.
        binding.apply {
            accept.setOnClickListener { onAccept1() }
            accept.text = acceptText
            accept.setTextColor(acceptColor)

            button2.setOnClickListener { onAccept2() }
            button2.text = button2Text
            button2.setTextColor(button2Color)

            decline.setOnClickListener { onDecline() }
            decline.text = declineText
            decline.setTextColor(cancelColor)
        }
    }

    private fun setUpButtonsContainer() {
        // Padding and button width come from the popUpSize computed in showDialog; calling this
        // before that assignment throws for the uninitialized lateinit.
        val buttonsContainerSize = popUpSize
            .buttonsContainerSize
        val paddingH = buttonsContainerSize.paddingH
        val paddingV = buttonsContainerSize.paddingV
        val params = binding.buttonGroup.layoutParams
        binding.buttonGroup.layoutParams = params
        binding.buttonGroup.setPaddingRelative(paddingH, paddingV, paddingH, paddingV)
        val widthPx = buttonsContainerSize.buttonSize.width
        // All three buttons get the same pixel width, whether shown or hidden.
        listOf(binding.button2, binding.decline, binding.accept).forEach {
            val buttonParams = it.layoutParams
            buttonParams.width = widthPx
            it.layoutParams = buttonParams
        }
    }

    /**
     * Cancelled by every button outcome, and by back or a tap outside, so the countdown cannot also
     * report a timeout; a cancelled Timer cannot be scheduled again.
     */
    private val countDownTimer = Timer()
    private lateinit var popUpSize: PopUpSize

    private fun setUpClose(action: PathItem) {
        val closeSeconds = action.actions?.rf_settings_close_seconds
        // The countdown runs only with a non-empty close-seconds value and a hide-timer flag that
        // is not exactly "true"; a missing or malformed flag counts as false.
        val enabledTimer = !closeSeconds.isNullOrEmpty() && !(action.actions?.rf_settings_hide_timer_text?.toBooleanStrictOrNull()
            ?: false)
        // The close button shows only when its flag is exactly "true"; tapping it is handled as a
        // dismiss.
        val closeEnabled = action.actions?.rf_settings_close_button_enabled?.toBooleanStrictOrNull() ?: false
        binding.close.apply {
            visibility = if (closeEnabled) View.VISIBLE else View.GONE
            setOnClickListener { onAbort(null) }
        }
        if (enabledTimer) {
            // Non-digits are stripped before parsing, so "14sp" gives 14 and "1.5" gives 15; with
            // no digits the size falls back to 12.
            val fontSize: Int = action.actions?.rf_settings_timer_font_size
                ?.filter { it.isDigit() }
                ?.toIntOrNull()
                ?: 12
            binding.timeoutText.textSize = fontSize.toFloat()
            val fontColor = Utils.parseColor(action.actions?.rf_settings_timer_font_color)
            binding.timeoutText.setTextColor(fontColor)

            // A seconds value that is not a plain integer, such as "5s", schedules no countdown,
            // although the timer text has already been styled.
            closeSeconds?.toIntOrNull()?.let {
                countDown = it
                binding.timeoutText.visibility = View.VISIBLE
                // Back or a tap outside stops the countdown, so it cannot later report a timeout.
                setOnCancelListener { countDownTimer.cancel() }
                // The first run is immediate and later runs come once a second. With 3 seconds the
                // text shows 3, 2, 1 and the fourth run, three seconds in, times out; a value of 0
                // times out on the first run.
                countDownTimer.schedule(object : TimerTask() {
                    override fun run() {
                        if (countDown == 0) {
                            // This stops the task from repeating; the Timer itself is not
                            // cancelled here.
                            cancel()
                            path?.let { path ->
                                path.id?.let {
                                    // The timeout interval is recorded only when both the path and
                                    // its id are non-null.
                                    val overlayInterval = orDefaultTimeout(path.actions?.rf_settings_timeout_interval)
                                    LocalStorage.createNewOverlayKey(it, overlayInterval)
                                }
                            }
                            reportDismiss("timeout")
                            onComplete(PromotionResult(PromotionResultCode.timeout, null, path?.actions?.rf_metadata))
                            dismiss()
                        } else {
                            // Count down on the timer thread, which alone reads the counter, and
                            // show the remaining seconds on the main thread
                            val remaining = countDown
                            countDown -= 1
                            // remaining is captured before the decrement, so the main-thread
                            // update shows the value this run counted rather than a later one.
                            GlobalScope.launch(Dispatchers.Main) {
                                binding.timeoutText.text = remaining.toString()
                            }
                        }
                    }
                }, 0, 1000)
            }
        }
    }

    /**
     * Reports a decline, stops the countdown, stores the decline interval for the path id and
     * completes with button3, without the deeplink.
     */
    fun onDecline() {
        reportDismiss("decline")
        countDownTimer.cancel()
        path?.let { path ->
            path.id?.let {
                val overlayInterval = orDefaultTimeout(path.actions?.rf_settings_decline_interval)
                LocalStorage.createNewOverlayKey(it, overlayInterval)
            }
        }
        onComplete(PromotionResult(PromotionResultCode.button3, null, path?.actions?.rf_metadata))
        dismiss()
    }

    /**
     * Disabling every button first keeps a second tap from starting another outcome before the
     * deferred task finishes.
     */
    fun onAccept1() {
        goal("accept")
        countDownTimer.cancel()
        binding.decline.isEnabled = false
        binding.button2.isEnabled = false
        binding.accept.isEnabled = false
        // With zero delay the task runs on the Timer thread and cancels its Timer, so it runs once
        // and the thread ends.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                path?.let { path ->
                    path.id?.let {
                        val overlayInterval = orDefaultTimeout(path.actions?.rf_settings_accept_interval)
                        LocalStorage.createNewOverlayKey(it, overlayInterval)
                    }
                }
                // Here dismiss runs before onComplete, the reverse of the order in decline and
                // close, and the result carries the decoded deeplink.
                dismiss()
                onComplete(PromotionResult(PromotionResultCode.button1, deeplink, path?.actions?.rf_metadata))
            }
        }, 0, 10)
    }

    /**
     * Mirrors onAccept1 with goal "accept2" and result button2, and stores the same accept
     * interval rather than one of its own.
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
                path?.let { path ->
                    path.id?.let {
                        val overlayInterval = orDefaultTimeout(path.actions?.rf_settings_accept_interval)
                        LocalStorage.createNewOverlayKey(it, overlayInterval)
                    }
                }
                dismiss()
                onComplete(PromotionResult(PromotionResultCode.button2, deeplink, path?.actions?.rf_metadata))
            }
        }, 0, 10)
    }

    /**
     * Gives the same outcome as the first confirm button.
     */
    fun onAccept() {
        onAccept1()
    }

    /**
     * Handles the close button; the view argument is not read. It stores the dismiss interval and
     * completes with the dismiss code and no deeplink.
     */
    fun onAbort(view: View?) {
        reportDismiss("dismiss")
        countDownTimer.cancel()
        path?.let { path ->
            path.id?.let {
                val overlayInterval = orDefaultTimeout(path.actions?.rf_settings_dismiss_interval)
                LocalStorage.createNewOverlayKey(it, overlayInterval)
            }
        }
        onComplete(PromotionResult(PromotionResultCode.dismiss, null, path?.actions?.rf_metadata))
        dismiss()
    }
}
