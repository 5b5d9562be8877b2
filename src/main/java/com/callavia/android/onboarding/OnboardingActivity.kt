/*
 * Inflates the onboarding layout, gives its continue button the profile's selected colors, and
 * starts MainActivity when the button is tapped.
 */
package com.callavia.android.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ActivityOnboardingBinding
import com.callavia.android.mainactivity.MainActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Shown after the first setup: the push topics to choose from, and a button on to MainActivity.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class OnboardingActivity : Hilt_OnboardingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CustomizationConfig.setSelectedColors(binding.bContinue)
        binding.bContinue.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes onboarding from the task, so Back from MainActivity does not
            // return here.
            finish()
        }
    }
}
