/*
 * Shows log entries in a RecyclerView, one row per entry, with a timestamped summary that can be
 * tinted and a details line that stays hidden until the row is tapped. ListAdapter diffs each
 * submitted list through the nested callback. A tap adds the entry to the adapter's shared
 * expanded set or removes it, then requests a rebind, and bind reads that set to show or hide the
 * details.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telriro.premiumhelper.databinding.LogItemLayoutBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogEntryAdapter : ListAdapter<LogEntry, LogEntryAdapter.LogEntryViewHolder>(LogEntryDiffCallback()) {

    /**
     * Membership is decided by LogEntry equality, so entries that compare equal expand and
     * collapse together.
     */
    private val expandedStates = mutableSetOf<LogEntry>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogEntryViewHolder {
        val binding = LogItemLayoutBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LogEntryViewHolder(binding.root)
    }

    override fun onBindViewHolder(holder: LogEntryViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    private class LogEntryDiffCallback : DiffUtil.ItemCallback<LogEntry>() {
        override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            // An item keeps its identity only while all four fields match, so DiffUtil treats a
            // change to any of them as a removal plus an insertion.
            return oldItem.timestamp == newItem.timestamp &&
                    oldItem.type == newItem.type &&
                    oldItem.title == newItem.title &&
                    oldItem.details == newItem.details
        }

        override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            return oldItem == newItem
        }
    }

    inner class LogEntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = LogItemLayoutBinding.bind(itemView)

        init {
            itemView.setOnClickListener {
                // The holder may be detached, or its item removed by a pending diff, and then this
                // position is NO_POSITION.
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val logEntry = getItem(position)
                if (expandedStates.contains(logEntry)) {
                    expandedStates.remove(logEntry)
                } else {
                    expandedStates.add(logEntry)
                }
                // The toggle only shows after this rebind, because bind sets the details
                // visibility from the set.
                notifyItemChanged(bindingAdapterPosition)
            }
        }

        fun bind(logEntry: LogEntry) {
            // For example, the title Request sent logged at 14:03:27 local time gives [14:03:27]
            // Request sent.
            val summary = "[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(logEntry.timestamp))}] ${logEntry.title}"
            logEntry.tintColor?.let { color ->
                val spannable = SpannableStringBuilder(summary)
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    summary.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                binding.logItemSummary.text = spannable
            } ?: run {
                binding.logItemSummary.text = summary
                binding.logItemSummary.setTextColor(Color.WHITE )
            }

            // Empty parts are dropped before joining, so screen Home with empty details gives only
            // [Screen: Home].
            val detailsText = listOf(
                logEntry.screenName?.let { screen -> "[Screen: $screen]" } ?: "",
                logEntry.details
            )
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            binding.logItemDetails.text = detailsText
            binding.logItemDetails.visibility = if (expandedStates.contains(logEntry)) View.VISIBLE else View.GONE
        }
    }
}
