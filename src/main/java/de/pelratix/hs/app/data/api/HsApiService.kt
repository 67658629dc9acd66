/*
 * Declares the server's REST endpoints as a Retrofit interface that ApiClient turns into a working
 * service. Each method maps one HTTP call: ids fill path segments through @Path, filters come from
 * @Query, JSON bodies from @Body and uploads from multipart parts. Authentication is not a
 * parameter, because the client's interceptor adds it to the requests. PDFs, ZIPs, images and
 * documents come back as raw ResponseBody, and the JSON converter decodes the other replies into
 * DTOs.
 */
package de.pelratix.hs.app.data.api

import de.pelratix.hs.app.data.model.AbwesenheitDto
import de.pelratix.hs.app.data.model.AbwesenheitRequest
import de.pelratix.hs.app.data.model.AktuellerBenutzerDto
import de.pelratix.hs.app.data.model.AnmeldeAntwort
import de.pelratix.hs.app.data.model.AnmeldeRequest
import de.pelratix.hs.app.data.model.AppUpdateManifestDto
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.data.model.DienstplanWocheDto
import de.pelratix.hs.app.data.model.DokumentDto
import de.pelratix.hs.app.data.model.GegenzeichnerVermerkRequest
import de.pelratix.hs.app.data.model.MaterialBuchungRequest
import de.pelratix.hs.app.data.model.MaterialDto
import de.pelratix.hs.app.data.model.MaterialVerbrauchDto
import de.pelratix.hs.app.data.model.MontageberichtBearbeitenRequest
import de.pelratix.hs.app.data.model.MontageberichtBildDto
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.data.model.PasswortAendernRequest
import de.pelratix.hs.app.data.model.PersonalSelbstDto
import de.pelratix.hs.app.data.model.ServerVersionDto
import de.pelratix.hs.app.data.model.StammdatenDto
import de.pelratix.hs.app.data.model.StammdatenRequest
import de.pelratix.hs.app.data.model.StatusAenderungRequest
import de.pelratix.hs.app.data.model.StatushistorieEintragDto
import de.pelratix.hs.app.data.model.StempelRequest
import de.pelratix.hs.app.data.model.StempelStatusDto
import de.pelratix.hs.app.data.model.TaetigkeitDto
import de.pelratix.hs.app.data.model.UngeleseneBenachrichtigungenDto
import de.pelratix.hs.app.data.model.UnterschriftLinkDto
import de.pelratix.hs.app.data.model.UnterschriftRequest
import de.pelratix.hs.app.data.model.UnterzeichnerDto
import de.pelratix.hs.app.data.model.VerlaufEintragDto
import de.pelratix.hs.app.data.model.WartenDto
import de.pelratix.hs.app.data.model.ZeiterfassungEintragDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each method is suspend and returns retrofit2.Response, so a non-2xx status comes back as a value
 * whose errorBody the caller reads, for example with ApiFehlerParser, instead of as an exception;
 * network failures and timeouts still throw. Paths have no leading slash, so they resolve under
 * the base URL's own path: base host/hs/ plus api/version gives host/hs/api/version.
 */
interface HsApiService {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @POST("api/auth/anmelden")
    suspend fun anmelden(@Body request: AnmeldeRequest): Response<AnmeldeAntwort>

    /**
     * Takes no arguments and no session-specific path, so it can check which server version is
     * reachable; the interceptor still adds authentication when credentials are present.
     */
    @GET("api/version")
    suspend fun getServerVersion(): Response<ServerVersionDto>

    /** Aktueller App-Stand. */
    @GET("api/app-update")
    suspend fun getAppUpdateManifest(): Response<AppUpdateManifestDto>

    // ── Profil ────────────────────────────────────────────────────────────────

    @GET("api/benutzer/mich")
    suspend fun getMich(): Response<AktuellerBenutzerDto>

