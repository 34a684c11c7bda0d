/*
 * Runs the gateway's single main screen: it applies the saved language, requests SMS and phone
 * permissions, and shows connection state, daily sending statistics and SIM choice from the shared
 * "gateway_prefs" store. Almost all state passes through that store: other components write keys,
 * a change listener calls updateStatusUI, and updateStatusUI redraws the card and starts
 * SmsGatewayService while an API key exists. Phone-number and SIM lookups run on plain background
 * threads and post their results back with runOnUiThread. Cached update fields lead to a dialog,
 * then a DownloadManager download, then a broadcast, then a signature check, then the system
 * installer.
 */
package com.elnonix.gateway

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var txtStatus: TextView
    private lateinit var btnScan: Button
    private lateinit var spinnerSim: Spinner
    /**
     * Id of the APK download this activity enqueued, or -1 when none is pending; startDownload
     * sets it, the receiver resets it, and onResume and onPause read it to decide whether the
     * receiver is registered.
     */
    private var downloadId: Long = -1
    /**
     * Set while the phone-number dialog is open, because updateStatusUI runs on every watched
     * preference change and on each resume and could otherwise stack several dialogs.
     */
    private var isPhoneDialogShowing = false
    /**
     * Set by startDownload and read with !! by installApk to locate the downloaded file, so
     * installApk depends on a startDownload call in this same instance.
     */
    private var currentDownloadFileName: String? = null

    /**
     * Runs before any view exists, so the saved language (default "ar") shapes every resource and
     * the layout direction; for example "ar" yields right-to-left layouts, and the language
     * button's restart reaches this method again with the new value.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
        val lang = prefs.getString("app_language", "ar")!!
        val locale = Locale(lang)
        Locale.setDefault(locale)
        
        val config = newBase.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * Keeps checkForUpdate from opening a second update dialog; the dialog's dismiss listener
     * clears it.
     */
    private var isUpdateDialogShowing = false 
    
    // Listener for live updates
    private val prefsListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in listOf("device_name", "daily_limit", "today_sent", "manual_phone_number", "status", "is_licensed", "update_version_code")) {
            // Views must be touched on the UI thread. Only the listed keys refresh the screen, so
            // writes such as preferred_sim_slot from the spinner do not start a loop with the
            // spinner sync inside updateStatusUI.
            runOnUiThread { 
                updateStatusUI() 
                if (key == "update_version_code") {
                    // A new cached version code from elsewhere in the app can show the update
                    // prompt while the screen is already open.
                    checkForUpdate()
                }
            }
        }
    }

    /**
     * Receives the system's download-complete broadcast for any download, so the id comparison
     * below is the only filter.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Only the download this activity enqueued is installed. The id is reset to -1 and the
            // receiver removed, so a repeated broadcast for the same id does nothing.
            if (downloadId == id) {
                installApk(context, downloadId)
                downloadId = -1
                unregisterReceiver(this)
            }
        }
    }

    /**
     * Setup has two guarded stages: first the layout and permission request, then view wiring; a
     * failure in the first stage replaces the whole screen with an error text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Global exception handler
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Logs the crash and then hands it to the handler that was installed before, so the
        // platform's normal crash handling still runs afterwards.
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable -> 
            // Log the crash
            throwable.printStackTrace()
            android.util.Log.e("GatewayCrash", "Uncaught: ${throwable.message}", throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }
        
        // If this stage fails, the early return leaves txtStatus, btnScan and spinnerSim
        // uninitialized; the later updateStatusUI call in onResume then throws, and the catch in
        // onResume absorbs it.
        try {
            setContentView(R.layout.activity_main)
            
            // Request permissions for SMS and Phone State (to read number)
            val permissions = mutableListOf(
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_PHONE_STATE
            )
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // READ_PHONE_NUMBERS exists only from API 26, so it is requested only there.
                permissions.add(android.Manifest.permission.READ_PHONE_NUMBERS)
            }
            
            // The request is asynchronous and may still be pending when the code below runs, so
            // each phone lookup checks READ_PHONE_STATE itself at the moment it runs.
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 101)
            
        } catch (e: Exception) {
            e.printStackTrace()
            
            // If layout inflation fails, we can at least show the error in a TextView
            val errorText = TextView(this).apply {
                text = "Error Loading App UI:\n${e.message}\n\nCause: ${e.cause?.message ?: "Unknown"}\n\nPlease update the app or contact support."
                textSize = 18f
                setPadding(50, 50, 50, 50)
                setTextColor(android.graphics.Color.BLACK)
                setBackgroundColor(android.graphics.Color.WHITE)
                gravity = android.view.Gravity.CENTER
            }
            setContentView(errorText)
            return
        }
        
        try {
            AppRepository.init(applicationContext)

            txtStatus = findViewById(R.id.txtStatus)
            btnScan = findViewById(R.id.btnScan)
            
            spinnerSim = findViewById(R.id.spinnerSim)
            
            // Logs Button
            findViewById<android.view.View>(R.id.btnOpenLogs).setOnClickListener {
                startActivity(Intent(this, LogsActivity::class.java))
            }

            // Fills the spinner on a background thread; until that finishes the adapter is null
            // and the sync at the end of updateStatusUI skips it, so the thread restores the saved
            // slot itself.
            setupSimSpinner()
            
            val swipeRefresh = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
            // A pull asks the service to start again, redraws the card and rebuilds the SIM list;
            // the indicator hides after a fixed 3000 ms, whatever the background work has done by
            // then.
            swipeRefresh.setOnRefreshListener {
                val serviceIntent = Intent(this, SmsGatewayService::class.java)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent)
                } else {
                    startService(serviceIntent)
                }
                updateStatusUI()
                setupSimSpinner()
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    swipeRefresh.isRefreshing = false
                }, 3000)
            }
            
            updateStatusUI()
            
            findViewById<android.view.View>(R.id.btnLanguage).setOnClickListener {
                val prefs = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
                val curr = prefs.getString("app_language", "ar")
                // Toggles between two values: "ar" becomes "en", and any other stored value, "en"
                // included, becomes "ar".
                val next = if (curr == "ar") "en" else "ar"
                prefs.edit().putString("app_language", next).apply()
                
                // apply writes to memory at once, so the new activity started from the same intent
                // reads the new language in attachBaseContext.
                finish()
                startActivity(intent)
            }
            
            // Battery Optimization Request
            requestBatteryOptimization()
            
            btnScan.setOnClickListener {
                startActivity(Intent(this, ScannerActivity::class.java))
            }
            
            // Reset / Disconnect Logic
            findViewById<androidx.cardview.widget.CardView>(R.id.cardStatus).setOnLongClickListener {
                val prefs = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
                val apiKey = prefs.getString("api_key", "")
                
                if (apiKey.isNullOrEmpty()) return@setOnLongClickListener false
                
                val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this, com.google.android.material.R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Centered)
                    .setTitle(getString(R.string.reset_title))
                    .setIcon(android.R.drawable.ic_delete)
                    .setMessage(getString(R.string.reset_message))
                    .setPositiveButton(getString(R.string.reset_confirm)) { _, _ ->
                        // Read before the prefs are cleared below, which can happen before the thread runs.
                        val apiUrl = prefs.getString("api_url", "")
                        // Try to notify server (Best Effort)
                        Thread {
                            // The disconnect call runs on its own thread because OkHttp's execute
                            // blocks; toasts are posted back to the UI thread.
                            runOnUiThread { Toast.makeText(this, "Disconnecting...", Toast.LENGTH_SHORT).show() }
                            try {
                                if (!apiUrl.isNullOrEmpty()) {
                                    // The request sends the saved key in the X-API-KEY header as
                                    // an empty-body POST to "<api_url>/disconnect". A blank URL
                                    // skips the network call, yet the local reset below still
                                    // happens.
                                    val client = okhttp3.OkHttpClient()
                                    val request = okhttp3.Request.Builder()
                                        .url("$apiUrl/disconnect")
                                        .addHeader("X-API-KEY", apiKey)
                                        .post(okhttp3.RequestBody.create(null, ByteArray(0)))
                                        .build()
                                    val response = client.newCall(request).execute()
                                    if (!response.isSuccessful) {
                                        android.util.Log.e("Disconnect", "Failed: ${response.code}")
                                        runOnUiThread { Toast.makeText(this, "Server Error: ${response.code}", Toast.LENGTH_LONG).show() }
                                    }
                                    // Releases the response's connection once the status has been
                                    // checked.
                                    response.close()
                                }
                            } catch (e: Exception) { 
                                e.printStackTrace() 
                                runOnUiThread { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_LONG).show() }
                            }
                        }.start()

                        // Clear Local Data
                        prefs.edit().clear().apply()
                        
                        // Stop the Service
                        val serviceIntent = Intent(this, SmsGatewayService::class.java)
                        stopService(serviceIntent)
                        
                        // Redrawn explicitly here: with the key now empty, updateStatusUI takes
                        // its disconnected branch and shows the scan button again.
                        updateStatusUI()
                        Toast.makeText(this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(getString(R.string.reset_cancel), null)
                    .create()
                
                // getButton returns the dialog's buttons only once the dialog is shown, so the
                // colors are set in the show listener.
                dialog.setOnShowListener {
                    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(android.graphics.Color.RED)
                    dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(android.graphics.Color.GRAY)
                }
                dialog.show()
                
                true
            }

            // Save Spinner Selection
            spinnerSim.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                // The list position is stored as the slot: 0 is SIM 1, 1 is SIM 2 and 2 is the
                // dual entry when setupSimSpinner offered three items. A programmatic setSelection
                // also lands here and writes the value back.
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                    val prefs = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
                    prefs.edit().putInt("preferred_sim_slot", position).apply()
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            android.widget.Toast.makeText(this, "Error: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens the system prompt on every onCreate while the app is still not exempt from battery
     * optimizations; an exempt app skips it.
     */
    private fun requestBatteryOptimization() {
        val intent = Intent()
        val pm = getSystemService(android.os.PowerManager::class.java)
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = android.net.Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Registered here and removed in onPause, so live refreshes happen only while the
            // screen is in the foreground.
            getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(prefsListener)
            // onPause removes the receiver of a pending download, so it is added again here.
            if (downloadId != -1L) registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            updateStatusUI()
            // Reads only the cached update fields and makes no network call, so it is cheap to run
            // on every resume.
            checkForUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.e("MainActivity", "Error in onResume: ${e.message}")
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Both cleanups are wrapped separately so a failure in one cannot prevent the other.
        try {
            getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(prefsListener)
        } catch (e: Exception) { e.printStackTrace() }
        
        try {
             // The receiver is registered only while an id is assigned, by startDownload and onResume.
             // Unregistering a receiver that isn't registered throws IllegalArgumentException,
             // which the empty catch absorbs.
             if (downloadId != -1L) unregisterReceiver(onDownloadComplete)
        } catch(e: Exception) {}
    }

    /**
     * Redraws the status card from the preferences and is called from many places, so each
     * connected call also starts the service again and may start background phone lookups.
     */
    private fun updateStatusUI() {
        val prefs = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
        val apiKey = prefs.getString("api_key", "")
        val gatewayName = prefs.getString("gateway_name", "Freenet Gateway")
        
        val imgStatus = findViewById<ImageView>(R.id.imgStatus)
        val txtStatusDesc = findViewById<TextView>(R.id.txtStatusDesc)
        val layoutStatusContainer = findViewById<android.view.View>(R.id.layoutStatusContainer)
        
        // A non-empty api_key is the sole test for the connected state.
        if (!apiKey.isNullOrEmpty()) {
            // Connected
            try {
                layoutStatusContainer.setBackgroundResource(R.drawable.bg_card_connected)
            } catch (e: Exception) { /* Fallback */ }
            
            txtStatus.text = getString(R.string.status_connected)
            
            txtStatusDesc.text = "مرتبط بـ: $gatewayName"
            
            // Check Manual Phone Number
            val manualPhone = prefs.getString("manual_phone_number", "")
            // A manual number takes priority, and when one exists no SIM lookup runs.
            if (!manualPhone.isNullOrEmpty()) {
                txtStatusDesc.text = "مرتبط بـ: $gatewayName\n$manualPhone"
            } else {
                // Try Auto-Detect
                Thread {
                    // The SubscriptionManager lookup runs off the UI thread; when permission is
                    // missing it does nothing and the text keeps only the gateway name.
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        try {
                            val subscriptionManager = getSystemService(android.content.Context.TELEPHONY_SUBSCRIPTION_SERVICE) as android.telephony.SubscriptionManager
                            val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                            
                            val phoneNumber = if (!activeSubscriptionInfoList.isNullOrEmpty()) {
                                val preferredSlot = prefs.getInt("preferred_sim_slot", 0)
                                // A saved slot with no active SIM falls back to the first entry;
                                // for example, slot 1 with only slot 0 active reads slot 0's
                                // number.
                                val selectedInfo = activeSubscriptionInfoList.find { it.simSlotIndex == preferredSlot } ?: activeSubscriptionInfoList[0]
                                selectedInfo.number
                            } else null
                            
                            // The carrier may report no number, in which case the description
                            // stays unchanged.
                            if (!phoneNumber.isNullOrEmpty()) {
                                runOnUiThread {
                                    txtStatusDesc.text = "مرتبط بـ: $gatewayName\n$phoneNumber"
                                }
                            }
                        } catch(e: Exception) { e.printStackTrace() }
                    }
                }.start()
            }

            txtStatus.setTextColor(getColor(R.color.status_connected_text))
            imgStatus.setColorFilter(getColor(R.color.status_connected_text))
            btnScan.visibility = android.view.View.GONE
            
            // Check Licensing
            if (!prefs.getBoolean("is_licensed", true)) {
                val msg = prefs.getString("license_message", "الترخيص غير صالح لاستخدام هذا التطبيق.")
                txtStatus.text = "ممنوع الدخول" 
                txtStatus.setTextColor(android.graphics.Color.RED)
                txtStatusDesc.text = msg
                imgStatus.setImageResource(android.R.drawable.ic_lock_lock)
                imgStatus.setColorFilter(android.graphics.Color.RED)
                // Hide stats
                findViewById<androidx.cardview.widget.CardView>(R.id.cardStats).visibility = android.view.View.GONE
                return
            }
            
            // Ensure Service is Running
            val serviceIntent = Intent(this, SmsGatewayService::class.java)
            // Android 8 and later require startForegroundService for a service started while the
            // app may be in the background.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            
            // Show Stats Card
            findViewById<androidx.cardview.widget.CardView>(R.id.cardStats).visibility = android.view.View.VISIBLE
            
            // Values shown as stored; for example today_sent 12 and daily_limit 500 display "12 /
            // 500", and delays 5 and 10 display "5s - 10s".
            val dname = prefs.getString("device_name", "Android Gateway")
            val limit = prefs.getInt("daily_limit", 0)
            val sent = prefs.getInt("today_sent", 0)
            val minD = prefs.getInt("min_delay", 5)
            val maxD = prefs.getInt("max_delay", 10)
            val bSize = prefs.getInt("batch_size", 0)
            val bDelay = prefs.getInt("batch_delay", 0)

            findViewById<android.widget.TextView>(R.id.txtDeviceName).text = dname
            findViewById<android.widget.TextView>(R.id.txtDailyLimit).text = "$sent / $limit"
            findViewById<android.widget.TextView>(R.id.txtDelays).text = "${minD}s - ${maxD}s"
            findViewById<android.widget.TextView>(R.id.txtBatchSize).text = "${bSize}"
            findViewById<android.widget.TextView>(R.id.txtBatchDelay).text = "${bDelay}s"
            
            // Runs a second SIM lookup of its own, and prompts for a number only when that lookup
            // finds none, for example when permission is denied or the carrier reports an empty
            // number.
            if (manualPhone.isNullOrEmpty()) {
                Thread {
                    // Try Auto-Detect Phone Number first
                    var detectedPhone: String? = null
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        try {
                            val subscriptionManager = getSystemService(android.content.Context.TELEPHONY_SUBSCRIPTION_SERVICE) as android.telephony.SubscriptionManager
                            val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                            if (!activeSubscriptionInfoList.isNullOrEmpty()) {
                                val preferredSlot = prefs.getInt("preferred_sim_slot", 0)
                                val selectedInfo = activeSubscriptionInfoList.find { it.simSlotIndex == preferredSlot } ?: activeSubscriptionInfoList[0]
                                detectedPhone = selectedInfo.number
                            }
                        } catch(e: Exception) { e.printStackTrace() }
                    }
                    
                    // ONLY show dialog if NO phone could be detected and no manual number exists
                    if (detectedPhone.isNullOrEmpty()) {
                        runOnUiThread {
                            try {
                                // The dialog's own flag makes repeated calls from overlapping
                                // refreshes harmless.
                                showPhoneNumberDialog(prefs)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }.start()
            }
        } else {
            // Without a key the stats card is hidden and the scan button is shown so the device
            // can be paired.
            try {
                layoutStatusContainer.setBackgroundResource(R.drawable.bg_card_disconnected)
            } catch (e: Exception) { /* Fallback if drawable missing */ }

            txtStatus.text = getString(R.string.status_disconnected)
            txtStatusDesc.text = getString(R.string.status_disconnected_desc)
            txtStatus.setTextColor(getColor(R.color.status_disconnected_text))
            imgStatus.setColorFilter(getColor(R.color.status_disconnected_text))
            btnScan.visibility = android.view.View.VISIBLE
            findViewById<androidx.cardview.widget.CardView>(R.id.cardStats).visibility = android.view.View.GONE
        }
        
        // Sync Spinner
        val prefSlot = prefs.getInt("preferred_sim_slot", 0)
        // The saved slot can exceed the list size; for example slot 2 against the two-entry list
        // shown without permission is not applied.
        if (spinnerSim.adapter != null && spinnerSim.adapter.count > prefSlot) {
            spinnerSim.setSelection(prefSlot)
        }
    }

    /**
     * Without permission, or when the subscription list is null, the list is two generic entries.
     * With a non-null list it is always three entries: both slots and a dual option. For example,
     * only slot 0 active gives SIM 1 with its name, SIM 2 marked unavailable, and Dual SIM.
     */
    private fun setupSimSpinner() {
        Thread {
            val options = mutableListOf<String>()
            options.add("SIM 1 (الافتراضي)")
            options.add("SIM 2")
            
            if (androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try {
                    val subscriptionManager = getSystemService(android.content.Context.TELEPHONY_SUBSCRIPTION_SERVICE) as android.telephony.SubscriptionManager
                    val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                    
                    if (activeSubscriptionInfoList != null) {
                        options.clear()
                        val list = activeSubscriptionInfoList.sortedBy { it.simSlotIndex }
                        val sim1 = list.find { it.simSlotIndex == 0 }
                        val sim2 = list.find { it.simSlotIndex == 1 }
                        
                        options.add(if (sim1 != null) "SIM 1: ${sim1.displayName}" else "SIM 1 (غير متاح)")
                        options.add(if (sim2 != null) "SIM 2: ${sim2.displayName}" else "SIM 2 (غير متاح)")
                        options.add("Dual SIM (تبديل تلقائي)")
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
            
            runOnUiThread {
                // The adapter is built on the UI thread because it is attached to a view.
                val adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, options)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerSim.adapter = adapter
                // A new adapter selects the first entry, which would overwrite the saved slot.
                val prefSlot = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE).getInt("preferred_sim_slot", 0)
                if (options.size > prefSlot) spinnerSim.setSelection(prefSlot)
            }
        }.start()
    }    
    /**
     * Asks for the device number by hand; a saved value is stored under manual_phone_number, which
     * both updateStatusUI and the change listener watch.
     */
    private fun showPhoneNumberDialog(prefs: android.content.SharedPreferences) {
        if (isPhoneDialogShowing) return
        isPhoneDialogShowing = true
        
        // Create a container for padding
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Converts 24 dp to pixels; on a density of 2.0 this gives 48 px side padding, 24 px
            // top padding and no bottom padding.
            val p = (24 * resources.displayMetrics.density).toInt()
            setPadding(p, p / 2, p, 0)
        }
        
        val textInputLayout = com.google.android.material.textfield.TextInputLayout(this).apply {
            boxBackgroundMode = com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_OUTLINE
            hint = "رقم الهاتف"
            helperText = "سيتم ربط هذا الرقم بالجهاز في النظام"
            // 12 dp corner radius applied to all four corners, which is 24 px at density 2.0.
            val r = 12 * resources.displayMetrics.density
            setBoxCornerRadii(r, r, r, r)
        }
        
        // Built from the layout's context so the field picks up the TextInputLayout's styling.
        val editText = com.google.android.material.textfield.TextInputEditText(textInputLayout.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            maxLines = 1
        }
        
        textInputLayout.addView(editText)
        container.addView(textInputLayout)
        
        try {
            com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("تأكيد رقم الهاتف")
                .setIcon(android.R.drawable.ic_menu_call)
                .setMessage("لم نتمكن من قراءة الرقم من الشريحة تلقائياً.\nيرجى إدخال الرقم يدوياً لإكمال الإعداد:")
                .setView(container)
                .setCancelable(false)
                .setPositiveButton("حفظ وتحديث") { _, _ ->
                    val input = editText.text.toString().trim()
                    // Blank input is not saved; the flag is still cleared, so the next refresh can
                    // prompt again.
                    if (input.isNotEmpty()) {
                        prefs.edit().putString("manual_phone_number", input).apply()
                        // With a manual number saved, this refresh shows it and starts no further
                        // lookup or prompt.
                        updateStatusUI() // Refresh UI
                    }
                    isPhoneDialogShowing = false
                }
                .setNegativeButton("تجاهل") { _, _ -> 
                    isPhoneDialogShowing = false
                }
                .setOnDismissListener {
                    // Clears the flag on every way the dialog can close, which matters because it
                    // cannot be cancelled with back or an outside tap.
                    isPhoneDialogShowing = false
                }
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
            // If show fails the flag is reset so a later refresh can try again.
            isPhoneDialogShowing = false
            android.widget.Toast.makeText(this, "Error showing dialog: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Compares cached fields written elsewhere in the app with the installed version; the default
     * 0 never exceeds a real version code, so no prompt appears until those fields exist.
     */
    private fun checkForUpdate() {
        if (isUpdateDialogShowing) return
        
        // Read cached update info
        val prefs = getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE)
        val remoteVersionCode = prefs.getInt("update_version_code", 0)
        val remoteVersionName = prefs.getString("update_version_name", "Unknown")
        val url = prefs.getString("update_url", "")
        val changelog = prefs.getString("update_changelog", "")
        
        // Current version code
        val currentVersionCode = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))

        if (remoteVersionCode > currentVersionCode && !url.isNullOrEmpty()) {
            showUpdateDialog(url, remoteVersionName ?: "Unknown", changelog ?: "")
        }
    }

    private fun showUpdateDialog(url: String, version: String, changelog: String) {
        // A dialog on a finishing or destroyed activity would fail to attach its window, so the
        // prompt is skipped.
        if (isFinishing || isDestroyed) return
        
        isUpdateDialogShowing = true
        
        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("تحديث جديد متوفر v$version")
            .setIcon(android.R.drawable.ic_menu_upload)
            .setMessage("مميزات التحديث:\n$changelog\n\nهل تريد التحميل الآن؟")
            .setPositiveButton("تحديث الآن") { _, _ ->
                startDownload(url, version)
            }
            .setNegativeButton("لاحقاً") { dialog, _ -> 
                // Do nothing, just dismiss. 
                // It will pop up again on next resume.
                dialog.dismiss() 
            }
            .setOnDismissListener {
                isUpdateDialogShowing = false
            }
            .create()
            
        dialog.show()
    }

    private fun startDownload(url: String, version: String) {
        try {
            // Filename per version
            val fileName = "gateway_update_${version.replace(".", "_")}.apk"
            currentDownloadFileName = fileName
            
            // Clean up old file just in case
            val oldFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (oldFile.exists()) {
                oldFile.delete()
            }
            
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("جاري تحميل تحديث v$version")
                .setDescription("تحميل بوابة الرسائل الجديدة")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The id is stored before the receiver is registered, so a completion broadcast can be
            // matched against it.
            downloadId = manager.enqueue(request)
            
            Toast.makeText(this, "بدأ التحميل...", Toast.LENGTH_SHORT).show()
            
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            
        } catch (e: Exception) {
            Toast.makeText(this, "فشل التحميل: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Installs only when DownloadManager reports success for this id. The file is found by the
     * tracked name, checked for a matching signature, and handed to the system installer through a
     * content URI.
     */
    private fun installApk(context: Context, downloadId: Long) {
        val manager = context.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = manager.query(query)
        
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    // Use the tracked filename
                    val directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    // The file lives in the app-specific external downloads folder, where
                    // startDownload pointed DownloadManager.
                    val file = File(directory, currentDownloadFileName!!)
                    
                    // Three outcomes: a file with a mismatched or unreadable signature is deleted
                    // and reported, a matching file is installed, and a missing file does nothing.
                    if (file.exists() && !hasMatchingSignature(context, file)) {
                        file.delete()
                        Toast.makeText(context, "فشل التثبيت: توقيع الملف غير مطابق", Toast.LENGTH_LONG).show()
                    } else if (file.exists()) {
                        // The authority "<package>.provider" must match a FileProvider declared
                        // with that authority, or getUriForFile throws and the catch shows the
                        // error.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                        
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK is needed because the context may come from the broadcast
                        // rather than an activity, and the read grant lets the installer open the
                        // content URI.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "فشل التثبيت: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        // Closed on all paths after the query, including when no row matched the id.
        cursor.close()
    }

    @Suppress("DEPRECATION")
    private fun hasMatchingSignature(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(file.path, android.content.pm.PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures?.toSet() ?: return false
        val installedSigs = installed.signatures?.toSet() ?: return false
        // Set equality ignores certificate order, and the empty check stops two empty sets from
        // counting as a match.
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }
}
