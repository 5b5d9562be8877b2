// Stand-in for Customer.io's inline in-app message view (io.customer.android:messaging-in-app), which is not
// served. Inline messages come only from Customer.io's server, which is not here, so no message ever arrives
// for an element and the view stays hidden.
package io.customer.messaginginapp.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class InlineInAppMessageView(context: Context) : FrameLayout(context) {
    var elementId: String? = null
        set(value) {
            field = value
            visibility = View.GONE
        }
}
