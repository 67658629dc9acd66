/*
 * Renders a card with the signed-in employee's personnel data: an employment header, a
 * leave-account block, a working-time block and any deadlines flagged as soon due. PersonalKarte
 * is the entry point and adds each sub-block only when its data is present. UrlaubBlock,
 * ArbeitszeitBlock and NachweisZeile emit their rows straight into the card's Column, so its 10 dp
 * spacing separates each of their lines. Kennzahl draws one label/value pair and turns the value
 * red when asked. Numbers are formatted with German separators by tageText and stundenText, and a
 * missing value shows as an en dash.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.pelratix.hs.app.data.model.ArbeitszeitDto
import de.pelratix.hs.app.data.model.NachweisDto
import de.pelratix.hs.app.data.model.PersonalSelbstDto
import de.pelratix.hs.app.data.model.UrlaubskontoDto
import de.pelratix.hs.app.util.Formatters

import java.util.Locale

/**
 * Formats with one decimal and a comma separator, e.g. 12.5 becomes "12,5" and null becomes "–".
 * The card also uses it for weekly hours.
 */
fun tageText(wert: Double?): String =
    wert?.let { String.format(Locale.GERMAN, "%.1f", it) } ?: "–"

/**
 * Formats with two decimals and, on request, an explicit sign, e.g. -3.5 gives "-3,50" and 2.0
 * with mitVorzeichen gives "+2,00". Null gives "–".
 */
fun stundenText(wert: Double?, mitVorzeichen: Boolean = false): String {
    if (wert == null) return "–"
    return String.format(Locale.GERMAN, if (mitVorzeichen) "%+.2f" else "%.2f", wert)
}

/**
 * Kompakte Übersicht der Personaldaten des angemeldeten Beschäftigten:
 * Anstellung, Urlaubskonto und Arbeitszeit auf einen Blick.
 * Rendert unsichtbar, wenn nicht verknüpft (kein leerer Platz).
 */
@Composable
fun PersonalKarte(
    personal: PersonalSelbstDto,
    modifier: Modifier = Modifier,
) {
    // Returns before emitting anything, so an unlinked employee produces no card and takes no
    // layout space.
    if (!personal.vorhanden) return

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Meine Personaldaten",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                // The abbreviation chip appears only for a non-null, non-blank value. Otherwise
                // the title stands alone in the row.
                personal.anstellungKuerzel?.takeIf { it.isNotBlank() }?.let { kuerzel ->
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    ) {
                        Text(
                            text = kuerzel,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // listOfNotNull drops missing parts, and a blank funktion is turned into null first.
            // The parts are joined with " · ", e.g. "A · B · 38,5 Std./Woche". If all three parts
            // are missing, no line is drawn.
            listOfNotNull(
                personal.anstellungsart,
                personal.funktion?.takeIf { it.isNotBlank() },
                personal.wochenstunden?.let { "${tageText(it)} Std./Woche" },
            ).takeIf { it.isNotEmpty() }?.let { zeile ->
                Text(
                    text = zeile.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            personal.urlaub?.let { UrlaubBlock(it) }
            personal.arbeitszeit?.let { ArbeitszeitBlock(it) }
            // The "Fristen" heading is shown only when at least one entry is flagged bald. The
            // same predicate then selects the rows, so the heading never appears without rows
            // under it.
            if (personal.nachweise.any { it.bald }) {
                Text(
                    text = "Fristen",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                personal.nachweise.filter { it.bald }.forEach { NachweisZeile(it) }
            }
        }
    }
}

/**
 * Stacks a small muted label above a bold value. Passing warnung switches the value to the theme's
 * error colour.
 */
@Composable
private fun Kennzahl(
    titel: String,
    wert: String,
    modifier: Modifier = Modifier,
    warnung: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = titel,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = wert,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = if (warnung) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}

@Composable
private fun UrlaubBlock(dto: UrlaubskontoDto) {
    Text(
        text = "Urlaub ${dto.jahr}",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
    )
    // While no entitlement is set for the year, only the heading and this note are shown, and the
    // figures row is skipped.
    if (!dto.festgelegt) {
        Text(
            text = "Für ${dto.jahr} ist noch kein Urlaubsanspruch festgelegt.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The entitlement is the sum of the base entitlement, the carry-over and the special
        // leave, e.g. 28 + 2.5 + 1 shows "31,5".
        Kennzahl("Anspruch", tageText(dto.anspruch + dto.uebertrag + dto.sonderurlaub), Modifier.weight(1f))
        Kennzahl("Genommen", tageText(dto.genommen), Modifier.weight(1f))
        Kennzahl("Beantragt", tageText(dto.beantragt), Modifier.weight(1f))
        // The red warning depends on verfuegbar being negative, while the figure shown is rest.
        Kennzahl("Rest", tageText(dto.rest), Modifier.weight(1f), warnung = dto.verfuegbar < 0)
    }
    // The breakdown line appears only when the carry-over or the special leave is above zero.
    if (dto.uebertrag > 0 || dto.sonderurlaub > 0) {
        Text(
            text = "davon Übertrag ${tageText(dto.uebertrag)} und Sonderurlaub ${tageText(dto.sonderurlaub)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Fehlender Wert zählt als 0.
private operator fun Double?.plus(other: Double): Double = (this ?: 0.0) + other

@Composable
private fun ArbeitszeitBlock(dto: ArbeitszeitDto) {
    // Takes the first four characters as the year and the last two as the month, so a value in
    // year-dash-month form is shown as month/year.
    Text(
        text = "Arbeitszeit ${dto.monat.takeLast(2)}/${dto.monat.take(4)}",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Kennzahl("Soll", stundenText(dto.soll), Modifier.weight(1f))
        Kennzahl("Ist", stundenText(dto.ist), Modifier.weight(1f))
        // A missing balance counts as 0 for the warning, so it shows "–" in the normal colour
        // rather than red.
        Kennzahl("Saldo", stundenText(dto.saldo, mitVorzeichen = true), Modifier.weight(1f), warnung = (dto.saldo ?: 0.0) < 0)
        Kennzahl("Im Jahr", stundenText(dto.saldoJahr, mitVorzeichen = true), Modifier.weight(1f), warnung = (dto.saldoJahr ?: 0.0) < 0)
    }
    // A missing target means no weekly hours are stored, so this note explains why the Soll figure
    // shows "–".
    if (dto.soll == null) {
        Text(
            text = "Es sind noch keine Wochenstunden hinterlegt, deshalb gibt es kein Soll.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Each hint gets its own line in the error colour. An empty list adds nothing.
    dto.hinweise.forEach { hinweis ->
        Text(
            text = hinweis,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
private fun NachweisZeile(dto: NachweisDto) {
    // For an expired proof the day count is negated for display, e.g. a tageBis of -3 reads
    // "abgelaufen seit 3 Tag(en)".
    val text = if (dto.abgelaufen) "abgelaufen seit ${-dto.tageBis} Tag(en)" else "noch ${dto.tageBis} Tag(e)"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = dto.titel,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "$text (${Formatters.tag(dto.gueltigBis)})",
            style = MaterialTheme.typography.bodySmall,
            color = if (dto.abgelaufen) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Adds 2 dp after each deadline row on top of the card's 10 dp column spacing.
    Spacer(modifier = Modifier.height(2.dp))
}
