package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.ui.viewmodel.AuthViewModel

/**
 * Anmeldeformular: Server-Adresse, Benutzername, Passwort, „Zugangsdaten merken“ und – sobald der
 * Server einen zweiten Faktor verlangt – das Code-Feld. Meldungen aus [AuthViewModel.loginState]
 * erscheinen unter dem Formular; der Anmelde-Button bleibt darunter immer sichtbar.
 *
 * @param authViewModel  ViewModel für die Anmeldung
 * @param onLoginSuccess Callback nach erfolgreicher Anmeldung
 */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onLoginSuccess: () -> Unit
) {
    val serverUrl by authViewModel.serverUrl.collectAsState()
    val username by authViewModel.username.collectAsState()
    val password by authViewModel.password.collectAsState()
    val mfaCode by authViewModel.mfaCode.collectAsState()
    val mfaNoetig by authViewModel.mfaNoetig.collectAsState()
    val rememberCredentials by authViewModel.rememberCredentials.collectAsState()
    val loginState by authViewModel.loginState.collectAsState()
    val laedt = loginState is Resource.Loading
    val codeFokus = remember { FocusRequester() }

    // Sobald der zweite Faktor verlangt wird, springt der Fokus ins Code-Feld.
    LaunchedEffect(mfaNoetig) {
        if (mfaNoetig) RequestFocusAction(codeFokus)()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_icon),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp)
                )
                Text(
                    stringResource(R.string.login_title),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.login_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = authViewModel::onServerUrlChange,
                    label = { Text(stringResource(R.string.server_url)) },
                    singleLine = true,
                    enabled = !laedt,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = username,
                    onValueChange = authViewModel::onUsernameChange,
                    label = { Text(stringResource(R.string.username)) },
                    singleLine = true,
                    enabled = !laedt,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = authViewModel::onPasswordChange,
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    enabled = !laedt,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                // Code-Feld nur, solange der Server einen zweiten Faktor verlangt.
                if (mfaNoetig) {
                    OutlinedTextField(
                        value = mfaCode,
                        onValueChange = authViewModel::onMfaCodeChange,
                        label = { Text("Code der Authenticator-App") },
                        singleLine = true,
                        enabled = !laedt,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(codeFokus)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Zugangsdaten merken", modifier = Modifier.weight(1f))
                    Switch(
                        checked = rememberCredentials,
                        onCheckedChange = authViewModel::onRememberCredentialsChange,
                        enabled = !laedt
                    )
                }
                (loginState as? Resource.Error)?.let {
                    Text(it.message, color = MaterialTheme.colorScheme.error)
                }
            }
            Button(
                onClick = { authViewModel.login(onSuccess = onLoginSuccess) },
                enabled = !laedt,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                if (laedt) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.login_button))
                }
            }
        }
    }
}
