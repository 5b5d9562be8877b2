/*
 * Shows the sign-in form, filled in with the user name passed as EXTRA_USER_NAME, and sends the
 * entries to UserViewModel.login. It reacts to the view model's events: the progress bar follows
 * isLoading, a completed sign-in finishes the activity, and a rejected login or any other error is
 * written into the message view and then consumed.
 */
package com.callavia.android.user.ui

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.databinding.ActivityLoginBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

/**
 * Sign-in with user name and password against the news server; closes once signed in.
 */
@AndroidEntryPoint(BaseActivity::class)
class LoginActivity : Hilt_LoginActivity() {
    /**
     * Scoped to the activity, so the view model and a running login survive a configuration
     * change.
     */
    private val viewModel: UserViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.etUserName.setText(intent.getStringExtra(EXTRA_USER_NAME))
        binding.bSignIn.setOnClickListener {
            hideKeyboard()
            // Clearing the old message first leaves only this attempt's outcome on screen.
            binding.tvMessage.text = ""
            viewModel.login(binding.etUserName.text.toString(), binding.etPassword.text.toString())
        }
        viewModel.isLoading.observe(this) { binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.userLoggedIn.observe(this) { if (it) finish() }
        viewModel.authenticateFailed.observe(this) {
            if (it) {
                binding.tvMessage.setText(R.string.wrong_sign_in)
                // Reset after it is shown, so the message is not set again when the observer
                // attaches again.
                viewModel.authenticateFailedProcessed()
            }
        }
        viewModel.showError.observe(this) { error ->
            error?.let {
                binding.tvMessage.text = it
                viewModel.consumeError()
            }
        }
    }

    companion object {
        const val EXTRA_USER_NAME = "user_name"
    }
}
