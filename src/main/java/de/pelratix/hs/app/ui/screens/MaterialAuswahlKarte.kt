package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.model.MaterialDto

/**
 * Artikel-Auswahl aus dem Materialkatalog: Suchfeld und je Artikel "−"/"+" für die Menge.
 * Die gewählten Mengen (Material-Id → Menge) hält der Aufrufer; Mengen bis 0 fallen aus der Auswahl.
 */
@Composable
fun MaterialAuswahlKarte(
    katalog: List<MaterialDto>,
    gewaehlt: Map<String, Double>,
    filter: String,
    onFilter: (String) -> Unit,
    onGewaehlt: (Map<String, Double>) -> Unit,
    aktiv: Boolean,
) {
    val treffer = katalog.filter {
        filter.isBlank() || it.bezeichnung.contains(filter.trim(), ignoreCase = true) ||
            it.artikelnummer?.contains(filter.trim(), ignoreCase = true) == true
    }
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Material", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = filter,
                onValueChange = onFilter,
                placeholder = { Text("Material suchen") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            treffer.forEach { m ->
                val menge = gewaehlt[m.id] ?: 0.0
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(m.bezeichnung, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                        Text(
                            listOfNotNull(m.artikelnummer, "Bestand ${formatStunden(m.bestand)} ${m.einheit}").joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    FilledTonalButton(
                        onClick = {
                            val neu = menge - 1
                            onGewaehlt(if (neu > 0) gewaehlt + (m.id to neu) else gewaehlt - m.id)
                        },
                        enabled = aktiv && menge > 0,
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.size(36.dp)
                    ) { Text("−") }
                    Text(
                        "${formatStunden(menge)} ${m.einheit}",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    FilledTonalButton(
                        onClick = { onGewaehlt(gewaehlt + (m.id to menge + 1)) },
                        enabled = aktiv,
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.size(36.dp)
                    ) { Text("+") }
                }
            }
        }
    }
}
