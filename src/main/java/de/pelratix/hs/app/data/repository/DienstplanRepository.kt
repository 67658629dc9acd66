package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.DienstplanWocheDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * Lädt den Dienstplan einer Woche. HTTP-Fehler kommen als [DienstplanApiException] mit Statuscode.
 */
class DienstplanRepository(private val sessionManager: SessionManager) {

    // Laedt die Woche ab dem uebergebenen Montag (als ISO-Datum gesendet)
    suspend fun getWoche(montag: LocalDate): Result<DienstplanWocheDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getDienstplanWoche(montag.toString())
            val body = response.body()
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                Result.failure(
                    DienstplanApiException(
                        response.code(),
                        ApiFehlerParser.meldung(response.errorBody()?.string()).ifBlank {
                            "Dienstplan konnte nicht geladen werden (Code ${response.code()})"
                        },
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
