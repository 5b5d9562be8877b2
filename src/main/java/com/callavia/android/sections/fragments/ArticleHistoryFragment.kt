/*
 * Shows the stored article history in a vertical list and lets the user wipe it after a yes/no
 * confirmation dialog. updateData reads the history from DbUtil and builds a fresh adapter. It
 * runs once when the view is created and again after a confirmed clear, so the list, the empty
 * label and the clear button follow the database contents.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentArticleHistoryBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.sections.adapter.ArticleHistoryAdapter
import com.callavia.android.utilities.AnalyticsCollector

class ArticleHistoryFragment : Fragment(R.layout.fragment_article_history) {

    lateinit var binding: FragmentArticleHistoryBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentArticleHistoryBinding.bind(view)

        binding.rvHistory.layoutManager = LinearLayoutManager(requireContext())
        binding.clMain.setBackgroundColor(CustomizationConfig.feedBackgroundColor)

        binding.tvClear.setOnClickListener {
            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.confirm_clear_history))
                .setYesMessage(getString(R.string.yes))
                .setNoMessage(getString(R.string.no))
                .setYesListener {
                    DbUtil.clearArticleHistory()
                    // Reloading from the database after clearing, rather than just emptying the
                    // list, also flips the empty label on and the clear button off.
                    updateData()
                }
                .show(childFragmentManager)
        }

        updateData()

        AnalyticsCollector.sendScreenEvent("History")
    }

    private fun updateData() {
        val history = DbUtil.getArticleHistory()

        // With zero entries only the empty label shows. With one or more, only the clear button
        // shows.
        binding.tvEmptyList.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        binding.tvClear.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        // A new adapter is created on every call instead of updating the old one.
        binding.rvHistory.adapter = ArticleHistoryAdapter(history)
    }
}
