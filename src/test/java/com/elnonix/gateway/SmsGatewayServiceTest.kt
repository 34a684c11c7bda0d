/*
 * Exercises SmsGatewayService under Robolectric against a MockWebServer whose dispatcher answers
 * /api/poll with pollAnswer, a 404 by default, and every other path with an empty 200. Most tests
 * create the service without a start command, so no poll loop runs, and call sendMessages on the
 * test thread with connect's zero delays. logs and reports then read the outcomes back oldest
 * first. The last test polls a separate Java process to follow the path from QR scan to status
 * screen.
 */
package com.elnonix.gateway

import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Reassigned by a test before the service starts; the dispatcher reads it on every poll
     * request.
     */
    private var pollAnswer = MockResponse().setResponseCode(404)

    @Before
    fun newProcess() {
        resetRepository()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/api/poll") pollAnswer else MockResponse()
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Delays of 0 keep sendMessages from sleeping between messages unless a test overrides them.
     */
    private fun connect(vararg ints: Pair<String, Int>) = gatewayPrefs().edit()
        .putString("api_url", server.url("/api").toString()).putString("api_key", "key-1")
        .putInt("min_delay", 0).putInt("max_delay", 0)
        .apply { ints.forEach { (key, value) -> putInt(key, value) } }.commit()

    /**
     * Id 0 gets an empty phone, which sendTextMessage refuses, to produce a Failed outcome.
     */
    private fun messages(vararg ids: Long) =
        JSONArray(ids.map { JSONObject().put("id", it).put("phone", if (it == 0L) "" else "+1555000$it").put("message", "text $it") })

    private fun service() = Robolectric.buildService(SmsGatewayService::class.java).create().get()

    /**
     * Idling the main looper lets pending log updates land before the newest-first list is
     * reversed.
     */
    private fun logs() = AppRepository.logs.also { shadowOf(Looper.getMainLooper()).idle() }.value!!.reversed().map { Triple(it.id, it.status, it.simUsed) }

    /**
     * Every recorded request must be a report, so this is used only where no poll has run.
     */
    private fun reports() = (1..server.requestCount).map { server.takeRequest() }.map { request ->
        assertEquals("POST /api/report key-1", "${request.method} ${request.path} ${request.getHeader("X-API-KEY")}")
        JSONObject(request.body.readUtf8()).let { Triple(it.getLong("id"), it.getString("status"), it.getString("sim")) }
    }

    private fun sentTo(manager: SmsManager) = shadowOf(manager).lastSentTextMessageParams?.destinationAddress

    @Test
    fun pollStoresTheSettingsAndTheRefusalAndSendsNothing() {
        pollAnswer = MockResponse().setBody("""{"device_name": "Phone A", "daily_limit": 100, "min_delay": 2, "max_delay": 4,
            "batch_size": 10, "batch_delay": 30, "is_licensed": false, "license_message": "No licence",
            "update_version_code": 2, "update_version_name": "1.1", "update_url": "http://127.0.0.1/app.apk",
            "update_changelog": "Fixes", "messages": [{"id": 7, "phone": "+15550007", "message": "hi"}]}""")
        connect("today_sent" to 5)
        // Two start commands with a single loop must lead to one poll.
        val controller = Robolectric.buildService(SmsGatewayService::class.java).create().startCommand(0, 1).startCommand(0, 2)

        val poll = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("GET /api/poll key-1", "${poll.method} ${poll.path} ${poll.getHeader("X-API-KEY")}")
        waitFor { gatewayPrefs().contains("is_licensed") }
        val prefs = gatewayPrefs()
        // today_sent keeps its 5 because poll never writes it.
        assertEquals(listOf(100, 2, 4, 10, 30, 2, 5), listOf("daily_limit", "min_delay", "max_delay", "batch_size", "batch_delay",
            "update_version_code", "today_sent").map { prefs.getInt(it, -1) })
        assertEquals(listOf("Phone A", "No licence", "1.1", "http://127.0.0.1/app.apk", "Fixes"), listOf("device_name",
            "license_message", "update_version_name", "update_url", "update_changelog").map { prefs.getString(it, null) })
        assertFalse(prefs.getBoolean("is_licensed", true))
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        // Half a second gives a second loop, had one started, time to make its own poll before
        // destroy.
        Thread.sleep(500)
        controller.destroy()
        assertEquals("one loop, one poll, no report", 1, server.requestCount)
        assertTrue(logs().isEmpty())
    }

    @Test
    fun sendsThroughTheSimOfTheChosenSlotOrTheDefault() {
        setSims(0 to "", 1 to "")
        connect()
        val service = service()

        // Slots 0 and 1 give SIM 1 and SIM 2. Slot 2, with a fresh counter, sends message 3
        // through SIM 1 and message 4 through SIM 2. The assertions expect those two subscriptions
        // as ids 10 and 11.
        listOf(0 to messages(1), 1 to messages(2), 2 to messages(3, 4)).forEach { (slot, batch) ->
            gatewayPrefs().edit().putInt("preferred_sim_slot", slot).commit()
            service.sendMessages(batch)
        }
        assertEquals("+15550003", sentTo(SmsManager.getSmsManagerForSubscriptionId(10)))
        assertEquals("+15550004", sentTo(SmsManager.getSmsManagerForSubscriptionId(11)))
        // With no SIMs left, the send falls back to the default SmsManager and the Default label.
        setSims()
        service.sendMessages(messages(5))
        assertEquals("+15550005", sentTo(SmsManager.getDefault()))

        val expected = listOf(1L to "SIM 1", 2L to "SIM 2", 3L to "SIM 1", 4L to "SIM 2", 5L to "Default").map { (id, sim) -> Triple(id, "Sent", sim) }
        assertEquals(expected, logs())
        assertEquals(expected, reports())
        assertEquals(5, gatewayPrefs().getInt("today_sent", -1))
    }

    @Test
    fun aRefusedMessageIsLoggedAndReportedFailed() {
        connect()
        // Message 0 fails on its empty phone, so only message 1 counts towards today_sent.
        service().sendMessages(messages(0, 1))

        val expected = listOf(Triple(0L, "Failed", "Default"), Triple(1L, "Sent", "Default"))
        assertEquals(expected, logs())
        assertEquals(expected, reports())
        assertEquals(1, gatewayPrefs().getInt("today_sent", -1))
    }

    @Test
    fun stopsAtTheDailyLimitAndCountsFromZeroOnANewDay() {
        connect("daily_limit" to 2, "today_sent" to 2)
        // The old today_date makes the first call reset today_sent from 2 to 0, so messages 1 and
        // 2 go and 3 meets the limit. Message 4, on the same day, is refused at once.
        gatewayPrefs().edit().putString("today_date", "2000-01-01").commit()
        val service = service()

        service.sendMessages(messages(1, 2, 3))
        service.sendMessages(messages(4))

        assertEquals(listOf(1L, 2L), logs().map { it.first })
        assertEquals(2, gatewayPrefs().getInt("today_sent", -1))
    }

    @Test
    fun waitsBetweenMessagesAndTakesTheBatchDelayAfterEachBatch() {
        connect("min_delay" to 1, "max_delay" to 1, "batch_size" to 2, "batch_delay" to 0)
        val started = System.nanoTime()
        // With batch_size 2, the second message waits 1 s and the third waits batch_delay 0, about
        // one second in all.
        service().sendMessages(messages(1, 2, 3))

        val millis = (System.nanoTime() - started) / 1_000_000
        assertTrue("1 s after the first message, none after the batch of two: $millis ms", millis in 1000..1900)
    }

    @Test
    fun aQrFromTheDashboardStandInConnectsAndTheStatusScreenShowsItsLicenceRefusal() {
        // Runs the current JVM's launcher on the source file with the arguments shown. Its first
        // output line starting with { is used as the QR payload.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val standIn = ProcessBuilder(java, "stubs/DashboardStub.java", "0", "stubs/settings.json").start()
        try {
            val payload = standIn.inputStream.bufferedReader().lineSequence().first { it.startsWith("{") }
            scan(payload)
            // Built from the intent the scan started, so the service polls the URL and key the
            // scan stored.
            val controller = Robolectric.buildService(SmsGatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            waitFor { gatewayPrefs().contains("is_licensed") }

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The refused licence sets the status title, and license_message becomes the
            // description, with the stats hidden and no service started by the activity.
            assertEquals("ممنوع الدخول", main.findViewById<TextView>(R.id.txtStatus).text.toString())
            assertEquals("No licence for this device: the dashboard stand-in always refuses.",
                main.findViewById<TextView>(R.id.txtStatusDesc).text.toString())
            assertEquals(View.GONE, main.findViewById<View>(R.id.cardStats).visibility)
            assertNull(shadowOf(app).nextStartedService)
            controller.destroy()
            assertTrue(logs().isEmpty())
        } finally {
            // Destroyed even when an assertion fails, so the process never outlives the test.
            standIn.destroy()
        }
    }
}
