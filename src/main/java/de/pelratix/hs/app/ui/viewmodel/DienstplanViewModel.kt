/*
 * Holds the state of a weekly duty-roster screen and loads one week at a time from the repository,
 * exposing each value as a read-only StateFlow. ladeWoche moves any date back to its Monday,
 * cancels the previous load, and publishes Loading, then Success or Error. The week navigation
 * methods call it with a shifted Monday. A 401 from the repository raises the session-expired
 * flag, and clearSession cancels loading and resets all five flows to their start values.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.DienstplanWocheDto
import de.pelratix.hs.app.data.repository.DienstplanApiException
import de.pelratix.hs.app.data.repository.DienstplanRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DienstplanViewModel(
    private val repository: DienstplanRepository,
) : ViewModel() {

    /**
     * Stays Idle until the first ladeWoche call, and returns to Idle after clearSession.
     */
    private val _wocheState = MutableStateFlow<Resource<DienstplanWocheDto>>(Resource.Idle)
    val wocheState: StateFlow<Resource<DienstplanWocheDto>> = _wocheState.asStateFlow()

    /**
     * Always holds a Monday, because both writers move the date back with previousOrSame.
     */
    private val _montag = MutableStateFlow(aktuellerMontag())
    val montag: StateFlow<LocalDate> = _montag.asStateFlow()

    /**
     * Holds the date as a string and is matched against each day's datum in the loaded week.
     */
    private val _ausgewaehlterTag = MutableStateFlow<String?>(null)
    val ausgewaehlterTag: StateFlow<String?> = _ausgewaehlterTag.asStateFlow()

    private val _meldung = MutableStateFlow<String?>(null)
    val meldung: StateFlow<String?> = _meldung.asStateFlow()

    private val _sitzungAbgelaufen = MutableStateFlow(false)
    val sitzungAbgelaufen: StateFlow<Boolean> = _sitzungAbgelaufen.asStateFlow()

    /**
     * Tracks only the most recent load, so a new request can cancel the running one before it
     * starts.
     */
    private var ladeJob: Job? = null

    fun ladeWoche(
        datum: LocalDate = _montag.value,
        still: Boolean = false,
    ) {
        // A Sunday maps to the Monday six days earlier, and a Monday stays as it is.
        val montag = datum.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        _montag.value = montag
        ladeJob?.cancel()
        ladeJob = viewModelScope.launch {
            // This job is captured so the check after the suspending call can tell whether a newer
            // load or clearSession cancelled it meanwhile.
            val job = coroutineContext[Job]
            // Im stillen Modus bleibt ein bereits geladener Plan sichtbar
            if (!still || _wocheState.value !is Resource.Success) {
                _wocheState.value = Resource.Loading
            }
            val ergebnis = repository.getWoche(montag)
            // Ein inzwischen abgebrochener Ladevorgang darf den Zustand nicht mehr ändern
            if (job?.isActive != true) return@launch
            ergebnis
                .onSuccess { woche ->
                    val behalteTag = still &&
                        _ausgewaehlterTag.value != null &&
                        woche.tage.any { it.datum == _ausgewaehlterTag.value }
                    if (!behalteTag) {
                        _ausgewaehlterTag.value = standardTag(woche)
                    }
                    _wocheState.value = Resource.Success(woche)
                }
                .onFailure { exception ->
                    if (exception is DienstplanApiException && exception.statusCode == 401) {
                        _sitzungAbgelaufen.value = true
                    }
                    if (!still || _wocheState.value !is Resource.Success) {
                        _wocheState.value = Resource.Error(
                            exception.localizedMessage ?: "Dienstplan konnte nicht geladen werden",
                            exception,
                        )
                    }
                }
        }
    }

    /**
     * Starts from the stored Monday, so the target week is exactly seven days away.
     */
    fun vorherigeWoche() = ladeWoche(_montag.value.minusWeeks(1))

    fun naechsteWoche() = ladeWoche(_montag.value.plusWeeks(1))

    fun dieseWoche() = ladeWoche(aktuellerMontag())

    fun tagAuswaehlen(datum: String) {
        _ausgewaehlterTag.value = datum
    }

    fun clearSession() {
        // Cancelling first stops a pending load from writing into the freshly reset state.
        ladeJob?.cancel()
        ladeJob = null
        _wocheState.value = Resource.Idle
        _montag.value = aktuellerMontag()
        _ausgewaehlterTag.value = null
        _meldung.value = null
        _sitzungAbgelaufen.value = false
    }

    fun clearMeldung() {
        _meldung.value = null
    }

    // Bevorzugt den gewählten Tag, dann heute, sonst den ersten Tag der Woche
    private fun standardTag(woche: DienstplanWocheDto): String? {
        // Falls through in order: the selected day if present, then today, then the first day, and
        // null when the week has no days.
        _ausgewaehlterTag.value?.let { ausgewaehlt ->
            if (woche.tage.any { it.datum == ausgewaehlt }) return ausgewaehlt
        }
        // LocalDate.toString yields yyyy-MM-dd, so today only matches if datum uses that same
        // format.
        val heute = LocalDate.now().toString()
        woche.tage.firstOrNull { it.datum == heute }?.datum?.let { return it }
        return woche.tage.firstOrNull()?.datum
    }

    internal companion object {
        fun aktuellerMontag(): LocalDate =
            LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }

    /**
     * Ignores modelClass and always builds a DienstplanViewModel, which is why the cast is
     * unchecked.
     */
    class Factory(private val repository: DienstplanRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DienstplanViewModel(repository) as T
    }
}
