/*
 * Asks the view model to create a signature link for one report. The resulting URL goes to
 * LinkTeilen, which shares it through the chooser.
 */
package de.pelratix.hs.app.ui.screens

import android.content.Context

import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. */
internal class UnterschriftLinkAnfordern(
    private val viewModel: MontageberichtViewModel,
    private val bericht: MontageberichtDto,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The new LinkTeilen keeps context until the view model calls it with the URL.
        viewModel.unterschriftLinkErzeugen(bericht.id, LinkTeilen(context))
    }
}
