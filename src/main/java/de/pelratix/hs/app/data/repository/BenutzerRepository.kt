/*
 * Wraps the user-related backend calls (current user, profile load, profile save, password change)
 * so each runs on the IO dispatcher and returns a Result instead of throwing. Each method gets the
 * service from HsApiProvider with the session manager, treats a successful response as success,
 * and turns any other response into an Exception whose message comes from the error body. Thrown
 * exceptions, such as network failures, are caught and returned as failures. The three later
 * methods route error text through fehlertext, which replaces blank or HTML messages with a fixed
 * fallback.
 */
package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.AktuellerBenutzerDto
import de.pelratix.hs.app.data.model.PasswortAendernRequest
import de.pelratix.hs.app.data.model.StammdatenDto
import de.pelratix.hs.app.data.model.StammdatenRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BenutzerRepository(private val sessionManager: SessionManager) {

    /**
     * Unlike the other methods, this one skips fehlertext, so the parsed message is used even when
     * blank or HTML, and the status code is always appended.
     */
    suspend fun getMich(): Result<AktuellerBenutzerDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getMich()
            // A 2xx response with an empty body also counts as failure, so the !! below does not
            // throw.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(
                    Exception(
                        ApiFehlerParser.meldung(response.errorBody()?.string()) +
                            " (Code ${response.code()})",
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getProfil(): Result<StammdatenDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getStammdaten()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(
                    Exception(
                        fehlertext(
                            response.errorBody()?.string(),
                            "Profil konnte nicht geladen werden",
                            response.code(),
                        ),
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun profilSpeichern(request: StammdatenRequest): Result<StammdatenDto> =
        withContext(Dispatchers.IO) {
            try {
                val response = HsApiProvider.service(sessionManager).stammdatenSpeichern(request)
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    Result.failure(
                        Exception(
                            fehlertext(
                                response.errorBody()?.string(),
                                "Profil konnte nicht gespeichert werden",
                                response.code(),
                            ),
                        ),
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun passwortAendern(aktuell: String, neu: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val response = HsApiProvider.service(sessionManager).passwortAendern(
                    PasswortAendernRequest(aktuell, neu),
                )
                // Only the status is checked here, so a successful response without a body, such
                // as 204, still counts as success.
                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(
                        Exception(
                            fehlertext(
                                response.errorBody()?.string(),
                                "Passwort konnte nicht geändert werden",
                                response.code(),
                            ),
                        ),
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * For an HTML error page with code 502 on profile load, this returns "Profil konnte nicht
     * geladen werden (Code 502)".
     */
    private fun fehlertext(body: String?, standard: String, code: Int): String {
        val meldung = ApiFehlerParser.meldung(body)
        // Leere Meldungen oder HTML-Seiten durch den Standardtext ersetzen
        return if (meldung.isBlank() || meldung.trimStart().startsWith("<")) {
            "$standard (Code $code)"
        } else {
            // A readable server message is returned as is, without the status code.
            meldung
        }
    }
}
