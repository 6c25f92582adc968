/*
 * Displays a PDF full screen. The file URI and title come from the intent extras set by the list
 * holders, and the URI is loaded into a PDFView. Explode transitions are used on enter and exit.
 * Back and up navigation both hide the view and request portrait before finishing.
 */
package com.telvetro.pdfticket.Util

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.transition.Explode
import android.util.Log
import android.view.View
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import com.github.barteksc.pdfviewer.PDFView
import com.telvetro.pdfticket.R

class PDFActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppThemeDarkLight)
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.exitTransition = Explode()
        window.enterTransition = Explode()
        window.setAllowEnterTransitionOverlap(true)
        setContentView(R.layout.activity_pdf)

        // The !! throws if the theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val uri = intent.getStringExtra("URI_PDF_EXTRA")
        title = intent.getStringExtra("TITLE_PDF_EXTRA")

        val pdfView = findViewById<PDFView>(R.id.pdf_view)
        pdfView
            .fromUri(Uri.parse(uri))
            .load()
    }

    override fun onBackPressed() {
        val pdfView = findViewById<PDFView>(R.id.pdf_view)
        pdfView.visibility = View.GONE

        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
            Log.e("mr5k", e.toString())
        }
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back handling, so both paths hide the viewer and reset the
        // orientation.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
