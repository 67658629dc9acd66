package de.pelratix.hs.app.ui.screens

/**
 * Private to this file. code is a Long, so values beyond the Int range fit.
 */
private data class AppVersionInfo(
    val name: String,
    val code: Long
)
