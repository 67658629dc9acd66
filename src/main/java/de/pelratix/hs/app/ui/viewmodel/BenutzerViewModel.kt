/*
 * Holds the signed-in user with its permission list, that user's own master-data profile, and busy
 * flags and a message text in state flows that the UI observes. Each public action starts a
 * coroutine in viewModelScope, calls the repository, and writes the Result's value or an error
 * text into the matching flow. Profile saving and password change share one busy flag and one
 * message flow. The UI clears that message with clearProfilMeldung after showing it.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.model.AktuellerBenutzerDto
import de.pelratix.hs.app.data.model.StammdatenDto
import de.pelratix.hs.app.data.model.StammdatenRequest
import de.pelratix.hs.app.data.repository.BenutzerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Hält den aktuellen Benutzer und dessen Rechte sowie das eigene Profil. */
class BenutzerViewModel(
    private val repository: BenutzerRepository
) : ViewModel() {

    private val _benutzer = MutableStateFlow<AktuellerBenutzerDto?>(null)
    val benutzer: StateFlow<AktuellerBenutzerDto?> = _benutzer.asStateFlow()

    private val _laden = MutableStateFlow(false)
    val laden: StateFlow<Boolean> = _laden.asStateFlow()

    private val _profil = MutableStateFlow<StammdatenDto?>(null)
    val profil: StateFlow<StammdatenDto?> = _profil.asStateFlow()

    private val _profilMeldung = MutableStateFlow<String?>(null)
    val profilMeldung: StateFlow<String?> = _profilMeldung.asStateFlow()

    private val _profilAktion = MutableStateFlow(false)
    val profilAktion: StateFlow<Boolean> = _profilAktion.asStateFlow()

    fun ladeProfil() {
        viewModelScope.launch {
            // On failure, the exception's localized message or a fallback text goes to
            // profilMeldung, and any profile loaded earlier stays as it is.
            repository.getProfil()
                .onSuccess { _profil.value = it }
                .onFailure { _profilMeldung.value = it.localizedMessage ?: "Profil konnte nicht geladen werden" }
        }
    }

    fun profilSpeichern(request: StammdatenRequest) {
        viewModelScope.launch {
            // Set before the call and reset after it returns, whatever the outcome, so the UI can
            // block a second submit meanwhile.
            _profilAktion.value = true
            repository.profilSpeichern(request)
                .onSuccess {
                    _profil.value = it
                    _profilMeldung.value = "Profil gespeichert."
                }
                .onFailure { _profilMeldung.value = it.localizedMessage ?: "Speichern fehlgeschlagen" }
            _profilAktion.value = false
        }
    }

    fun passwortAendern(aktuell: String, neu: String) {
        viewModelScope.launch {
            _profilAktion.value = true
            // A successful change only sets a message and leaves the profile flow untouched.
            repository.passwortAendern(aktuell, neu)
                .onSuccess { _profilMeldung.value = "Passwort geändert. Beim nächsten Login bitte das neue Passwort verwenden." }
                .onFailure { _profilMeldung.value = it.localizedMessage ?: "Passwort konnte nicht geändert werden" }
            _profilAktion.value = false
        }
    }

    fun clearProfilMeldung() {
        _profilMeldung.value = null
    }

    /**
     * Set before the coroutine starts, so later calls return early even while loading runs or
     * after a failed load, unless force is true.
     */
    private var bereitsGeladen = false

    fun hatRecht(recht: String): Boolean {
        // A user whose rechte contains "X" gives true for "X". No loaded user or null rechte gives
        // null, which is not equal to true, so the result is false.
        return _benutzer.value?.rechte?.contains(recht) == true
    }

    fun ladeMich(force: Boolean = false) {
        if (bereitsGeladen && !force) return
        bereitsGeladen = true
        viewModelScope.launch {
            _laden.value = true
            repository.getMich()
                .onSuccess { _benutzer.value = it }
                .onFailure { _laden.value = false }
            _laden.value = false
        }
    }

    class Factory(
        private val repository: BenutzerRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a BenutzerViewModel whatever modelClass is requested; the cast is unchecked.
            return BenutzerViewModel(repository) as T
        }
    }
}
