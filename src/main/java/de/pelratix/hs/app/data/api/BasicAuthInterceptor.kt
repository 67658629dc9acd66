package de.pelratix.hs.app.data.api

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hängt bei jeder Anfrage den Auth-Credentials-Header an:
 *   - Benutzername + Passwort    → Authorization: Basic base64(user:pass)
 *   - API-Token  (hskat_…)       → Authorization: Bearer hskat_…
 */
class BasicAuthInterceptor(
    private val credentialsProvider: () -> Pair<String, String>?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null provider result, or a blank user or password, sends the request unchanged,
        // without Authorization.
        val authRequest = credentialsProvider()?.let { (user, passwordOrToken) ->
            if (user.isBlank() || passwordOrToken.isBlank()) return@let request
            // The token is recognised by its prefix in the second pair value, not by the first
            // value; e.g. ("x", "hskat_abc") sends "Bearer hskat_abc".
            val authHeader = if (passwordOrToken.startsWith("hskat_")) {
                // Bearer-Token direkt als Secret
                "Bearer $passwordOrToken"
            } else {
                Credentials.basic(user, passwordOrToken)
            }
            // header() replaces any existing Authorization header instead of adding a second one.
            request.newBuilder()
                .header("Authorization", authHeader)
                .build()
        } ?: request
        return chain.proceed(authRequest)
    }
}
