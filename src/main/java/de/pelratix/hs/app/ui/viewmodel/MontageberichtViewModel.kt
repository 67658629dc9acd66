package de.pelratix.hs.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.BerichtDownloadArt
import de.pelratix.hs.app.data.model.HeruntergeladeneDatei
import de.pelratix.hs.app.data.model.MaterialDto
import de.pelratix.hs.app.data.model.MontageberichtBildDto
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.data.model.UnterzeichnerDto
import de.pelratix.hs.app.data.repository.MontageberichtRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * Montageberichte je Auftrag.
 *
 * Hält liste + Detail-Funktionen als StateFlow. Nach jeder Schreiboperation wird die
 * Berichtsliste neu geladen, damit Status-/Unterschrift-Änderungen sofort sichtbar sind.
 */
class MontageberichtViewModel(private val repository: MontageberichtRepository) : ViewModel() {

    private val _berichteState = MutableStateFlow<Resource<List<MontageberichtDto>>>(Resource.Idle)
    val berichteState: StateFlow<Resource<List<MontageberichtDto>>> =
        _berichteState.asStateFlow()

    private val _aktionLaeuft = MutableStateFlow(false)
    val aktionLaeuft: StateFlow<Boolean> = _aktionLaeuft.asStateFlow()

    /** Kurzmeldung nach einer Aktion (z.B. "Vermerk gespeichert"); wird über [clearMeldung] gelöscht. */
    private val _meldung = MutableStateFlow<String?>(null)
    val meldung: StateFlow<String?> = _meldung.asStateFlow()

    private val _downloadState =
        MutableStateFlow<Resource<HeruntergeladeneDatei>>(Resource.Idle)
    val downloadState: StateFlow<Resource<HeruntergeladeneDatei>> = _downloadState.asStateFlow()

    /** Zustand der Berichtsvorschau. */
    private val _vorschauState = MutableStateFlow<Resource<ByteArray>>(Resource.Idle)
    val vorschauState: StateFlow<Resource<ByteArray>> = _vorschauState.asStateFlow()

    private val _anlegenZustand = MutableStateFlow<AnlegenZustand>(AnlegenZustand.Idle)
    val anlegenZustand: StateFlow<AnlegenZustand> = _anlegenZustand.asStateFlow()

    /** Je Bericht geladene Bildliste. */
    private val _bilderByBericht = MutableStateFlow<Map<String, List<MontageberichtBildDto>>>(emptyMap())
    val bilderByBericht: StateFlow<Map<String, List<MontageberichtBildDto>>> =
        _bilderByBericht.asStateFlow()

    /** Anzeige-Cache geladener Bild-Bytes je bild_id. */
    private val _vorschauen = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val vorschauen: StateFlow<Map<String, ByteArray>> = _vorschauen.asStateFlow()

    /** Unterzeichner-Vorschläge eines Auftrags. */
    private val _unterzeichner = MutableStateFlow<List<UnterzeichnerDto>>(emptyList())
    val unterzeichner: StateFlow<List<UnterzeichnerDto>> = _unterzeichner.asStateFlow()

    private val _materialien = MutableStateFlow<List<MaterialDto>>(emptyList())
    val materialien: StateFlow<List<MaterialDto>> = _materialien.asStateFlow()

    private var unterzeichnerJob: Job? = null

    fun ladeUnterzeichner(auftragId: String) {
        // A newer call cancels the previous order's load, so its late result cannot replace this
        // one.
        unterzeichnerJob?.cancel()
        unterzeichnerJob = viewModelScope.launch {
            // A failure is ignored, and the previous suggestions stay in place.
            repository.getUnterzeichner(auftragId).onSuccess { _unterzeichner.value = it }
        }
    }

    private var aktuellerAuftrag: String? = null

    private var berichteJob: Job? = null

