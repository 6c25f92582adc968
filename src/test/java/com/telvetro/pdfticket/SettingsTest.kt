/*
 * Covers the settings screen, the About screen and the theme rules. openSettings reaches
 * SettingsActivity as a user would, through the button in StartScreen's custom action bar, and
 * returns its only fragment, whose entries are found by adapter position. The dark-mode test
 * checks that the choice is applied at once, stored in the default preferences, and applied again
 * when StartScreen next starts. The last test maps every theme string, including unknown ones and
 * null, to a night mode.
 */
package com.telvetro.pdfticket

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.pdfticket.Util.ThemeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openSettings(): PreferenceFragmentCompat {
        freshRepository()
        forgetEarlierActivities()
        val start = startScreen()
        (start.supportActionBar!!.customView as ViewGroup).button().performClick()
        val next = shadowOf(start).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, next).setup().get()
        // Exactly one fragment must be attached, the one SettingsActivity adds on its first
        // creation.
        return settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.entry(position: Int): View {
        val list = requireView().findViewById<RecyclerView>(androidx.preference.R.id.recycler_view)
        // Rows exist only after the RecyclerView has laid them out, so it is polled by adapter
        // position.
        waitFor("the settings entries") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun darkModeChoiceIsStoredAppliedAndReadAtNextStart() {
        val fragment = openSettings()
        fragment.entry(0).performClick()
        waitFor("the dark-mode choices") { fragment.parentFragmentManager.fragments.size > 1 }
        val choices = (fragment.parentFragmentManager.fragments.last() as androidx.fragment.app.DialogFragment).dialog as AlertDialog
        // Item 1 of the dark-mode list is the value stored as "dark", which the listener turns
        // into MODE_NIGHT_YES.
        choices.listView.performItemClick(null, 1, 1)
        waitFor("the choice") { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(appContext)
            .getString(appContext.getString(R.string.darkmode_pref_key_list), null))

        // Resetting the mode and starting StartScreen brings YES back, which shows StartScreen
        // applies the stored choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        startScreen()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aboutOpensFromSettingsShowsVersionAndMailAndCloses() {
        val fragment = openSettings()
        fragment.entry(1).performClick()
        val next = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()

        assertEquals("App-Version: 1.0", about.findViewById<TextView>(R.id.appversion).text.toString())
        val mail = about.findViewById<TextView>(R.id.mailtv)
        // LinkMovementMethod makes the mailto span clickable, and there must be exactly one span.
        assertTrue(mail.movementMethod is LinkMovementMethod)
        assertTrue((mail.text as Spanned).getSpans(0, mail.text.length, URLSpan::class.java).single().url.startsWith("mailto:"))
        (mail.parent as ViewGroup).button().performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun themeHelperMapsEachChoice() {
        // Both an unknown string and null fall back to MODE_NIGHT_NO.
        val modes = mapOf("light" to AppCompatDelegate.MODE_NIGHT_NO, "dark" to AppCompatDelegate.MODE_NIGHT_YES,
            "default" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, null to AppCompatDelegate.MODE_NIGHT_NO,
            "sepia" to AppCompatDelegate.MODE_NIGHT_NO)
        for ((choice, mode) in modes) {
            // None of the choices maps to this mode, so each assertion shows that applyTheme
            // changed it.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
            ThemeHelper.getInstance().applyTheme(choice)
            assertEquals("$choice", mode, AppCompatDelegate.getDefaultNightMode())
        }
    }
}
