/*
 * Carries a url and a gueltigBis string; kotlinx.serialization decoding fails if either field is
 * missing, since neither has a default.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UnterschriftLinkDto(val url: String, val gueltigBis: String)
