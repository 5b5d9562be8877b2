package com.callavia.android.user.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.FragmentUpgradeSubscriptionBinding
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.setClickableHtml
import com.google.gson.JsonParser
import com.obdevik.iap.IapManager

/**
 * The access rule's offer and a button per subscribe product of the profile; a purchase goes to billing.
 * Shown in the paywall's container, or as a dialog by launchSubscribeFlow.
 */
class UpgradeSubscriptionFragment : DialogFragment(R.layout.fragment_upgrade_subscription) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentUpgradeSubscriptionBinding.bind(view)
        val assetId = requireArguments().getString(ASSET_ID).orEmpty()
        // A rule without an offer leaves the texts empty.
        runCatching {
            val offer = JsonParser.parseString(requireArguments().getString(RULE_JSON)).asJsonObject.getJsonObject("offer_config")
            binding.tvTitle.setClickableHtml(offer.getString("title"))
            binding.tvMessage.setClickableHtml(offer.getString("message"))
        }
        ProfileConfig.subscribeProducts.forEach { product ->
            binding.llProducts.addView(Button(requireContext()).apply {
                text = product.title
                setOnClickListener {
                    AnalyticsCollector.sendFirebaseEvent("subscribe_purchase", bundleOf("asset_uuid" to assetId, "sku" to product.sku))
                    IapManager.purchaseIap(product.sku) { paid ->
                        binding.tvStatus.setText(if (paid) R.string.purchase_completed else R.string.purchase_not_completed)
                    }
                }
            })
        }
    }

    companion object {
        private const val RULE_JSON = "rule_json"
        private const val ASSET_ID = "asset_id"

        fun newInstance(ruleJson: String, assetId: String) =
            UpgradeSubscriptionFragment().apply { arguments = bundleOf(RULE_JSON to ruleJson, ASSET_ID to assetId) }
    }
}
