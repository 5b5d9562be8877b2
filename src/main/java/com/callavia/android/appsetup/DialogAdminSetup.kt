/*
 * Lets an administrator edit the profile, base URL, service key and secret kept in Prefs, and
 * optionally pick background and logo images. When the view is created, the fields are filled from
 * Prefs. Each picker stores the chosen URI in a field and previews it. OK writes Prefs, passes
 * both URIs to the listener, then dismisses the dialog. Dialogs created here are not cancelable,
 * so back presses and outside taps do not close them.
 */
package com.callavia.android.appsetup

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.callavia.android.R
import com.callavia.android.databinding.DialogAdminSetupBinding
import com.callavia.android.db.Prefs

class DialogAdminSetup : DialogFragment(R.layout.dialog_admin_setup) {

  /**
   * A null URI means the picker was closed without a choice, so any earlier pick and its preview
   * are kept.
   */
  private val pickBackground = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
    if (uri != null) {
      backgroundUri = uri
      binding.ivBackground.setImageURI(uri)
    }
  }

  private val pickLogo = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
    if (uri != null) {
      logoUri = uri
      binding.ivLogo.setImageURI(uri)
    }
  }

  private lateinit var binding: DialogAdminSetupBinding

  /**
   * A URI stays null when no image was picked, and the listener then receives null for it.
   */
  private var backgroundUri: Uri? = null
  private var logoUri: Uri? = null

  /**
   * Must be assigned before OK is tapped; newInstance is the only place that assigns it, also to a
   * dialog the framework restored.
   */
  private lateinit var listener: (Uri?, Uri?) -> Unit

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    binding = DialogAdminSetupBinding.bind(view)

    binding.etProfile.setText(Prefs.adminProfile)
    binding.etUrl.setText(Prefs.adminBaseUrl)
    binding.etServiceKey.setText(Prefs.adminServiceKey)
    binding.etSecret.setText(Prefs.adminSecret)

    binding.bBackground.setOnClickListener {
      pickBackground.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    binding.bLogo.setOnClickListener {
      pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    binding.bOk.setOnClickListener {
      var url = binding.etUrl.text.toString()
      url = if (!url.endsWith("/")) "$url/" else url

      Prefs.adminProfile = binding.etProfile.text.toString()
      Prefs.adminBaseUrl = url
      // The key and secret are stored upper-cased, whatever case was typed.
      Prefs.adminServiceKey = binding.etServiceKey.text.toString().uppercase()
      Prefs.adminSecret = binding.etSecret.text.toString().uppercase()

      // The listener runs before dismiss, while the dialog is still attached.
      listener(backgroundUri, logoUri)

      dismiss()
    }
  }

  companion object {
    fun newInstance(manager: FragmentManager, listener: (background: Uri?, logo: Uri?) -> Unit) {
      // A dialog restored after a rotation or a new process takes the listener instead of a second dialog.
      (manager.findFragmentByTag("admin") as? DialogAdminSetup)?.let { it.listener = listener; return }
      // The "admin" tag written here is the one the lookup above searches for.
      DialogAdminSetup().apply {
        isCancelable = false
        this.listener = listener
      }.show(manager, "admin")
    }
  }
}
