package com.elnonix.gateway

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsDisconnectedAndAsksForPermissionsAndBatteryExemption() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(activity.getString(R.string.status_disconnected), activity.findViewById<TextView>(R.id.txtStatus).text)
        assertEquals(activity.getString(R.string.status_disconnected_desc), activity.findViewById<TextView>(R.id.txtStatusDesc).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnScan).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardStats).visibility)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }
}
