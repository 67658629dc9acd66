/*
 * Renders the workflow card in the order detail. It leads the user from starting the order through
 * before photos, report, after photos and signature to completion, and decides which of these
 * actions can be used. zeigtWorkflow tells the caller whether to show the card at all, using only
 * the status: either a status from STARTBARE_STATUS or IN_BEARBEITUNG. The card branches once on
 * the status. A startable order gets only the start explanation and its buttons and then leaves
 * early; any other status gets four WorkflowSchritt rows, driven by the first report in berichte,
 * plus the completion button. Permissions, the running-action flag and all navigation arrive as
 * parameters, and the only value the card keeps across recompositions is a remembered after-photo
 * callback.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.ui.theme.statusAbgeschlossen
import de.pelratix.hs.app.ui.theme.statusInBearbeitung
import de.pelratix.hs.app.ui.theme.statusVorOrtProblem

/** Stati, aus denen der Auftrag gestartet werden kann. */
private val STARTBARE_STATUS = setOf(
    AuftragStatus.OFFEN,
    AuftragStatus.TERMINIERT,
    AuftragStatus.WEITERE_TERMINE_ERFORDERLICH
) + AuftragStatus.VOR_ORT_PROBLEME

/** Zeigt das Auftragsdetail diesen Bereich überhaupt? Hängt nur vom Status ab,
 * nicht von den Berechtigungen für die Aktionen. */
fun zeigtWorkflow(status: AuftragStatus): Boolean =
    status in STARTBARE_STATUS || status == AuftragStatus.IN_BEARBEITUNG

/**
 * Workflow-Leiste im Auftragsdetail. Führt den Monteur mit einem klaren nächsten Schritt
 * durch die Einsatzdurchführung, sperrt nachfolgende Schritte so lange die Voraussetzung fehlt
 * und verhindert so unvollständige Abschlüsse.
 */
