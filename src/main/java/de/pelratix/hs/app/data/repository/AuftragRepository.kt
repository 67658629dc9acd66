/*
 * Wraps the order server API (orders, status changes, history, material bookings and login checks)
 * so that each call runs on the IO dispatcher and returns a Kotlin Result instead of throwing.
 * Regular calls get their service from HsApiProvider using the session manager. Non-successful
 * HTTP responses become failures whose messages usually carry the status code. Exceptions are
 * caught and returned as failures. The two login methods ignore the session and build a one-off
 * service for the entered server URL. When checkConnection returns MfaErforderlichException, the
 * caller must follow up with anmeldenMitCode.
 */
package de.pelratix.hs.app.data.repository

import android.os.Build
import de.pelratix.hs.app.config.ServerUrlValidator
import de.pelratix.hs.app.data.api.ApiClient
import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.AnmeldeRequest
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import de.pelratix.hs.app.data.model.MaterialBuchungRequest
import de.pelratix.hs.app.data.model.MaterialDto
import de.pelratix.hs.app.data.model.MaterialVerbrauchDto
import de.pelratix.hs.app.data.model.StatusAenderungRequest
import de.pelratix.hs.app.data.model.StatushistorieEintragDto
import de.pelratix.hs.app.data.model.VerlaufEintragDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class AuftragRepository(private val sessionManager: SessionManager) {

    /**
     * This is a getter, not a stored value, so every access calls
     * HsApiProvider.service(sessionManager) again instead of keeping one instance.
     */
    private val apiService get() = HsApiProvider.service(sessionManager)

    suspend fun getAuftraege(nurEigene: Boolean): Result<List<AuftragDto>> = withContext(Dispatchers.IO) {
        try {
            // False is sent as null rather than false, so only the value true is ever passed as
            // the filter.
            val response = apiService.getAuftraege(if (nurEigene) true else null)
            if (response.isSuccessful) {
                // A successful response without a body counts as an empty list, not as a failure.
                Result.success(response.body() ?: emptyList())
            } else {
                Result.failure(Exception("Fehler beim Laden (${response.code()}): ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getAuftragDetail(id: String): Result<AuftragDto> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getAuftragDetail(id)
            val body = response.body()
            // Unlike the list loads, a successful response with an empty body is a failure here,
            // because there is no order to return.
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                Result.failure(Exception("Auftrag nicht gefunden (${response.code()}): ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun statusAendern(
        id: String,
        neuerStatus: AuftragStatus,
        grund: String? = null
    ): Result<AuftragDto> =
        withContext(Dispatchers.IO) {
            try {
                // The status goes out as the enum constant name. The reason is trimmed, and a
                // blank one is sent as null; for example, "  " becomes null and " late " becomes
                // "late".
                val request = StatusAenderungRequest(neuerStatus.name, grund?.trim()?.takeIf { it.isNotEmpty() })
                val response = apiService.statusAendern(id, request)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    Result.success(body)
                } else {
                    // The raw error body text is shown to the user; if there is none, the HTTP
                    // reason phrase is used.
                    val fehler = response.errorBody()?.string() ?: response.message()
                    Result.failure(Exception("Statuswechsel nicht möglich: $fehler"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun getHistorie(id: String): Result<List<VerlaufEintragDto>> = withContext(Dispatchers.IO) {
        try {
            // Bevorzugt den Verlauf laden.
            val verlauf = apiService.getAuftragVerlauf(id)
            // Any non-successful reply from the first endpoint triggers the fallback. An exception
            // from that call jumps straight to the catch and skips the fallback.
            if (verlauf.isSuccessful) {
                return@withContext Result.success(verlauf.body() ?: emptyList())
            }

            // Fallback: Statushistorie in die Verlaufsdarstellung übersetzen.
            val response = apiService.getAuftragHistorie(id)
            if (response.isSuccessful) {
                Result.success(response.body().orEmpty().map { it.alsVerlauf() })
            } else {
                Result.failure(Exception("Historie konnte nicht geladen werden (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Maps one status history entry onto the timeline shape. An entry without an old status is
     * treated as the creation of the order.
     */
    private fun StatushistorieEintragDto.alsVerlauf(): VerlaufEintragDto {
        val alterName = alterStatus?.let { AuftragStatus.fromString(it).anzeigename }
        val neuerName = AuftragStatus.fromString(neuerStatus).anzeigename
        // Example: alterStatus null with a blank grund gives art "ANGELEGT", titel "Auftrag
        // angelegt" and detail "Startstatus: " followed by the display name of the new status. A
        // non-blank grund always wins as "Grund: …".
        val istErzeugung = alterName == null
        return VerlaufEintragDto(
            id = id,
            art = if (istErzeugung) "ANGELEGT" else "STATUS",
            titel = if (istErzeugung) {
                "Auftrag angelegt"
            } else {
                "Status geändert: $alterName → $neuerName"
            },
            detail = grund?.takeIf { it.isNotBlank() }?.let { "Grund: $it" }
                ?: if (istErzeugung) "Startstatus: $neuerName" else null,
            person = geaendertVonName,
            zeitpunkt = geaendertAm
        )
    }

    suspend fun getMaterialVerbrauch(id: String): Result<List<MaterialVerbrauchDto>> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.getAuftragMaterialien(id)
                if (response.isSuccessful) {
                    Result.success(response.body() ?: emptyList())
                } else {
                    Result.failure(Exception("Material konnte nicht geladen werden (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun getMaterialkatalog(): Result<List<MaterialDto>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getMaterialien()
            if (response.isSuccessful) {
                Result.success(response.body() ?: emptyList())
            } else {
                Result.failure(Exception("Materialliste konnte nicht geladen werden (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun materialBuchen(
        id: String,
        positionen: Map<String, Double>
    ): Result<List<MaterialVerbrauchDto>> = withContext(Dispatchers.IO) {
        try {
            // Each map entry becomes one booking position, so there is at most one position per
            // material id, in the map's iteration order. An empty map sends an empty list.
            val request = positionen.map { (materialId, menge) ->
                MaterialBuchungRequest(materialId, menge)
            }
            val response = apiService.auftragMaterialBuchen(id, request)
            if (response.isSuccessful) {
                Result.success(response.body() ?: emptyList())
            } else {
                // The server's error message is parsed first; if it is blank, a generic text with
                // the HTTP code is used.
                val fehler = ApiFehlerParser.meldung(response.errorBody()?.string())
                    .ifBlank { "Material konnte nicht gebucht werden (${response.code()})" }
                Result.failure(Exception(fehler))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkConnection(serverUrl: String, username: String, password: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // A temporary service built from the entered credentials tests the login with a
                // protected list request, independent of the current session.
                val testService = ApiClient.createService(serverUrl) { username to password }
                val response = testService.getAuftraege(true)
                when {
                    response.isSuccessful -> Result.success(true)
                    // Server verlangt einen zweiten Faktor: Rückfrage statt
                    // Fehlermeldung, erkannt am Fehlercode des Servers.
                    response.code() == 401 && (response.errorBody()?.string()?.contains("MFA_ERFORDERLICH") == true) ->
                        Result.failure(
                            MfaErforderlichException("Bitte den Code Ihrer Authenticator-App eingeben.")
                        )
                    // Order matters: the MFA marker check above consumes the 401 error body first.
                    // A 401 without that marker, or any 403, is reported as wrong credentials.
                    response.code() == 401 || response.code() == 403 -> Result.failure(
                        Exception("Benutzername oder Passwort falsch.")
                    )
                    else -> Result.failure(Exception("Server antwortete mit Code ${response.code()}"))
                }
            } catch (e: IOException) {
                // An IOException means a network-level failure, so it is reported as
                // ServerNichtErreichbar with the display form of the URL.
                Result.failure(
                    ServerNichtErreichbar("Server nicht erreichbar: ${ServerUrlValidator.anzeige(serverUrl)}")
                )
            } catch (e: Exception) {
                // Any other exception is wrapped with its message, or with the class name if the
                // message is null.
                Result.failure(Exception("Anmeldung fehlgeschlagen: ${e.message ?: e::class.simpleName}"))
            }
        }

    /**
     * Meldet mit Benutzername, Passwort und dem Code des zweiten Faktors am
     * Server an. Liefert bei Erfolg das Token.
     */
    suspend fun anmeldenMitCode(
        serverUrl: String,
        username: String,
        pass: String,
        code: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The credentials supplier returns null because name, password and code travel in the
            // request body. The device model is sent along as geraet.
            val service = ApiClient.createService(serverUrl) { null }
            val response = service.anmelden(
                AnmeldeRequest(
                    benutzername = username,
                    passwort = pass,
                    code = code,
                    geraet = Build.MODEL
                )
            )
            val body = response.body()
            when {
                // The token is returned only for a successful response with a body. Otherwise the
                // parsed server message is used, falling back to a generic text with the HTTP
                // code.
                response.isSuccessful && body != null ->
                    Result.success(body.token)
                else -> {
                    val meldung = ApiFehlerParser.meldung(response.errorBody()?.string())
                    Result.failure(Exception(meldung.ifBlank { "Anmeldung fehlgeschlagen (Code ${response.code()})" }))
                }
            }
        } catch (e: IOException) {
            // As in checkConnection, a network-level IOException becomes ServerNichtErreichbar
            // instead of a generic login error.
            Result.failure(ServerNichtErreichbar("Server nicht erreichbar: ${ServerUrlValidator.anzeige(serverUrl)}"))
        } catch (e: Exception) {
            Result.failure(Exception("Anmeldung fehlgeschlagen: ${e.message ?: e::class.simpleName}"))
        }
    }
}
