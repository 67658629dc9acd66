package de.pelratix.hs.app.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf

/** Ruft [pfad] am Ersatzserver als Monteur auf (mit [json] als POST) und liefert die JSON-Antwort. */
internal fun HsErsatzServer.abruf(pfad: String, json: String? = null): JsonElement {
    val anfrage = Request.Builder().url(url + pfad)
        .header("Authorization", Credentials.basic(HsErsatzServer.BENUTZER_MONTEUR, HsErsatzServer.PASSWORT_MONTEUR))
        .apply { if (json != null) post(json.toRequestBody("application/json".toMediaType())) }
        .build()
    return OkHttpClient().newCall(anfrage).execute().use { Json.parseToJsonElement(it.body!!.string()) }
}

/** Das eigene Auftrags-JSON, dessen Beschreibung mit [anfang] beginnt. */
internal fun HsErsatzServer.eigenerAuftrag(anfang: String) =
    abruf("api/auftraege?nurEigene=true").jsonArray.map { it.jsonObject }
        .first { it.getValue("beschreibung").jsonPrimitive.content.startsWith(anfang) }

/** Id des eigenen Auftrags, dessen Beschreibung mit [anfang] beginnt. */
internal fun HsErsatzServer.auftragIdZu(anfang: String): String = eigenerAuftrag(anfang).getValue("id").jsonPrimitive.content

/** Wechselt über die untere Leiste auf den Tab [label]. */
internal fun AppTestBasis.tabOeffnen(label: String) {
    compose.onAllNodesWithText(label).onFirst().performClick()
}

/** Wartet, bis der Knopf [text] aktiv ist, rollt bei Bedarf zu ihm und klickt. */
internal fun AppTestBasis.knopf(text: String, rollen: Boolean = true) {
    val passend = hasText(text) and hasClickAction() and isEnabled()
    compose.waitUntil(10_000) { compose.onAllNodes(passend).fetchSemanticsNodes().isNotEmpty() }
    compose.onNode(passend).apply { if (rollen) performScrollTo() }.performClick()
}

/**
 * Wartet auf die nächste für ein Ergebnis gestartete Activity (mit [aktion]; andere werden übergangen) und
 * meldet ihr RESULT_OK mit dem Intent, den [antwort] zu ihrer Anfrage baut – wie Kamera oder Galerie.
 */
internal fun AppTestBasis.ergebnisLiefern(aktion: String? = null, antwort: (Intent) -> Intent) {
    val schatten = shadowOf(compose.activity)
    var anfrage: Intent? = null
    compose.waitUntil(10_000) {
        while (anfrage == null) {
            val gestartet = schatten.nextStartedActivityForResult?.intent ?: break
            if (aktion == null || gestartet.action == aktion) anfrage = gestartet
        }
        anfrage != null
    }
    schatten.receiveResult(anfrage, Activity.RESULT_OK, antwort(anfrage!!))
}
