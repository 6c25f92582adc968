/*
 * Checks two rules behind the lists without going through the UI. DatasetChecker reports how a
 * list changed as a (kind, position) pair. The DAO queries that each tab uses decide order,
 * filtering and the favorites join, with a null favorite flag among the rows.
 */
package com.telvetro.pdfticket

import androidx.lifecycle.LiveData
import com.telvetro.pdfticket.Database.AppDatabase
import com.telvetro.pdfticket.Database.FavoritePosition
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.Util.DatasetChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListRulesTest {

    @Test
    fun datasetCheckerReportsWhatChangedAndWhere() {
        val (a, b, c) = listOf("a", "b", "c").map { Files("file:/$it.pdf", it, 0, 0) }
        val checker = DatasetChecker()
        val new = appContext.getString(R.string.datasetchecker_new)
        val removed = appContext.getString(R.string.datasetchecker_removed)
        val changed = appContext.getString(R.string.datasetchecker_changed)

        // Worked cases: a,b to a,b,c gives new at 3. Dropping b from a,b,c gives removed at 1, and
        // dropping c gives removed at 2. Retitling b gives changed at 1. Equal lists give changed
        // at -1.
        assertEquals(new to 3, checker.getNewItemsPositions(listOf(a, b), listOf(a, b, c), appContext))
        assertEquals(removed to 1, checker.getNewItemsPositions(listOf(a, b, c), listOf(a, c), appContext))
        assertEquals(removed to 2, checker.getNewItemsPositions(listOf(a, b, c), listOf(a, b), appContext))
        assertEquals(changed to 1, checker.getNewItemsPositions(listOf(a, b), listOf(a, b.copy(title = "x")), appContext))
        assertEquals(changed to -1, checker.getNewItemsPositions(listOf(a, b), listOf(a, b), appContext))
    }

    @Test
    fun tabQueriesOrderFilterAndJoinFavorites() {
        val db = AppDatabase.getInstance(appContext)
        val dao = db.filesDao()
        runBlocking(Dispatchers.IO) {
            // The "unset" row has a null favorite, and "starred archived" is both starred and
            // archived.
            dao.insertAll(Files("file:/z.pdf", "starred", 1, 0), Files("file:/y.pdf", "unset", null, 1),
                Files("file:/x.pdf", "plain", 0, 0), Files("file:/w.pdf", "starred archived", 1, 1))
            // Favorite positions exist only for the two starred rows, and getOrderedFavorites
            // follows them.
            db.favoriteDao().insert(FavoritePosition("file:/z.pdf"))
            db.favoriteDao().insert(FavoritePosition("file:/w.pdf"))
        }

        // The first two rows of getAll must be the two unstarred ones, including the null one,
        // ahead of the starred rows.
        assertEquals(listOf("unset", "plain"), dao.getAll().await().take(2).map { it.title })
        assertEquals(listOf("unset", "starred archived"), dao.getArchived().await().map { it.title })
        assertEquals(listOf("starred", "starred archived"), dao.getOrderedFavorites().await().map { it.title })
        // Only membership is checked here, because this query's order is not asserted.
        assertEquals(setOf("starred", "starred archived"),
            runBlocking(Dispatchers.IO) { dao.getFavoritesOnce() }.map { it.title }.toSet())
    }

    private fun <T> LiveData<T>.await(): T {
        // An empty observer makes the LiveData active so Room runs the query. The value is then
        // awaited, since it is delivered asynchronously.
        observeForever { }
        waitFor("the query") { value != null }
        return value!!
    }
}
