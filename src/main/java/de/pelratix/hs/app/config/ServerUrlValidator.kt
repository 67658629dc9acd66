/*
 * Turns a user's server input into normalized base URLs and shortens URLs for display. kandidaten
 * reduces the input to a bare host and picks the schemes to try, then sends each candidate through
 * normalize. normalize parses with OkHttp and rejects anything that is not a plain http or https
 * origin. Every error comes back as a failed Result holding an IllegalArgumentException with a
 * user-facing message.
 */
package de.pelratix.hs.app.config

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Validiert und normalisiert Server-URLs. */
object ServerUrlValidator {
    /**
     * Erzeugt die zulässigen Server-Kandidaten für eine eingegebene Domain.
     *
     * Eine explizit eingetragene `http://`- oder `https://`-Angabe wird
     * beibehalten. Ohne Schema wird zuerst verschlüsselt und, falls erlaubt,
     * danach im Klartext versucht.
     */
    fun kandidaten(eingabe: String, allowHttp: Boolean = false): Result<List<String>> {
        val roh = eingabe.trim()
        if (roh.isBlank()) {
            return Result.failure(
                IllegalArgumentException("Bitte die Domain eingeben"),
            )
        }
        val treffer = Regex("^(https?)://", RegexOption.IGNORE_CASE)
            .find(roh)
        val explizitesSchema = treffer
            ?.groupValues
            ?.get(1)
            ?.lowercase()
        val rest = if (treffer != null) roh.substring(treffer.value.length) else roh
        val host = rest
            .removePrefix("//")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .trim()
        // Rejecting '@' keeps user info such as "user@host" out of the host.
        if (host.isBlank() || host.contains('@') || host.contains(' ')) {
            return Result.failure(
                IllegalArgumentException(
                    "Bitte nur die Domain eingeben, z. B. firma.example",
                ),
            )
        }
        // An explicit "http" is kept even when allowHttp is false; normalize then fails, and the
        // generic domain message below replaces its HTTPS message.
        val schemas = when (explizitesSchema) {
            "https" -> listOf("https")
            "http" -> listOf("http")
            else -> if (allowHttp) listOf("https", "http") else listOf("https")
        }
        // The return inside getOrElse leaves kandidaten itself, because map is inline, so the
        // first invalid candidate fails the whole call.
        val urls = schemas.map { schema ->
            normalize("$schema://$host", allowHttp).getOrElse {
                return Result.failure(
                    IllegalArgumentException("Bitte eine gültige Domain eingeben"),
                )
            }
        }
        return Result.success(urls)
    }

    /** Gibt nur Host und ggf. Nicht-Standard-Port zurück. */
    fun anzeige(url: String): String {
        // Input that does not parse is returned unchanged.
        val parsed = url.toHttpUrlOrNull() ?: return url
        val port = parsed.port.takeUnless { it == 80 || it == 443 }
        return if (port == null) parsed.host else "${parsed.host}:$port"
    }

    fun normalize(rawUrl: String, allowHttp: Boolean = false): Result<String> {
        val input = rawUrl.trim()
        if (input.isBlank()) {
            return Result.failure(IllegalArgumentException("Bitte Server-URL eingeben"))
        }

        val httpUrl = input.toHttpUrlOrNull()
            ?: return Result.failure(IllegalArgumentException("Bitte eine gültige Server-URL eingeben"))

        if (httpUrl.scheme != "https" && httpUrl.scheme != "http") {
            return Result.failure(IllegalArgumentException("Die Server-URL muss mit http:// oder https:// beginnen"))
        }
        if (httpUrl.scheme == "http" && !allowHttp) {
            return Result.failure(IllegalArgumentException("Für den Betrieb wird eine HTTPS-Server-URL benötigt"))
        }
        if (httpUrl.username.isNotEmpty() || httpUrl.password.isNotEmpty()) {
            return Result.failure(IllegalArgumentException("Die Server-URL darf keine Zugangsdaten enthalten"))
        }
        if (httpUrl.query != null || httpUrl.fragment != null) {
            return Result.failure(IllegalArgumentException("Die Server-URL darf keine Abfrage oder keinen Fragment enthalten"))
        }

        return Result.success(httpUrl.toString())
    }

}
