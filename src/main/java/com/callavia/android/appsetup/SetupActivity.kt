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
 * AppSetupViewModel and then opens the app (the onboarding screen right after the first setup).
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SetupActivity : Hilt_SetupActivity() {

    // Created only once the settings are stored: ConfigRepositoryImpl reads the base URL when built.
    private val viewModel: AppSetupViewModel by viewModels()
    private lateinit var binding: ActivitySetupBinding
    private var firstSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (Prefs.adminBaseUrl.isEmpty()) {
            DialogAdminSetup.newInstance(supportFragmentManager) { background, logo ->
                binding.ivBackground.setImageURI(background)
                binding.ivLogo.setImageURI(logo)
                firstSetup = true
                load()
            }
        } else {
            load()
        }
    }

    private fun load() {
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
        viewModel.loadData()
    }
}
