/*
 * Shows log entries as RecyclerView rows, one item_log view per entry. submitList swaps in a whole
 * new list and redraws every row. onBindViewHolder fills the phone, message, time and SIM text,
 * then picks the badge text, colors and icon from the entry's status.
 */
package com.elnonix.gateway

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LogAdapter : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

    private var list: List<AppRepository.LogEntry> = emptyList()

    /**
     * There is no diffing: notifyDataSetChanged rebinds every visible row, so each list the
     * observer passes in redraws the full screen.
     */
    fun submitList(newList: List<AppRepository.LogEntry>) {
        list = newList
        notifyDataSetChanged()
    }

    /**
     * Looks up each child view once when the row is created, so binding does not search the layout
     * again.
     */
    class LogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtPhone: TextView = view.findViewById(R.id.txtPhone)
        val txtMessage: TextView = view.findViewById(R.id.txtMessagePreview)
        val txtTime: TextView = view.findViewById(R.id.txtTime)
        val txtSim: TextView = view.findViewById(R.id.txtSimLabel)
        val txtStatus: TextView = view.findViewById(R.id.txtStatusBadge)
        val imgIcon: ImageView = view.findViewById(R.id.imgStatusIcon)
        val iconBg: View = view.findViewById(R.id.iconBg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false)
        return LogViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val item = list[position]
        holder.txtPhone.text = item.phone
        holder.txtMessage.text = item.message
        holder.txtTime.text = item.getFormattedTime()
        holder.txtSim.text = item.simUsed

        val context = holder.itemView.context
        // Every branch sets all five status views, so a recycled row never keeps the look of its
        // previous entry. Only the exact texts "Sent" and "Failed" match; any other status gets
        // the pending look.
        when (item.status) {
            "Sent" -> {
                holder.txtStatus.text = context.getString(R.string.log_status_sent)
                // These hex literals exceed Int's range, so Kotlin types them as Long; toInt keeps
                // the low 32 bits as the signed ARGB int the views expect.
                holder.txtStatus.setTextColor(0xFF2E7D32.toInt()) // Green
                holder.txtStatus.setBackgroundColor(0xFFE8F5E9.toInt())
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_send)
                holder.iconBg.background.setTint(0xFF00BFA5.toInt())
            }
            "Failed" -> {
                holder.txtStatus.text = context.getString(R.string.log_status_failed)
                holder.txtStatus.setTextColor(0xFFC62828.toInt()) // Red
                holder.txtStatus.setBackgroundColor(0xFFFFEBEE.toInt())
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_delete)
                holder.iconBg.background.setTint(0xFFD32F2F.toInt())
            }
            else -> {
                holder.txtStatus.text = context.getString(R.string.log_status_pending)
                holder.txtStatus.setTextColor(0xFFEF6C00.toInt()) // Orange
                holder.txtStatus.setBackgroundColor(0xFFFFF3E0.toInt())
                holder.imgIcon.setImageResource(android.R.drawable.ic_menu_help)
                holder.iconBg.background.setTint(0xFFFFA000.toInt())
            }
        }
    }

    override fun getItemCount(): Int = list.size
}
