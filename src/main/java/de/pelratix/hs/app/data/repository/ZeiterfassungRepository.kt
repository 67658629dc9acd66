/*
 * Wraps the time-tracking server calls for stamp status, activities, stamping and entries as
 * suspend functions that run on the IO dispatcher and return a Result. Each call builds its
 * service from HsApiProvider with the shared session manager and needs no particular order
 * relative to the others. Successful responses become success, and error codes or exceptions
 * thrown inside the try become failure.
 */
package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.StempelRequest
import de.pelratix.hs.app.data.model.StempelStatusDto
import de.pelratix.hs.app.data.model.TaetigkeitDto
import de.pelratix.hs.app.data.model.ZeiterfassungEintragDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository für Zeiterfassung, Stempeln und Tätigkeiten.
 */
class ZeiterfassungRepository(private val sessionManager: SessionManager) {

    /**
     * Hole aktuellen Stempelstatus.
     */
    suspend fun getStatus(): Result<StempelStatusDto> = withContext(Dispatchers.IO) {
        try {
            val service = HsApiProvider.service(sessionManager)
            val response = service.getStempelStatus()
            // A 2xx response with an empty body also counts as a failure here, because callers
            // expect a status object.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // The error body is read once and handed to the parser, possibly as null; the HTTP
                // code is always appended to the message.
                val msg = ApiFehlerParser.meldung(response.errorBody()?.string())
                Result.failure(Exception("$msg (Code ${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Hole verfügbare Tätigkeiten.
     */
    suspend fun getTaetigkeiten(): Result<List<TaetigkeitDto>> = withContext(Dispatchers.IO) {
        try {
            val service = HsApiProvider.service(sessionManager)
            val response = service.getTaetigkeiten()
            // Unlike the status call, a successful response without a body yields an empty list
            // rather than a failure.
            if (response.isSuccessful) {
                Result.success(response.body() ?: emptyList())
            } else {
                Result.failure(Exception("Tätigkeiten konnten nicht geladen werden (Code ${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stempeln.
     *
     * @param aktion Stempelaktion
     * @param auftragId Auftrags-ID
     * @param taetigkeit Tätigkeit (optional)
     */
    suspend fun stempeln(
        aktion: String?,
        auftragId: String?,
        taetigkeit: String? = null
    ): Result<StempelStatusDto> = withContext(Dispatchers.IO) {
        try {
            val service = HsApiProvider.service(sessionManager)
            val response = service.stempeln(StempelRequest(aktion, auftragId, taetigkeit))
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val msg = ApiFehlerParser.meldung(response.errorBody()?.string())
                // The parsed server message is used when it is not blank; for example, a blank
                // message with code 409 becomes "Stempelvorgang fehlgeschlagen (Code 409)".
                Result.failure(Exception(msg.ifBlank { "Stempelvorgang fehlgeschlagen (Code ${response.code()})" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Lade Zeiterfassungs-Einträge.
     */
    suspend fun getEintraege(): Result<List<ZeiterfassungEintragDto>> = withContext(Dispatchers.IO) {
        try {
            val service = HsApiProvider.service(sessionManager)
            val response = service.getZeiterfassung()

            if (response.isSuccessful) {
                Result.success(response.body() ?: emptyList())
            } else {
                // The error body is not parsed here; the HTTP reason phrase is used instead.
                Result.failure(Exception("Fehler beim Laden (Code ${response.code()}): ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
