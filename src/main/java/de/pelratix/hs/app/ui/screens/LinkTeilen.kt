/*
 * Shares a signature link as plain text through the system app chooser.
 */
package de.pelratix.hs.app.ui.screens

import android.content.Context
import android.content.Intent

/** Lambda-Klasse statt Lambda. Teilt den erzeugten Unterschrift-Link per
 *  Share-Intent mit Auswahldialog. */
internal class LinkTeilen(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The plain-text type offers every app that accepts text.
            type = "text/plain"
            // The URL is appended to a fixed German request text.
            putExtra(
                Intent.EXTRA_TEXT,
                "Bitte bestätigen Sie die ausgeführten Arbeiten mit Ihrer Unterschrift: $url",
            )
        }
        // The chooser shows the app picker on each share.
        context.startActivity(Intent.createChooser(intent, "Link senden"))
    }
}
