package com.elnonix.gateway

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun gatewayPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)

/** Lets time pass on the main looper until [done] holds, for work that other threads hand to it. */
fun waitFor(done: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("not reached within 5 s")
}

/** AppRepository lives as long as the process: each test starts it as a new process would. */
fun resetRepository() {
    shadowOf(Looper.getMainLooper()).idle()
    AppRepository::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    AppRepository::class.java.getDeclaredField("latest").apply { isAccessible = true }.set(null, emptyList<Any>())
    // A value posted in an earlier test, whose main looper is gone, would hold back every later post.
    val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
    LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }.set(AppRepository.logs, notSet)
    (AppRepository.logs as MutableLiveData<List<AppRepository.LogEntry>>).value = emptyList()
}

fun <T : View> View.firstOf(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).firstOf(type) } }
