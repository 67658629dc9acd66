/*
 * Holds the sign-in form's inputs and status as state flows and runs the login against a server.
 * login checks the server URL candidates, user name and password, tries the candidates in order
 * while the server is unreachable, and handles a second-factor code step. On success it stores the
 * session and starts or stops background polling and notifications to match the remember setting.
 * The constructor restores saved credentials and resumes polling. logout clears the session and
 * resets the form state, and the nested factory builds the view model from its three dependencies.
 */
package de.pelratix.hs.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.pelratix.hs.app.config.ServerUrlValidator
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.UserCredentials
import de.pelratix.hs.app.data.repository.AuftragRepository
import de.pelratix.hs.app.data.repository.MfaErforderlichException
import de.pelratix.hs.app.data.repository.ServerNichtErreichbar
import de.pelratix.hs.app.data.repository.SessionManager
import de.pelratix.hs.app.data.repository.SessionSaveResult
import de.pelratix.hs.app.notifications.BenachrichtigungsDienst
import de.pelratix.hs.app.notifications.BenachrichtigungsMonitor
import de.pelratix.hs.app.notifications.PollingScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel für die Anmeldung
 */
class AuthViewModel(
    private val applicationContext: Context,
    private val sessionManager: SessionManager,
    private val repository: AuftragRepository
) : ViewModel() {

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _mfaCode = MutableStateFlow("")
    val mfaCode: StateFlow<String> = _mfaCode.asStateFlow()

    private val _mfaNoetig = MutableStateFlow(false)
    val mfaNoetig: StateFlow<Boolean> = _mfaNoetig.asStateFlow()

    /**
     * Starts from the session manager's URL, but init immediately replaces it with the display
     * form of the saved or stored URL.
     */
    private val _serverUrl = MutableStateFlow(sessionManager.serverUrl)
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    private val _rememberCredentials = MutableStateFlow(sessionManager.isRemembered)
    val rememberCredentials: StateFlow<Boolean> = _rememberCredentials.asStateFlow()

    private val _loginState = MutableStateFlow<Resource<Unit>>(Resource.Idle)
    val loginState: StateFlow<Resource<Unit>> = _loginState.asStateFlow()

    /**
     * When saved credentials exist, their URL wins over the session manager's URL. The fields are
     * filled, remember is set, and polling starts without any server check.
     */
    init {
        val saved = sessionManager.credentials
        val savedUrl = saved?.serverUrl ?: sessionManager.serverUrl
        _serverUrl.value = ServerUrlValidator.anzeige(savedUrl)
        if (saved != null) {
            _username.value = saved.username
            _password.value = saved.password
            _rememberCredentials.value = true
            PollingScheduler.starte(applicationContext)
        }
    }

    fun isLoggedIn(): Boolean = sessionManager.isLoggedIn

    fun getCurrentCredentials(): UserCredentials? {
        return sessionManager.credentials
    }

    fun getCurrentServerUrl(): String = sessionManager.serverUrl

    fun onUsernameChange(name: String) {
        _username.value = name
    }

    fun onPasswordChange(pass: String) {
        _password.value = pass
    }

    fun onMfaCodeChange(code: String) {
        // Keeps only letters, digits and hyphens, capped at 20 characters, so "12 34-56" becomes
        // "1234-56".
        _mfaCode.value = code.filter { it.isLetterOrDigit() || it == '-' }.take(20)
    }

    fun onServerUrlChange(url: String) {
        _serverUrl.value = url
    }

    fun onRememberCredentialsChange(remember: Boolean) {
        _rememberCredentials.value = remember
    }

    fun setDemoCredentials(user: String, pass: String) {
        _username.value = user
        _password.value = pass
    }

    fun login(onSuccess: () -> Unit = {}) {
        val trimmedUser = _username.value.trim()
        // A var because a successful code step replaces it with the returned token. That token is
        // then used for the connection check and saved as the password.
        var loginPassword = _password.value
        // The URL is validated before user and password, so a bad URL is reported first. On
        // failure nothing is launched and the state stays an error.
        val serverKandidaten = ServerUrlValidator.kandidaten(_serverUrl.value, true)
            .getOrElse {
                _loginState.value = Resource.Error(it.message ?: "Bitte eine gültige Domain eingeben")
                return
            }
        if (trimmedUser.isBlank()) {
            _loginState.value = Resource.Error("Bitte Benutzernamen eingeben")
            return
        }
        if (loginPassword.isBlank()) {
            _loginState.value = Resource.Error("Bitte Passwort eingeben")
            return
        }
        // Read before launching so that toggling the option during the request does not change
        // what saveLogin receives.
        val rememberCredentials = _rememberCredentials.value

        viewModelScope.launch {
            _loginState.value = Resource.Loading
            var aktuelleServerUrl = serverKandidaten.first()
            var result = repository.checkConnection(
                serverUrl = aktuelleServerUrl,
                username = trimmedUser,
                password = loginPassword
            )

            // Weitere Kandidaten nur versuchen, solange der Server nicht erreichbar war
            for (kandidat in serverKandidaten.drop(1)) {
                // Stops at the first success or at any failure other than ServerNichtErreichbar.
                // For example, a rejected password on the first candidate means the second is
                // never tried. aktuelleServerUrl ends as the last candidate tried.
                if (result.isSuccess || result.exceptionOrNull() !is ServerNichtErreichbar) {
                    break
                }
                aktuelleServerUrl = kandidat
                result = repository.checkConnection(
                    serverUrl = aktuelleServerUrl,
                    username = trimmedUser,
                    password = loginPassword
                )
            }

            // Because && binds tighter than ||, the code step runs when the server demands MFA, or
            // when MFA was flagged on an earlier attempt and a code has since been entered.
            if (result.exceptionOrNull() is MfaErforderlichException || _mfaNoetig.value && _mfaCode.value.isNotBlank()) {
                _mfaNoetig.value = true

                // On the first MFA demand the flag is set and the user is asked for the code; the
                // next login call comes back here with it.
                if (_mfaCode.value.isBlank()) {
                    _loginState.value = Resource.Error("Bitte den Code Ihrer Authenticator-App eingeben.")
                    return@launch
                }

                repository.anmeldenMitCode(
                    serverUrl = aktuelleServerUrl,
                    username = trimmedUser,
                    pass = loginPassword,
                    code = _mfaCode.value.trim()
                ).onSuccess { token ->
                    loginPassword = token
                    // The check with the token replaces result, so the fold below judges the token
                    // login rather than the earlier MFA failure.
                    result = repository.checkConnection(
                        serverUrl = aktuelleServerUrl,
                        username = trimmedUser,
                        password = loginPassword
                    )
                }.onFailure {
                    _loginState.value = Resource.Error(it.localizedMessage ?: "Anmeldung fehlgeschlagen")
                    // The lambda is inline, so this return ends the whole coroutine and skips the
                    // fold.
                    return@launch
                }
            }

            result.fold(
                onSuccess = {
                    _serverUrl.value = ServerUrlValidator.anzeige(aktuelleServerUrl)
                    val saveResult = sessionManager.saveLogin(aktuelleServerUrl, trimmedUser, loginPassword, rememberCredentials)
                    when (saveResult) {
                        // Returning from the fold lambda leaves the MFA state unchanged and never
                        // calls onSuccess.
                        SessionSaveResult.INVALID -> {
                            _loginState.value = Resource.Error("Zugangsdaten konnten nicht gespeichert werden")
                            return@fold
                        }
                        // A failed remember is still treated as a login. The flag is read back
                        // from isRemembered below, so the form shows what was actually stored.
                        SessionSaveResult.SAVED,
                        SessionSaveResult.REMEMBER_FAILED -> Unit
                    }
                    _rememberCredentials.value = sessionManager.isRemembered
                    if (_rememberCredentials.value) {
                        PollingScheduler.starte(applicationContext)
                        BenachrichtigungsDienst.startenWennMoeglich(applicationContext)
                    } else {
                        PollingScheduler.stoppe(applicationContext)
                        BenachrichtigungsDienst.stoppen(applicationContext)
                    }
                    _mfaCode.value = ""
                    _mfaNoetig.value = false
                    _loginState.value = Resource.Success(Unit)
                    onSuccess()
                },
                onFailure = { e ->
                    _loginState.value = Resource.Error(
                        e.localizedMessage ?: "Anmeldung fehlgeschlagen",
                        e
                    )
                }
            )
        }
    }

    /**
     * Abmelden
     */
    fun logout(onLoggedOut: () -> Unit) {
        // The user name stays filled for the next sign-in; only the password and remember flag are
        // reset.
        sessionManager.clearSession()
        PollingScheduler.stoppe(applicationContext)
        BenachrichtigungsDienst.stoppen(applicationContext)
        BenachrichtigungsMonitor.zuruecksetzen(applicationContext)
        _password.value = ""
        _rememberCredentials.value = false
        _loginState.value = Resource.Idle
        onLoggedOut()
    }

    fun resetState() {
        // Returns the status to Idle, for example after the screen has shown an error.
        _loginState.value = Resource.Idle
    }

    /**
     * Factory für ViewModel-Erstellung
     */
    class Factory(
        private val applicationContext: Context,
        private val sessionManager: SessionManager,
        private val repository: AuftragRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so every request gets an AuthViewModel cast to T.
            return AuthViewModel(applicationContext, sessionManager, repository) as T
        }
    }
}
