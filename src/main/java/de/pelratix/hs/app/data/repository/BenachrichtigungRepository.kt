package de.pelratix.hs.app.data.repository

import de.pelratix.hs.app.data.api.ApiFehlerParser
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BenachrichtigungRepository(private val sessionManager: SessionManager) {

    suspend fun getListe(): Result<List<BenachrichtigungDto>> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getBenachrichtigungen()
            if (response.isSuccessful) Result.success(response.body() ?: emptyList())
            else Result.failure(Exception(
                "${ApiFehlerParser.meldung(response.errorBody()?.string())} (Code ${response.code()})"
            ))
        } catch (e: Exception) { Result.failure(e) }
    }

    /** Ungelesene Benachrichtigungen seit einem Zeitstempel. */
    suspend fun getUngeleseneListe(seit: String?): Result<List<BenachrichtigungDto>> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getUngeleseneBenachrichtigungen(seit = seit)
            if (response.isSuccessful) Result.success(response.body() ?: emptyList())
            else Result.failure(Exception(
                "${ApiFehlerParser.meldung(response.errorBody()?.string())} (Code ${response.code()})"
            ))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun getUngelesen(): Result<Long> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getUngeleseneBenachrichtigungen()
            if (response.isSuccessful && response.body() != null) Result.success(response.body()!!.anzahl)
            else Result.failure(Exception("Ungelesen-Zähler konnte nicht geladen werden (Code ${response.code()})"))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun alsGelesenMarkieren(id: String): Result<BenachrichtigungDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).benachrichtigungAlsGelesen(id)
            if (response.isSuccessful && response.body() != null) Result.success(response.body()!!)
            else Result.failure(Exception("Benachrichtigung konnte nicht markiert werden (Code ${response.code()})"))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun alleAlsGelesenMarkieren(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).benachrichtigungenAlleAlsGelesen()
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Alle gelesen konnte nicht gespeichert werden (Code ${response.code()})"))
        } catch (e: Exception) { Result.failure(e) }
    }
}
