/*
 * Wraps three server calls into Result values: loading the user's absences, loading the user's own
 * personnel data and submitting an absence request. Each call switches to Dispatchers.IO and gets
 * the service from HsApiProvider with the session manager every time. A non-successful response
 * becomes a failure whose message comes from ApiFehlerParser. When that message is blank, a German
 * fallback text carrying the HTTP code is used instead. Exceptions thrown during a call are
 * returned as failures rather than rethrown.
 */
package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.AbwesenheitDto
import de.pelratix.hs.app.data.model.AbwesenheitRequest
import de.pelratix.hs.app.data.model.PersonalSelbstDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the session manager and caches nothing, so every call goes to the server.
 */
class AbwesenheitRepository(private val sessionManager: SessionManager) {

    // Laedt die Abwesenheiten; ein fehlender Body ergibt eine leere Liste
    suspend fun getEigene(): Result<List<AbwesenheitDto>> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getAbwesenheiten()
            if (response.isSuccessful) {
                Result.success(response.body().orEmpty())
            } else {
                // Example: a 404 whose parsed error message is blank yields "Fehler beim Laden
                // (Code 404)".
                Result.failure(
                    Exception(
                        ApiFehlerParser.meldung(response.errorBody()?.string()).ifBlank {
                            "Fehler beim Laden (Code ${response.code()})"
                        },
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Laedt die Personaldaten des angemeldeten Benutzers
    suspend fun getPersonal(): Result<PersonalSelbstDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getPersonalIch()
            val body = response.body()
            // Unlike getEigene, a successful response without a body counts as a failure here,
            // reported with the fallback text and code.
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                Result.failure(
                    Exception(
                        ApiFehlerParser.meldung(response.errorBody()?.string()).ifBlank {
                            "Personaldaten konnten nicht geladen werden (Code ${response.code()})"
                        },
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Stellt einen Abwesenheitsantrag
    suspend fun beantragen(
        typ: String,
        von: String,
        bis: String,
        notiz: String?,
        tagesanteil: String = "GANZTAEGIG",
    ): Result<AbwesenheitDto> = withContext(Dispatchers.IO) {
        try {
            // GANZTAEGIG wird nicht mitgesendet
            val anteil = tagesanteil.takeIf { it != "GANZTAEGIG" }
            // A note that is blank after trimming, such as "  ", is sent as null; von and bis are
            // passed on without checks.
            val antrag = AbwesenheitRequest(
                typ = typ,
                von = von,
                bis = bis,
                notiz = notiz?.trim()?.takeIf { it.isNotEmpty() },
                tagesanteil = anteil,
            )
            val response = HsApiProvider.service(sessionManager).abwesenheitBeantragen(antrag)
            if (response.isSuccessful && response.body() != null) {
                // The non-null check just above makes the second body read and !! hold.
                Result.success(response.body()!!)
            } else {
                Result.failure(
                    Exception(
                        ApiFehlerParser.meldung(response.errorBody()?.string()).ifBlank {
                            "Antrag konnte nicht gestellt werden (Code ${response.code()})"
                        },
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
