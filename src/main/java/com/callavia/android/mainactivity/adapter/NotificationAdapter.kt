/*
 * Lists every topic in NotificationConfig.notificationTopics as a row with a subscribe switch, and
 * sends user toggles to the NotificationViewModel. Adapter positions index that list directly,
 * both for the row count and for each row's content. The switch's starting state is read from
 * NotificationConfig.isTopicSubscribed, while changes go through the view model.
 */
package com.callavia.android.mainactivity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.databinding.ItemNotificationBinding
import com.callavia.android.mainactivity.NotificationViewModel
import com.callavia.android.onboarding.OnboardingActivity
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.activity

class NotificationAdapter(
    val viewModel: NotificationViewModel
) :
    RecyclerView.Adapter<NotificationAdapter.NotificationHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        val binding =
            ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NotificationHolder(binding)
    }

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        val topic = NotificationConfig.notificationTopics[position]
        val binding = holder.binding

        binding.tvTitle.text = topic.label
        binding.tvDescription.text = topic.description
        // An empty description is hidden rather than left as a blank line.
        binding.tvDescription.visibility = if (topic.description.isNotEmpty()) View.VISIBLE else View.GONE
        binding.swSubscribe.isChecked = NotificationConfig.isTopicSubscribed(topic)

        CustomizationConfig.setSecondaryColor(binding.swSubscribe)
        binding.tvTitle.setTextColor(CustomizationConfig.sectionTextColor)
        binding.tvDescription.setTextColor(CustomizationConfig.sectionTextColor)
        binding.root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)

        // Hides the divider on the last row only. With 4 topics, position 3 gives 3 <= 3, so the
        // divider is GONE; positions 0 to 2 show it.
        binding.vDivider.visibility = if (NotificationConfig.notificationTopics.size - 1 <= position) View.GONE else View.VISIBLE

        // Setting a new listener on each bind replaces the one left on a recycled holder. A stale
        // listener is still attached when isChecked is set above, so the isPressed check stops
        // that programmatic change from subscribing or unsubscribing. Only a real user press gets
        // through.
        binding.swSubscribe.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                val onboarding = buttonView.activity() is OnboardingActivity
                // The prompt key becomes "onboarding_notification_channel_toggle" inside
                // OnboardingActivity and "profile_notification_channel_toggle" anywhere else.
                PromptUtil.triggerObdeVikPrompt(buttonView.context, "${if(onboarding) "onboarding" else "profile"}_notification_channel_toggle")
                if (isChecked) {
                    viewModel.subscribeToNotifications(topic)
                } else {
                    viewModel.unSubscribeFromNotifications(topic)
                }
            }
        }
    }

    /**
     * Must match the list indexed in onBindViewHolder, or binding will read past its end.
     */
    override fun getItemCount() = NotificationConfig.notificationTopics.size

    class NotificationHolder(val binding: ItemNotificationBinding) :
        RecyclerView.ViewHolder(binding.root)
}
