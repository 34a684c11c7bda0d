/*
 * Drives MainActivity under Robolectric from values written to gateway_prefs. It covers the
 * disconnected and connected screens, the language switch, the crash handler, the phone number and
 * SIM choice, refresh, disconnect against a local MockWebServer, and the update offer. connect
 * stores the connection before the activity is built, and start waits for the SIM spinner's
 * adapter so assertions see a finished screen. clickDialog idles the main looper, so work a dialog
 * click posts has run before the next assertion.
 */
package com.elnonix.gateway

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /** The status screen, once its SIM list is in place, as a user first sees it. */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitFor { activity.findViewById<Spinner>(R.id.spinnerSim).adapter != null }
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Int extras are stored with putInt and all others as strings; commit makes them readable
     * before start builds the activity.
     */
    private fun connect(vararg extra: Pair<String, Any>) = gatewayPrefs().edit().apply {
        putString("api_key", "key-1")
        putString("api_url", server.url("/api").toString())
        putString("gateway_name", "Office")
        extra.forEach { (key, value) -> if (value is Int) putInt(key, value) else putString(key, value.toString()) }
    }.commit()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickDialog(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsDisconnectedAndAsksForPermissionsAndBatteryExemption() {
        // With no api_key stored, the screen must be the disconnected one and ask for SMS and
        // phone-state permissions and the battery optimisation exemption.
        val activity = start()

        assertEquals(activity.getString(R.string.status_disconnected), text(activity, R.id.txtStatus))
        assertEquals(activity.getString(R.string.status_disconnected_desc), text(activity, R.id.txtStatusDesc))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnScan).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardStats).visibility)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aCrashIsLoggedAndStillHandedToTheSystemHandler() {
        val crashes = mutableListOf<Throwable>()
        // The test's own handler plays the system one. The handler installed during start must
        // pass the same throwable on to it exactly once.
        val system = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            start()
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), crashes)
        } finally {
            // Restoring the real handler keeps later tests from inheriting either one.
            Thread.setDefaultUncaughtExceptionHandler(system)
        }
    }

    @Test
    fun languageButtonRestartsInTheOtherLanguageAndDirection() {
        val arabic = start()
        // With no app_language stored, the screen comes up in Arabic with a right-to-left layout.
        assertEquals("غير متصل", text(arabic, R.id.txtStatus))
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.resources.configuration.layoutDirection)

        arabic.findViewById<View>(R.id.btnLanguage).performClick()

        assertTrue(arabic.isFinishing)
        assertEquals("en", gatewayPrefs().getString("app_language", null))
        // Draining the queue of started activities to its last entry gives the restart intent. It
        // is built again to check English and left-to-right.
        val restart = generateSequence { shadowOf(arabic).nextStartedActivity }.last()
        val english = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals("Disconnected", text(english, R.id.txtStatus))
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.resources.configuration.layoutDirection)
    }

    @Test
    fun connectedScreenShowsTheSettingsKeepsTheServiceAndFollowsThePrefs() {
        connect("manual_phone_number" to "+100", "device_name" to "Phone A", "daily_limit" to 100, "today_sent" to 3,
            "min_delay" to 2, "max_delay" to 4, "batch_size" to 10, "batch_delay" to 30)
        val activity = start()

        assertEquals(activity.getString(R.string.status_connected), text(activity, R.id.txtStatus))
        // The description joins gateway_name and manual_phone_number on two lines.
        assertEquals("مرتبط بـ: Office\n+100", text(activity, R.id.txtStatusDesc))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardStats).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnScan).visibility)
        // today_sent and daily_limit show as "3 / 100", the delays as "2s - 4s", and batch_delay
        // with an s suffix.
        assertEquals(listOf("Phone A", "3 / 100", "2s - 4s", "10", "30s"),
            listOf(R.id.txtDeviceName, R.id.txtDailyLimit, R.id.txtDelays, R.id.txtBatchSize, R.id.txtBatchDelay).map { text(activity, it) })
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // A changed pref must reach the open screen without a restart.
        gatewayPrefs().edit().putInt("today_sent", 4).commit()
        waitFor { text(activity, R.id.txtDailyLimit) == "4 / 100" }
    }

    @Test
    fun phoneNumberIsReadFromTheChosenSimWithoutAsking() {
        // With slot 1 chosen, the number comes from the second SIM, +202, without the number
        // dialog.
        setSims(0 to "+201", 1 to "+202")
        connect("preferred_sim_slot" to 1)
        val activity = start()

        waitFor { text(activity, R.id.txtStatusDesc) == "مرتبط بـ: Office\n+202" }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun phoneDialogSavesATypedNumberAndNothingForAnEmptyField() {
        // Connected with neither a manual number nor a SIM number, so the number dialog opens.
        connect()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // Confirming an empty field stores no key, so the dialog comes back on the next resume.
        assertFalse(gatewayPrefs().contains("manual_phone_number"))

        ShadowDialog.reset()
        controller.pause().resume()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestDialog().window!!.decorView.firstOf(EditText::class.java)!!.setText(" +300 ")
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        // The typed " +300 " is stored trimmed.
        assertEquals("+300", gatewayPrefs().getString("manual_phone_number", null))
        assertEquals("مرتبط بـ: Office\n+300", text(controller.get(), R.id.txtStatusDesc))
    }

    @Test
    fun simSpinnerListsTheActiveSimsAndSavesAndKeepsTheChoice() {
        // Two SIMs with empty numbers give three entries, the last one the dual mode stored as
        // slot 2.
        setSims(0 to "", 1 to "")
        gatewayPrefs().edit().putInt("preferred_sim_slot", 1).commit()
        val spinner = start().findViewById<Spinner>(R.id.spinnerSim)
        waitFor { spinner.adapter?.count == 3 }
        assertEquals(listOf("SIM 1: Carrier 1", "SIM 2: Carrier 2", "Dual SIM (تبديل تلقائي)"), (0..2).map { spinner.adapter.getItem(it) })
        // The stored slot 1 is reselected, and it must still be stored as 1 after the spinner's
        // first selection event.
        waitFor { spinner.selectedItemPosition == 1 }
        assertEquals(1, gatewayPrefs().getInt("preferred_sim_slot", -1))

        spinner.setSelection(2)
        waitFor { gatewayPrefs().getInt("preferred_sim_slot", -1) == 2 }
    }

    @Test
    fun pullToRefreshStartsTheServiceAgain() {
        val activity = start()
        // Not connected, so start launches no service; only the refresh does.
        assertNull(shadowOf(app).nextStartedService)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is a private field, so it is read by reflection and called directly
        // instead of swiping.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun disconnectTellsTheDashboardClearsThePrefsAndStopsTheService() {
        // One empty 200 answer is queued for the disconnect request.
        server.enqueue(MockResponse())
        connect("manual_phone_number" to "+100")
        val activity = start()
        val card = activity.findViewById<View>(R.id.cardStatus)

        assertTrue(card.performLongClick())
        // Cancelling leaves the stored connection untouched.
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("key-1", gatewayPrefs().getString("api_key", null))

        card.performLongClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        // takeRequest waits up to 5 seconds for the disconnect request and returns null if none
        // arrives.
        val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("POST /api/disconnect", "${request.method} ${request.path}")
        assertEquals("key-1", request.getHeader("X-API-KEY"))
        assertTrue(listOf("api_key", "api_url", "gateway_name", "manual_phone_number").none { gatewayPrefs().contains(it) })
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(activity.getString(R.string.status_disconnected), text(activity, R.id.txtStatus))
        // Once disconnected, the card no longer handles long clicks.
        assertFalse(card.performLongClick())
    }

    @Test
    fun disconnectToastsAServerError() {
        server.enqueue(MockResponse().setResponseCode(500))
        connect("manual_phone_number" to "+100")
        start().findViewById<View>(R.id.cardStatus).performLongClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        waitFor { ShadowToast.getTextOfLatestToast() == "Server Error: 500" }
    }

    @Test
    fun updateOfferDownloadsAndDeletesAFileWhoseSignatureDiffers() {
        // Offered version code 2, named 1.1. The installed code here is not set to 2, unlike the
        // next test, so the offer dialog must appear.
        connect("manual_phone_number" to "+100", "update_version_code" to 2, "update_version_name" to "1.1",
            "update_url" to "http://127.0.0.1/app.apk", "update_changelog" to "Fixes")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Confirming starts a download, and the lifecycle round after it must not queue a second
        // one.
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        controller.pause().stop().restart().start().resume()

        val manager = Shadow.extract<ShadowDownloadManager>(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        // downloadId is private, so it is read by reflection to find the request.
        val id = MainActivity::class.java.getDeclaredField("downloadId").apply { isAccessible = true }.getLong(activity)
        val request = manager.getRequest(id)
        assertEquals("http://127.0.0.1/app.apk", Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).uri.toString())
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).status = DownloadManager.STATUS_SUCCESSFUL
        // The expected name comes from update_version_name 1.1 with the dot replaced. The content
        // is not an APK, so the check after download must reject it.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gateway_update_1_1.apk")
        file.writeText("not an apk")

        // Completion for that id must lead to the file being deleted and the failure toasted.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitFor { !file.exists() }
        assertEquals("فشل التثبيت: توقيع الملف غير مطابق", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noUpdateIsOfferedOnceItsVersionIsInstalled() {
        // With the installed version code already at the offered 2, no offer dialog may show.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        connect("manual_phone_number" to "+100", "update_version_code" to 2, "update_version_name" to "1.1",
            "update_url" to "http://127.0.0.1/app.apk", "update_changelog" to "Fixes")
        start()

        assertNull(ShadowDialog.getLatestDialog())
    }
}