    /**
     * The reply is kept as a raw ResponseBody, so success is judged by the status code alone; as
     * with every ResponseBody here, the caller must close it to release the connection.
     */
    @POST("api/benutzer/mich/passwort")
    suspend fun passwortAendern(@Body request: PasswortAendernRequest): Response<okhttp3.ResponseBody>

    /**
     * Same path as the PUT below: this one reads the stored master data and the other replaces it.
     */
    @GET("api/benutzer/mich/stammdaten")
    suspend fun getStammdaten(): Response<StammdatenDto>

    /**
     * Returns the saved StammdatenDto, so the caller can show what the server stored rather than
     * what it sent.
     */
    @PUT("api/benutzer/mich/stammdaten")
    suspend fun stammdatenSpeichern(@Body request: StammdatenRequest): Response<StammdatenDto>

    /** Eigene Personaldaten. */
    @GET("api/personal/ich")
    suspend fun getPersonalIch(): Response<PersonalSelbstDto>

    // ── Zeiterfassung ─────────────────────────────────────────────────────────

    @GET("api/zeiterfassung/status")
    suspend fun getStempelStatus(): Response<StempelStatusDto>

    /**
     * Answers with the same StempelStatusDto as getStempelStatus, so the shown status can be
     * updated from this reply without a second request.
     */
    @POST("api/zeiterfassung/stempel")
    suspend fun stempeln(@Body request: StempelRequest): Response<StempelStatusDto>

    /**
     * Takes no paging or date parameters, so the server alone decides which entries are returned
     * and how many.
     */
    @GET("api/zeiterfassung/eigene")
    suspend fun getZeiterfassung(): Response<List<ZeiterfassungEintragDto>>

    @GET("api/zeiterfassung/taetigkeiten")
    suspend fun getTaetigkeiten(): Response<List<TaetigkeitDto>>

    // ── Dienstplan ────────────────────────────────────────────────────────────

    @GET("api/dienstplan/woche")
    suspend fun getDienstplanWoche(@Query("datum") datum: String): Response<DienstplanWocheDto>

    // ── Abwesenheiten ─────────────────────────────────────────────────────────

    @GET("api/abwesenheiten/eigene")
    suspend fun getAbwesenheiten(): Response<List<AbwesenheitDto>>

    @POST("api/abwesenheiten")
    suspend fun abwesenheitBeantragen(@Body request: AbwesenheitRequest): Response<AbwesenheitDto>

    // ── Aufträge ──────────────────────────────────────────────────────────────

    @GET("api/auftraege")
    suspend fun getAuftraege(@Query("nurEigene") nurEigene: Boolean? = null): Response<List<AuftragDto>>

    /**
     * Retrofit URL-encodes the id into its segment, so a value containing a slash stays one
     * segment, and . or .. are rejected as path values.
     */
    @GET("api/auftraege/{id}")
    suspend fun getAuftragDetail(@Path("id") id: String): Response<AuftragDto>

    /**
     * Separate from getAuftragHistorie below: it uses another path and another entry type, so the
     * two lists cannot be swapped.
     */
    @GET("api/auftraege/{id}/verlauf")
    suspend fun getAuftragVerlauf(@Path("id") id: String): Response<List<VerlaufEintragDto>>

    /**
     * Sends the change as JSON and returns the order as the server updated it.
     */
    @POST("api/auftraege/{id}/status")
    suspend fun statusAendern(@Path("id") id: String, @Body request: StatusAenderungRequest): Response<AuftragDto>

    @GET("api/auftraege/{id}/historie")
    suspend fun getAuftragHistorie(@Path("id") id: String): Response<List<StatushistorieEintragDto>>

    /**
     * Reads the materials booked on the order; the POST on the same path adds bookings and returns
     * a list of the same type.
     */
    @GET("api/auftraege/{id}/materialien")
    suspend fun getAuftragMaterialien(@Path("id") id: String): Response<List<MaterialVerbrauchDto>>

