/*
 * Parses release tags into three numeric parts and compares them numerically, field by field.
 */
package de.pelratix.hs.app.data.repository

/** Vergleicht nur echte App-Releasezahlen wie v0.9.56 oder 0.9.59. */
object UpdateVersion {

    /**
     * Accepts an optional leading v and a suffix after - or +, which is ignored; so v0.9.56-beta
     * matches and fromTag yields 0.9.56.
     */
    private val pattern = Regex("""^v?(\d+)\.(\d+)\.(\d+)(?:[-+][0-9A-Za-z.]+)?$""")

    fun fromTag(tag: String): String? =
        pattern.matchEntire(tag.trim())?.groupValues?.drop(1)?.take(3)?.joinToString(".")

    fun isNewer(candidate: String, current: String): Boolean {
        val remote = versionParts(candidate) ?: return false
        val installed = versionParts(current) ?: return false

        // Compared as numbers, so 0.10.0 beats 0.9.59; equal versions or any unparseable input
        // return false.
        for (index in 0 until 3) {
            if (remote[index] != installed[index]) {
                return remote[index] > installed[index]
            }
        }
        return false
    }

    private fun versionParts(value: String): IntArray? {
        val match = pattern.matchEntire(value.trim()) ?: return null
        val major = match.groupValues[1].toIntOrNull() ?: return null
        val minor = match.groupValues[2].toIntOrNull() ?: return null
        val patch = match.groupValues[3].toIntOrNull() ?: return null
        return intArrayOf(major, minor, patch)
    }
}
