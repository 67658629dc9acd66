/*
 * Holds the update screen's state in one StateFlow and drives it through UpdateRepository. A check
 * stores the update info it finds, and download needs that info before it fetches a file. Progress
 * callbacks from the repository go into the state as they arrive. The isChecking and isDownloading
 * flags stop a check or download from starting while either runs. Outcomes become a German user
 * message that clearMessage resets.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.repository.UpdateRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val repository: UpdateRepository
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Once set, later unforced checks return early for this ViewModel's life, even if the first
     * check failed.
     */
    private var hasChecked = false

    fun checkForUpdate(force: Boolean = false) {
        val current = _state.value
        if (current.isChecking || current.isDownloading) return
        if (hasChecked && !force) return
        // Set synchronously, before the coroutine sets isChecking, so an unforced second call made
        // at once also returns.
        hasChecked = true

        viewModelScope.launch {
            _state.update { it.copy(isChecking = true, message = null) }
            repository.checkForUpdate()
                .onSuccess { info ->
                    _state.update {
                        it.copy(
                            isChecking = false,
                            info = info,
                            message = if (info == null) "Die App ist bereits aktuell." else null
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            isChecking = false,
                            message = error.message ?: "Update-Status konnte nicht geladen werden"
                        )
                    }
                }
        }
    }

    fun ladeServerVersion() {
        // Failures are ignored here, so the server and minimum version fields keep their previous
        // values.
        viewModelScope.launch {
            repository.serverVersion()
                .onSuccess { version ->
                    _state.update {
                        it.copy(
                            serverVersion = version.serverVersion,
                            minAppVersion = version.minAppVersion,
                            appUnterstuetzt = version.appUnterstuetzt
                        )
                    }
                }
        }
    }

    fun download() {
        // Without info from an earlier successful check there is nothing to download, so the call
        // does nothing.
        val info = _state.value.info ?: return
        if (_state.value.isChecking || _state.value.isDownloading) return

        viewModelScope.launch {
            // Progress restarts at 0f. Each repository callback overwrites it, and success pins it
            // to 1f.
            _state.update { it.copy(isDownloading = true, progress = 0f, message = null) }
            repository.download(info) { progress ->
                _state.update { it.copy(progress = progress) }
            }.onSuccess { file ->
                _state.update {
                    it.copy(
                        isDownloading = false,
                        progress = 1f,
                        downloadedFile = file,
                        message = "Update heruntergeladen. Installation startet nur nach deiner Bestätigung."
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isDownloading = false,
                        message = error.message ?: "Update konnte nicht heruntergeladen werden"
                    )
                }
            }
        }
    }

    fun showError(message: String) {
        _state.update { it.copy(message = message) }
    }

    /**
     * Goes through showError, so this text replaces any message still shown.
     */
    fun meldeEinstellungenNoetig() {
        showError("Bitte unbekannte Apps erlauben und danach erneut tippen.")
    }

    fun meldeInstallationsfehler(error: Throwable) {
        showError(error.message ?: "Update konnte nicht geöffnet werden")
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /**
     * Ignores modelClass and always builds an UpdateViewModel, which the unchecked cast returns as
     * T.
     */
    class Factory(private val repository: UpdateRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UpdateViewModel(repository) as T
    }
}