    /**
     * Lädt die Berichte eines Auftrags. Ist bereits derselbe Auftrag aktiv, wird der
     * Loading-Zustand übersprungen.
     */
    fun loadBerichte(auftragId: String) {
        // Loading is shown and the image map cleared only when the order changes. Reloading the
        // same order keeps the current list on screen until the new result replaces it.
        val wechsel = aktuellerAuftrag != auftragId
        if (wechsel) {
            // Beim Auftragswechsel keine alten Bilder/Berichte des vorherigen Auftrags zeigen.
            _berichteState.value = Resource.Loading
            _bilderByBericht.value = emptyMap()
        }
        // This is set even when the load later fails. Later actions (signing, notes, images) then
        // target this order.
        aktuellerAuftrag = auftragId
        // Only the newest load may set the list; an earlier one, e.g. of the previous order, is
        // cancelled so its late result cannot replace this one.
        berichteJob?.cancel()
        berichteJob = viewModelScope.launch {
            repository.getBerichte(auftragId)
                .onSuccess { _berichteState.value = Resource.Success(it) }
                .onFailure {
                    _berichteState.value = Resource.Error(
                        it.localizedMessage ?: "Berichte konnten nicht geladen werden", it,
                    )
                }
        }
    }

    /**
     * Erzeugt den Auftragsbericht, bucht optional Material und überträgt danach die gewählten
     * Vorher-Bilder. Die Bytes werden am IO-Dispatcher gelesen; nicht lesbare Bilder werden
     * übersprungen.
     *
     * Schlägt das Anlegen fehl, wird kein Bild übertragen und [nachUpload] nie gerufen.
     * [nachUpload] wird für jedes Bild gerufen, dessen Übertragung gelang.
     */
    fun anlegenMitVorherBildern(
        auftragId: String,
        stunden: String,
        beschreibung: String,
        lokaleBilder: List<File>,
        nachUpload: (File) -> Unit,
        material: Map<String, Double> = emptyMap(),
    ) {
        // A second start while one is running is ignored, so the same report cannot be created
        // twice by a double tap.
        if (_anlegenZustand.value is AnlegenZustand.Laeuft) return
        // The order is set here before anything loads, so the later loadBerichte(auftragId) sees
        // no order change. The current list then stays visible instead of switching to Loading.
        aktuellerAuftrag = auftragId
        viewModelScope.launch {
            _anlegenZustand.value = AnlegenZustand.Laeuft("Auftragsbericht wird angelegt …")
            // If creating the report fails, the flow stops here. No material is booked, no image
            // is sent and nachUpload is never called.
            val bericht = repository.anlegen(auftragId, stunden, beschreibung).getOrElse { e ->
                _anlegenZustand.value =
                    AnlegenZustand.Fehler(e.localizedMessage ?: "Anlegen fehlgeschlagen")
                return@launch
            }
            // Material wird direkt nach dem Bericht gebucht, bevor die Bilder übertragen werden.
            // Ein Fehler bricht nicht ab, sondern wird der Abschlussmeldung vorangestellt.
            val materialFehler: String? = if (material.isEmpty()) {
                null
            } else {
                _anlegenZustand.value = AnlegenZustand.Laeuft("Material wird gebucht …")
                // A booking error becomes text for the final message. The report and the image
                // uploads continue regardless.
                repository.materialBuchen(auftragId, bericht.id, material).exceptionOrNull()
                    ?.let { it.localizedMessage ?: "Material konnte nicht gebucht werden" }
            }
            var uebertragen = 0
            lokaleBilder.forEachIndexed { index, datei ->
                _anlegenZustand.value = AnlegenZustand.Laeuft(
                    "Vorher-Bild ${index + 1} von ${lokaleBilder.size} wird hochgeladen …",
                )
                // A file that cannot be read is skipped without an upload attempt. It does not
                // raise uebertragen, so it is counted as outstanding.
                val bytes = withContext(Dispatchers.IO) { runCatching { datei.readBytes() }.getOrNull() }
                    ?: return@forEachIndexed
                repository.bildHochladen(
                    auftragId,
                    bericht.id,
                    "VORHER",
                    datei.name,
                    bytes,
                    "image/jpeg",
                ).onSuccess {
                    // The counter rises only on a successful upload. nachUpload runs only for
                    // those files, so the caller can remove or mark just the transferred ones.
                    uebertragen++
                    nachUpload(datei)
                }
                // Fehlgeschlagene Bilder bleiben auf dem Gerät; der Bericht bleibt bestehen.
            }
            loadBerichte(auftragId)
            // Read failures and upload failures both count here. For example, 3 selected images
            // with 2 uploaded gives 1 outstanding.
            val ausstaendig = lokaleBilder.size - uebertragen
            // The material error, if any, is put in front of the image message. For example:
            // "Bericht angelegt, Material nicht gebucht: <Fehler>. Auftragsbericht angelegt."
            val materialZusatz = materialFehler?.let { "Bericht angelegt, Material nicht gebucht: $it. " } ?: ""
            val nachricht = when {
                // With no images selected, a plain success text is shown rather than "0
                // Vorher-Bild(er) übertragen".
                lokaleBilder.isEmpty() -> "Auftragsbericht angelegt."
                ausstaendig == 0 -> "Auftragsbericht angelegt, $uebertragen Vorher-Bild(er) übertragen."
                else -> "Auftragsbericht angelegt. $ausstaendig Vorher-Bild(er) konnten nicht übertragen werden und bleiben auf dem Gerät."
            }
            // Fertig carries the new report id, so the screen can continue with that report.
            _anlegenZustand.value =
                AnlegenZustand.Fertig(bericht.id, materialZusatz + nachricht)
        }
    }

