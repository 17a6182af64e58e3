package net.pelvitor.webitlstudent

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View

import net.pelvitor.sisitlstudent.MainActivity
import net.pelvitor.sisitlstudent.R
import net.pelvitor.sisitlstudent.databinding.DialogResetSecurityBinding

/**
 * Asks for the admin credentials before the exam security is reset. The callback gets true once
 * the entered user name and password match the app's admin_username and admin_password.
 */
class AdminCredentialValidator(private val mainActivity: MainActivity) {

    fun showAdminPopupCredential(callback: (Boolean) -> Unit) {
        val binding = DialogResetSecurityBinding.inflate(LayoutInflater.from(mainActivity))
        val dialog = Dialog(mainActivity).apply {
            setContentView(binding.root)
            window?.setBackgroundDrawableResource(android.R.color.transparent) // Transparent background
        }
        binding.txtInvalid.visibility = View.GONE
        dialog.show()

        binding.btnOk.setOnClickListener {
            val isCredentialValid =
                binding.txtUsername.text.toString() == mainActivity.getString(R.string.admin_username) &&
                        binding.txtPassword.text.toString() == mainActivity.getString(R.string.admin_password)
            if (isCredentialValid) {
                dialog.dismiss()
                callback(true)
            } else {
                binding.txtInvalid.visibility = View.VISIBLE
            }
        }

        binding.btnCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
}
