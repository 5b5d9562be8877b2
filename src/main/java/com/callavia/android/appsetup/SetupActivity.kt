package com.callavia.android.appsetup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivitySetupBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Launcher: asks for the news server settings when none are stored, loads the configs through
 * AppSetupViewModel and then opens the app (the onboarding screen right after the first setup). When
 * loading fails the settings can be retried as they are or corrected.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SetupActivity : Hilt_SetupActivity() {

    private val viewModel: AppSetupViewModel by viewModels()
    private lateinit var binding: ActivitySetupBinding
    private var firstSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        observe()
        if (Prefs.adminBaseUrl.isEmpty()) {
            askSettings { firstSetup = true }
        } else if (supportFragmentManager.findFragmentByTag("admin") != null) {
            // The settings dialog was open when the screen was recreated: it loads once it is saved.
            askSettings()
        } else {
            viewModel.loadData()
        }
    }

    /** The settings dialog, filled with what is stored; loads again with what is saved there. */
    private fun askSettings(saved: () -> Unit = {}) {
        DialogAdminSetup.newInstance(supportFragmentManager) { background, logo ->
            binding.ivBackground.setImageURI(background)
            binding.ivLogo.setImageURI(logo)
            saved()
            viewModel.loadData()
        }
    }

    private fun observe() {
        viewModel.dataLoaded.observe(this) { loaded ->
            if (loaded) {
                startActivity(Intent(this, if (firstSetup) OnboardingActivity::class.java else MainActivity::class.java))
                finish()
            }
        }
        viewModel.showErrorDialog.observe(this) { show ->
            if (show) {
                DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.setup_error))
                    .setYesMessage(getString(R.string.retry))
                    .setYesListener { viewModel.loadData() }
                    .setNoMessage(getString(R.string.admin_setup))
                    .setNoListener { askSettings() }
                    .setCancellable(false)
                    .show(supportFragmentManager)
            }
        }
        viewModel.showUpdateDialog.observe(this) { show ->
            if (show) {
                viewModel.updateDialogShown()
                // The app cannot go on with this version, so the only way out is the store.
                DialogSimpleMessage.Builder()
                    .setMessage(ProfileConfig.getUpgradeRequiredPrompt())
                    .setYesMessage(getString(R.string.update))
                    .setYesListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        finish()
                    }
                    .setCancellable(false)
                    .show(supportFragmentManager)
            }
        }
    }
}
