/*
 * Full-screen log list: it wires a back button and a clear button, then fills a LogAdapter from
 * the repository's LiveData.
 */
package com.elnonix.gateway

import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LogsActivity : AppCompatActivity() {

    private lateinit var logAdapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)

        supportActionBar?.hide()

        val btnBack: ImageButton = findViewById(R.id.btnBack)
        val btnClear: ImageButton = findViewById(R.id.btnClear)
        val recyclerLogs: RecyclerView = findViewById(R.id.recyclerLogsFull)

        btnBack.setOnClickListener {
            finish()
        }

        btnClear.setOnClickListener {
            Toast.makeText(this, "Log refresh...", Toast.LENGTH_SHORT).show()
        }

        recyclerLogs.layoutManager = LinearLayoutManager(this)
        logAdapter = LogAdapter()
        recyclerLogs.adapter = logAdapter

        // observe is tied to this activity's lifecycle: it delivers the current list as soon as
        // the activity starts and stops when the activity is destroyed, so no manual unregistering
        // is needed.
        AppRepository.logs.observe(this) { logsList ->
            logAdapter.submitList(logsList)
        }
    }
}
