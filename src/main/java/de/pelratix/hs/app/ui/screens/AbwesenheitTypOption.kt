/*
 * Holds a name with its anzeigename; data-class equality compares both fields.
 */
package de.pelratix.hs.app.ui.screens

data class AbwesenheitTypOption(val name: String, val anzeigename: String)
