/*
 * Backs a settings screen that lists the key/value config from two sources, Toto and Firebase,
 * through one state flow. Creation loads the cached Toto config, and onFetchRemoteClicked
 * refreshes the chosen source remotely. Each load first emits Loading, then a Success, TotoSuccess
 * or Error state. Items are flattened so each Key row is followed by its Value rows.
 * onViewHideConfigClicked flips the visibility flag on whichever success state is current.
 */
package com.telriro.premiumhelper.ui.settings.secret

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PhSecretSettingsViewModel : ViewModel() {
    /**
     * Starts as Toto Loading, matching the cached Toto load that init launches.
     */
    private val _configUIState: MutableStateFlow<ConfigUIState> = MutableStateFlow(ConfigUIState.Loading(source = ConfigSource.Toto))
    val configUIState: Flow<ConfigUIState> = _configUIState.asStateFlow()

    init {
        fetchCachedTotoConfig()
    }

    private fun fetchCachedFirebaseConfig() {
        viewModelScope.launch {
            _configUIState.emit(ConfigUIState.Loading(source = ConfigSource.Firebase))

            // Each cached pair becomes a Key then one applied Value with weight -1, so two pairs
            // yield four items.
            val params = PremiumHelper.getInstance().configuration.getCachedFirebaseConfig().map {
                listOf(
                    ConfigListItem.Key(it.key),
                    ConfigListItem.Value(value = it.value, weight = -1, isApplied = true)
                )
            }.flatten()

            _configUIState.emit(ConfigUIState.Success(params, isConfigVisible = false))
        }
    }

    private fun fetchCachedTotoConfig() {
        viewModelScope.launch {
            _configUIState.emit(ConfigUIState.Loading(source = ConfigSource.Toto))

            val params = PremiumHelper.getInstance().configuration.getCachedTotoConfig().map {
                listOf(
                    ConfigListItem.Key(it.key),
                    ConfigListItem.Value(value = it.value, weight = -1, isApplied = true)
                )
            }.flatten()

            // Cached data is marked LOCAL with a response time of 0.
            _configUIState.emit(ConfigUIState.TotoSuccess(params, source = TotoConfigSource.LOCAL, responseTime = 0L, isConfigVisible = false))
        }
    }

    private fun fetchRemoteFirebaseConfig() {
        // Loading is set at once; the update callback then reloads from the cache through
        // fetchCachedFirebaseConfig, which emits Loading again and then Success.
        _configUIState.update { ConfigUIState.Loading(source = ConfigSource.Firebase) }

        PremiumHelper.getInstance().configuration.updateFirebaseConfig {
            fetchCachedFirebaseConfig()
        }
    }

    private fun fetchRemoteTotoConfig() {
        // Runs on Dispatchers.IO; any Exception from either PremiumHelper call lands in the catch
        // and becomes an Error state.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _configUIState.emit(ConfigUIState.Loading(source = ConfigSource.Toto))
                val totoConfig = PremiumHelper.getInstance().totoManager.getConfig()
                val updatedConfig = PremiumHelper.getInstance().configuration.getCachedTotoConfig()

                // Each param yields its Key and then one Value per weighted value; a value counts
                // as applied when the cached Toto config holds the same name and value. For
                // example, a param with three weighted values, one of them cached, gives four
                // items with one applied.
                val params = totoConfig.params.map { param ->
                    listOf(
                        ConfigListItem.Key(param.name)
                    ) +   param.weightedValues.map {
                        ConfigListItem.Value(
                            value = it.key,
                            weight = it.value,
                            isApplied = updatedConfig.any { pair -> pair.key == param.name && pair.value == it.key }
                        )
                    }
                }.flatten()

                _configUIState.emit(ConfigUIState.TotoSuccess(
                    params = params,
                    source = TotoConfigSource.REMOTE,
                    responseTime = totoConfig.responseInfo.responseTime,
                    isConfigVisible = false
                ))
            } catch (e: Exception) {
                // Error keeps the Toto source so the screen can tell which fetch failed.
                _configUIState.emit(ConfigUIState.Error(source = ConfigSource.Toto, e = e))
            }
        }
    }

    fun onFetchRemoteClicked(source: ConfigSource) {
        when (source) {
            ConfigSource.Toto -> fetchRemoteTotoConfig()
            ConfigSource.Firebase -> fetchRemoteFirebaseConfig()
        }
    }

    fun onViewHideConfigClicked() {
        _configUIState.update {
            // TotoSuccess must be checked first because it extends Success; the other order would
            // rebuild it as a plain Success and drop source and responseTime.
            if (it is ConfigUIState.TotoSuccess) {
                ConfigUIState.TotoSuccess(it.params, it.source, it.responseTime, !it.isConfigVisible)
            } else if (it is ConfigUIState.Success) {
                ConfigUIState.Success(it.params, !it.isConfigVisible)
            } else {
                // Loading and Error states pass through unchanged.
                it
            }
        }
    }

    sealed class ConfigUIState {
        data class Loading(val source: ConfigSource) : ConfigUIState()

        /**
         * Not a data class, so each rebuilt instance is a new object and the StateFlow always
         * emits the toggled state.
         */
        open class Success(val params: List<ConfigListItem>, val isConfigVisible: Boolean) : ConfigUIState()

        class TotoSuccess(
            params: List<ConfigListItem>,
            val source: TotoConfigSource,
            val responseTime: Long,
            isConfigVisible: Boolean
        ) : Success(params, isConfigVisible)

        data class Error(val source: ConfigSource, val e: Exception) : ConfigUIState()
    }

    enum class ConfigSource { Toto, Firebase }

    enum class TotoConfigSource { LOCAL, REMOTE }
}
