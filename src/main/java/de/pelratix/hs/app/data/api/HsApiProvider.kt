package de.pelratix.hs.app.data.api

import de.pelratix.hs.app.data.repository.SessionManager

/**
 * Baut den [HsApiService] passend zur aktuellen Session. Der Auth-Header wird pro Request
 * frisch aus den gespeicherten Zugangsdaten gelesen (siehe [BasicAuthInterceptor]).
 */
object HsApiProvider {

    /**
     * Throws IllegalStateException when no session exists. The base URL is fixed at build time,
     * while credentials are re-read on every request.
     */
    fun service(sessionManager: SessionManager): HsApiService {
        val credentials = sessionManager.credentials
            ?: error("Keine aktive Anmeldung")
        val baseUrl = credentials.serverUrl
        return ApiClient.createService(baseUrl) {
            // pro Request neu gelesen — nicht stillschweigend den Auth-Header eines
            // anderen Servers anhängen, falls sessionManager inzwischen woanders angemeldet ist
            sessionManager.credentials
                ?.takeIf { it.serverUrl == baseUrl }
                ?.let { it.username to it.password }
        }
    }
}
