/*
 * Checks how StartScreen opens and moves between its three tabs: all, favorites and archived.
 * Tests store rows first, start the screen and look up each tab's fragment by its tag. This covers
 * which tab is chosen at start, which fragments are hidden, what each list shows, including the
 * empty view, and the one-time renaming of files without an extension in filesDir. The favorites
 * order is checked by starring rows in reverse and reading the favorites list back.
 */
package com.telvetro.pdfticket

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telvetro.pdfticket.Util.DataViewHolder
import com.telvetro.pdfticket.Util.DataViewHolderArchived
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {

    @Before
    fun setUp() {
        freshRepository()
    }

    @Test
    fun launcherStartsStartScreenWithTheStoredTicket() {
        storeTicket("file:/data/ticket.pdf", "Train to Turin")
        // The launcher intent comes from the manifest, so this proves StartScreen is the entry
        // point rather than naming it directly.
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as StartScreen

        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(View.VISIBLE, navigation.visibility)
        // With no starred ticket, the all tab is selected.
        assertEquals(R.id.navigation_all, navigation.selectedItemId)
        assertEquals(listOf("Train to Turin"), activity.shownTitles("ALLFRAGMENT_TAG"))
    }

    @Test
    fun startOpensFavoritesTabAndRenamesOldFilesOnce() {
        storeTicket("file:/data/a.pdf", "Starred", favorite = 1)
        File(appContext.filesDir, "old").writeText("%PDF")
        val activity = startScreen()
        // A stored favorite makes the start switch to the favorites tab, hiding the all tab.
        waitFor("the favorites tab") { activity.navigation().selectedItemId == R.id.navigation_favorite }
        assertFalse(activity.fragment("FAVORITEFRAGMENT_TAG").isHidden)
        assertTrue(activity.fragment("ALLFRAGMENT_TAG").isHidden)
        // The extension-less file "old" gained ".pdf" during this start.
        assertTrue(File(appContext.filesDir, "old.pdf").exists())

        File(appContext.filesDir, "later").writeText("%PDF")
        startScreen()
        // A later start leaves a new extension-less file alone, so the renaming is not repeated.
        assertTrue(File(appContext.filesDir, "later").exists())
    }

    @Test
    fun bottomNavigationSwitchesTabsAndTitle() {
        val activity = startScreen()
        // Visits archived, favorites, then all, so each tab is entered from a different one.
        val tabs = listOf(
            Triple(R.id.navigation_arch, "ARCHIVEDFRAGMENT_TAG", R.string.title_arch),
            Triple(R.id.navigation_favorite, "FAVORITEFRAGMENT_TAG", R.string.title_favorite),
            Triple(R.id.navigation_all, "ALLFRAGMENT_TAG", R.string.title_all))
        for ((item, tag, title) in tabs) {
            activity.navigation().findViewById<View>(item).performClick()
            // Idling 300 ms lets the tab switch finish before visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            for (other in listOf("ALLFRAGMENT_TAG", "FAVORITEFRAGMENT_TAG", "ARCHIVEDFRAGMENT_TAG")) {
                // Only the selected tab is visible, and the tag in the message names the tab being
                // visited.
                assertEquals(tag, other != tag, activity.fragment(other).isHidden)
            }
            assertEquals(activity.getString(title),
                activity.findViewById<TextView>(R.id.action_bar_title).text.toString())
        }
    }

    @Test
    fun tabsListTheirTicketsAndShowEmptyViews() {
        storeTicket("file:/data/a.pdf", "Open ticket")
        storeTicket("file:/data/b.pdf", "Old ticket", archived = 1)
        val activity = startScreen()

        // The all tab lists archived tickets too, bound with a different view holder than open
        // ones.
        assertEquals(listOf("Open ticket", "Old ticket"), activity.shownTitles("ALLFRAGMENT_TAG"))
        val all = activity.list("ALLFRAGMENT_TAG")
        assertTrue(all.findViewHolderForAdapterPosition(0) is DataViewHolder)
        assertTrue(all.findViewHolderForAdapterPosition(1) is DataViewHolderArchived)
        assertEquals(listOf("Old ticket"), activity.shownTitles("ARCHIVEDFRAGMENT_TAG"))

        val favorites = activity.fragment("FAVORITEFRAGMENT_TAG").requireView()
        // Favorites is empty here, so its empty view shows the no_entry_fav text.
        waitFor("the empty favorites view") { favorites.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_entry_fav),
            favorites.findViewById<TextView>(R.id.text_no_entry).text.toString())
    }

    @Test
    fun starredTicketsShowInFavoritesInTheOrderTheyWereStarred() {
        storeTicket("file:/data/a.pdf", "First")
        storeTicket("file:/data/b.pdf", "Second")
        val activity = startScreen()
        // Waits until both rows are shown before clicking.
        activity.shownTitles("ALLFRAGMENT_TAG", 2)
        for (row in listOf(1, 0)) {
            activity.row("ALLFRAGMENT_TAG", row).findViewById<View>(R.id.favoriteButton).performClick()
            // Stars "Second" (row 1) and then "First" (row 0), waiting for the favorites count to
            // reach 1 and then 2.
            waitFor("the star") { activity.list("FAVORITEFRAGMENT_TAG").adapter!!.itemCount == 2 - row }
        }
        // Favorites follow the order in which rows were starred, not the order of the all tab.
        assertEquals(listOf("Second", "First"), activity.shownTitles("FAVORITEFRAGMENT_TAG", 2))
    }
}
