/*
 * Holds the screen state for a list of orders (Auftrag), one order's detail, its status changes,
 * its history and its material consumption, each exposed as a read-only StateFlow over a private
 * MutableStateFlow. Every load runs in viewModelScope, first sets Loading, then maps the
 * repository's Result to Success or Error through fold. The list has two layers: loadAuftraege
 * fills the raw list, and filteredAuftraege derives the visible list from it plus the search text
 * and status filter. A status change writes the returned order straight into the detail state and
 * then forces a list reload, so both screens agree.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import de.pelratix.hs.app.data.model.MaterialDto
import de.pelratix.hs.app.data.model.MaterialVerbrauchDto
import de.pelratix.hs.app.data.model.VerlaufEintragDto
import de.pelratix.hs.app.data.repository.AuftragRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class AuftragViewModel(
    private val repository: AuftragRepository
) : ViewModel() {

    // ---- Liste ----
    private val _rawAuftraege = MutableStateFlow<Resource<List<AuftragDto>>>(Resource.Idle)
    val rawAuftraege: StateFlow<Resource<List<AuftragDto>>> = _rawAuftraege.asStateFlow()

    // Such-/Filter-zustand
    private val _searchQuery   = MutableStateFlow("")
    val searchQuery: StateFlow<String>           = _searchQuery.asStateFlow()

    private val _statusFilter  = MutableStateFlow<AuftragStatus?>(null)
    val statusFilter: StateFlow<AuftragStatus?>  = _statusFilter.asStateFlow()

    /** Gefilterte Liste nach Suchtext und Status */
    val filteredAuftraege: Flow<Resource<List<AuftragDto>>> = combine(
        _rawAuftraege, _searchQuery, _statusFilter
    ) { resource, query, status ->
        when (resource) {
            is Resource.Success -> {
                // Trimming and lowercasing both sides makes the match case-insensitive. For
                // example, a query of " AB " becomes "ab" and matches an order number "Ab-123".
                val q = query.trim().lowercase()
                // A null ticket number becomes an empty string. That string can only contain an
                // empty q, and an empty q has already matched, so such orders are found through
                // their other fields only.
                val filtered = resource.data.filter { auftrag ->
                    val matchesText = q.isEmpty() || listOf(
                        auftrag.auftragsnummer.lowercase(),
                        auftrag.kundeName.lowercase(),
                        auftrag.auftraggeberName.lowercase(),
                        auftrag.ticketnummerAuftraggeber?.lowercase() ?: "",
                        auftrag.beschreibung.lowercase()
                    ).any { it.contains(q) }
                    // A null filter means all statuses. Text and status must both match.
                    val matchesStatus = status == null || auftrag.statusEnum == status
                    matchesText && matchesStatus
                }
                Resource.Success(filtered)
            }
            else -> resource
        }
    }

    fun setSearchQuery(query: String)               { _searchQuery.value  = query }
    fun setStatusFilter(status: AuftragStatus?)     { _statusFilter.value = status }

    /**
     * Lädt die Auftragsliste.
     * Nicht-forced calls machen nichts wenn bereits ein laden läuft.
     */
    fun loadAuftraege(force: Boolean = false, still: Boolean = false) {
        // Schon am laden und nicht forced → nichts tun
        if (!force && _rawAuftraege.value is Resource.Loading) return

        // A newer load cancels the one still running, so an older result (e.g. of the other
        // scope) cannot overwrite the list.
        ladeJob?.cancel()
        ladeJob = viewModelScope.launch {
                // A silent refresh over an existing Success keeps the old list visible instead of
                // showing Loading. Because the state then never becomes Loading, the guard above
                // does not block repeated silent calls. Cancelling ladeJob is what keeps those
                // calls from overlapping.
                if (!still || _rawAuftraege.value !is Resource.Success) {
                    _rawAuftraege.value = Resource.Loading
                }
            // Ladevorgang
            // Loading is not cleared on any path other than these two; a cancelled load sets
            // neither.
            repository.getAuftraege(nurEigene = _nurEigene.value).fold(
                onSuccess = { _rawAuftraege.value = Resource.Success(it) },
                onFailure = {
                    // Bei stillem Refresh: vorhandene Daten nicht löschen
                    if (!still || _rawAuftraege.value !is Resource.Success) {
                        // A failed silent refresh keeps the old list and drops the error. Only a
                        // first load or a visible reload shows Error.
                        _rawAuftraege.value = Resource.Error(
                            it.localizedMessage ?: "Fehler beim Laden", it
                        )
                    }
                }
            )
        }
    }

    /**
     * Defaults to only the user's own orders. The value is read when each load starts, not when
     * the load was requested.
     */
    private val _nurEigene = MutableStateFlow(true)
    val nurEigene: StateFlow<Boolean> = _nurEigene.asStateFlow()

    /**
     * Tracks only the latest list load. It is declared below loadAuftraege, but it is initialised
     * before any method can run.
     */
    private var ladeJob: Job? = null

    /**
     * Reloads only when the value actually changes. force is needed because a running load for the
     * old scope would otherwise make the call return early, leaving the list for the wrong scope.
     */
    fun setNurEigene(nurEigene: Boolean) {
        if (_nurEigene.value != nurEigene) {
            _nurEigene.value = nurEigene
            loadAuftraege(force = true)
        }
    }

    // ---- Detail ----
    private val _detailState = MutableStateFlow<Resource<AuftragDto>>(Resource.Idle)
    val detailState: StateFlow<Resource<AuftragDto>> = _detailState.asStateFlow()

    // ---- Statuswechsel ----
    private val _statusChangeState = MutableStateFlow<Resource<AuftragDto>>(Resource.Idle)
    val statusChangeState: StateFlow<Resource<AuftragDto>> = _statusChangeState.asStateFlow()

    /**
     * Holds only the latest detail load. Status changes, history and material loads are not
     * tracked and are never cancelled.
     */
    private var detailJob: Job? = null

    fun loadDetail(id: String) {
        // Opening another order cancels the previous order's load, so its late result cannot
        // replace this one.
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            _detailState.value = Resource.Loading
            repository.getAuftragDetail(id).fold(
                onSuccess = { _detailState.value = Resource.Success(it) },
                onFailure = { _detailState.value = Resource.Error(
                    it.localizedMessage ?: "Fehler beim Laden des Details", it
                )}
            )
        }
    }

    fun changeStatus(
        id: String,
        neuerStatus: AuftragStatus,
        grund: String? = null,
        onDone: (Boolean) -> Unit = {}
    ) {
        // On success, the order returned by the repository becomes the detail state without
        // another fetch. The list reload is forced and not silent, so the list briefly shows
        // Loading. onDone runs last on both paths, after the state flows are already set.
        viewModelScope.launch {
            _statusChangeState.value = Resource.Loading
            repository.statusAendern(id, neuerStatus, grund).fold(
                onSuccess = { aktualisiert ->
                    _statusChangeState.value = Resource.Success(aktualisiert)
                    _detailState.value = Resource.Success(aktualisiert)
                    loadAuftraege(force = true)
                    onDone(true)
                },
                onFailure = { err ->
                    _statusChangeState.value = Resource.Error(
                        err.localizedMessage ?: "Statuswechsel fehlgeschlagen", err
                    )
                    onDone(false)
                }
            )
        }
    }

    /**
     * Resets the change state to Idle so that a Success or Error already handled is not acted on
     * again.
     */
    fun clearStatusChangeState() { _statusChangeState.value = Resource.Idle }

 
    private val _historieState = MutableStateFlow<Resource<List<VerlaufEintragDto>>>(Resource.Idle)
    val historieState: StateFlow<Resource<List<VerlaufEintragDto>>> = _historieState.asStateFlow()

    /**
     * Runs without a job handle, so two quick calls for different orders race, and whichever
     * finishes last wins.
     */
    fun loadHistorie(id: String) {
        viewModelScope.launch {
            _historieState.value = Resource.Loading
            repository.getHistorie(id).fold(
                onSuccess = { _historieState.value = Resource.Success(it) },
                onFailure = { _historieState.value = Resource.Error(
                    it.localizedMessage ?: "Historie konnte nicht geladen werden", it
                )}
            )
        }
    }

    // ---- Materialverbrauch ----
    private val _materialVerbrauch = MutableStateFlow<Resource<List<MaterialVerbrauchDto>>>(Resource.Idle)
    val materialVerbrauch: StateFlow<Resource<List<MaterialVerbrauchDto>>> = _materialVerbrauch.asStateFlow()

    private val _materialkatalog = MutableStateFlow<List<MaterialDto>>(emptyList())
    val materialkatalog: StateFlow<List<MaterialDto>> = _materialkatalog.asStateFlow()

    private val _materialMeldung = MutableStateFlow<String?>(null)
    val materialMeldung: StateFlow<String?> = _materialMeldung.asStateFlow()

    private val _materialBucht = MutableStateFlow(false)
    val materialBucht: StateFlow<Boolean> = _materialBucht.asStateFlow()

    /**
     * The consumption list and the catalog load one after the other in the same coroutine. A
     * catalog failure sets an empty catalog and no message, so the user sees an empty selection
     * rather than an error.
     */
    fun ladeMaterial(id: String) {
        viewModelScope.launch {
            _materialVerbrauch.value = Resource.Loading
            repository.getMaterialVerbrauch(id).fold(
                onSuccess = { _materialVerbrauch.value = Resource.Success(it) },
                onFailure = { _materialVerbrauch.value = Resource.Error(
                    it.localizedMessage ?: "Material konnte nicht geladen werden", it
                )}
            )
            // Materialkatalog laden
            repository.getMaterialkatalog().fold(
                onSuccess = { _materialkatalog.value = it },
                onFailure = { _materialkatalog.value = emptyList() }
            )
        }
    }

    /**
     * An empty position map or a booking already in progress makes the call a no-op. The flag is
     * checked here but only set once the coroutine starts.
     */
    fun materialBuchen(id: String, positionen: Map<String, Double>) {
        if (positionen.isEmpty() || _materialBucht.value) return
        viewModelScope.launch {
            _materialBucht.value = true
            // On success, the returned consumption list replaces the old state. The catalog is
            // then reloaded, and a failure there keeps the previous catalog.
            repository.materialBuchen(id, positionen).fold(
                onSuccess = { aktualisiert ->
                    _materialVerbrauch.value = Resource.Success(aktualisiert)
                    _materialMeldung.value = "Material gebucht."
                    // Katalog neu laden
                    repository.getMaterialkatalog().onSuccess { _materialkatalog.value = it }
                },
                onFailure = {
                    _materialMeldung.value = it.localizedMessage ?: "Material konnte nicht gebucht werden"
                }
            )
            // The flag is cleared after both outcomes, so a failed booking does not block the next
            // attempt.
            _materialBucht.value = false
        }
    }

    /**
     * The message is meant to be shown once. Clearing it stops the same text from appearing again
     * on the next collection.
     */
    fun clearMaterialMeldung() { _materialMeldung.value = null }

    fun clearHistorie() { _historieState.value = Resource.Idle }

    // ---- Factory ----
    class Factory(private val repository: AuftragRepository) : ViewModelProvider.Factory {
        /**
         * Always builds an AuftragViewModel, whatever modelClass asks for. The cast only holds
         * when this factory is used for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuftragViewModel(repository) as T
    }
}
