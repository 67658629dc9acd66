/*
 * Holds the unread count and the notification list as StateFlows, each filled by a coroutine in
 * viewModelScope from the repository. Only successful results change state; a failed call leaves
 * the last values in place. Marking entries read updates the list on success and then reloads the
 * count.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Ungelesen-Zähler für die Glocke und Liste der Benachrichtigungen für den Dialog. */
class BenachrichtigungViewModel(
    private val repository: BenachrichtigungRepository
) : ViewModel() {

    private val _ungelesen = MutableStateFlow(0L)
    val ungelesen: StateFlow<Long> = _ungelesen.asStateFlow()

    private val _liste = MutableStateFlow<List<BenachrichtigungDto>>(emptyList())
    val liste: StateFlow<List<BenachrichtigungDto>> = _liste.asStateFlow()

    /** Fehler lassen den bisherigen Zähler stehen. */
    fun ladeUngelesen() {
        viewModelScope.launch {
            repository.getUngelesen().onSuccess { _ungelesen.value = it }
        }
    }

    fun ladeListe() {
        viewModelScope.launch {
            repository.getListe().onSuccess { _liste.value = it }
        }
    }

    /**
     * Swaps only the entry with a matching id for the object the repository returns, then
     * refreshes the count; an id not in the list leaves the list unchanged.
     */
    fun alsGelesen(id: String) {
        viewModelScope.launch {
            repository.alsGelesenMarkieren(id).onSuccess { aktualisiert ->
                _liste.value = _liste.value.map { if (it.id == id) aktualisiert else it }
                ladeUngelesen()
            }
        }
    }

    /**
     * After success, list and count are reloaded in two separate launches whose results may arrive
     * in either order.
     */
    fun alleAlsGelesen() {
        viewModelScope.launch {
            repository.alleAlsGelesenMarkieren().onSuccess {
                ladeListe()
                ladeUngelesen()
            }
        }
    }

    class Factory(private val repository: BenachrichtigungRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BenachrichtigungViewModel(repository) as T
    }
}
