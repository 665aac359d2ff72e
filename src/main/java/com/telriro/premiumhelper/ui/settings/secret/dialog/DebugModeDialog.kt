/*
 * A movable, collapsible debug overlay that lists log entries from three sections (analytics,
 * network, ads) and filters them by title. Section buttons, expanding, data changes and filter
 * edits all lead to updateCurrentSection, which reads entries from PremiumHelper's
 * debugDataManager, filters them, submits them to the adapter and scrolls to the last one. While
 * attached, a coroutine scope collects debounced filter text and the view listens to the
 * debugDataManager property; detaching undoes both. Call setInitialPositionAndSize before
 * showOverlay, because expanding restores the stored size, which is 0 until then.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.databinding.DialogDebugModeBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The touch listener drags the view without calling performClick, which this suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
class DebugModeDialog @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), DebugDataChangeListener {

    private val binding = DialogDebugModeBinding
        .inflate(LayoutInflater.from(context), this, true)

    private val logEntriesAdapter = LogEntryAdapter()

    internal var debugDataManager: DebugDataManager? = null
    /**
     * Set by showOverlay and hideOverlay. Dragging works only while it is true.
     */
    private var isVisible = false

    private var selectedSection = DebugSection.ANALYTICS

    private var isMinimized = false
    /**
     * Offset between the view's position and the finger, taken on ACTION_DOWN so the view keeps
     * that offset. For example, with x=100 and rawX=250, dX is -150, so a finger at 300 puts the
     * view at 150.
     */
    private var dX = 0f
    private var dY = 0f

    /**
     * Size restored when the overlay expands. Both stay 0 until setInitialPositionAndSize runs.
     */
    private var initialWidth = 0
    private var initialHeight = 0

    private var scope: CoroutineScope? = null

    init {
        // Black with alpha 200 of 255, so the app stays partly visible behind it.
        setBackgroundColor(Color.argb(200, 0, 0, 0))
        isClickable = true
        isFocusable = true

        with(binding.logsList) {
            layoutManager = LinearLayoutManager(context)
            adapter = logEntriesAdapter
        }

        binding.collapseExpandButton.setOnClickListener {
            setMinimized(!isMinimized)
        }

        binding.btnClearAll.setOnClickListener {
            debugDataManager?.clearAllLogs()
        }

        binding.btnExportAll.setOnClickListener {
            debugDataManager?.exportLogs(context)
        }

        binding.btnAnalytic.setOnClickListener {
            // Tapping the section already selected does not refresh the list.
            if (selectedSection != DebugSection.ANALYTICS) {
                selectedSection = DebugSection.ANALYTICS
                updateCurrentSection()
            }
        }

        binding.btnNetwork.setOnClickListener {
            if (selectedSection != DebugSection.NETWORK) {
                selectedSection = DebugSection.NETWORK
                updateCurrentSection()
            }
        }

        binding.btnAds.setOnClickListener {
            if (selectedSection != DebugSection.ADS) {
                selectedSection = DebugSection.ADS
                updateCurrentSection()
            }
        }

        setupFilter()

        // Lets the overlay be dragged around while it is shown
        setOnTouchListener { view, event ->
            if (!isVisible) return@setOnTouchListener false
            // Other actions, such as ACTION_UP, return false and are not consumed.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // A duration of 0 moves the view at once, following the finger.
                    view.animate().x(event.rawX + dX).y(event.rawY + dY).setDuration(0).start()
                    true
                }

                else -> false
            }
        }
    }

    private fun setMinimized(minimize: Boolean) {
        isMinimized = minimize

        // Without layout params the flag still changes, but the view is left as it is.
        val layoutParams = this.layoutParams ?: return

        if (isMinimized) {
            binding.content.visibility = View.GONE
            binding.collapseExpandButton.text = "Expand"
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setBackgroundColor(Color.argb(200, 63, 81, 181))
        } else {
            binding.content.visibility = View.VISIBLE
            binding.collapseExpandButton.text = "Collapse"
            layoutParams.width = initialWidth
            layoutParams.height = initialHeight
            setBackgroundColor(Color.argb(200, 0, 0, 0))
            // Refreshes here because updateContent skips refreshes while the overlay is minimized.
            updateCurrentSection()
        }

        // Assigning the params back is what makes the size change take effect.
        this.layoutParams = layoutParams
    }

    private val filterQueryFlow = MutableStateFlow<String>("")

    private fun setupFilter() {
        binding.edtFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is pushed. The debounce in onAttachedToWindow limits how often
                // the list refreshes.
                filterQueryFlow.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    private fun updateContent() {
        if (isMinimized) return
        updateCurrentSection()
    }

    private fun updateCurrentSection() {
        val items = with (PremiumHelper.getInstance().debugDataManager) {
            when (selectedSection) {
                DebugSection.ANALYTICS -> analyticsLogEntries
                DebugSection.NETWORK -> networkLogEntries
                DebugSection.ADS -> adsLogEntries
            }
        }.filter {
            // The query is read again from the field, not from the flow. The match is a
            // case-sensitive substring test, and an empty query keeps all entries.
            val query = binding.edtFilter.text.toString().trim()
            it.title.contains(query)
        }
        logEntriesAdapter.submitList(items)
        // Posted so the scroll runs after the submitted list is handled.
        binding.logsList.post {
            binding.logsList.scrollToPosition(logEntriesAdapter.itemCount - 1)
        }
    }

    internal fun dpToPx(dp: Int): Int {
        // The result is truncated. For example, 16 dp at density 2.75 gives 44 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    internal fun setInitialPositionAndSize(width: Int, height: Int, x: Int, y: Int) {
        initialWidth = width
        initialHeight = height
        // x and y become the left and top margins. Dragging later moves the view from there.
        val layoutParams = LayoutParams(width, height)
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
        setLayoutParams(layoutParams)
    }

    internal fun showOverlay() {
        visibility = View.VISIBLE
        isVisible = true
        // Showing always expands the overlay and refreshes its content.
        setMinimized(false)
        updateContent()
    }

    internal fun hideOverlay() {
        visibility = View.GONE
        isVisible = false
    }

    internal fun isOverlayVisible(): Boolean {
        return isVisible
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope is made on each attach. It runs on the main dispatcher, so refreshes touch
        // views on the UI thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Refresh the list once the filter text has settled
        scope?.launch {
            // Text typed quickly, such as "abc", gives one refresh 500 ms after the last key.
            // Repeated identical text is dropped.
            filterQueryFlow
                .debounce(500)
                .distinctUntilChanged()
                .map { it.trim() }
                .collectLatest {
                    updateCurrentSection()
                }
        }
        debugDataManager?.addListener(this)
        updateContent()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the filter collector. Clearing the field lets the next attach create a
        // new scope.
        scope?.cancel()
        scope = null
        debugDataManager?.removeListener(this)
        super.onDetachedFromWindow()
    }

    override fun onDataChanged() {
        // post runs the refresh on the view's UI thread, whatever thread calls onDataChanged.
        post {
            updateContent()
        }
    }
}
