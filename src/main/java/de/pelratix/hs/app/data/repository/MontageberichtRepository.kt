/*
 * Wraps each Montagebericht-related server call of one Auftrag in a suspend function that returns
 * a Result, so callers never get an exception from these methods, including for network errors and
 * malformed input. Every method switches to Dispatchers.IO, fetches the service through api(),
 * makes one call, then maps the response: list calls turn a missing body into an empty list, and
 * single-object calls need a body and fail without one. Failures get a message from
 * ApiFehlerParser or a fixed German text with the HTTP code. The class keeps no state of its own
 * besides the SessionManager it passes to the provider.
 */
package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.api.HsApiService
import de.pelratix.hs.app.data.model.BerichtDownloadArt
import de.pelratix.hs.app.data.model.GegenzeichnerVermerkRequest
import de.pelratix.hs.app.data.model.MaterialBuchungRequest
import de.pelratix.hs.app.data.model.MaterialDto
import de.pelratix.hs.app.data.model.MontageberichtBearbeitenRequest
import de.pelratix.hs.app.data.model.MontageberichtBildDto
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.data.model.UnterschriftLinkDto
import de.pelratix.hs.app.data.model.UnterschriftRequest
import de.pelratix.hs.app.data.model.UnterzeichnerDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Montageberichte eines Auftrags laden, anlegen, bearbeiten, Bilder hochladen,
 * unterschreiben, vermerken, herunterladen und Material buchen.
 */
class MontageberichtRepository(private val sessionManager: SessionManager) {

    /**
     * Asks the provider for the service on every request, passing the session manager, so each
     * call uses whatever the provider returns for that session at that moment.
     */
    private fun api(): HsApiService = HsApiProvider.service(sessionManager)

    /**
     * Returns the reports of one Auftrag; a successful response without a body becomes an empty
     * list rather than a failure.
     */
    suspend fun getBerichte(auftragId: String): Result<List<MontageberichtDto>> =
        withContext(Dispatchers.IO) {
            try {
                val response = api().getMontageberichte(auftragId)
                if (response.isSuccessful) {
                    Result.success(response.body().orEmpty())
                } else {
                    // The parsed text is put before the HTTP code as is, with no fallback text, so
                    // a blank parsed message gives a text like " (Code 500)".
                    val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                    Result.failure(Exception("$fehler (Code ${response.code()})"))
                }
            } catch (e: Exception) {
                // Exceptions from the request, such as a network error, come back as failure
                // values instead of being thrown to the caller.
                Result.failure(e)
            }
        }

