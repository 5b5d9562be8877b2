/*
 * Outcome codes reported to showPrompt callbacks through PromotionResult.
 */
package com.obdevik.promotion

public enum class PromotionResultCode {
    timeout,
    declined,
    abort,
    accepted,
    notApplicable,
    notSupported,
    disabled,
    holdout,
    button1,
    button2,
    button3,
    dismiss,
}
