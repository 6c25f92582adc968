package com.telvetro.pdfticket

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.Database.FilesRepository
import com.telvetro.pdfticket.Util.InjectorUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** The repository singleton outlives a test's files: each test starts on its own database. */
fun freshRepository(): FilesRepository {
    FilesRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return InjectorUtil.getFilesRepository(appContext)
}

fun storeTicket(uri: String, title: String, favorite: Int = 0, archived: Int = 0) =
    runBlocking { InjectorUtil.getFilesRepository(appContext).insert(Files(uri, title, favorite, archived)) }

/** Runs the main looper until the condition holds: Room and the coroutines work on other threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}
