/*
 * Outcome of saveLogin: stored, stored without remembering, or rejected.
 */
package de.pelratix.hs.app.data.repository

enum class SessionSaveResult {
    SAVED,
    REMEMBER_FAILED,
    INVALID
}
