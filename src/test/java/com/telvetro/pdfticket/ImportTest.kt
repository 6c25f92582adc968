/*
 * Drives PDF imports under Robolectric from both entry points: the add button on StartScreen,
 * which explains once and then opens a GET_CONTENT picker, and shares handled by
 * ReceiveDataActivity, which asks for read permission first. TicketProvider serves cache files
 * under the authority tickets.test, so picked URIs can carry a display name that differs from
 * their path. Each test then checks the copied bytes in filesDir, the stored row and the UI
 * feedback. Rows are waited for because FileManager inserts them asynchronously.
 */
package com.telvetro.pdfticket

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.telvetro.pdfticket.FileManager.FileManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Serves files of the cache as another app would: the path names the file, `name` its display name. */
class TicketProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row with only DISPLAY_NAME, whatever projection is asked, taken from
     * the decoded name parameter: ?name=Ferry%20to%20Elba.pdf gives "Ferry to Elba.pdf".
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }
    /**
     * The query string is not part of the last segment, so .../Ferry.pdf?name=... opens
     * cacheDir/Ferry.pdf read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * The import never writes through the provider, so these calls do nothing and report no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /**
     * The file that share() attaches. Tests reassign it to import a different file or one that was
     * never written.
     */
    private lateinit var pdf: File

    @Before
    fun setUp() {
        freshRepository()
        // Registers the provider under the same authority that the picked URIs below use.
        Robolectric.setupContentProvider(TicketProvider::class.java, "tickets.test")
        // Ferry.pdf is both what the provider serves for the path /Ferry.pdf and what share()
        // attaches as a file URI.
        pdf = File(appContext.cacheDir, "Ferry.pdf").apply { writeText("%PDF-1.4 ferry") }
    }

    /**
     * The place saveFile puts a copy: filesDir plus "<title>.pdf".
     */
    private fun copyOf(name: String) = File(appContext.filesDir, name)

    @Test
    fun addButtonExplainsOnceThenPicksAndImports() {
        val activity = startScreen()
        val add = (activity.findViewById<View>(R.id.navigation).parent as ViewGroup).button()
        // The first click shows the explanation dialog, and only its neutral button goes on to the
        // picker.
        add.performClick()
        val explanation = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.chooser_explanation_title), shadowOf(explanation).title)
        explanation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("the picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }

        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker is started for a result with request code 111, wrapping a GET_CONTENT intent
        // for PDFs inside a chooser.
        assertEquals(111, pick.requestCode)
        @Suppress("DEPRECATION")
        val content = pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", content.action to content.type)
        // The loading bar stays visible while the picker is open and is hidden again once the pick
        // is cancelled.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingBar).visibility)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loadingBar).visibility)

        add.performClick()
        val again = shadowOf(activity).nextStartedActivityForResult
        // The second click goes straight to the picker: the latest dialog is still the first one,
        // so no new explanation appeared.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === explanation)
        // The path segment selects the cache file, and the name parameter decides the title "Ferry
        // to Elba".
        val picked = Intent().setData(Uri.parse("content://tickets.test/Ferry.pdf?name=Ferry%20to%20Elba.pdf"))
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, picked)
        assertEquals(listOf("Ferry to Elba"), activity.shownTitles("ALLFRAGMENT_TAG"))
        assertEquals("%PDF-1.4 ferry", copyOf("Ferry to Elba.pdf").readText())
        // The row is keyed by the copy's file URI, and both of its flags start at zero.
        val row = stored(copyOf("Ferry to Elba.pdf").toURI().toString())!!
        assertEquals(0 to 0, row.favorite to row.archived)
    }

    @Test
    fun titleIsTheDisplayNameOrLastSegmentLessPdf() {
        val fileManager = FileManager(appContext)
        // Content URIs use the display name, file URIs their last segment, and an upper-case
        // suffix is kept.
        assertEquals("Ferry to Elba", fileManager.extractFileInformations(Uri.parse("content://tickets.test/7?name=Ferry%20to%20Elba.pdf")))
        assertEquals("Bus", fileManager.extractFileInformations(Uri.parse("file:///sdcard/Download/Bus.pdf")))
        assertEquals("Tram.PDF", fileManager.extractFileInformations(Uri.parse("file:///sdcard/Tram.PDF")))
    }

    /** Starts the activity that the manifest picks for a share of this type. */
    private fun share(type: String, action: String = Intent.ACTION_SEND): ReceiveDataActivity {
        val intent = Intent(action).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
        // The lookup always asks which activity takes ACTION_SEND of this type, and single() fails
        // unless exactly one does. The activity is then built as ReceiveDataActivity with the
        // requested action, which may be ACTION_VIEW.
        val target = appContext.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType(type), 0).single()
        intent.setClassName(appContext, target.activityInfo.name)
        return Robolectric.buildActivity(ReceiveDataActivity::class.java, intent).setup().get()
    }

    private fun ReceiveDataActivity.shownAnimation(): String {
        val view = findViewById<LottieAnimationView>(R.id.animationView_tick)
        waitFor("the animation") { view.composition != null }
        // The first layer's name tells which animation was loaded: "circle" after a successful
        // import, "square" after a failure.
        return view.composition!!.layers.first().name
    }

    @Test
    fun sharedPdfIsImportedOnceReadingIsAllowed() {
        val asking = share("application/pdf")
        // The share asks for READ_EXTERNAL_STORAGE before copying anything. Granting it and
        // answering request code 222 starts the import.
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        asking.onRequestPermissionsResult(222, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("%PDF-1.4 ferry", copyOf("Ferry.pdf").readText())
        assertEquals("circle", asking.shownAnimation())
        waitFor("the end of the animation") { asking.isFinishing }
        assertEquals(asking.getString(R.string.success), asking.findViewById<TextView>(R.id.success).text.toString())
        // The row is polled for, because the insert lands only after the IO coroutine runs.
        waitFor("the row") { stored(copyOf("Ferry.pdf").toURI().toString())?.title == "Ferry" }

        pdf = File(appContext.cacheDir, "Bus.pdf").apply { writeText("%PDF-1.4 bus") }
        val allowed = share("*/*")
        waitFor("the second row") { stored(copyOf("Bus.pdf").toURI().toString())?.title == "Bus" }
        waitFor("the end of the animation") { allowed.isFinishing }

        // The same file shared again replaces the copy; its row stays, and no thread fails.
        val failures = mutableListOf<Throwable>()
        // Uncaught exceptions from any thread are collected instead of ending the run. The finally
        // block restores the handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e }
        try {
            val again = share("*/*")
            waitFor("the end of the animation") { again.isFinishing }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun refusedPermissionExplainsOrFails() {
        val refused = share("application/pdf")
        // A denial without a rationale shows the toast and the failure animation, and no row is
        // stored.
        refused.onRequestPermissionsResult(222, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(refused.getString(R.string.share_no_permission_toast), ShadowToast.getTextOfLatestToast())
        assertEquals("square", refused.shownAnimation())
        waitFor("the end of the animation") { refused.isFinishing }
        assertNull(stored(copyOf("Ferry.pdf").toURI().toString()))

        // With the rationale flag set, the same denial opens an explanation dialog instead.
        shadowOf(appContext.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        val explained = share("application/pdf")
        explained.onRequestPermissionsResult(222, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val rationale = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(explained.getString(R.string.permission_request_title), shadowOf(rationale).title)
    }

    @Test
    fun otherTypeFailsAndOtherActionFinishesAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        // Missing.pdf is never written, so opening it fails even though permission was granted.
        pdf = File(appContext.cacheDir, "Missing.pdf")
        val unreadable = share("application/pdf")
        assertEquals(unreadable.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast())
        assertEquals("square", unreadable.shownAnimation())

        // An image share is refused with the same message and animation as an unreadable file.
        val other = share("image/png")
        assertEquals(other.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast())
        assertEquals("square", other.shownAnimation())
        waitFor("the end of the animation") { other.isFinishing }
        assertNull(stored(copyOf("Ferry.pdf").toURI().toString()))

        // ACTION_VIEW is not handled as a share, so the activity is already finishing right after
        // setup.
        assertTrue(share("application/pdf", Intent.ACTION_VIEW).isFinishing)
    }
}
