package de.pelratix.hs.app.data.repository

/**
 * Signalisiert, dass für die Anmeldung ein zweiter Faktor erforderlich ist.
 */
class MfaErforderlichException(
    message: String
) : Exception(message)
