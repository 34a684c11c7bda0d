/*
 * Keeps the app's log entries, newest first and capped at 100, in memory and in private
 * SharedPreferences as one JSON array string. init must run first: it opens the preferences once
 * and loads the saved array into both latest and the LiveData that screens observe. After that,
 * addLog builds each new list from latest, posts it to the LiveData and rewrites the whole stored
 * array.
 */
package com.elnonix.gateway

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AppRepository {

    private const val PREFS_NAME = "logs_storage"
    private const val KEY_LOGS = "saved_logs"

    /**
     * Null until init runs; while it is null, saveLogs and loadLogs do nothing, so entries added
     * before init exist only in memory.
     */
    private var prefs: SharedPreferences? = null

    data class LogEntry(
        val id: Long,
        val phone: String,
        val message: String,
        val status: String, // "Sent", "Failed", "Pending"
        val timestamp: Long = System.currentTimeMillis(),
        val simUsed: String = "Default"
    ) {
        /**
         * Shows only the time of day, on a 12-hour clock with an AM/PM marker in the device
         * locale.
         */
        fun getFormattedTime(): String {
            val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }
    }

    // Live logs exposed to activities
    private val _logs = MutableLiveData<List<LogEntry>>(emptyList())
    val logs: LiveData<List<LogEntry>> = _logs
    // The newest list, set at once; _logs.value only follows when the main thread runs.
    private var latest: List<LogEntry> = emptyList()

    fun init(context: Context) {
        // Only the first call opens the preferences and loads; prefs is set before loadLogs
        // because loadLogs reads it.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadLogs()
        }
    }

    /**
     * Synchronized so two threads cannot copy the same latest list and each drop the other's new
     * entry.
     */
    @Synchronized
    fun addLog(entry: LogEntry) {
        val newList = latest.toMutableList()
        newList.add(0, entry) // Add to top (descending order)
        
        // Keep only last 100 logs
        if (newList.size > 100) {
            // Each call adds one entry, so removing one keeps the cap: with 100 stored, the add
            // makes 101 and the oldest, at the end, is dropped.
            newList.removeAt(newList.lastIndex)
        }
        
        latest = newList
        // postValue works from any thread; if several posts land before the main thread runs,
        // observers see only the last list, which already holds every entry.
        _logs.postValue(newList)
        saveLogs(newList)
    }

    private fun saveLogs(list: List<LogEntry>) {
        prefs?.let {
            val jsonArray = JSONArray()
            list.forEach { log ->
                val obj = JSONObject().apply {
                    put("id", log.id)
                    put("phone", log.phone)
                    put("message", log.message)
                    put("status", log.status)
                    put("timestamp", log.timestamp)
                    put("simUsed", log.simUsed)
                }
                jsonArray.put(obj)
            }
            it.edit().putString(KEY_LOGS, jsonArray.toString()).apply()
        }
    }

    private fun loadLogs() {
        prefs?.let {
            val jsonStr = it.getString(KEY_LOGS, null)
            if (jsonStr != null) {
                try {
                    val array = JSONArray(jsonStr)
                    val list = mutableListOf<LogEntry>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        list.add(
                            LogEntry(
                                id = obj.optLong("id"),
                                phone = obj.optString("phone"),
                                message = obj.optString("message"),
                                status = obj.optString("status"),
                                timestamp = obj.optLong("timestamp"),
                                simUsed = obj.optString("simUsed")
                            )
                        )
                    }
                    // latest and the LiveData change only after every element has parsed, so a
                    // malformed string leaves both as they were. Missing fields take the optLong
                    // and optString defaults instead of throwing.
                    latest = list
                    _logs.postValue(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
