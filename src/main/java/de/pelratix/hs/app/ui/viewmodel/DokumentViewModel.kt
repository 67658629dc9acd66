/*
 * Keeps the documents of one order and runs repository calls for loading, uploading and fetching
 * file content in viewModelScope, with each result reported through its own StateFlow.
 * loadDokumente must run first because it records the order id, and hochladen and ladeDatei do
 * nothing until it has. A successful upload reloads the list. Fetched bytes and their file name
 * stay in place until resetDateiState clears them. Factory builds the instance with the repository
 * it is given.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.DokumentDto
import de.pelratix.hs.app.data.repository.DokumentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dokumente je Auftrag: laden, hochladen und Dateiinhalt abrufen.
 *
 * Der Download übergibt die geladenen Bytes über [dateiState] an die UI.
 */
class DokumentViewModel(private val repository: DokumentRepository) : ViewModel() {

    /**
     * Set only by loadDokumente, so calling it for another order also redirects later uploads and
     * downloads to that order.
     */
    private var aktuellerAuftrag: String? = null

    private val _dokumenteState =
        MutableStateFlow<Resource<List<DokumentDto>>>(Resource.Idle)
    val dokumenteState: StateFlow<Resource<List<DokumentDto>>> =
        _dokumenteState.asStateFlow()

    private val _aktionLaeuft = MutableStateFlow(false)
    val aktionLaeuft: StateFlow<Boolean> = _aktionLaeuft.asStateFlow()

    private val _meldung = MutableStateFlow<String?>(null)
    val meldung: StateFlow<String?> = _meldung.asStateFlow()

    private val _dateiState = MutableStateFlow<Resource<ByteArray>>(Resource.Idle)
    val dateiState: StateFlow<Resource<ByteArray>> = _dateiState.asStateFlow()
    private val _dateiName = MutableStateFlow<String?>(null)
    val dateiName: StateFlow<String?> = _dateiName.asStateFlow()

    fun loadDokumente(auftragId: String) {
        aktuellerAuftrag = auftragId
        viewModelScope.launch {
            // Loading is set before the repository call, so observers see Loading until Success or
            // Error replaces it.
            _dokumenteState.value = Resource.Loading
            repository.getDokumente(auftragId)
                .onSuccess { _dokumenteState.value = Resource.Success(it) }
                .onFailure {
                    // Falls back to a fixed German text when the exception has no localized
                    // message, and keeps the throwable as well.
                    _dokumenteState.value = Resource.Error(
                        it.localizedMessage ?: "Dokumente konnten nicht geladen werden",
                        it,
                    )
                }
        }
    }

    fun hochladen(dateiname: String, bytes: ByteArray, mimeTyp: String?, beschreibung: String?) {
        // Returns without setting any message when no order has been loaded yet.
        val auftragId = aktuellerAuftrag ?: return
        viewModelScope.launch {
            _aktionLaeuft.value = true
            repository.hochladen(auftragId, dateiname, bytes, mimeTyp, beschreibung)
                .onSuccess {
                    _meldung.value = "Dokument hochgeladen."
                    // The reload starts its own coroutine, so aktionLaeuft can turn false before
                    // the refreshed list arrives.
                    loadDokumente(auftragId)
                }
                .onFailure {
                    _meldung.value = it.localizedMessage ?: "Upload fehlgeschlagen"
                }
            // Reached after either outcome branch has set meldung.
            _aktionLaeuft.value = false
        }
    }

    /** Lädt den Inhalt eines Dokuments des aktuellen Auftrags. */
    fun ladeDatei(dokumentId: String, dateiname: String) {
        val auftragId = aktuellerAuftrag ?: return
        viewModelScope.launch {
            // The name is set before Loading, so any observed Loading or result already has the
            // matching file name.
            _dateiName.value = dateiname
            _dateiState.value = Resource.Loading
            repository.ladeDokument(auftragId, dokumentId)
                .onSuccess { _dateiState.value = Resource.Success(it) }
                .onFailure {
                    _dateiState.value = Resource.Error(
                        it.localizedMessage ?: "Datei konnte nicht geladen werden", it)
                }
        }
    }

    /**
     * Without this, dateiState keeps the last Success and a new collector would receive those
     * bytes again.
     */
    fun resetDateiState() {
        _dateiState.value = Resource.Idle
        _dateiName.value = null
    }

    /**
     * StateFlow drops values equal to the current one, so the same message set twice without
     * clearing is emitted only once.
     */
    fun clearMeldung() { _meldung.value = null }

    class Factory(private val repository: DokumentRepository) : ViewModelProvider.Factory {
        /**
         * create returns a DokumentViewModel whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DokumentViewModel(repository) as T
    }
}
