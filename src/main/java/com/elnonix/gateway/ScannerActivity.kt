/*
 * Links the device to a gateway by scanning a QR code. Once SEND_SMS and CAMERA are granted, it
 * opens a QR-only scanner. A result holding JSON with endpoint and api_key is stored in
 * gateway_prefs, a toast shows the name, SmsGatewayService is started and the activity closes. If
 * permissions are missing they are requested first, and the scan starts from the permission result
 * only when all are granted.
 */
package com.elnonix.gateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject

class ScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        checkPermissions()
    }

    private fun checkPermissions() {
        // Both permissions are needed; if either is missing, both are requested together under
        // request code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA),
                100
            )
        }
    }

    private fun startScan() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setPrompt("امسح رمز QR من لوحة التحكم")
        options.setCameraId(0)
        options.setBeepEnabled(false)
        barcodeLauncher.launch(options)
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; startScan only launches it.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            try {
                val json = JSONObject(result.contents)
                // getString throws for a missing endpoint or api_key, so that JSON reaches the
                // catch like text that is not JSON.
                val endpoint = json.getString("endpoint")
                val apiKey = json.getString("api_key")

                // Store in SharedPreferences
                val prefs = getSharedPreferences("gateway_prefs", MODE_PRIVATE)
                // The core-ktx edit block saves with apply by default, so the write finishes in
                // the background.
                prefs.edit {
                    putString("api_url", endpoint)
                    putString("api_key", apiKey)
                    putString("gateway_name", json.optString("name"))
                }

                Toast.makeText(this, "تم الربط بنجاح: ${json.optString("name")}", Toast.LENGTH_LONG).show()

                // Start Foreground Service
                val serviceIntent = Intent(this, SmsGatewayService::class.java)
                // From Android 8.0, a service that must run in the foreground is started with
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent)
                } else {
                    startService(serviceIntent)
                }

                finish() // close scanner
            } catch (e: Exception) {
                Toast.makeText(this, "رمز QR غير صالح", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any request code is handled the same way. An empty result array, which the platform
        // sends when the request is interrupted, counts as refused and shows the toast without
        // scanning.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            Toast.makeText(this, "الصلاحيات مطلوبة لعمل التطبيق", Toast.LENGTH_LONG).show()
        }
    }
}
