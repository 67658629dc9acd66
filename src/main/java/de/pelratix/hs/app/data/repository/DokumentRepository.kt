/*
 * Wraps three HTTP calls on a job's attached documents (listing, uploading and downloading) in
 * suspend functions that run on Dispatchers.IO and return Result instead of throwing. Each
 * function gets the service through api(), maps a usable response to Result.success and anything
 * else to Result.failure. Exceptions thrown during a call are caught and returned as failures.
 */
package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.api.HsApiService
import de.pelratix.hs.app.data.model.DokumentDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Repository für Dokumente / Anhänge zu einem Auftrag.
 *
 * - [getDokumente] – Liste der Anhänge
 * - [ladeDokument] – lädt den Inhalt einer Datei als Byte-Array
 * - [hochladen] – lädt eine Datei zum Auftrag hoch (multipart/form-data)
 */
class DokumentRepository(private val sessionManager: SessionManager) {

    /**
     * The service is looked up anew on every request, always through HsApiProvider.service with
     * the current sessionManager.
     */
    private fun api(): HsApiService = HsApiProvider.service(sessionManager)

    suspend fun getDokumente(auftragId: String): Result<List<DokumentDto>> =
        withContext(Dispatchers.IO) {
            try {
                val response = api().getDokumente(auftragId)
                if (response.isSuccessful) {
                    // A successful response with no body yields an empty list rather than a
                    // failure.
                    Result.success(response.body() ?: emptyList())
                } else {
                    val meldung = ApiFehlerParser.meldung(response.errorBody()?.string())
                    // The status code is always appended; for a 404 the message reads "<parsed
                    // text> (Code 404)".
                    Result.failure(Exception("$meldung (Code ${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Lädt eine Datei als Multipart zum Auftrag hoch.
     *
     * @param auftragId    Auftrag, zu dem die Datei gehört
     * @param dateiname    Dateiname
     * @param bytes        Inhalt der Datei
     * @param mimeTyp      MIME-Typ (z.B. "application/pdf"); kann null sein
     * @param beschreibung optionale Beschreibung
     */
    suspend fun hochladen(
        auftragId: String,
        dateiname: String,
        bytes: ByteArray,
        mimeTyp: String?,
        beschreibung: String?,
    ): Result<DokumentDto> = withContext(Dispatchers.IO) {
        try {
            // The part is named "datei". A null or unparsable mimeTyp gives a body without a media
            // type.
            val datei = MultipartBody.Part.createFormData(
                name = "datei",
                filename = dateiname,
                body = bytes.toRequestBody(mimeTyp?.toMediaTypeOrNull())
            )
            // A null, empty or whitespace-only description becomes null. Any other description is
            // sent trimmed as text/plain.
            val beschreibungBody = beschreibung?.trim()?.takeIf { it.isNotEmpty() }
                ?.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = api().dokumentHochladen(auftragId, datei, beschreibungBody)
            // Unlike getDokumente, a successful response without a body counts as a failure here.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val meldung = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(
                    Exception(meldung.ifBlank { "Upload fehlgeschlagen (Code ${response.code()})" })
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun ladeDokument(auftragId: String, dokumentId: String): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            try {
                val response = api().dokumentDownload(auftragId, dokumentId)
                // The whole file is read into memory before the status is checked.
                val bytes = response.body()?.bytes()
                if (response.isSuccessful && bytes != null) {
                    Result.success(bytes)
                } else {
                    // No error text is parsed here; only the status code is reported.
                    Result.failure(Exception("Datei konnte nicht geladen werden (Code ${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
