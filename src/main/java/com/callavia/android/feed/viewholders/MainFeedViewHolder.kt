/*
 * Contract for feed rows: binding one Block and reapplying text size.
 */
package com.callavia.android.feed.viewholders

import com.callavia.android.feed.model.Block

interface MainFeedViewHolder {
    fun bindViewHolder(block: Block)
    fun updateTextSize()
}