    /** Direkte Materialbuchung auf den Auftrag (ohne Montagebericht). */
    @POST("api/auftraege/{id}/materialien")
    suspend fun auftragMaterialBuchen(
        @Path("id") id: String,
        @Body positionen: List<MaterialBuchungRequest>
    ): Response<List<MaterialVerbrauchDto>>

    // ── Montageberichte ───────────────────────────────────────────────────────

    @GET("api/auftraege/{auftragId}/montageberichte")
    suspend fun getMontageberichte(@Path("auftragId") auftragId: String): Response<List<MontageberichtDto>>

    /** Multipart mit part "stunden" und part "beschreibung" (optional). */
    @Multipart
    @POST("api/auftraege/{auftragId}/montageberichte")
    suspend fun montageberichtAnlegen(
        @Path("auftragId") auftragId: String,
        @Part("stunden") stunden: RequestBody,
        @Part("beschreibung") beschreibung: RequestBody?
    ): Response<MontageberichtDto>

    /**
     * Editing sends a JSON body, while creating a report above uses multipart parts; both return
     * the report as stored.
     */
    @PUT("api/auftraege/{auftragId}/montageberichte/{berichtId}")
    suspend fun montageberichtBearbeiten(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Body request: MontageberichtBearbeitenRequest
    ): Response<MontageberichtDto>

    /**
     * Sends the signature as a JSON UnterschriftRequest and returns the updated report.
     */
    @POST("api/auftraege/{auftragId}/montageberichte/{berichtId}/unterschrift")
    suspend fun montageberichtUnterschreiben(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Body request: UnterschriftRequest
    ): Response<MontageberichtDto>

    /** Erzeugt einen Unterschrift-Link für den Bericht. */
    @POST("api/auftraege/{auftragId}/montageberichte/{berichtId}/unterschrift-link")
    suspend fun montageberichtUnterschriftLink(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String
    ): Response<UnterschriftLinkDto>

    /** Material ausbuchen (Positionen als JSON-Body-Liste). */
    @POST("api/auftraege/{auftragId}/montageberichte/{berichtId}/materialien")
    suspend fun materialBuchen(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Body positionen: List<MaterialBuchungRequest>
    ): Response<kotlinx.serialization.json.JsonElement>

    /** Liste der auswählbaren Unterzeichner. */
    @GET("api/auftraege/{auftragId}/montageberichte/unterzeichner")
    suspend fun montageberichtUnterzeichner(@Path("auftragId") auftragId: String): Response<List<UnterzeichnerDto>>

    /** Vermerk zur Gegenzeichnung. */
    @POST("api/auftraege/{auftragId}/montageberichte/{berichtId}/gegenzeichnung-vermerk")
    suspend fun montageberichtVermerk(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Body request: GegenzeichnerVermerkRequest
    ): Response<MontageberichtDto>

    @Multipart
    @POST("api/auftraege/{auftragId}/montageberichte/{berichtId}/bilder")
    suspend fun montageberichtBildHochladen(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Part("typ") typ: RequestBody,
        @Part datei: MultipartBody.Part
    ): Response<MontageberichtBildDto>

    @GET("api/auftraege/{auftragId}/montageberichte/{berichtId}/bilder/{bildId}")
    suspend fun montageberichtBildLaden(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Path("bildId") bildId: String
    ): Response<okhttp3.ResponseBody>

    /**
     * Lists the report's image metadata, whose ids feed montageberichtBildLaden.
     */
    @GET("api/auftraege/{auftragId}/montageberichte/{berichtId}/bilder")
    suspend fun montageberichtBilder(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String
    ): Response<List<MontageberichtBildDto>>

    /**
     * The Kotlin defaults apply only when a caller omits the arguments, and Retrofit then sends
     * both queries: a call with just the two ids requests pdf?mitBildern=true&art=INTERN.
     */
    @GET("api/auftraege/{auftragId}/montageberichte/{berichtId}/pdf")
    suspend fun montageberichtPdf(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Query("mitBildern") mitBildern: Boolean = true,
        @Query("art") art: String = "INTERN"
    ): Response<okhttp3.ResponseBody>

