package de.pelratix.hs.app.data.repository

/**
 * Signalisiert, dass der Server unter der angegebenen Adresse nicht erreichbar war.
 */
class ServerNichtErreichbar(
    message: String
) : Exception(message)
