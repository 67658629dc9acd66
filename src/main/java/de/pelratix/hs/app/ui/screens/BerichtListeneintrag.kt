/*
 * Renders one report card per list index: it looks up the report, then gives BerichtKarte a busy
 * flag, an edit-permission flag and one callback object for each action. The callback objects are
 * remembered per report, so recomposition reuses them as long as the report and the other keys
 * stay equal. Clicks only write the shared selection states or call the view model. The list's
 * owner reads those states.
 */
package de.pelratix.hs.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel

/** Lambda-Klasse statt Lambda fuer items(berichte) { bericht -> ... }. */
internal class BerichtListeneintrag(
    private val items: List<MontageberichtDto>,
    private val rechte: Set<String>,
    private val onVorschau: (String) -> Unit,
    private val montageberichtViewModel: MontageberichtViewModel,
    private val onBilder: (String) -> Unit,
    private val context: Context,
    private val aktionLaeuft: State<Boolean>,
    private val downloadState: State<Resource<*>?>,
    private val berichtFuerUnterschrift: MutableState<Pair<MontageberichtDto, UnterschriftModus>?>,
    private val berichtFuerBearbeiten: MutableState<MontageberichtDto?>,
) {

    /** Entspricht dem Lambda-Koerper aus LazyListScope.items(). */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val bericht = items[index]
        // Reading both values here makes the card recompose when either changes. The card is busy
        // if an action is running or a download is loading: with aktionLaeuft false and
        // downloadState Loading, the flag is true. Edit rights need an exact string match in
        // rechte.
        BerichtKarte(
            bericht = bericht,
            aktionLaeuft = aktionLaeuft.value ||
                downloadState.value is Resource.Loading,
            darfBearbeiten = "RECHT_MONTAGEBERICHT_BEARBEITEN" in rechte,
            onVorschau = remember(onVorschau, bericht) { VorschauKlick(onVorschau, bericht) },
            onDownload = remember(montageberichtViewModel, bericht) { DownloadArtAuswahl(montageberichtViewModel, bericht) },
            onBilder = remember(onBilder, bericht) { BilderKlick(onBilder, bericht) },
            onUnterschriftAnfordern = remember(bericht) {
                // Choosing a mode stores the pair of this report and that mode, replacing any
                // earlier selection.
                UnterschriftModusAuswahl(bericht, berichtFuerUnterschrift)
            },
            onKundeVermerken = remember(montageberichtViewModel, bericht) { KundeVermerken(montageberichtViewModel, bericht) },
            onUnterschriftLink = remember(montageberichtViewModel, bericht, context) {
                // Context is a key too, so a new Context yields a new callback that shares through
                // the current one.
                UnterschriftLinkAnfordern(montageberichtViewModel, bericht, context)
            },
            onBearbeiten = remember(bericht) { BearbeitenOeffnen(bericht, berichtFuerBearbeiten) },
        )
    }
}
