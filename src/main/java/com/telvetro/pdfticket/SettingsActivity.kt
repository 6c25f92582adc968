/*
 * Shows the preference screen from R.xml.preferences inside a plain activity, and switches the
 * app's night mode as soon as a new dark-mode value is picked.
 */
package com.telvetro.pdfticket

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.telvetro.pdfticket.Util.ThemeHelper

/**
 * Holds the dark-mode choice, stored under R.string.darkmode_pref_key_list in the default
 * preferences where StartScreen reads it, and the entry that opens AboutActivity.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing SettingsFragment, so adding one
        // here again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // The new value is applied at once; it is stored after the listener returns true.
            findPreference<ListPreference>(getString(R.string.darkmode_pref_key_list))
                ?.setOnPreferenceChangeListener { _, newValue ->
                    ThemeHelper.getInstance().applyTheme(newValue as String)
                    // Returning true lets the preference store the chosen value, which
                    // SettingsTest reads back as "dark" from the default preferences.
                    true
                }
        }
    }
}
