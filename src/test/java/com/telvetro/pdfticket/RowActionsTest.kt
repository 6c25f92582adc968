/*
 * Exercises the actions on a ticket row in StartScreen's lists: tapping to open, starring,
 * sharing, renaming, archiving, unarchiving and deleting. Each test stores rows, starts the
 * screen, acts on a row through its buttons or popup menu, and then checks the stored row, the
 * files on disk, the favorite counter in shared preferences or the next started activity. Results
 * are waited for because database writes and list refreshes complete asynchronously.
 */
package com.telvetro.pdfticket

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.telvetro.pdfticket.Database.AppDatabase
import com.telvetro.pdfticket.Database.FavoritePosition
import com.telvetro.pdfticket.Util.PDFActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RowActionsTest {

    /**
     * A real PDF in filesDir, so opening, sharing and deleting act on an existing file.
     */
    private lateinit var ticket: File
    /**
     * The file URI string of the ticket, the same form FileManager stores as a row's path.
     */
    private lateinit var uri: String

    @Before
    fun setUp() {
        freshRepository()
        ticket = File(appContext.filesDir, "Concert.pdf").apply { writeText("%PDF-1.4") }
        uri = ticket.toURI().toString()
    }

    /**
     * The preferences file and the key inside it share one name.
     */
    private fun favoriteCount() = appContext.getSharedPreferences(
        appContext.getString(R.string.preferences_favorite_count), Context.MODE_PRIVATE)
        .getInt(appContext.getString(R.string.preferences_favorite_count), 0)

    @Test
    fun tapOnRowOpensThePdfAndUpClosesIt() {
        // The row is stored without ".pdf", yet the extra checked below must be the full uri, so
        // the tap adds the suffix back.
        storeTicket(uri.removeSuffix(".pdf"), "Concert")
        val activity = startScreen()
        activity.row("ALLFRAGMENT_TAG", 0).performClick()

        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PDFActivity::class.java.name, open.component!!.className)
        assertEquals(uri, open.getStringExtra("URI_PDF_EXTRA"))
        val pdf = Robolectric.buildActivity(PDFActivity::class.java, open).setup().get()
        // PDFActivity titles its action bar with the file name without the suffix, and Up finishes
        // it.
        assertEquals("Concert", pdf.supportActionBar!!.title)
        shadowOf(pdf).clickMenuItem(android.R.id.home)
        assertTrue(pdf.isFinishing)
    }

    @Test
    fun starButtonFlipsFavoriteImageAndCount() {
        storeTicket(uri, "Concert")
        val activity = startScreen()
        val star = activity.row("ALLFRAGMENT_TAG", 0).findViewById<ImageButton>(R.id.favoriteButton)
        star.performClick()
        // Both the stored flag and the star's centre pixel must change. The two ARGB values
        // compared are the centre colours of the starred and unstarred images.
        waitFor("the star") { stored(uri)?.favorite == 1 && star.centerColor() == 0xFFF5B800.toInt() }
        assertEquals(1, favoriteCount())

        waitFor("the starred row") { activity.list("FAVORITEFRAGMENT_TAG").adapter!!.itemCount == 1 }
        // Waits for the favorites list to show the row, then finds the button again, since the row
        // may have been rebound meanwhile.
        val unstar = activity.row("ALLFRAGMENT_TAG", 0).findViewById<ImageButton>(R.id.favoriteButton)
        unstar.performClick()
        waitFor("the unstar") { stored(uri)?.favorite == 0 && unstar.centerColor() == 0xFF9E9E9E.toInt() }
        assertEquals(0, favoriteCount())
    }

    /** The colour in the middle of the image that Glide set: the placeholder art is one colour each. */
    private fun ImageButton.centerColor() = (drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun shareButtonOffersTheTicketThroughTheFileProvider() {
        storeTicket(uri, "Concert")
        // A row whose file does not exist, used for the error case at the end.
        storeTicket("file:/sdcard/elsewhere.pdf", "Elsewhere")
        val activity = startScreen()
        activity.row("ALLFRAGMENT_TAG", 0).findViewById<View>(R.id.sharebutton).performClick()
        waitFor("the chooser") { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        // The stream is a content URI under this app's own authority, granted for reading, and
        // reading it yields the ticket's bytes.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals(appContext.packageName, stream.authority)
        assertEquals("%PDF-1.4", appContext.contentResolver.openInputStream(stream)!!.reader().readText())

        activity.row("ALLFRAGMENT_TAG", 1).findViewById<View>(R.id.sharebutton).performClick()
        // Sharing the missing file shows the file_not_exist toast instead of a chooser.
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == appContext.getString(R.string.file_not_exist) }
    }

    @Test
    fun renameFromTheRowMenuStoresAndShowsTheNewTitle() {
        storeTicket("file:/data/first.pdf", "First")
        storeTicket(uri, "Concert")
        val activity = startScreen()
        // The text views are captured before the rename, so the loop below sees the in-place
        // update rather than a rebound row.
        val rows = listOf(0, 1).map { activity.row("ALLFRAGMENT_TAG", it).findViewById<TextView>(R.id.name_tv) }
        activity.row("ALLFRAGMENT_TAG", 1).findViewById<View>(R.id.menu_IB).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.eddit_menu, 0)

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ((shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText).setText("Opera")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click reaches the dialog's listener through the main looper: step to it, before the
        // database refresh rebinds the rows.
        while (rows.none { it.text.toString() == "Opera" }) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(listOf("First", "Opera"), rows.map { it.text.toString() })
        // The database and a fresh read of the list then agree on the new title.
        waitFor("the new title") { stored(uri)?.title == "Opera" }
        assertEquals(listOf("First", "Opera"), activity.shownTitles("ALLFRAGMENT_TAG"))
    }

    @Test
    fun archiveFromTheRowMenuMovesTheTicketToTheArchivedTab() {
        storeTicket(uri, "Concert", favorite = 1)
        // Starting with one counted favorite shows that archiving a starred ticket brings the
        // count to zero.
        appContext.getSharedPreferences(appContext.getString(R.string.preferences_favorite_count), Context.MODE_PRIVATE)
            .edit().putInt(appContext.getString(R.string.preferences_favorite_count), 1).commit()
        val activity = startScreen()
        activity.row("ALLFRAGMENT_TAG", 0).findViewById<View>(R.id.menu_IB).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.archive_menu, 0)

        waitFor("the archived flag") { stored(uri)?.archived == 1 }
        assertEquals(0, favoriteCount())
        assertEquals(listOf("Concert"), activity.shownTitles("ARCHIVEDFRAGMENT_TAG"))
    }

    @Test
    fun archivedRowUnarchives() {
        storeTicket(uri, "Concert", archived = 1)
        val activity = startScreen()
        // Unarchiving only clears the stored flag.
        activity.row("ARCHIVEDFRAGMENT_TAG", 0).findViewById<View>(R.id.unarchivebutton).performClick()
        waitFor("the unarchive") { stored(uri)?.archived == 0 }
    }

    @Test
    fun archivedRowDeletesTicketAndFile() {
        storeTicket(uri, "Concert", favorite = 1, archived = 1)
        val positions = AppDatabase.getInstance(appContext).favoriteDao()
        // A favorite position for the ticket, which deleting must remove along with the row.
        runBlocking(Dispatchers.IO) { positions.insert(FavoritePosition(uri)) }
        val activity = startScreen()
        activity.row("ARCHIVEDFRAGMENT_TAG", 0).findViewById<View>(R.id.deletebutton).performClick()
        // Deleting removes the file on disk as well as the row.
        waitFor("the delete") { !ticket.exists() }
        assertNull(stored(uri))
        // A position left behind would make starring the same file, imported again, fail.
        assertEquals(emptyList<String>(), runBlocking(Dispatchers.IO) { positions.getOrder() })
        waitFor("the emptied all tab") { activity.list("ALLFRAGMENT_TAG").adapter!!.itemCount == 0 }
    }
}
