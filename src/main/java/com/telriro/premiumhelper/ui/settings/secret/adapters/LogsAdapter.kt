/*
 * Lists log files by name in one-line rows and hands the clicked row's LogItem to the listener.
 */
package com.telriro.premiumhelper.ui.settings.secret.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telriro.premiumhelper.ui.settings.secret.model.LogItem

class LogsAdapter(
    private val items: List<LogItem>,
    private val onClickListener: OnClickListener
) : RecyclerView.Adapter<LogsAdapter.ViewHolder>() {

    interface OnClickListener {
        fun onClick(model: LogItem)
    }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.name
        /**
         * Each bind replaces the recycled view's listener with one that holds this row's item.
         */
        holder.textView.setOnClickListener { onClickListener.onClick(item) }
    }

    override fun getItemCount() = items.size
}
