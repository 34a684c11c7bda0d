/*
 * Helpers for Robolectric tests of the gateway app: reading its preferences, driving the paused
 * main looper, and faking SIMs, scans and view lookups. resetRepository clears AppRepository's
 * static state by reflection, so it belongs before each test. setSims and scan install fakes that
 * the app reads through the shadowed SubscriptionManager and activity results.
 */
package com.elnonix.gateway

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.zxing.client.android.Intents
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

fun gatewayPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)

/** Lets time pass on the main looper until [done] holds, for work that other threads hand to it. */
fun waitFor(done: () -> Boolean) {
    // Each round advances the looper clock by 20 ms and runs the tasks due by then, then sleeps 20
    // ms of real time so background threads can progress; 250 rounds of 20 ms give the 5 s in the
    // message.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("not reached within 5 s")
}

/** AppRepository lives as long as the process: each test starts it as a new process would. */
fun resetRepository() {
    // Runs tasks left queued by the previous test now, before the fields they may touch are
    // cleared.
    shadowOf(Looper.getMainLooper()).idle()
    AppRepository::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    AppRepository::class.java.getDeclaredField("latest").apply { isAccessible = true }.set(null, emptyList<Any>())
    // A value posted in an earlier test, whose main looper is gone, would hold back every later post.
    val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
    // LiveData's postValue only schedules a dispatch while mPendingData equals NOT_SET, so writing
    // the marker back lets the next post through.
    LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }.set(AppRepository.logs, notSet)
    (AppRepository.logs as MutableLiveData<List<AppRepository.LogEntry>>).value = emptyList()
}

/** Active SIMs as (slot, number), subscription id slot + 10, readable with READ_PHONE_STATE. */
fun setSims(vararg infos: Pair<Int, String>) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    // Replaces the whole list, so a call with no pairs leaves no active SIM; (1, n) gives id 11,
    // slot 1, display name "Carrier 2".
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(infos.map { (slot, number) ->
        SubscriptionInfoBuilder.newBuilder().setId(slot + 10).setSimSlotIndex(slot).setDisplayName("Carrier ${slot + 1}")
            .setNumber(number).buildSubscriptionInfo()
    })
}

/** Opens the scanner with its permissions granted and answers its scan with [contents]. */
fun scan(contents: String): ScannerActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA)
    // setup() creates, starts and resumes the activity, which is where it starts the scan request
    // read next.
    val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intents.Scan.ACTION, request.intent.action)
    // Answers the captured request with RESULT_OK, carrying the contents under the scanner's
    // result key.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    return activity
}

/**
 * Depth-first: returns this view if it matches, else searches each child's subtree fully in index
 * order; null when nothing matches.
 */
fun <T : View> View.firstOf(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).firstOf(type) } }
