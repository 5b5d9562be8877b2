/*
 * Contract for article detail rows: binding an ArticleContents entry with its view model, and
 * reapplying text size.
 */
package com.callavia.android.articledetail.viewholders

import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents

interface ArticleContentViewHolder {
    fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel)
    fun updateTextSize()
}
