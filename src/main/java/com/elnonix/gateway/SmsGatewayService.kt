/*
 * Runs a foreground service whose single worker thread polls the dashboard every 15 seconds with
 * the stored api_url and api_key. It copies the settings of each 200 answer into gateway_prefs
 * and, unless the stored is_licensed is false, sends the answer's messages as SMS. sendMessages
 * paces and caps the sends from settings it re-reads for every message, and chooseSim picks the
 * SmsManager for each one. Each outcome goes to AppRepository and back to the dashboard through
 * report. The running flag, the worker, the client and the dual-SIM counter are shared by every
 * start of one service instance.
 */
package com.elnonix.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gateway itself: a foreground service that polls the dashboard, stores its settings, licence
 * state and update offer in gateway_prefs for MainActivity, and sends the messages it hands out
 * as SMS through the chosen SIM while the gateway is licensed.
 */
class SmsGatewayService : Service() {

    private val client = OkHttpClient()
    @Volatile private var running = false
    private var worker: Thread? = null
    // Which active SIM the next message takes in dual mode (preferred_sim_slot 2).
    private var nextDualSim = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate always precedes onStartCommand, so the repository is initialised before any
        // poll can reach addLog.
        AppRepository.init(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated on every start with the same NOTIFICATION_ID, which replaces the notification
        // rather than adding a second one.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Every start (scan, status screen, refresh) lands here, but only the first starts a loop.
        if (!running) {
            running = true
            worker = Thread {
                // An interrupt from onDestroy ends either this sleep or a send delay inside poll,
                // and both land in the catch below before running is checked. An interrupt during
                // a send delay drops the rest of that batch, unsent and unreported.
                while (running) {
                    try {
                        poll()
                        // The 15 s wait starts only after poll returns, so a batch with long
                        // delays lengthens the gap between polls.
                        Thread.sleep(POLL_INTERVAL_MS)
                    } catch (e: InterruptedException) { }
                }
            }.apply { start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.interrupt()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Channels exist only from Android O, and creating one that already exists is allowed, so
        // this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_connected))
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true)
            .build()
    }

    /**
     * One poll. A 200 answer's settings are stored under the keys MainActivity reads; a key the
     * answer lacks keeps its old value. Any other answer, or none, waits for the next poll.
     */
    private fun poll() {
        val prefs = getSharedPreferences("gateway_prefs", MODE_PRIVATE)
        val apiUrl = prefs.getString("api_url", "")
        val apiKey = prefs.getString("api_key", "")
        // Without both values no request is made and the poll ends silently.
        if (apiUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) return

        val json = try {
            val request = Request.Builder().url("$apiUrl/poll").addHeader("X-API-KEY", apiKey).build()
            client.newCall(request).execute().use { response ->
                if (response.code != 200) return
                JSONObject(response.body!!.string())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        prefs.edit {
            // optInt turns a present but non-numeric value into 0, so {"daily_limit": "x"} stores
            // 0, which sendMessages reads as no limit.
            INT_KEYS.filter { json.has(it) }.forEach { putInt(it, json.optInt(it)) }
            STRING_KEYS.filter { json.has(it) }.forEach { putString(it, json.optString(it)) }
            // is_licensed is written only when the answer has it and is read back with a default
            // of true. A device never told anything therefore sends, while a stored false keeps
            // blocking through later answers that omit the key.
            if (json.has("is_licensed")) putBoolean("is_licensed", json.optBoolean("is_licensed"))
        }

        // The licence check: while the dashboard refuses this device, nothing is sent.
        if (!prefs.getBoolean("is_licensed", true)) return
        json.optJSONArray("messages")?.let { sendMessages(it) }
    }

    /**
     * Sends the messages of one poll, each logged and reported, within the daily limit. Between two
     * messages it waits min_delay to max_delay seconds, or batch_delay after every batch_size.
     */
    internal fun sendMessages(messages: JSONArray) {
        val prefs = getSharedPreferences("gateway_prefs", MODE_PRIVATE)
        val apiUrl = prefs.getString("api_url", "")!!
        val apiKey = prefs.getString("api_key", "")!!
        // Formatted in the device's time zone, so today_sent restarts from 0 on the first call
        // after local midnight.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (prefs.getString("today_date", "") != today) {
            prefs.edit { putString("today_date", today).putInt("today_sent", 0) }
        }

        for (i in 0 until messages.length()) {
            // A limit of 0 or less means no limit. Example: with limit 2 and today_sent 0, two
            // messages go out, then 2 >= 2 returns and leaves the rest neither logged nor
            // reported.
            val limit = prefs.getInt("daily_limit", 0)
            if (limit > 0 && prefs.getInt("today_sent", 0) >= limit) return

            if (i > 0) {
                val batchSize = prefs.getInt("batch_size", 0)
                val minDelay = prefs.getInt("min_delay", 5)
                // Example: batch_size 2 with min and max 1 over three messages. At i = 1 it waits
                // 1 s; at i = 2, a batch boundary, it waits batch_delay. A max_delay below
                // min_delay shrinks the range to min_delay, and the defaults give 5 to 10 s.
                val seconds = if (batchSize > 0 && i % batchSize == 0) prefs.getInt("batch_delay", 0)
                    else (minDelay..maxOf(minDelay, prefs.getInt("max_delay", 10))).random()
                Thread.sleep(seconds * 1000L)
            }

            val message = messages.getJSONObject(i)
            // Missing fields become 0 and empty text. An empty phone makes sendTextMessage throw,
            // so that message is logged Failed.
            val id = message.optLong("id")
            val phone = message.optString("phone")
            val text = message.optString("message")
            // Chosen per message, so dual mode alternates SIMs message by message.
            val (smsManager, simUsed) = chooseSim(prefs.getInt("preferred_sim_slot", 0))
            val status = try {
                smsManager.sendTextMessage(phone, null, text, null, null)
                // Only accepted sends count towards the daily limit.
                prefs.edit { putInt("today_sent", prefs.getInt("today_sent", 0) + 1) }
                "Sent"
            } catch (e: Exception) {
                e.printStackTrace()
                "Failed"
            }

            AppRepository.addLog(AppRepository.LogEntry(id, phone, text, status, simUsed = simUsed))
            // Reported whatever the status; a failed report is not retried.
            report(apiUrl, apiKey, id, status, simUsed)
        }
    }

    /**
     * The SmsManager of preferred_sim_slot (0 SIM 1, 1 SIM 2, 2 the active SIMs in turn) and its
     * label. With no active subscription to use, the default SmsManager, labelled "Default".
     */
    @Suppress("DEPRECATION")
    private fun chooseSim(slot: Int): Pair<SmsManager, String> {
        // Without READ_PHONE_STATE this throws SecurityException, which, like a null list, leaves
        // no subscriptions and so the default SmsManager.
        val subscriptions = try {
            getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList
        } catch (e: SecurityException) {
            null
        }.orEmpty().sortedBy { it.simSlotIndex }

        // The counter lives as long as the service instance. With two SIMs in slots 0 and 1,
        // counter 0 picks SIM 1 and counter 1 picks SIM 2. Slot 0 or 1 with no SIM there, or slot
        // 2 with none at all, gets Default.
        val info = if (slot == 2 && subscriptions.isNotEmpty()) subscriptions[nextDualSim++ % subscriptions.size]
            else subscriptions.find { it.simSlotIndex == slot }
        return if (info == null) SmsManager.getDefault() to "Default"
            else SmsManager.getSmsManagerForSubscriptionId(info.subscriptionId) to "SIM ${info.simSlotIndex + 1}"
    }

    private fun report(apiUrl: String, apiKey: String, id: Long, status: String, simUsed: String) {
        try {
            val body = JSONObject().put("id", id).put("status", status).put("sim", simUsed).toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("$apiUrl/report").addHeader("X-API-KEY", apiKey).post(body).build()
            // The response is closed unread.
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val CHANNEL_ID = "gateway_service"
        private const val NOTIFICATION_ID = 1
        private const val POLL_INTERVAL_MS = 15_000L
        /**
         * Besides is_licensed and messages, only these keys are taken from a poll answer.
         */
        private val INT_KEYS = listOf("daily_limit", "min_delay", "max_delay", "batch_size", "batch_delay", "update_version_code")
        private val STRING_KEYS = listOf(
            "device_name", "license_message", "update_version_name", "update_url", "update_changelog"
        )
    }
}
