/*
 * Two profile cards: one edits master data and one changes the password. Both use one shared card
 * frame and one shared single-line text field. Each card keeps its field texts in local Compose
 * state and passes them to its callback only when its button is pressed; saving, checking and
 * reloading happen in the caller. The aktionLaeuft flag disables inputs and buttons while the
 * caller's request runs, and the master-data card also stays disabled until a profil has loaded.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.model.StammdatenDto
import de.pelratix.hs.app.data.model.StammdatenRequest

/**
 * Eigene Stammdaten bearbeiten und speichern. Die Felder starten mit den geladenen Werten und
 * werden neu befüllt, sobald [profil] sich ändert (z. B. nach dem Speichern); leere Felder gehen
 * als null an den Server.
 */
@Composable
fun ProfilDatenKarte(
    profil: StammdatenDto?,
    aktionLaeuft: Boolean,
    onSpeichern: (StammdatenRequest) -> Unit,
) {
    // Each field is keyed on profil, so a new profil object discards unsaved edits and refills the
    // field from the loaded value; a null value or a null profil starts the field as an empty
    // string.
    var geburtsdatum by remember(profil) { mutableStateOf(profil?.geburtsdatum.orEmpty()) }
    var strasse by remember(profil) { mutableStateOf(profil?.strasse.orEmpty()) }
    var plz by remember(profil) { mutableStateOf(profil?.plz.orEmpty()) }
    var ort by remember(profil) { mutableStateOf(profil?.ort.orEmpty()) }
    // Land has no empty state: it falls back to the code DE when profil or its land is null, and
    // it is passed into the request untrimmed and never turned into null.
    var land by remember(profil) { mutableStateOf(profil?.land ?: "DE") }
    var telefon by remember(profil) { mutableStateOf(profil?.telefon.orEmpty()) }
    var email by remember(profil) { mutableStateOf(profil?.email.orEmpty()) }
    var notfallName by remember(profil) { mutableStateOf(profil?.notfallName.orEmpty()) }
    var notfallTelefon by remember(profil) { mutableStateOf(profil?.notfallTelefon.orEmpty()) }
    // The menu's open flag is not keyed on profil, so a reload of profil does not close a menu
    // that is open.
    var landOffen by remember { mutableStateOf(false) }

    ProfilAbschnitt("Meine Daten") {
        // Inputs and the save button stay locked while profil is still null, so nothing can be
        // saved before data has loaded, and they also lock while a request runs.
        val aktiv = profil != null && !aktionLaeuft
        ProfilFeld("Geburtsdatum (JJJJ-MM-TT)", geburtsdatum, aktiv) { geburtsdatum = it }
        ProfilFeld("Straße", strasse, aktiv) { strasse = it }
        ProfilFeld("PLZ", plz, aktiv, KeyboardType.Number) { plz = it }
        ProfilFeld("Ort", ort, aktiv) { ort = it }
        Box {
            OutlinedButton(onClick = { landOffen = true }, enabled = aktiv, modifier = Modifier.fillMaxWidth()) {
                // Shows the name of the laender entry whose code matches land; if profil has no
                // laender list or no entry matches, the raw code is shown instead, e.g. Land: DE.
                Text("Land: " + (profil?.laender?.firstOrNull { it.code == land }?.name ?: land))
            }
            DropdownMenu(expanded = landOffen, onDismissRequest = { landOffen = false }) {
                // Picking an entry stores only its code; the label looks the name up again on the
                // next recomposition.
                profil?.laender.orEmpty().forEach { eintrag ->
                    DropdownMenuItem(text = { Text(eintrag.name) }, onClick = { land = eintrag.code; landOffen = false })
                }
            }
        }
        ProfilFeld("Telefon", telefon, aktiv, KeyboardType.Phone) { telefon = it }
        ProfilFeld("E-Mail", email, aktiv, KeyboardType.Email) { email = it }
        ProfilFeld("Notfallkontakt", notfallName, aktiv) { notfallName = it }
        ProfilFeld("Telefon Notfallkontakt", notfallTelefon, aktiv, KeyboardType.Phone) { notfallTelefon = it }
        // Each text field is trimmed and a blank result becomes null, so a field holding only
        // spaces is sent as null, e.g. "  " becomes "" and then null.
        Button(
            onClick = {
                onSpeichern(
                    StammdatenRequest(
                        geburtsdatum = geburtsdatum.trim().ifEmpty { null },
                        strasse = strasse.trim().ifEmpty { null },
                        plz = plz.trim().ifEmpty { null },
                        ort = ort.trim().ifEmpty { null },
                        land = land,
                        telefon = telefon.trim().ifEmpty { null },
                        email = email.trim().ifEmpty { null },
                        notfallName = notfallName.trim().ifEmpty { null },
                        notfallTelefon = notfallTelefon.trim().ifEmpty { null },
                    )
                )
            },
            enabled = aktiv,
            shape = RoundedCornerShape(8.dp),
        ) {
            Text("Speichern")
        }
    }
}

/** Passwort ändern: aktuelles und neues Passwort; geprüft wird auf dem Server. */
@Composable
fun PasswortKarte(
    aktionLaeuft: Boolean,
    onAendern: (aktuell: String, neu: String) -> Unit,
) {
    // Both texts are local state that survives recomposition; the callback gets them untrimmed,
    // exactly as typed.
    var aktuell by remember { mutableStateOf("") }
    var neu by remember { mutableStateOf("") }
    ProfilAbschnitt("Passwort ändern") {
        ProfilFeld("Aktuelles Passwort", aktuell, !aktionLaeuft, KeyboardType.Password, verdeckt = true) { aktuell = it }
        ProfilFeld("Neues Passwort", neu, !aktionLaeuft, KeyboardType.Password, verdeckt = true) { neu = it }
        // The button needs both fields non-empty; no other rule, such as length or a difference
        // between old and new, is checked here.
        Button(
            onClick = { onAendern(aktuell, neu) },
            enabled = !aktionLaeuft && aktuell.isNotEmpty() && neu.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
        ) {
            Text("Ändern")
        }
    }
}

/** Rahmen beider Karten: Karte mit fettem [titel], darunter [inhalt] im Abstand von 8 dp. */
@Composable
private fun ProfilAbschnitt(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
    // The title and every child of inhalt sit in one column, so the 8 dp spacing also separates
    // the title from the first field.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(titel, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            inhalt()
        }
    }
}

/**
 * This is the shared single-line input. tastatur only chooses which keyboard is shown and does not
 * filter what is typed. verdeckt only masks what is displayed, while onWert still receives the
 * plain text.
 */
@Composable
private fun ProfilFeld(
    label: String,
    wert: String,
    aktiv: Boolean,
    tastatur: KeyboardType = KeyboardType.Text,
    verdeckt: Boolean = false,
    onWert: (String) -> Unit,
) {
    OutlinedTextField(
        value = wert,
        onValueChange = onWert,
        label = { Text(label) },
        enabled = aktiv,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = tastatur),
        visualTransformation = if (verdeckt) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
