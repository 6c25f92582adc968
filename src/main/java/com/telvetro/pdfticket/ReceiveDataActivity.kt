/*
 * Imports a file shared into the app through ACTION_SEND. It first asks for read-storage
 * permission if not yet granted, then hands the shared stream URI to FileManager.processNewFile. A
 * Lottie animation then shows success or error, and the activity finishes when that animation
 * ends. Permission answers arrive in onRequestPermissionsResult, which imports the file, shows a
 * rationale dialog that can ask again, or reports failure.
 */
package com.telvetro.pdfticket

import android.Manifest
import android.animation.Animator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.telvetro.pdfticket.FileManager.FileManager

class ReceiveDataActivity : AppCompatActivity() {

    /**
     * Request code that onRequestPermissionsResult checks to recognise the storage request made
     * from this screen.
     */
    private val MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE = 222


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)

        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO)
        setContentView(R.layout.activity_receive_data)

        // Only a share intent proceeds; any other action, or a null intent, closes the screen at
        // once.
        if (intent?.action == Intent.ACTION_SEND) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                askForPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE)
            } else {
                addSharedFile()
            }
        } else {
            Log.e("DEV", "SHOULD NOT HAPPEN.")
            finish()
        }
    }

    private fun addSharedFile() {
        // Import the shared file if it is a PDF.
        if (intent.type == "application/pdf" || intent!!.type == "*/*") {
            try {
                // A share without EXTRA_STREAM leaves sharedUri null, so the !! below throws and
                // the outer catch reports failure.
                val sharedUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                val fileManager = FileManager(this)
                // The inner catch only logs and rethrows, leaving the toast and failure animation
                // to the outer catch.
                try {
                    fileManager.processNewFile(sharedUri!!)
                } catch (e: Exception) {
                    Log.e("DEV", e.toString())
                    throw e
                }
                findViewById<TextView>(R.id.success).text = getString(R.string.success)
                // animationWrapper finishes the activity when its animation ends, so each path
                // through this method closes the screen.
                animationWrapper(getString(R.string.success))
            } catch (e: Exception) {
                Toast.makeText(applicationContext, getString(R.string.file_not_exist), Toast.LENGTH_LONG).show()
                animationWrapper(getString(R.string.failure))
            }
        } else {
            Toast.makeText(applicationContext, getString(R.string.file_not_exist), Toast.LENGTH_LONG).show()
            animationWrapper(getString(R.string.failure))
            return
        }
    }

    private fun showRationale() {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
        builder.setTitle(R.string.permission_request_title)
        builder.setMessage(R.string.permission_request_text)
        // Retry repeats the request with the same code, so its answer comes back through
        // onRequestPermissionsResult again.
        builder.setPositiveButton(R.string.permission_request_retry_btn) { _, _ ->
            askForPermission(MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE)
        }
        builder.setNegativeButton(R.string.permission_request_cancel_btn) { _, _ ->
            Toast.makeText(this, R.string.share_no_permission_toast, Toast.LENGTH_LONG).show()
            animationWrapper(getString(R.string.failure))        }

        builder.show()
    }

    /**
     * Picks the error animation only when the text equals the failure string; any other text keeps
     * the animation set in the layout. The listener shows the text when playback starts and
     * finishes the activity when it ends.
     */
    private fun animationWrapper(successOrFail: String) {
        val animationView :LottieAnimationView = findViewById<LottieAnimationView>(R.id.animationView_tick)
        if (successOrFail == getString(R.string.failure))
            animationView.setAnimation(R.raw.error)
        animationView.playAnimation()
        animationView.addAnimatorListener( object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                finish()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                findViewById<TextView>(R.id.success).text = successOrFail
            }
        })
    }

    private fun askForPermission(reqPermissionId: Int){
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), reqPermissionId)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request code is handled; a cancelled request arrives with empty
        // grantResults and counts as denied.
        if (requestCode == this.MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted,
                addSharedFile()

            } else {
                // permission denied
                // check whether an explanation should be shown
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The rationale check is true after an ordinary denial, so the dialog can
                    // offer a retry; once the user has chosen not to be asked again it is false
                    // and the else reports failure directly.
                    showRationale()
                } else {
                    Toast.makeText(this, R.string.share_no_permission_toast, Toast.LENGTH_LONG).show()
                    animationWrapper(getString(R.string.failure))                }
            }
            return
        }
    }
}
