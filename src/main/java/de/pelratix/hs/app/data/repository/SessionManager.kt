/*
 * Holds the login session in memory and, when remembering is requested, in private preferences,
 * with username and password encrypted by SecureCredentialsStore. Construction restores remembered
 * credentials and wipes them if any piece is missing or unreadable. saveLogin and clearSession
 * update the preferences, the in-memory credentials and the StateFlow together, so collectors see
 * what credentials returns. The server URL is written on each successful save and survives
 * clearSession.
 */
package de.pelratix.hs.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import de.pelratix.hs.app.config.ServerUrlValidator
import de.pelratix.hs.app.data.model.UserCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Verwaltet Session-Zugangsdaten zentral.
 *
 * Gespeicherte Zugangsdaten werden nur wiederhergestellt, wenn Benutzername und Passwort
 * beide entschlüsselt werden können.
 */
class SessionManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "hs_app_session_prefs"
        private const val KEY_SERVER_URL = "key_server_url"
        private const val KEY_USERNAME = "key_username"
        private const val KEY_PASSWORD = "key_password"
        private const val KEY_REMEMBER = "key_remember_credentials"
    }

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Needs appContext and prefs declared above it, since the loader reads them, and must come
     * before _credentialsFlow, which is seeded from it; reordering these declarations breaks
     * construction.
     */
    private var activeCredentials: UserCredentials? = loadPersistedCredentials()

    private val _credentialsFlow = MutableStateFlow(activeCredentials)
    val credentialsFlow: StateFlow<UserCredentials?> = _credentialsFlow.asStateFlow()

    val credentials: UserCredentials?
        get() = activeCredentials

    val serverUrl: String
        get() = activeCredentials?.serverUrl ?: (prefs.getString(KEY_SERVER_URL, "") ?: "")

    val isRemembered: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER, false)

    fun saveLogin(
        serverUrl: String,
        username: String,
        password: String,
        remember: Boolean
    ): SessionSaveResult {
        val normalizedServer = ServerUrlValidator.normalize(serverUrl, true).getOrNull()
            ?: return SessionSaveResult.INVALID

        // Only the username is trimmed; the password is kept exactly as typed, so spaces around it
        // count.
        val trimmedUser = username.trim()
        if (trimmedUser.isBlank() || password.isBlank()) {
            return SessionSaveResult.INVALID
        }

        val encryptedUsername =
            if (remember) SecureCredentialsStore.verschluesseln(appContext, trimmedUser) else null
        val encryptedPassword =
            if (remember) SecureCredentialsStore.verschluesseln(appContext, password) else null

        // Persisting needs both encryptions to succeed; if either is null, nothing is stored and
        // old ciphertexts are removed, yet the login still proceeds in memory.
        val canPersist = remember && encryptedUsername != null && encryptedPassword != null
        prefs.edit()
            .putString(KEY_SERVER_URL, normalizedServer)
            .putBoolean(KEY_REMEMBER, canPersist)
            .apply {
                if (canPersist) {
                    putString(KEY_USERNAME, encryptedUsername)
                    putString(KEY_PASSWORD, encryptedPassword)
                } else {
                    remove(KEY_USERNAME)
                    remove(KEY_PASSWORD)
                }
            }
            .apply()

        activeCredentials = UserCredentials(normalizedServer, trimmedUser, password)
        _credentialsFlow.value = activeCredentials

        return when {
            // The session is active here too, only not kept across restarts.
            remember && !canPersist -> SessionSaveResult.REMEMBER_FAILED
            else -> SessionSaveResult.SAVED
        }
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .putBoolean(KEY_REMEMBER, false)
            .apply()
        activeCredentials = null
        _credentialsFlow.value = null
    }

    val isLoggedIn: Boolean
        get() = activeCredentials != null

    private fun loadPersistedCredentials(): UserCredentials? {
        if (!isRemembered) return null

        // A stored URL that no longer normalizes voids the remembered login, though the URL key
        // itself stays.
        val savedServer = prefs.getString(KEY_SERVER_URL, null)
            ?.let { ServerUrlValidator.normalize(it, true) }
            ?.getOrNull()
            ?: run {
                clearRememberedCredentials()
                return null
            }

        val encryptedUsername = prefs.getString(KEY_USERNAME, null)
        val encryptedPassword = prefs.getString(KEY_PASSWORD, null)

        var user = encryptedUsername?.let { SecureCredentialsStore.entschluesseln(appContext, it) }
        var password = encryptedPassword?.let { SecureCredentialsStore.entschluesseln(appContext, it) }

        // Missing keys, failed decryption or blank results drop the stored credentials, so later
        // starts do not retry them.
        if (user.isNullOrBlank() || password.isNullOrBlank()) {
            clearRememberedCredentials()
            return null
        }

        return UserCredentials(savedServer, user, password)
    }

    private fun clearRememberedCredentials() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .putBoolean(KEY_REMEMBER, false)
            .apply()
    }
}
