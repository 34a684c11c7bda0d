/*
 * Robolectric tests of LogsActivity over the entries held by AppRepository. Before each test,
 * resetRepository followed by init starts the repository the way a fresh process would. Each test
 * then fills it and checks the row order, the status badges, the two buttons, and how many entries
 * survive a restart.
 */
package com.elnonix.gateway

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {

    @Before
    fun newProcess() {
        resetRepository()
        AppRepository.init(RuntimeEnvironment.getApplication())
    }

    private fun entry(id: Long, status: String) = AppRepository.LogEntry(id, "+1555000$id", "message $id", status, simUsed = "SIM 1")

    @Test
    fun showsEachLogNewestFirstWithItsBadge() {
        // Ids 0, 1 and 2 are added in that order. Newest first, the rows read 2, 1, 0 with
        // Pending, Failed and Sent badges.
        listOf("Sent", "Failed", "Pending").forEachIndexed { i, status -> AppRepository.addLog(entry(i.toLong(), status)) }
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerLogsFull)
        waitFor { recycler.adapter!!.itemCount == 3 }

        val rows = (0..2).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("+15550002", "+15550001", "+15550000"), rows.map { it.findViewById<TextView>(R.id.txtPhone).text.toString() })
        assertEquals(listOf(R.string.log_status_pending, R.string.log_status_failed, R.string.log_status_sent).map { activity.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.txtStatusBadge).text.toString() })

        activity.findViewById<View>(R.id.btnClear).performClick()
        assertEquals("Log refresh...", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keepsTheNewestHundredAcrossARestart() {
        // Added before the main thread runs, as the service's thread does: none may be lost.
        (1L..101L).forEach { AppRepository.addLog(entry(it, "Sent")) }

        // A second reset and init plays a process restart, so only what the repository kept comes
        // back.
        resetRepository()
        AppRepository.init(RuntimeEnvironment.getApplication())
        waitFor { AppRepository.logs.value!!.isNotEmpty() }

        val ids = AppRepository.logs.value!!.map { it.id }
        // Of the 101 entries added, keeping the newest hundred drops id 1 and lists 101 down to 2.
        assertEquals((101L downTo 2L).toList(), ids)
    }
}
