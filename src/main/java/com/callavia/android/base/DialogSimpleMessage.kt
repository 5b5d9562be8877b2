/*
 * Shows a small message dialog with an optional title, an HTML-formatted message and up to three
 * buttons, each with its own callback. Builder creates one DialogSimpleMessage up front, and its
 * setters write straight into that instance's private fields before show() adds it to a
 * FragmentManager. onCreate copies the cancellable flag onto the fragment, onCreateDialog strips
 * the window frame, and onViewCreated binds the fields into the layout. Each button click runs its
 * listener and then dismisses, and onDismiss then runs the dismiss listener, so one click fires
 * two callbacks when both are set.
 */
package com.callavia.android.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.DialogSimpleMessageBinding

class DialogSimpleMessage : DialogFragment(R.layout.dialog_simple_message) {

    /**
     * These values live only in fields, not in fragment arguments or saved state, so a fragment
     * recreated by the system comes back with all of them null and cancellable true.
     */
    private var title: String? = null
    private var message: String? = null
    private var yesMessage: String? = null
    private var noMessage: String? = null
    private var neutralMessage: String? = null
    private var yesListener: (() -> Unit)? = null
    private var noListener: (() -> Unit)? = null
    private var neutralListener: (() -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null
    /**
     * Read once in onCreate, so changing it after the fragment has been created has no effect on
     * that instance.
     */
    private var cancellable = true

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogSimpleMessageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When false, back presses and touches outside the dialog no longer dismiss it, leaving
        // only the buttons.
        isCancelable = cancellable
    }

    /** The dialog exists from here on (not yet in onCreate), before its content is set. */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply {
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window?.requestFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogSimpleMessageBinding.bind(view).apply {
            // Yes gets the selected colours and No and Neutral the unselected ones, which marks
            // Yes as the primary action.
            CustomizationConfig.setSelectedColors(bYes)
            CustomizationConfig.setUnselectedColors(bNo)
            CustomizationConfig.setUnselectedColors(bNeutral)
            // An empty or null title hides the header entirely rather than leaving a blank line.
            tvHeader.visibility = if (title.isNullOrEmpty().not()) View.VISIBLE else View.GONE
            tvHeader.text = title ?: ""
            // A null message renders as empty text; the message is parsed as HTML, so tags in it
            // are rendered, not shown literally.
            tvMessage.text = Html.fromHtml(message ?: "", Html.FROM_HTML_MODE_COMPACT)
            // A label replaces the button text only when it is non-empty, otherwise the layout's
            // text stays; Yes is never hidden, unlike No and Neutral.
            yesMessage.takeIf { !it.isNullOrEmpty() }?.apply { bYes.text = this }
            bYes.setOnClickListener {

                // The listener runs before dismiss, while the dialog is still showing.
                yesListener?.invoke()

                // Any exception from dismiss is only printed, which keeps the click from crashing
                // the app.
                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            noMessage.takeIf { !it.isNullOrEmpty() }?.apply { bNo.text = this }
            // No is shown only when it has a label, so a listener set without a label can never
            // fire.
            bNo.visibility = if (noMessage.isNullOrEmpty().not()) View.VISIBLE else View.GONE

            bNo.setOnClickListener {

                noListener?.invoke()

                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            neutralMessage.takeIf { !it.isNullOrEmpty() }?.apply { bNeutral.text = this }
            bNeutral.visibility = if (neutralMessage.isNullOrEmpty().not()) View.VISIBLE else View.GONE

            bNeutral.setOnClickListener {

                neutralListener?.invoke()

                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs on every dismissal, whether by a button, a cancel or a direct dismiss call.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dismissListener?.invoke()
        super.onDismiss(dialog)
    }

    class Builder {
        /**
         * One instance per Builder, so calling show twice on the same Builder passes the same
         * fragment again.
         */
        private val dialog = DialogSimpleMessage()

        fun setTitle(title: String?): Builder {
            dialog.apply {
                this.title = title
            }
            return this
        }

        fun setMessage(message: String?): Builder {
            dialog.apply {
                this.message = message
            }
            return this
        }

        fun setYesMessage(yesMessage: String?): Builder {
            dialog.apply {
                this.yesMessage = yesMessage
            }
            return this
        }

        fun setNoMessage(noMessage: String?): Builder {
            dialog.apply {
                this.noMessage = noMessage
            }
            return this
        }

        fun setNeutralMessage(neutralMessage: String?): Builder {
            dialog.apply {
                this.neutralMessage = neutralMessage
            }
            return this
        }

        fun setYesListener(listener: (() -> Unit)?): Builder {
            dialog.apply {
                this.yesListener = listener
            }
            return this
        }

        fun setNoListener(listener: (() -> Unit)?): Builder {
            dialog.apply {
                this.noListener = listener
            }
            return this
        }

        fun setNeutralListener(listener: (() -> Unit)?): Builder {
            dialog.apply {
                this.neutralListener = listener
            }
            return this
        }

        fun setDismissListener(listener: (() -> Unit)?): Builder {
            dialog.apply {
                this.dismissListener = listener
            }
            return this
        }

        fun setCancellable(cancellable: Boolean): Builder {
            dialog.apply {
                this.cancellable = cancellable
            }
            return this
        }

        fun show(manager: FragmentManager) {
            // A destroyed manager is skipped silently and exceptions from show are only printed,
            // so the caller gets no sign that nothing appeared.
            if (!manager.isDestroyed) {
                try {
                    dialog.show(manager, "dialog")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * Message-only shortcut: no title, no No or Neutral button, and Yes keeps the layout's
         * default label.
         */
        fun create(message: String?, manager: FragmentManager) {
            Builder().setMessage(message).show(manager)
        }
    }
}