@Composable
fun AuftragWorkflowCard(
    auftrag: AuftragDto,
    kannStarten: Boolean,
    kannAbschliessen: Boolean,
    darfBerichtErstellen: Boolean,
    lokaleVorherAnzahl: Int,
    berichte: List<MontageberichtDto>?,
    aktionLaeuft: Boolean,
    onStarten: () -> Unit,
    onVorherBilder: () -> Unit,
    onBerichtAnlegen: () -> Unit,
    onBerichte: () -> Unit,
    onNachherBilder: (String) -> Unit,
    onAbschliessen: () -> Unit,
    kannProblemMelden: Boolean = false,
    onProblemMelden: () -> Unit = {}
) {
    val status = auftrag.statusEnum
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Auftragsablauf", style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold)

            // The warning banner is independent of the start branch below, so a reported on-site
            // problem can appear together with the start button when that status is also in
            // STARTBARE_STATUS, matching the banner text that asks for a restart.
            if (status.istVorOrtProblem) {
                Surface(shape = RoundedCornerShape(8.dp), color = statusVorOrtProblem.copy(alpha = 0.15f)) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Warning, contentDescription = null,
                            tint = statusVorOrtProblem)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Gemeldet: ${status.anzeigename}. Starte den Auftrag erneut, sobald das Hindernis behoben ist.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            if (status in STARTBARE_STATUS) {
                // Ohne Start ist auf einem noch nicht bearbeitbaren Auftrag nichts anderes möglich.
                Text(
                    "Mit dem Start wechselt der Auftrag auf \"In Bearbeitung\". " +
                        "Danach kannst du Vorher-Bilder aufnehmen und den Auftragsbericht erstellen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // While aktionLaeuft is true the start button stays visible but disabled, so no
                // second start can be sent during a running action; without the permission a
                // notice in the error colour takes its place.
                if (kannStarten) {
                    Button(
                        onClick = onStarten,
                        enabled = !aktionLaeuft,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = statusInBearbeitung),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                        content = auftragStartenButtonContent
                    )
                } else {
                    Text(
                        "Du hast keine Berechtigung, den Auftrag zu starten.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Reporting a problem is offered before starting too; the same flag gates a second
                // TextButton further down for orders that are already being worked on.
                if (kannProblemMelden) {
                    TextButton(onClick = onProblemMelden, content = problemMeldenTextButtonContent)
                }
                // Leaving the Column lambda here skips the four steps and the completion button,
                // so nothing after this point renders for a startable status.
                return@Column
            }

            // Die Schritte beziehen sich auf den ersten Bericht des Auftrags.
            val bericht = berichte?.firstOrNull()
            // Step 1 counts as done when photos exist either on the device or in the report; for
            // example, lokaleVorherAnzahl 0 and anzahlVorher 3 give a done step with the text "3
            // Bild(er) im Bericht".
            val anzahlVorherPositiv = lokaleVorherAnzahl > 0 || (bericht?.anzahlVorher ?: 0) > 0

            // Schritt 1 - Vorher-Bilder
            WorkflowSchritt(
                nummer = 1,
                titel = "Vorher-Bilder",
                beschreibung = when {
                    // Device photos take precedence in the text: with 2 local and 5 reported
                    // images the row reads "2 Bild(er) auf dem Gerät". The action below is always
                    // enabled because taking before photos needs no report.
                    lokaleVorherAnzahl > 0 -> "$lokaleVorherAnzahl Bild(er) auf dem Gerät"
                    (bericht?.anzahlVorher ?: 0) > 0 -> "${bericht?.anzahlVorher} Bild(er) im Bericht"
                    else -> "Noch keine Bilder aufgenommen"
                },
                erledigt = anzahlVorherPositiv,
                icon = Icons.Default.AddAPhoto,
                aktionText = if (lokaleVorherAnzahl > 0) "Ansehen / ergänzen" else "Aufnehmen",
                aktionAktiv = true,
                onAktion = onVorherBilder
            )

            // Schritt 2 - Auftragsbericht
            WorkflowSchritt(
                nummer = 2,
                titel = "Auftragsbericht",
                beschreibung = when {
                    // A null list means the reports are still loading, which is handled apart from
                    // an empty list. While loading, the action is disabled; with no report it is
                    // enabled only with darfBerichtErstellen. Once a report exists, the same
                    // button opens the report list through onBerichte instead of creating a
                    // report.
                    berichte == null -> "Wird geladen …"
                    bericht == null -> "Stunden und Beschreibung erfassen"
                    else -> "${formatStunden(bericht.stunden)} Std. erfasst"
                },
                erledigt = bericht != null,
                icon = Icons.Default.Description,
                aktionText = if (bericht == null) "Anlegen" else "Berichte",
                aktionAktiv = berichte != null && (bericht != null || darfBerichtErstellen),
                onAktion = if (bericht == null) onBerichtAnlegen else onBerichte
            )

            // Schritt 3 - Nachher-Bilder
            // Ohne Bericht keine Nachher-Bilder.
            val ohneBerichtText = "Erst nach dem Auftragsbericht"
            // Steps 3 and 4 stay locked until a first report exists: they share ohneBerichtText,
            // and their aktionAktiv depends on bericht.
            val nachherBeschreibung = when {
                bericht == null -> ohneBerichtText
                bericht.anzahlNachher > 0 -> "${bericht.anzahlNachher} Bild(er) im Bericht"
                else -> "Noch keine Bilder angefügt"
            }
            val nachherErledigt = bericht != null && bericht.anzahlNachher > 0
            // The lambda is remembered per report and callback, so recompositions with the same
            // inputs pass the same instance; the null check keeps it from calling onNachherBilder
            // without a report id.
            val onNachher = remember(bericht, onNachherBilder) {
                {
                    if (bericht != null) onNachherBilder(bericht.id)
                }
            }

            WorkflowSchritt(
                nummer = 3,
                titel = "Nachher-Bilder",
                beschreibung = nachherBeschreibung,
                erledigt = nachherErledigt,
                icon = Icons.Default.PhotoCamera,
                aktionText = "Anfügen",
                aktionAktiv = bericht != null,
                onAktion = onNachher
            )

            // Schritt 4 - Unterschrift des Monteurs
            val alleUnterschrieben = berichte != null &&
                berichte.isNotEmpty() && berichte.all { it.unterschrieben }
            // Signing is judged over every report in the list, not just the first: with two
            // reports where only the second is unsigned, step 4 stays open. An empty or
            // still-loading list never counts as signed.
            WorkflowSchritt(
                nummer = 4,
                titel = "Unterschrift Monteur",
                beschreibung = when {
                    bericht == null -> ohneBerichtText
                    // The customer countersignature note comes only from the first report,
                    // although the signed state covers all reports. The Signieren action opens the
                    // report list through onBerichte rather than a separate callback.
                    alleUnterschrieben -> "Unterschrieben" +
                        (if (bericht.gegenUnterschrieben) " · Kunde ebenfalls" else "")
                    else -> "Pflicht vor dem Abschluss"
                },
                erledigt = alleUnterschrieben,
                icon = Icons.Default.Edit,
                aktionText = "Signieren",
                aktionAktiv = bericht != null,
                onAktion = onBerichte
            )

            // After the start this problem button is the only action besides the steps that stays
            // available regardless of report or signature state.
            if (kannProblemMelden) {
                TextButton(onClick = onProblemMelden) { Text("Vor-Ort-Problem melden") }
            }

            if (kannAbschliessen) {
                // Completion needs a report, every report signed and no running action. The button
                // is drawn only when kannAbschliessen is true; without that permission nothing
                // about completion appears.
                val abschliessenAktiv = bericht != null && alleUnterschrieben && !aktionLaeuft
                Button(
                    onClick = onAbschliessen,
                    enabled = abschliessenAktiv,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = statusAbgeschlossen),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                    content = auftragAbschliessenButtonContent
                )
                // The hint explains why the button is disabled, and a missing report is named
                // first, so without a report the signature message never shows. When only
                // aktionLaeuft disables the button, no hint appears.
                if (bericht == null || !alleUnterschrieben) {
                    val hinweis = if (bericht == null)
                        "Zum Abschließen muss zuerst ein Auftragsbericht angelegt sein."
                    else
                        "Zum Abschließen muss jeder Auftragsbericht vom Monteur unterschrieben sein."
                    Text(
                        hinweis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Draws one step row: a 32 dp circle holding the step number, or a white check on the completed
 * colour once erledigt is true, then title and description, then the action button with its icon
 * and label. Being done does not lock the action; whether the button works comes only from
 * aktionAktiv.
 */
@Composable
private fun WorkflowSchritt(
    nummer: Int,
    titel: String,
    beschreibung: String,
    erledigt: Boolean,
    icon: ImageVector,
    aktionText: String,
    aktionAktiv: Boolean,
    onAktion: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    if (erledigt) statusAbgeschlossen
                    else MaterialTheme.colorScheme.surfaceVariant
                ),
            contentAlignment = Alignment.Center
        ) {
            if (erledigt) {
                Icon(Icons.Default.Check, contentDescription = "Erledigt",
                    modifier = Modifier.size(18.dp), tint = Color.White)
            } else {
                Text(nummer.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold)
            }
        }
        // The weight gives title and description all the width the circle and button leave over,
        // which keeps the button at the row's end.
        Column(Modifier.weight(1f)) {
            Text(titel, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(beschreibung, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // Zero vertical padding keeps the tonal button compact so the row height follows the two
        // text lines.
        FilledTonalButton(
            onClick = onAktion,
            enabled = aktionAktiv,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(aktionText)
        }
    }
}