    /** Setzt den Anlege-Zustand zurück. */
    fun resetAnlegen() {
        _anlegenZustand.value = AnlegenZustand.Idle
    }

    fun unterschreiben(berichtId: String, name: String, typ: String, bildDatenUrl: String) {
        // Without a loaded or created order there is no target, so the call does nothing.
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            // The busy flag is cleared after both success and failure, so buttons are enabled
            // again either way.
            _aktionLaeuft.value = true
            repository.unterschreiben(auftrag, berichtId, name, typ, bildDatenUrl)
                .onSuccess {
                    _meldung.value = "Unterschrift gespeichert."
                    // The list is reloaded only on success, so the changed signature status
                    // appears.
                    loadBerichte(auftrag)
                }
                .onFailure { _meldung.value = it.localizedMessage ?: "Unterschrift fehlgeschlagen" }
            _aktionLaeuft.value = false
        }
    }

    /** Erzeugt einen Unterschrift-Link und liefert seine URL an [aufLink]. */
    fun unterschriftLinkErzeugen(berichtId: String, aufLink: (String) -> Unit) {
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            _aktionLaeuft.value = true
            // On success no message is set. The URL goes only to aufLink.
            repository.unterschriftLink(auftrag, berichtId)
                .onSuccess { link -> aufLink(link.url) }
                .onFailure { _meldung.value = it.localizedMessage ?: "Link fehlgeschlagen" }
            _aktionLaeuft.value = false
        }
    }

    fun kundeVermerken(berichtId: String, art: String) {
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            _aktionLaeuft.value = true
            repository.vermerken(auftrag, berichtId, art)
                .onSuccess {
                    _meldung.value = "Vermerk gespeichert."
                    loadBerichte(auftrag)
                }
                .onFailure { _meldung.value = it.localizedMessage ?: "Vermerk fehlgeschlagen" }
            _aktionLaeuft.value = false
        }
    }

    /** Korrigiert Stunden und Beschreibung eines Berichts. */
    fun bearbeiten(berichtId: String, stunden: String, beschreibung: String) {
        val auftrag = aktuellerAuftrag ?: return
        // A comma decimal is accepted, so " 1,5 " becomes 1.5. Input that does not parse returns
        // without a request and without any message.
        val std = stunden.trim().replace(',', '.').toDoubleOrNull() ?: return
        viewModelScope.launch {
            _aktionLaeuft.value = true
            repository.bearbeiten(auftrag, berichtId, std, beschreibung.trim())
                .onSuccess {
                    _meldung.value = "Auftragsbericht aktualisiert."
                    loadBerichte(auftrag)
                }
                .onFailure { _meldung.value = it.localizedMessage ?: "Bearbeiten fehlgeschlagen" }
            _aktionLaeuft.value = false
        }
    }

    /** Lädt ein Bild hoch und aktualisiert danach **Bilderliste und Berichtsliste**. */
    fun bildHochladen(berichtId: String, typ: String, dateiname: String, bytes: ByteArray, mimeTyp: String) {
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            _aktionLaeuft.value = true
            repository.bildHochladen(auftrag, berichtId, typ, dateiname, bytes, mimeTyp)
                .onSuccess {
                    _meldung.value = "Foto hochgeladen."
                    // Both lists are refreshed, because the new image changes the image list and
                    // may change the report's state.
                    loadBilder(berichtId)
                    loadBerichte(auftrag)
                }
                .onFailure { _meldung.value = it.localizedMessage ?: "Upload fehlgeschlagen" }
            _aktionLaeuft.value = false
        }
    }

    /** Lädt die Bildliste eines Berichts; Fehler landen in [meldung]. */
    fun loadBilder(berichtId: String) {
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            repository.getBilder(auftrag, berichtId)
                .onSuccess { _bilderByBericht.value = _bilderByBericht.value + (berichtId to it) }
                .onFailure {
                    _meldung.value = it.localizedMessage ?: "Bilder konnten nicht geladen werden"
                }
        }
    }

    /** Lädt die Bytes eines Bildes in den Anzeige-Cache. Bereits geladene Bilder werden übersprungen. */
    fun ladeVorschau(berichtId: String, bildId: String) {
        val auftrag = aktuellerAuftrag ?: return
        // The cache check happens before the launch. Two quick calls for the same bildId can
        // therefore both start a request, and the later result simply overwrites the earlier one.
        if (_vorschauen.value.containsKey(bildId)) return
        viewModelScope.launch {
            repository.ladeBild(auftrag, berichtId, bildId)
                .onSuccess { bytes -> _vorschauen.value = _vorschauen.value + (bildId to bytes) }
        }
    }

    /** Lädt den Auftragsbericht im Format [art] herunter. Läuft bereits ein Download, passiert nichts. */
    fun download(bericht: MontageberichtDto, art: BerichtDownloadArt) {
        val auftrag = aktuellerAuftrag ?: return
        // While a download is Loading, further calls are ignored. Only resetDownload or a finished
        // result allows the next one.
        if (_downloadState.value is Resource.Loading) return
        viewModelScope.launch {
            _downloadState.value = Resource.Loading
            // Only the first 10 characters of erstelltAm go into the file name, followed by the
            // format's suffix and extension.
            val dateiname = "Auftragsbericht_${bericht.erstelltAm.take(10)}_${art.dateiSuffix}.${art.endung}"
            val bytes = repository.ladeDownload(auftrag, bericht.id, art)
                .getOrElse { e ->
                    _downloadState.value = Resource.Error(e.localizedMessage ?: "Download fehlgeschlagen", e)
                    return@launch
                }
            _downloadState.value = Resource.Success(HeruntergeladeneDatei(dateiname, bytes))
        }
    }

    /** Lädt den Bericht im Format [art] für die Vorschau. */
    fun ladeBerichtVorschau(berichtId: String, art: BerichtDownloadArt) {
        val auftrag = aktuellerAuftrag ?: return
        viewModelScope.launch {
            // Each call sets Loading first, so an earlier preview is hidden while the new one
            // loads.
            _vorschauState.value = Resource.Loading
            repository.ladeDownload(auftrag, berichtId, art)
                .onSuccess { _vorschauState.value = Resource.Success(it) }
                .onFailure {
                    _vorschauState.value = Resource.Error(it.localizedMessage ?: "Vorschau konnte nicht geladen werden", it)
                }
        }
    }

    fun resetBerichtVorschau() {
        _vorschauState.value = Resource.Idle
    }

    /** Lädt den Materialstamm; bei einem Fehler bleibt die Liste leer. */
    fun ladeMaterialien() {
        viewModelScope.launch {
            // A failed load also replaces any earlier list with an empty one.
            _materialien.value = repository.getMaterialien().getOrDefault(emptyList())
        }
    }

    fun resetDownload() { _downloadState.value = Resource.Idle }

    fun zeigeMeldung(text: String) { _meldung.value = text }

    fun clearMeldung() { _meldung.value = null }

    /**
     * Manuelle Factory ohne DI.
     */
    class Factory(private val repository: MontageberichtRepository) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked. This factory always builds a MontageberichtViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MontageberichtViewModel(repository) as T
        }
    }
}
