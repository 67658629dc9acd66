package de.pelratix.hs.app.data.api

/**
 * Wrapper für Netzwerk-Ergebnisse.
 */
public sealed class Resource<out T> {

    /** Initialzustand — noch kein Netzwerk-Aufruf ausgelöst. */
    public data object Idle : Resource<Nothing>() {
        /**
         * Idle and Loading carry no data, so the bare state name is their whole string form.
         */
        override fun toString(): String = "Idle"
    }

    /** Netzwerk-Aufruf läuft. */
    public data object Loading : Resource<Nothing>() {
        override fun toString(): String = "Loading"
    }

    /** Netzwerk-Aufruf erfolgreich — enthält die verarbeiteten Daten. */
    public data class Success<T>(val data: T) : Resource<T>()

    /** Netzwerk-Aufruf fehlgeschlagen. */
    public data class Error(
        val message: String,
        val cause: Throwable? = null,
    ) : Resource<Nothing>()

    // ── Convenience ────────────────────────────────────────────────────────────

    val isLoading: Boolean get() = this is Loading
    /**
     * This checks only the variant, so a Success holding null still counts as success, while
     * getOrNull cannot tell that case apart from a non-success state.
     */
    val isSuccess: Boolean get() = this is Success
    val isError:   Boolean get() = this is Error

    /** Gibt [Success.data] zurück oder null. */
    fun getOrNull(): T? = (this as? Success)?.data
}
