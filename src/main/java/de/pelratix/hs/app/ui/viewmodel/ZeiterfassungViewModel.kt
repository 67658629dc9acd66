/*
 * Holds the state of the time-tracking screen: clock status, the list of bookings, the outcome and
 * message of the last clock action, and the list of activities. Each load or action runs in
 * viewModelScope, calls the repository and writes its result into a private MutableStateFlow,
 * which the UI reads through a read-only view. A successful stempeln also replaces the status, so
 * no separate status reload is needed. Once the UI has shown the message, it calls
 * clearAktionsMeldung, which also sets the action state back to Idle.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.StempelStatusDto
import de.pelratix.hs.app.data.model.TaetigkeitDto
import de.pelratix.hs.app.data.model.ZeiterfassungEintragDto
import de.pelratix.hs.app.data.repository.ZeiterfassungRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ZeiterfassungViewModel(
    private val repository: ZeiterfassungRepository
) : ViewModel() {

    private val _statusState = MutableStateFlow<Resource<StempelStatusDto>>(Resource.Idle)
    val statusState = _statusState.asStateFlow()

    private val _eintraegeState = MutableStateFlow<Resource<List<ZeiterfassungEintragDto>>>(Resource.Idle)
    val eintraegeState = _eintraegeState.asStateFlow()

    private val _aktionState = MutableStateFlow<Resource<StempelStatusDto>>(Resource.Idle)
    val aktionState = _aktionState.asStateFlow()

    private val _aktionsMeldung = MutableStateFlow<String?>(null)
    val aktionsMeldung = _aktionsMeldung.asStateFlow()

    private val _taetigkeiten = MutableStateFlow<List<TaetigkeitDto>>(emptyList())
    val taetigkeiten = _taetigkeiten.asStateFlow()

    private val _loadingEintraege = MutableStateFlow(false)
    val loadingEintraege = _loadingEintraege.asStateFlow()

    fun loadTaetigkeiten() {
        viewModelScope.launch {
            // Failures are ignored here, so the list keeps its last value, which is empty at
            // start.
            repository.getTaetigkeiten().onSuccess { _taetigkeiten.value = it }
        }
    }

    // still = quiet reload: existing data stays visible and is not replaced by loading or error states
    fun loadStatus(still: Boolean = false) {
        viewModelScope.launch {
            // A quiet reload shows Loading only if there is no Success yet; with still=true over
            // an existing Success, the old status stays visible until the new one arrives.
            if (!still || _statusState.value !is Resource.Success) _statusState.value = Resource.Loading
            repository.getStatus()
                .onSuccess { _statusState.value = Resource.Success(it) }
                .onFailure { e ->
                    if (!still || _statusState.value !is Resource.Success) {
                        // On a quiet reload, an error is dropped while old data is shown; the
                        // fallback text covers exceptions that have no message.
                        _statusState.value = Resource.Error(
                            e.localizedMessage ?: "Status konnte nicht geladen werden", e
                        )
                    }
                }
        }
    }

    fun loadEintraege(still: Boolean = false) {
        viewModelScope.launch {
            if (!still || _eintraegeState.value !is Resource.Success) _eintraegeState.value = Resource.Loading
            // This separate flag lets a quiet reload still show progress while eintraegeState
            // keeps its Success.
            _loadingEintraege.value = true
            repository.getEintraege()
                .onSuccess { _eintraegeState.value = Resource.Success(it) }
                .onFailure { e ->
                    if (!still || _eintraegeState.value !is Resource.Success) {
                        _eintraegeState.value = Resource.Error(
                            e.localizedMessage ?: "Buchungen konnten nicht geladen werden", e
                        )
                    }
                }
            // The flag is cleared after either outcome has been handled, so progress never stays
            // on after a finished request.
            _loadingEintraege.value = false
        }
    }

    /**
     * The aktion string chooses the message below, and any value not listed gets the generic
     * "Erledigt".
     */
    fun stempeln(aktion: String, auftragId: String? = null, taetigkeit: String? = null) {
        viewModelScope.launch {
            _aktionState.value = Resource.Loading
            repository.stempeln(aktion, auftragId, taetigkeit)
                .onSuccess { status ->
                    _statusState.value = Resource.Success(status)
                    // The returned status is also written to statusState, so the status view
                    // updates without calling loadStatus.
                    _aktionState.value = Resource.Success(status)
                    _aktionsMeldung.value = when (aktion) {
                        "KOMMEN" -> "Eingestempelt"
                        "GEHEN" -> "Ausgestempelt – schönen Feierabend!"
                        "PAUSE_START" -> "Pause gestartet"
                        "PAUSE_ENDE" -> "Pause beendet"
                        "AUFTRAG_WECHSELN" -> "Bezug gewechselt"
                        else -> "Erledigt"
                    }
                }
                .onFailure { e ->
                    _aktionState.value = Resource.Error(
                        e.localizedMessage ?: "Stempelvorgang fehlgeschlagen", e
                    )
                    // The message repeats the error text, so the UI can show failures the same way
                    // as success messages.
                    _aktionsMeldung.value = e.localizedMessage ?: "Stempelvorgang fehlgeschlagen"
                }
        }
    }

    fun clearAktionsMeldung() {
        _aktionsMeldung.value = null
        // Setting aktionState back to Idle as well leaves no stale Success or Error for the next
        // observer.
        _aktionState.value = Resource.Idle
    }

    class Factory(
        private val repository: ZeiterfassungRepository
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: every requested class gets a ZeiterfassungViewModel, so the
         * factory only fits requests for this class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ZeiterfassungViewModel(repository) as T
        }
    }
}
