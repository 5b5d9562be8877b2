/*
 * Lists the profile's push topics in a RecyclerView drawn on the section background color, and
 * redraws every row when the view model reports a subscription change.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentNotificationsBinding
import com.callavia.android.mainactivity.NotificationViewModel
import com.callavia.android.mainactivity.adapter.NotificationAdapter
import dagger.hilt.android.AndroidEntryPoint

/**
 * The profile's push topics, each with a switch to subscribe to it.
 */
@AndroidEntryPoint(Fragment::class)
class NotificationsFragment : Hilt_NotificationsFragment(R.layout.fragment_notifications) {

    /**
     * Scoped to this fragment, so it lives as long as the screen does.
     */
    private val viewModel: NotificationViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter is handed the view model so its rows can reach it.
        val adapter = NotificationAdapter(viewModel)
        // The binding's root is the RecyclerView itself.
        FragmentNotificationsBinding.bind(view).root.apply {
            setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        viewModel.topicsChanged.observe(viewLifecycleOwner) { adapter.notifyDataSetChanged() }
    }
}