    /**
     * typ has no default, so every call must name the image type, which is sent as the typ query.
     */
    @GET("api/auftraege/{auftragId}/montageberichte/{berichtId}/bilder-pdf")
    suspend fun montageberichtBilderPdf(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Query("typ") typ: String
    ): Response<okhttp3.ResponseBody>

    /**
     * Unlike montageberichtPdf, mitBildern has no default here, so each caller decides whether
     * images go into the ZIP; art still defaults to INTERN.
     */
    @GET("api/auftraege/{auftragId}/montageberichte/{berichtId}/zip")
    suspend fun montageberichtZip(
        @Path("auftragId") auftragId: String,
        @Path("berichtId") berichtId: String,
        @Query("mitBildern") mitBildern: Boolean,
        @Query("art") art: String = "INTERN"
    ): Response<okhttp3.ResponseBody>

    // ── Dokumente ─────────────────────────────────────────────────────────────

    @GET("api/auftraege/{auftragId}/dokumente")
    suspend fun getDokumente(@Path("auftragId") auftragId: String): Response<List<DokumentDto>>

    /**
     * The file part comes first and the description second; when beschreibung is null, Retrofit
     * leaves that form field out entirely rather than sending an empty one.
     */
    @Multipart
    @POST("api/auftraege/{auftragId}/dokumente")
    suspend fun dokumentHochladen(
        @Path("auftragId") auftragId: String,
        @Part datei: MultipartBody.Part,
        @Part("beschreibung") beschreibung: RequestBody?
    ): Response<DokumentDto>

    /**
     * Returns the stored file as raw bytes, and the content type and length are read from the
     * ResponseBody.
     */
    @GET("api/auftraege/{auftragId}/dokumente/{dokumentId}/download")
    suspend fun dokumentDownload(
        @Path("auftragId") auftragId: String,
        @Path("dokumentId") dokumentId: String
    ): Response<okhttp3.ResponseBody>

    // ── Materialien ───────────────────────────────────────────────────────────

    @GET("api/materialien")
    suspend fun getMaterialien(): Response<List<MaterialDto>>

    // ── Link-Polling ──────────────────────────────────────────────────────────

    @GET("api/benachrichtigungen/warten")
    suspend fun warten(@Query("seit") seit: String? = null): Response<WartenDto>

    // ── Benachrichtigungen ────────────────────────────────────────────────────

    /** Liste abrufen — ohne Parameter. */
    @GET("api/benachrichtigungen")
    suspend fun getBenachrichtigungen(): Response<List<BenachrichtigungDto>>

    /** Liste abrufen mit `nurUngelesen` + optionalem `seit`: nur noch nicht gesehene. */
    @GET("api/benachrichtigungen")
    suspend fun getUngeleseneBenachrichtigungen(
        @Query("nurUngelesen") nurUngelesen: Boolean = true,
        @Query("seit") seit: String? = null
    ): Response<List<BenachrichtigungDto>>

    /**
     * Overloads the list method above under the same name. This variant has no parameters, targets
     * api/benachrichtigungen/ungelesen and returns a summary DTO. A call without arguments
     * resolves here, because Kotlin prefers the candidate that needs no defaulted parameters, so
     * reaching the list variant takes at least one explicit argument.
     */
    @GET("api/benachrichtigungen/ungelesen")
    suspend fun getUngeleseneBenachrichtigungen(): Response<UngeleseneBenachrichtigungenDto>

    @POST("api/benachrichtigungen/{id}/gelesen")
    suspend fun benachrichtigungAlsGelesen(@Path("id") id: String): Response<BenachrichtigungDto>

    /**
     * Only the status code counts here, and the raw body must still be closed by the caller.
     */
    @POST("api/benachrichtigungen/alle-gelesen")
    suspend fun benachrichtigungenAlleAlsGelesen(): Response<okhttp3.ResponseBody>
}
