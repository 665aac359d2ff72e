/*
 * Builds the debug screen in onCreate and wires every control there. A fixed two-row menu opens
 * the logs fragment or toggles the debug overlay, and two buttons open the premium offering and
 * the start-like-a-pro screen. A toggle group reads the configuration's forced source and writes
 * it back when changed. The fetch and view/hide buttons only call the view model. Its
 * configUIState is collected while the screen is started, and each state is drawn by showConfig.
 */
package com.telriro.premiumhelper.ui.settings.secret

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.configuration.ForcedConfigSource
import com.telriro.premiumhelper.databinding.ActivitySecretSettingsBinding
import com.telriro.premiumhelper.ui.settings.secret.PhSecretSettingsViewModel.ConfigSource
import com.telriro.premiumhelper.ui.settings.secret.PhSecretSettingsViewModel.ConfigUIState
import com.telriro.premiumhelper.ui.settings.secret.fragments.LogsFragment
import kotlinx.coroutines.launch

/**
 * The library's debug screen: the remote configuration with its source, the forced config source,
 * the premium offer screens and the logs.
 */
class PhSecretSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySecretSettingsBinding
    /**
     * The viewModels() delegate keeps the view model across configuration changes, so a fetch
     * still running survives a rotation.
     */
    private val viewModel: PhSecretSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecretSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.itemsRV.layoutManager = LinearLayoutManager(this)
        // The menu has two rows. Position 0 is "Logs", and any other position is the overlay
        // toggle.
        binding.itemsRV.adapter = TextAdapter(listOf("Logs", "Debug overlay")) { position ->
            if (position == 0) {
                // Adding to the back stack lets Back close the logs fragment and return to this
                // screen.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, LogsFragment())
                    .addToBackStack(null)
                    .commit()
            } else {
                PremiumHelper.getInstance().debugOverlayManager.toggleOverlayVisibility()
            }
        }

        binding.btnRelaunch.setOnClickListener {
            PremiumHelper.getInstance().premiumRouteApi.showPremiumOffering(this, SOURCE)
        }
        binding.btnOnboarding.setOnClickListener {
            startActivity(PremiumHelper.getInstance().premiumRouteApi.getStartLikeAProLaunchIntent(this))
        }

        val configuration = PremiumHelper.getInstance().configuration
        // The map ties each forced source to its button, in both directions: getValue finds the
        // button to check, and the listener finds the source of the checked button.
        val forcedSourceButtons = mapOf(
            ForcedConfigSource.None to binding.forcedConfigSourceNone,
            ForcedConfigSource.TotoConfig to binding.forcedConfigSourceToto,
            ForcedConfigSource.FirebaseConfig to binding.forcedConfigSourceFirebase
        )
        // The initial check happens before the listener is added, so setting up the screen does
        // not write the configuration back. getValue throws if the current source has no button in
        // the map.
        binding.forcedConfigSource.check(forcedSourceButtons.getValue(configuration.forcedConfigSource).id)
        // The listener also fires for the button being unchecked, so only the isChecked call
        // writes a source.
        binding.forcedConfigSource.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) configuration.forcedConfigSource = forcedSourceButtons.entries.first { it.value.id == checkedId }.key
        }

        binding.btnFetchRemote.setOnClickListener {
            // Any state other than the Firebase button being checked, including no button checked,
            // fetches from Toto.
            val source = if (binding.configSource.checkedButtonId == R.id.button_firebase) ConfigSource.Firebase else ConfigSource.Toto
            viewModel.onFetchRemoteClicked(source)
        }
        binding.btnViewHideConfig.setOnClickListener { viewModel.onViewHideConfigClicked() }
        binding.paramsList.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            // Collection stops when the screen stops and starts again on start, so the views are
            // only touched while they are visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.configUIState.collect { showConfig(it) }
            }
        }
    }

    private fun showConfig(state: ConfigUIState) {
        // The fetch button stays disabled while a load runs, so a second fetch cannot start on top
        // of it.
        binding.btnFetchRemote.isEnabled = state !is ConfigUIState.Loading
        when (state) {
            is ConfigUIState.Loading -> binding.tvTotoStatus.text = "Loading ${state.source} config"
            is ConfigUIState.Error -> binding.tvTotoStatus.text = state.e.toString()
            is ConfigUIState.Success -> {
                // Only a Toto success carries a response time. Other successes leave the status
                // line as it was.
                if (state is ConfigUIState.TotoSuccess) {
                    binding.tvTotoStatus.text = "Toto ${state.source}: ${state.responseTime} ms"
                }
                binding.btnViewHideConfig.text = if (state.isConfigVisible) "Hide config" else "View config"
                // Hiding the config swaps in an empty list rather than removing the list view.
                val rows = if (state.isConfigVisible) state.params else emptyList()
                // A new adapter is made for each state. For a value row, Value("true", 50, true)
                // shows "    true (50) ✓", while a cached value with weight -1 that is not applied
                // shows only "    true".
                binding.paramsList.adapter = TextAdapter(rows.map { item ->
                    when (item) {
                        is ConfigListItem.Key -> item.name
                        is ConfigListItem.Value -> "    ${item.value}" +
                            (if (item.weight >= 0) " (${item.weight})" else "") +
                            (if (item.isApplied) " ✓" else "")
                    }
                })
            }
        }
    }

    /**
     * A list of one-line rows; a click hands on the row's position.
     */
    private class TextAdapter(
        private val rows: List<String>,
        private val onClick: ((Int) -> Unit)? = null
    ) : RecyclerView.Adapter<TextAdapter.ViewHolder>() {

        /**
         * The row layout's root is a single TextView, which onCreateViewHolder casts to.
         */
        class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.textView.text = rows[position]
            /**
             * The listener is set again on each bind because row views are recycled. It reads
             * bindingAdapterPosition when the click happens, so it reports the row's current
             * position.
             */
            onClick?.let { click -> holder.textView.setOnClickListener { click(holder.bindingAdapterPosition) } }
        }

        override fun getItemCount() = rows.size
    }

    companion object {
        /**
         * Passed as the source of the premium offering opened from this screen.
         */
        private const val SOURCE = "secret_settings"

        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PhSecretSettingsActivity::class.java))
        }
    }
}
