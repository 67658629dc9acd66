/*
 * Route strings for screen navigation. Each const holds a pattern whose brace segments are
 * placeholders. A matching function builds a concrete route by putting real values into those
 * segments, keeping the same prefix and segment count. For example, auftragDetail("42") gives
 * "auftrag_detail/42", which fits the AuftragDetail pattern.
 */
package de.pelratix.hs.app.ui.screens

object Screen {
    const val Login = "login"
    const val Home = "home"
    const val AuftragList = "auftrag_list"

    // Basis-Route
    const val AuftragDetail = "auftrag_detail/{auftragId}"

    /**
     * Ids are inserted as given with no encoding, so an id that contains a slash would add
     * segments and no longer fit the one-segment placeholder.
     */
    fun auftragDetail(id: String) = "auftrag_detail/$id"

    const val AuftragMontageberichte =
        "auftrag_montageberichte/{auftragId}"
    const val AuftragDokumente =
        "auftrag_dokumente/{auftragId}"
    const val AuftragHistorie =
        "auftrag_historie/{auftragId}"
    const val AuftragMaterial =
        "auftrag_material/{auftragId}"
    const val BerichtAnlegen =
        "bericht_anlegen/{auftragId}"
    const val BerichtVorschau =
        "bericht_vorschau/{auftragId}/{berichtId}"
    const val BerichtBilder =
        "bericht_bilder/{auftragId}/{berichtId}/{typ}"

    fun auftragMontageberichte(id: String) =
        "auftrag_montageberichte/$id"

    fun auftragDokumente(id: String) =
        "auftrag_dokumente/$id"

    fun auftragHistorie(id: String) =
        "auftrag_historie/$id"

    fun auftragMaterial(id: String) =
        "auftrag_material/$id"

    fun berichtAnlegen(id: String) =
        "bericht_anlegen/$id"

    fun berichtVorschau(
        auftragId: String,
        berichtId: String
    ) =
        "bericht_vorschau/$auftragId/$berichtId"

    /**
     * berichtBilder("7", "3", "nachher") gives "bericht_bilder/7/3/nachher", and the argument
     * order has to follow the pattern's order of auftragId, berichtId, typ.
     */
    fun berichtBilder(
        auftragId: String,
        berichtId: String,
        typ: String
    ) =
        "bericht_bilder/$auftragId/$berichtId/$typ"
    const val AuftragVorherBilder =
        "auftrag_vorher_bilder/{auftragId}"
    fun auftragVorherBilder(id: String) =
        "auftrag_vorher_bilder/$id"
    const val Navigation =
        "navigation/{adresse}"
}
