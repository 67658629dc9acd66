package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.util.LokaleBilderStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Verwaltet die lokalen, noch nicht hochgeladenen Vorher-Bilder für genau einen Auftrag.
 *
 * Den eigentlichen Datei-Zugriff erledigt der [LokaleBilderStore].
 */
class VorherBilderViewModel(private val store: LokaleBilderStore) : ViewModel() {

    private val _bilder = MutableStateFlow<List<File>>(emptyList())
    val bilder: StateFlow<List<File>> = _bilder.asStateFlow()

    /**
     * Remembered so loeschen and nachUpload know which list to reload.
     */
    private var aktuellerAuftrag: String? = null

    private var ladeJob: Job? = null

    /** Lädt die Bilder zu [auftragId] neu. */
    fun laden(auftragId: String) {
        aktuellerAuftrag = auftragId
        // A newer call cancels the load still running, so only the newest order's list is set.
        ladeJob?.cancel()
        ladeJob = viewModelScope.launch {
            _bilder.value = withContext(Dispatchers.IO) { store.liste(auftragId) }
        }
    }

    /** Speichert ein frisch aufgenommenes Bild und aktualisiert die Liste. */
    fun hinzufuegen(auftragId: String, jpegBytes: ByteArray) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { store.hinzufuegen(auftragId, jpegBytes) }
            // laden also makes auftragId the current order, so adding to another order switches
            // the shown list to it.
            laden(auftragId)
        }
    }

    /** Löscht ein Bild und aktualisiert die Liste. */
    fun loeschen(datei: File) {
        // Without an earlier call to laden no order is known, so the delete is silently skipped
        // and the file stays.
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { store.loeschen(datei) }
            laden(auftrag)
        }
    }

    /** Nach erfolgreichem Upload das lokale Bild nicht mehr behalten. */
    fun nachUpload(datei: File) {
        store.loeschen(datei)
        // Runs directly on the calling thread without a coroutine, so the list is current when
        // this returns.
        aktuellerAuftrag?.let { _bilder.value = store.liste(it) }
    }

    // ---- Factory für den Konstruktor-Parameter ---------------------------------------------
    class Factory(private val store: LokaleBilderStore) : ViewModelProvider.Factory {
        /**
         * Always builds this class, whatever modelClass is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VorherBilderViewModel(store) as T
    }
}
