/*
 * Helpers for Robolectric tests of StartScreen that reset shared singletons, put tickets in the
 * repository and read them back, and drive the main looper until a condition holds. The screen
 * helpers build on each other: a fragment is found by its tag, then its list, then a row laid out
 * by hand, then the titles shown. A test should call freshRepository and forgetEarlierActivities
 * before it starts the screen.
 */
package com.telvetro.pdfticket

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.Database.FilesRepository
import com.telvetro.pdfticket.Util.InjectorUtil
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The application Robolectric creates for each test; the repository is built from it.
 */
val appContext: Context get() = RuntimeEnvironment.getApplication()

/** The repository singleton outlives a test's files: each test starts on its own database. */
fun freshRepository() =
    FilesRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** A night-mode change recreates every activity AppCompat tracks: forget those of earlier tests. */
fun forgetEarlierActivities() =
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        .get(null) as MutableCollection<*>).clear()

/**
 * Blocks until the insert has finished, so the row is stored before the screen is started;
 * favorite and archived default to 0.
 */
fun storeTicket(uri: String, title: String, favorite: Int = 0, archived: Int = 0) =
    runBlocking { InjectorUtil.getFilesRepository(appContext).insert(Files(uri, title, favorite, archived)) }

/**
 * Runs the main looper, its clock moving on, until the condition holds: Room and the coroutines
 * work on other threads, and animations end on the looper's clock.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    // The ten-second limit counts wall-clock time, not the looper's clock.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Moves the looper's clock on 10 ms and runs what falls due, so delayed posts and
        // animations move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        // fail throws, which is the only way out of the loop besides the condition.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Leaves other threads time to post their results.
        Thread.sleep(10)
    }
}

/** The layouts give their onClick buttons no id: the first button among the children. */
fun ViewGroup.button(): View = (0 until childCount).map(::getChildAt).first { it is Button }

/**
 * setup takes the activity through create, start and resume, and makes it visible.
 */
fun startScreen(): StartScreen = Robolectric.buildActivity(StartScreen::class.java).setup().get()

fun StartScreen.navigation(): BottomNavigationView = findViewById(R.id.navigation)

/**
 * Throws if no fragment has this tag.
 */
fun StartScreen.fragment(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!

fun StartScreen.list(tag: String): RecyclerView = fragment(tag).requireView().findViewById(R.id.scrollAll)

/** The row at this position. A hidden tab's list is not laid out by its window: it is laid out here. */
fun StartScreen.row(tag: String, position: Int): View {
    val list = list(tag)
    val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
    waitFor("row $position") {
        // Measured and laid out on every poll, because new adapter items need a fresh layout
        // before they get holders.
        list.measure(exactly(1080), exactly(1920)); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position) != null
    }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The titles the list shows, once it shows the given count. */
fun StartScreen.shownTitles(tag: String, count: Int = -1): List<String> {
    val list = list(tag)
    // A count of -1 waits for any items; a count of 3 waits until exactly 3 are shown.
    waitFor("the $tag rows") { list.adapter!!.itemCount > 0 && (count < 0 || list.adapter!!.itemCount == count) }
    return (0 until list.adapter!!.itemCount).map { row(tag, it).findViewById<TextView>(R.id.name_tv).text.toString() }
}

/**
 * Runs the lookup on the IO dispatcher and blocks until it returns.
 */
fun stored(uri: String) = runBlocking(Dispatchers.IO) { InjectorUtil.getFilesRepository(appContext).getItem(uri) }
