/*
 * Exposes the view model's nachUpload as a File callback, handing each given file straight
 * through.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.VorherBilderViewModel
import java.io.File

internal class NachUploadReferenz(
    private val viewModel: VorherBilderViewModel,
) : (File) -> Unit {
    override fun invoke(datei: File) = viewModel.nachUpload(datei)
}
