package de.pelratix.hs.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Markenfarbe (wie `@color/primary`); App-Bar-Hintergrund mit weißem Inhalt. */
val brand = Color(0xFF1565C0)

/** Akzentfarbe (wie `@color/accent`). */
val brandAccent = Color(0xFFFF8F00)

// Statusfarben: kräftig genug für weiße Schrift, untereinander gut unterscheidbar.
val statusAbgeschlossen = Color(0xFF2E7D32)
val statusInBearbeitung = Color(0xFF1976D2)
val statusStorniert = Color(0xFF757575)
val statusTerminiert = Color(0xFF6A1B9A)
val statusVorOrtProblem = Color(0xFFC62828)
