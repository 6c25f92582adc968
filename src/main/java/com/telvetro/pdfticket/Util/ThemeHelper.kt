/*
 * Maps a theme preference string to AppCompat's default night mode, with null or unknown values
 * falling back to light. The companion object hands out one lazily created instance.
 */
package com.telvetro.pdfticket.Util

import android.os.Build

import androidx.appcompat.app.AppCompatDelegate

class ThemeHelper {
    fun applyTheme(theme: String?) {
        when (theme) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "default" -> {
                // On API 29 and above the app follows the system dark setting. Older versions
                // switch to dark mode based on battery saver.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                }
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    companion object {
        @Volatile var ourInstance: ThemeHelper? = null

        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        fun getInstance(): ThemeHelper {
            if (ourInstance == null) {
                ourInstance = ThemeHelper()
            }
            return ourInstance!!
        }
    }
}
