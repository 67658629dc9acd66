package de.pelratix.hs.app.data.repository

/** Fehler vom Dienstplan-Backend mit HTTP-Statuscode und Meldung. */
class DienstplanApiException(
    val statusCode: Int,
    message: String
) : Exception(message)
