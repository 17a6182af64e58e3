package net.pelvitor.webitlstudent

import android.view.View
import android.view.ViewGroup

import net.pelvitor.sisitlstudent.BuildConfig
import net.pelvitor.sisitlstudent.MainActivity
import net.pelvitor.sisitlstudent.databinding.ActivityMainBinding

/**
 * The side menu of activity_main: opened by icon_menu, closed by icon_menu_close. Its settings
 * section shows the app's version and environment, the loaner flag and the update button.
 */
class AppMenu(private val mainActivity: MainActivity) {

    fun initializeMenu() {
        val content = mainActivity.findViewById<ViewGroup>(android.R.id.content)
        val binding = ActivityMainBinding.bind(content.getChildAt(0))

        binding.iconMenu.setOnClickListener { binding.menu.visibility = View.VISIBLE }
        binding.iconMenuClose.setOnClickListener { binding.menu.visibility = View.GONE }
        binding.settingsLayout.setOnClickListener {
            val section = binding.settingsDetailsSection
            section.visibility = if (section.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        binding.txtAppVersion.text = BuildConfig.VERSION_NAME
        binding.txtAppEnvironment.text = BuildConfig.FLAVOR

        // Stored in the form that MainActivity.getIsLoaner reads.
        binding.cbxIsLoaner.isChecked = mainActivity.getIsLoaner()
        binding.cbxIsLoaner.setOnCheckedChangeListener { _, isChecked ->
            mainActivity.SharedPref.edit().putString("isLoanerTablet", isChecked.toString()).apply()
        }

        binding.btnUpdateApk.setOnClickListener { mainActivity.triggerManualApkUpdate() }
        mainActivity.updateApkButtonState()
    }
}
