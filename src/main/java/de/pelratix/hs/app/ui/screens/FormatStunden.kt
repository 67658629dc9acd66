package de.pelratix.hs.app.ui.screens

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Stunden oder Mengen mit deutschem Dezimalkomma und höchstens zwei Nachkommastellen, ohne
 * überflüssige Nullen: 7.5 → "7,5", 8.0 → "8".
 */
fun formatStunden(wert: Double): String =
    DecimalFormat("0.##", DecimalFormatSymbols(Locale.GERMAN)).format(wert)
