/*
 * Holds the absence screen's state as read-only StateFlows: the user's own requests, the result of
 * a new request, the personnel record and a one-off message. Each call launches a coroutine in
 * viewModelScope, asks the repository and writes the result into its flow. A successful request
 * reloads the list, and that reload also reloads the personnel record.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AbwesenheitDto
import de.pelratix.hs.app.data.model.PersonalSelbstDto
import de.pelratix.hs.app.data.repository.AbwesenheitRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AbwesenheitViewModel(private val repository: AbwesenheitRepository) : ViewModel() {

    /**
     * Stays Idle until loadEigene first runs. After that it holds Loading, Success or Error.
     */
    private val _antraegeState = MutableStateFlow<Resource<List<AbwesenheitDto>>>(Resource.Idle)
    val antraegeState: StateFlow<Resource<List<AbwesenheitDto>>> = _antraegeState.asStateFlow()

    private val _beantragenState = MutableStateFlow<Resource<AbwesenheitDto>>(Resource.Idle)
    val beantragenState: StateFlow<Resource<AbwesenheitDto>> = _beantragenState.asStateFlow()

    private val _personal = MutableStateFlow<PersonalSelbstDto?>(null)
    val personal: StateFlow<PersonalSelbstDto?> = _personal.asStateFlow()

    private val _meldung = MutableStateFlow<String?>(null)
    val meldung: StateFlow<String?> = _meldung.asStateFlow()

    /** Personaldaten laden; bei Fehler wird der Wert auf null gesetzt. */
    fun loadPersonal() {
        viewModelScope.launch {
            _personal.value = repository.getPersonal().getOrNull()
        }
    }

    /**
     * With still = true, a list already in Success stays on screen. No Loading state is shown, and
     * a failed reload keeps the old list instead of showing an Error.
     */
    fun loadEigene(still: Boolean = false) {
        // This runs as a separate coroutine, so the two loads can finish in either order.
        loadPersonal() // Personaldaten mit aktualisieren
        viewModelScope.launch {
            // Beim stillen Nachladen eine bereits geladene Liste ohne Ladeanzeige behalten.
            if (!still || _antraegeState.value !is Resource.Success) {
                _antraegeState.value = Resource.Loading
            }
            repository.getEigene()
                .onSuccess { _antraegeState.value = Resource.Success(it) }
                .onFailure { e ->
                    if (!still || _antraegeState.value !is Resource.Success) {
                        _antraegeState.value = Resource.Error(
                            e.localizedMessage ?: "Anträge konnten nicht geladen werden", e
                        )
                    }
                }
        }
    }

    /**
     * All values go to the repository unchanged. tagesanteil defaults to GANZTAEGIG.
     */
    fun beantragen(typ: String, von: String, bis: String, notiz: String?, tagesanteil: String = "GANZTAEGIG") {
        viewModelScope.launch {
            _beantragenState.value = Resource.Loading
            repository.beantragen(typ, von, bis, notiz, tagesanteil)
                .onSuccess { antrag ->
                    _beantragenState.value = Resource.Success(antrag)
                    _meldung.value = "Antrag '" + antrag.typAnzeigename + "' (" + antrag.statusAnzeigename + ") wurde gestellt."
                    // This is a non-silent reload, so the list briefly switches to Loading.
                    loadEigene() // Status sofort sichtbar
                }
                .onFailure { e ->
                    _beantragenState.value = Resource.Error(e.localizedMessage ?: "Antrag fehlgeschlagen", e)
                    // The text matches the Error state's message, so the UI can show the failure
                    // from meldung alone.
                    _meldung.value = e.localizedMessage ?: "Antrag fehlgeschlagen"
                }
        }
    }

    fun clearMeldung() {
        _meldung.value = null
        // Resetting this together with the message returns the request result to Idle.
        _beantragenState.value = Resource.Idle
    }

    /**
     * Builds the ViewModel with its repository. It returns an AbwesenheitViewModel whatever
     * modelClass is requested.
     */
    class Factory(private val repository: AbwesenheitRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AbwesenheitViewModel(repository) as T
    }
}
