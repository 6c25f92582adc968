package com.telvetro.pdfticket

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {

    @Before
    fun setUp() {
        freshRepository()
    }

    @Test
    fun launcherStartsStartScreenWithTheStoredTicket() {
        storeTicket("file:/data/ticket.pdf", "Train to Turin")
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.navigation).visibility)
        val list = activity.supportFragmentManager().findFragmentByTag("ALLFRAGMENT_TAG")!!
            .requireView().findViewById<RecyclerView>(R.id.scrollAll)
        waitFor("the ticket row") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Train to Turin",
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name_tv).text)
    }
}

private fun Activity.supportFragmentManager() = (this as StartScreen).supportFragmentManager
