/*
 * Shows the about screen, where the mail text gets clickable links and the installed version name
 * from the package manager appears as "App-Version: …". closeAbout takes a View, as layout click
 * handlers do, and goes back as the back button would.
 */
package com.telvetro.pdfticket

import android.content.pm.PackageInfo
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.mailtv).movementMethod = LinkMovementMethod.getInstance()

        val appVersion = findViewById<TextView>(R.id.appversion)
        try {
            val pInfo: PackageInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            // A failed lookup or a null versionName throws into the catch, so the version field
            // keeps its layout text.
            val version: String = pInfo.versionName
            appVersion.text = "App-Version: $version"
        } catch (e: Exception) {
            Log.e("mr5k", e.toString())
            e.printStackTrace()
        }
    }

    fun closeAbout(view: View) {
        onBackPressed()
    }
}
