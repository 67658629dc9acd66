/*
 * Turns an error response body into a message by trying the JSON fields fehler, message and error
 * in that order. It falls back to the raw body when the body is not such JSON, and returns an
 * empty string for null or blank input.
 */
package de.pelratix.hs.app.data.api

import de.pelratix.hs.app.data.model.ApiFehlerDto
import kotlinx.serialization.json.Json

/** Liest aus einem Fehler-Response-Body (z.B. `{"fehler":"..."}`) eine verständliche Meldung. */
object ApiFehlerParser {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun meldung(body: String?): String {
        if (body.isNullOrBlank()) return ""
        val dto = runCatching { json.decodeFromString<ApiFehlerDto>(body) }.getOrNull()
        return dto?.fehler ?: dto?.message ?: dto?.error ?: body
    }
}
