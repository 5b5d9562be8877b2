/*
 * Base activity for the app's screens that sets up edge-to-edge layout and the status bar icon
 * tone on creation. It stays registered on the EventBus from onCreate until onDestroy, and its
 * local "remote_message" receiver is registered only between onResume and onPause. A received
 * message raises a dialog whose Open button passes the intent extras to openAssetFromNotification
 * and whose Dismiss button logs an analytics event. checkNotificationPermission stores a listener
 * that the permission launcher's callback invokes later, or invokes it at once when no request is
 * needed. User interactions are also forwarded to Chartbeat when that option is enabled.
 */
package com.callavia.android.base

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.chartbeat.androidsdk.Tracker
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.getUTCTimestamp
import com.callavia.android.utilities.openAsset

import dagger.hilt.android.AndroidEntryPoint

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(AppCompatActivity::class)
open class BaseActivity : Hilt_BaseActivity() {
    /**
     * Holds the callback from the latest checkNotificationPermission call; each call replaces it,
     * and it stays set after being invoked.
     */
    private var notificationPermissionListener: ((granted: Boolean) -> Unit)? = null

    /**
     * Created as a property initializer so registration happens before the activity is started, as
     * the Activity Result API requires; the launch itself happens in checkNotificationPermission.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->

            if (isGranted) {
                AnalyticsCollector.sendFirebaseEvent(
                    "notification_user_opt_in",
                    Bundle()
                )
                // Both outcomes log a Firebase event and trigger a prompt keyed by the outcome,
                // then report the result to the listener.
                PromptUtil.triggerObdeVikPrompt(
                    this,
                    "permission_notification_allow"
                )
            } else {
                AnalyticsCollector.sendFirebaseEvent(
                    "notification_user_opt_out",
                    Bundle()
                )
                PromptUtil.triggerObdeVikPrompt(
                    this,
                    "permission_notification_decline"
                )
            }
            // Only the launcher path reaches the listener here; the other paths in
            // checkNotificationPermission invoke it directly.
            notificationPermissionListener?.invoke(isGranted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A true value makes the status bar icons dark, for use on light status bar backgrounds.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            CustomizationConfig.showDarkStatusBar()
        // Balanced by unregister in onDestroy; EventBus accepts this registration because
        // onMessageEvent is a @Subscribe method.
        EventBus.getDefault().register(this)
    }

    fun openAssetFromNotification(extras: Bundle?) {
        extras?.let {
            // Missing keys fall back to empty strings, so openAsset always receives non-null
            // values; a null bundle opens nothing.
            val assetId = it.getString("asset_id", "")
            val assetType = it.getString("asset_type", "")
            val link = it.getString("url", "")
            openAsset(
                this,
                assetId,
                assetType,
                "push_notification",
                link
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Because registration lasts only while resumed, a broadcast reaches only the BaseActivity
        // currently in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            remoteMessageReceiver,
            IntentFilter("remote_message")
        )
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteMessageReceiver)
    }

    fun verifyUser() {
        if (UserProfile.isLoggedIn()) {
            // ViewModelProvider(this) returns the same UserViewModel instance for this activity on
            // repeated calls.
            val viewModel: UserViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
            viewModel.verifyUser()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Pair<String, String>) {
        // Every BaseActivity except MainActivity finishes on a "link_data" event; events with any
        // other key are ignored.
        if (event.first == "link_data") {
            if (this !is MainActivity) {
                finish()
            }
        }
    }

    /**
     * Although declared after onResume, this property is initialized when the activity is
     * constructed, so it exists before registration.
     */
    private val remoteMessageReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                DialogSimpleMessage.Builder()
                    .setMessage(intent.getStringExtra("title").orEmpty())
                    .setYesMessage(getString(R.string.open))
                    .setYesListener {
                        openAssetFromNotification(
                            intent.extras
                        )
                    }
                    .setNoMessage(getString(R.string.dismiss))
                    .setNoListener {
                        // A missing asset_bundle is replaced by an empty one, so the dismiss event
                        // still carries the device_time timestamp.
                        val extras = intent.getBundleExtra("asset_bundle") ?: Bundle()
                        extras.putString("device_time", getUTCTimestamp())
                        AnalyticsCollector.sendFirebaseEvent(
                            "app_notification_foreground_dismiss",
                            extras
                        )
                    }
                    .show(supportFragmentManager)
            }
        }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Exceptions from the config check or the tracker are printed and swallowed, so a tracking
        // failure does not interrupt touch handling.
        try {
            if (CustomizationConfig.enableChartBeatAnalytics()) {
                Tracker.userInteracted()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun checkNotificationPermission(listener: (Boolean) -> Unit) {
        notificationPermissionListener = listener
        // Below Android 13 (TIRAMISU) there is no runtime notification permission, so the listener
        // receives true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When Prefs reports an earlier denial, the system request is skipped: the
                // listener gets false immediately and the user is offered the app's notification
                // settings screen.
                if (Prefs.isNotificationPermissionDenied()) {
                    notificationPermissionListener?.invoke(false)
                    val activity = this
                    DialogSimpleMessage
                        .Builder()
                        .setTitle(getString(R.string.notification_permission_was_denied))
                        .setMessage(getString(R.string.notification_settings_enable_message))
                        .setYesMessage(getString(R.string.ok))
                        .setYesListener {
                            val settings =
                                Intent().apply {
                                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                }
                            startActivity(settings)
                        }.setNoMessage(getString(R.string.cancel))
                        .show(supportFragmentManager)
                } else {
                    // The shown flag is saved before launching; the grant or denial arrives later
                    // in the permissionLauncher callback.
                    Prefs.setNotificationPermissionShown()
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else {
                notificationPermissionListener?.invoke(true)
            }
        } else {
            notificationPermissionListener?.invoke(true)
        }
    }

    override fun onDestroy() {
        // Unregistering keeps EventBus from holding a reference to this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
