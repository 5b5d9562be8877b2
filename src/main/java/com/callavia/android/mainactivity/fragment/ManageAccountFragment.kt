/*
 * Lets the user change their screen name or password and restore purchases, passing each form to
 * UserViewModel and reacting to its LiveData flags. onViewCreated binds the layout, wires the
 * buttons, applies CustomizationConfig colors and registers observers tied to the view lifecycle.
 * Each one-shot flag acts only when true or non-null and is then reset through a matching view
 * model call, so a value that is delivered again does not repeat a dialog or a login launch.
 * setChangePassword switches between the two panels.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentManageAccountBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class ManageAccountFragment : Hilt_ManageAccountFragment(R.layout.fragment_manage_account) {
    /**
     * viewModels() scopes this view model to the fragment, so it survives configuration changes
     * while the fragment stays.
     */
    private val viewModel: UserViewModel by viewModels()
    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentManageAccountBinding
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentManageAccountBinding.bind(view)
        // Read once here from UserProfile and refreshed again only after a successful name change.
        binding.tvScreenName.text = UserProfile.screenName
        binding.bChangeName.setOnClickListener {
            // Both fields are passed as typed, with no check here that they match.
            viewModel.changeScreenName(
                binding.etName.text.toString(),
                binding.etRepeatName.text.toString()
            )
        }
        binding.bChangePassword.setOnClickListener {
            viewModel.changePassword(
                binding.etCurrentPassword.text.toString(),
                binding.etNewPassword.text.toString(),
                binding.etRepeatPassword.text.toString()
            )
        }
        binding.apply {
            clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
            tvScreenName.setTextColor(CustomizationConfig.sectionHeaderColor)
            listOf(
                labelScreenName,
                labelConfirmScreenName,
                labelPassword,
                labelNewPassword,
                labelRepeatPassword
            ).forEach { view ->
                view.setTextColor(CustomizationConfig.sectionTextColor)
            }
            CustomizationConfig.setSelectedColors(bChangeName)
            CustomizationConfig.setSelectedColors(bChangePassword)
        }
        // The screen starts on the screen name panel; the two tab labels below switch it.
        setChangePassword(false)
        binding.tvChangePassword.setOnClickListener {
            setChangePassword(true)
        }
        binding.tvChangeScreenName.setOnClickListener {
            setChangePassword(false)
        }
        binding.tvRestorePurchases.setOnClickListener {
            DialogSimpleMessage.Builder()
                .setTitle(getString(R.string.restore_purchases))
                .setMessage(getString(R.string.restore_purchases_message))
                .setYesMessage(getString(R.string.yes))
                .setNoMessage(getString(R.string.cancel))
                .setYesListener {
                    // Runs only when the user confirms; no listener is set for cancel, so
                    // cancelling does nothing.
                    viewModel.loadPurchases(true)
                }.show(childFragmentManager)
        }
        viewModel.promptToLogin.observe(viewLifecycleOwner) {
            if (it) {
                // The tag here is "profile", while the authentication failure path uses
                // "subscription".
                launchLoginFlow(requireContext(), "profile")
                viewModel.consumeLoginPrompt()
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            // The soft keyboard is hidden each time loading starts, but is not reopened when
            // loading ends.
            if (isLoading) requireActivity().hideKeyboard()
        }
        viewModel.showError.observe(viewLifecycleOwner) { error ->
            error?.let {
                // The null check skips a cleared error, so consumeError's reset shows no dialog.
                showMessage(it)
                viewModel.consumeError()
            }
        }
        viewModel.changeScreenName.observe(viewLifecycleOwner) { success ->
            if (success) {
                // If the fragment is detached, activity is null and the UI update is skipped, yet
                // screenNameChanged still resets the flag. runOnUiThread runs at once when already
                // on the main thread, where observers are called.
                activity?.runOnUiThread {
                    binding.tvScreenName.text = UserProfile.screenName
                    binding.etName.setText("")
                    binding.etRepeatName.setText("")
                    // Name fields are cleared only on success, so a failed attempt keeps the
                    // user's input.
                    showMessage(getString(R.string.screenname_changed))
                }
                viewModel.screenNameChanged()
            }
        }
        viewModel.changePassword.observe(viewLifecycleOwner) { success ->
            if (success) {
                activity?.runOnUiThread {
                    // All three password fields are cleared so the entered passwords do not stay
                    // on screen.
                    binding.etCurrentPassword.setText("")
                    binding.etNewPassword.setText("")
                    binding.etRepeatPassword.setText("")
                    showMessage(getString(R.string.password_changed))
                }
                // Reset follows the UI update so the flag stays true only until this delivery is
                // handled.
                viewModel.passwordChanged()
            }
        }
        viewModel.userLoggedIn.observe(viewLifecycleOwner) { success ->
            if (success) {
                showMessage(getString(R.string.success))
                viewModel.loginCompleted()
            }
        }
        viewModel.authenticateFailed.observe(viewLifecycleOwner) { failed ->
            if (failed) {
                // A failed authentication sends the user to the login flow and then marks the
                // failure handled so it is not launched twice.
                launchLoginFlow(requireContext(), "subscription")
                viewModel.authenticateFailedProcessed()
            }
        }
    }

    // Switches between the password and screen name panels and highlights the active tab
    private fun setChangePassword(changePassword: Boolean) {
        // The two panels always have opposite visibility, so exactly one is shown.
        binding.llPassword.visibility = if (changePassword) View.VISIBLE else View.GONE
        binding.llScreenname.visibility = if (changePassword) View.GONE else View.VISIBLE
        // The active tab gets buttonColor as background with buttonTextColor text; the inactive
        // tab has the two colors swapped.
        if (changePassword) {
            binding.apply {
                tvChangePassword.setTextColor(CustomizationConfig.buttonTextColor)
                tvChangePassword.setBackgroundColor(CustomizationConfig.buttonColor)
                tvChangeScreenName.setTextColor(CustomizationConfig.buttonColor)
                tvChangeScreenName.setBackgroundColor(CustomizationConfig.buttonTextColor)
            }
        } else {
            binding.apply {
                tvChangePassword.setTextColor(CustomizationConfig.buttonColor)
                tvChangePassword.setBackgroundColor(CustomizationConfig.buttonTextColor)
                tvChangeScreenName.setTextColor(CustomizationConfig.buttonTextColor)
                tvChangeScreenName.setBackgroundColor(CustomizationConfig.buttonColor)
            }
        }
    }

    private fun showMessage(message: String) {
        // The dialog is attached to childFragmentManager, so it is tied to this fragment rather
        // than the activity.
        DialogSimpleMessage.create(message, childFragmentManager)
    }
}