    /** Alle Montagematerialien laden. */
    suspend fun getMaterialien(): Result<List<MaterialDto>> = withContext(Dispatchers.IO) {
        // Uses the same mapping as getBerichte: a missing body on success gives an empty list, and
        // the error text is the parsed message plus the code.
        try {
            val response = api().getMaterialien()
            if (response.isSuccessful) {
                Result.success(response.body().orEmpty())
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception("$fehler (Code ${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Bucht die erfassten Materialpositionen (Material-ID → Menge) auf diesen
     * Montagebericht.
     */
    suspend fun materialBuchen(
        auftragId: String,
        berichtId: String,
        positionen: Map<String, Double>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Each map entry becomes one MaterialBuchungRequest, in the map's iteration order. Map
            // keys are unique, so each material ID is sent at most once. An empty map sends an
            // empty list.
            val response = api().materialBuchen(
                auftragId,
                berichtId,
                positionen.map { (materialId, menge) -> MaterialBuchungRequest(materialId, menge) },
            )
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                // The parser's message is used when it is not blank. Otherwise a fixed text with
                // the HTTP code is used, so the code appears only in that fallback.
                Result.failure(Exception(fehler.ifBlank { "Material konnte nicht gebucht werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates a report. The hours arrive as an unparsed String and are sent as is, unlike
     * bearbeiten, which takes a Double.
     */
    suspend fun anlegen(
        auftragId: String,
        stunden: String,
        beschreibung: String,
    ): Result<MontageberichtDto> = withContext(Dispatchers.IO) {
        try {
            // Hours and description go as separate text/plain request bodies, next to the Auftrag
            // ID.
            val response = api().montageberichtAnlegen(
                auftragId,
                stunden.toRequestBody("text/plain".toMediaType()),
                beschreibung.toRequestBody("text/plain".toMediaType()),
            )
            val body = response.body()
            // A 2xx response with an empty body still counts as a failure, and its fallback text
            // then shows the success code, for example "(Code 200)".
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Bericht konnte nicht angelegt werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uploads one image as multipart. typ goes as a text/plain part, and the bytes go as the part
     * named "bild" with the given file name.
     */
    suspend fun bildHochladen(
        auftragId: String,
        berichtId: String,
        typ: String,
        dateiname: String,
        bytes: ByteArray,
        mimeTyp: String,
    ): Result<MontageberichtBildDto> = withContext(Dispatchers.IO) {
        try {
            // If mimeTyp is not a well-formed media type, toMediaType throws before any request is
            // sent. The catch below then turns this into a failure.
            val response = api().montageberichtBildHochladen(
                auftragId, berichtId,
                typ.toRequestBody("text/plain".toMediaType()),
                MultipartBody.Part.createFormData(
                    "bild",
                    dateiname,
                    bytes.toRequestBody(mimeTyp.toMediaType()),
                ),
            )
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Bild konnte nicht gespeichert werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Unterschrift für einen Bericht speichern. */
    suspend fun unterschreiben(
        auftragId: String,
        berichtId: String,
        name: String,
        typ: String,
        bildDatenUrl: String,
    ): Result<MontageberichtDto> = withContext(Dispatchers.IO) {
        try {
            // The request object takes the signature data URL before the type, which is a
            // different order from this method's parameters.
            val response = api().montageberichtUnterschreiben(
                auftragId,
                berichtId,
                UnterschriftRequest(name, bildDatenUrl, typ),
            )
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Unterschrift konnte nicht gespeichert werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Unterschriftslink für einen Bericht erzeugen. */
    suspend fun unterschriftLink(
        auftragId: String,
        berichtId: String,
    ): Result<UnterschriftLinkDto> = withContext(Dispatchers.IO) {
        try {
            // No body is sent here, only the two IDs. A successful response without a link body is
            // a failure.
            val response = api().montageberichtUnterschriftLink(auftragId, berichtId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Link konnte nicht erzeugt werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Gegenzeichnervermerk hinzufügen. */
    suspend fun vermerken(
        auftragId: String,
        berichtId: String,
        art: String,
    ): Result<MontageberichtDto> = withContext(Dispatchers.IO) {
        try {
            // The note kind is passed as a plain String inside GegenzeichnerVermerkRequest and is
            // not checked here.
            val response = api().montageberichtVermerk(
                auftragId,
                berichtId,
                GegenzeichnerVermerkRequest(art),
            )
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Vermerk konnte nicht gespeichert werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Updates hours and description through a request object and returns the server's updated
     * report.
     */
    suspend fun bearbeiten(
        auftragId: String,
        berichtId: String,
        stunden: Double,
        beschreibung: String,
    ): Result<MontageberichtDto> = withContext(Dispatchers.IO) {
        try {
            val response = api().montageberichtBearbeiten(
                auftragId,
                berichtId,
                MontageberichtBearbeitenRequest(stunden, beschreibung),
            )
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception(fehler.ifBlank { "Bericht konnte nicht bearbeitet werden (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Montagebericht als PDF oder ZIP laden – wahlweise ohne Bilder. */
    suspend fun ladeDownload(
        auftragId: String,
        berichtId: String,
        art: BerichtDownloadArt,
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            // The when covers every BerichtDownloadArt and picks the endpoint plus its arguments.
            // For example, KUNDE_ZIP_OHNE_BILDER calls montageberichtZip(auftragId, berichtId,
            // false, "KUNDE").
            val response = when (art) {
                // The four KUNDE variants pass "KUNDE" as the extra argument, while the BERICHT
                // variants leave it out.
                BerichtDownloadArt.KUNDE_PDF_MIT_BILDERN ->
                    api().montageberichtPdf(auftragId, berichtId, true, "KUNDE")
                BerichtDownloadArt.KUNDE_PDF_OHNE_BILDER ->
                    api().montageberichtPdf(auftragId, berichtId, false, "KUNDE")
                BerichtDownloadArt.KUNDE_ZIP_MIT_BILDERN ->
                    api().montageberichtZip(auftragId, berichtId, true, "KUNDE")
                BerichtDownloadArt.KUNDE_ZIP_OHNE_BILDER ->
                    api().montageberichtZip(auftragId, berichtId, false, "KUNDE")
                BerichtDownloadArt.BERICHT_PDF_MIT_BILDERN ->
                    api().montageberichtPdf(auftragId, berichtId, true)
                BerichtDownloadArt.BERICHT_PDF_OHNE_BILDER ->
                    api().montageberichtPdf(auftragId, berichtId, false)
                BerichtDownloadArt.BERICHT_ZIP_MIT_BILDERN ->
                    api().montageberichtZip(auftragId, berichtId, true)
                BerichtDownloadArt.BERICHT_ZIP_OHNE_BILDER ->
                    api().montageberichtZip(auftragId, berichtId, false)
                // The two image-only PDFs take no with/without-images flag, only "VORHER" or
                // "NACHHER".
                BerichtDownloadArt.VORHER_BILDER_PDF ->
                    api().montageberichtBilderPdf(auftragId, berichtId, "VORHER")
                BerichtDownloadArt.NACHHER_BILDER_PDF ->
                    api().montageberichtBilderPdf(auftragId, berichtId, "NACHHER")
            }
            // Reads the whole body into memory at once. A null body gives null here, which the
            // next check treats as a failure.
            val bytes = response.body()?.bytes()
            if (response.isSuccessful && bytes != null) {
                Result.success(bytes)
            } else {
                // The error body is not parsed for downloads, so the caller only gets the fixed
                // text and the HTTP code.
                Result.failure(Exception("Download fehlgeschlagen (Code ${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Ein einzelnes Bild eines Berichts laden. */
    suspend fun ladeBild(
        auftragId: String,
        berichtId: String,
        bildId: String,
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            // Like ladeDownload, this loads the image bytes fully into memory and reports failures
            // only by HTTP code.
            val response = api().montageberichtBildLaden(auftragId, berichtId, bildId)
            val bytes = response.body()?.bytes()
            if (response.isSuccessful && bytes != null) {
                Result.success(bytes)
            } else {
                Result.failure(Exception("Bild konnte nicht geladen werden (Code ${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Unterzeichner eines Auftrags laden. */
    suspend fun getUnterzeichner(auftragId: String): Result<List<UnterzeichnerDto>> =
        withContext(Dispatchers.IO) {
            try {
                // A successful response without a body gives an empty signer list.
                val response = api().montageberichtUnterzeichner(auftragId)
                if (response.isSuccessful) {
                    Result.success(response.body().orEmpty())
                } else {
                    // The error body is ignored here and only the fixed text with the code is
                    // returned.
                    Result.failure(Exception("Unterzeichner konnten nicht geladen werden (Code ${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Lists the image entries of one report. A missing body becomes an empty list, and errors have
     * the same "message (Code N)" form as getBerichte.
     */
    suspend fun getBilder(auftragId: String, berichtId: String): Result<List<MontageberichtBildDto>> =
        withContext(Dispatchers.IO) {
            try {
                val response = api().montageberichtBilder(auftragId, berichtId)
                if (response.isSuccessful) {
                    Result.success(response.body().orEmpty())
                } else {
                    val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                    Result.failure(Exception("$fehler (Code ${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
