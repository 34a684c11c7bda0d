/*
 * Robolectric tests of ScannerActivity, with the scanned QR text handed in through scan. A JSON
 * payload must store the dashboard connection, start SmsGatewayService and close the scanner. Text
 * that is not JSON, or a refused camera permission, must leave prefs and services untouched.
 */
package com.elnonix.gateway

import android.Manifest
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun scannedQrSavesTheDashboardAndStartsTheService() {
        // endpoint, api_key and name are stored as api_url, api_key and gateway_name.
        val activity = scan("""{"endpoint": "http://127.0.0.1:8080", "api_key": "key-1", "name": "Office"}""")

        val prefs = gatewayPrefs()
        assertEquals(listOf("http://127.0.0.1:8080", "key-1", "Office"), listOf("api_url", "api_key", "gateway_name").map { prefs.getString(it, null) })
        assertEquals("تم الربط بنجاح: Office", ShadowToast.getTextOfLatestToast())
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun textThatIsNotJsonIsRefused() {
        // Unparseable text stores nothing, starts no service and keeps the scanner open for
        // another try.
        val activity = scan("not json")

        assertEquals("رمز QR غير صالح", ShadowToast.getTextOfLatestToast())
        assertNull(gatewayPrefs().getString("api_key", null))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aRefusedCameraIsToastedAndNothingIsScanned() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // Both permissions are asked for in one request, SEND_SMS first.
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA), asked.requestedPermissions.toList())

        // Granting SMS but denying the camera must toast and never launch a scan. The queue of
        // intents started for a result is drained to check that none carries the scan action.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))

        assertEquals("الصلاحيات مطلوبة لعمل التطبيق", ShadowToast.getTextOfLatestToast())
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }.none { it.intent.action == Intents.Scan.ACTION })
    }
}
