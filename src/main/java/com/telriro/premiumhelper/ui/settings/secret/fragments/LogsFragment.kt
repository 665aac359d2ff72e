/*
 * Lists log files in a RecyclerView and opens a chosen one in a WebView overlay with a share
 * button. setupViews fetches the items from PhLogsHelper on the IO dispatcher and attaches the
 * adapter on the main thread. A click runs openLog, which reads the file off the main thread and
 * loads it into the WebView. back() closes the overlay if it is open and otherwise passes the
 * press to the activity. Every method uses binding, which exists only after onCreateView has run.
 */
package com.telriro.premiumhelper.ui.settings.secret.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.databinding.FragmentLogsBinding
import com.telriro.premiumhelper.ui.settings.secret.PhLogsHelper
import com.telriro.premiumhelper.ui.settings.secret.adapters.LogsAdapter
import com.telriro.premiumhelper.ui.settings.secret.model.LogItem

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class LogsFragment : Fragment() {

    private lateinit var binding: FragmentLogsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentLogsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * The overlay's visibility decides the result: when it is open, this closes it and replaces
     * the shown log with an empty page; when it is closed, the back press goes to the activity.
     */
    fun back() {
        if (binding.logsOpenLayout.visibility == View.VISIBLE) {
            binding.logsOpenLayout.visibility = View.GONE
            binding.ivShareLog.visibility = View.GONE
            binding.logsWebView.clearHistory()
            binding.logsWebView.loadUrl("about:blank")
        } else {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun openLog(item: LogItem) {
        binding.ivShareLog.visibility = View.VISIBLE
        binding.logsOpenLayout.visibility = View.VISIBLE

        // The listener is replaced on every open, so sharing always sends the most recently opened
        // file.
        binding.ivShareLog.setOnClickListener { shareFile(item.filePath) }

        lifecycleScope.launch(Dispatchers.IO) {
            val logContent: String = readLogsContent(item.filePath)

            // Load data as HTML
            withContext(Dispatchers.Main) {
                // The content is treated as HTML, so a plain-text log shows as one run of text.
                binding.logsWebView.loadDataWithBaseURL(null, logContent, "text/html", "UTF-8", null)
            }
        }
    }

    private suspend fun readLogsContent(logPath: String): String {
        // If the fragment is detached, this returns an empty string, which loads a blank page.
        val context = context ?: return ""
        val file = File(logPath)
        val htmlBuilder = StringBuilder()
        try {
            val reader = BufferedReader(FileReader(file))
            var currentLine: String?
            while (reader.readLine().also { currentLine = it } != null) {
                htmlBuilder.append(currentLine)
            }
            reader.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return htmlBuilder.toString()
    }

    private fun setupViews() {
        val context = context ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val logItems = PhLogsHelper.getLogs(context)
            // The adapter is built on the IO thread but attached only on the main thread.
            val adapter = LogsAdapter(logItems, object : LogsAdapter.OnClickListener {
                override fun onClick(model: LogItem) {
                    openLog(model)
                }
            })
            withContext(Dispatchers.Main) {
                binding.rvLogs.layoutManager = LinearLayoutManager(binding.rvLogs.context)
                binding.rvLogs.adapter = adapter
                // The back icon responds only after the log list has loaded.
                binding.ivBack.setOnClickListener { back() }
            }
        }
    }

    private fun shareFile(logPath: String) {
        val context = context ?: return
        // The authority is the package name plus a fixed suffix, and FileProvider throws if no
        // provider is declared for it.
        val fileUri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".com.telriro.premiumhelper.share",
            File(logPath)
        )

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, fileUri)
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share Logs File")

        // Start an activity only if some app can handle the intent
        if (sendIntent.resolveActivity(context.packageManager) != null) {
            PremiumHelper.getInstance().ignoreNextAppStart()
            startActivity(shareIntent)
        } else {
            Toast.makeText(context, "No app available to handle this action", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
