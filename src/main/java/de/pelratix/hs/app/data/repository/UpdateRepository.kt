/*
 * Checks the HS server for a newer APK of this app, downloads it with the stored login and
 * verifies it before handing back the file. checkForUpdate reads the update manifest and compares
 * its version with the installed versionName via UpdateVersion, returning an UpdateInfo or null.
 * download takes that UpdateInfo and streams the APK into a .part file in the cache, capped in
 * size. It checks the hash, package name, version and signing certificates before renaming the
 * file to its final name. The calls that read SessionManager.credentials fail when no one is
 * logged in, every call runs on the IO dispatcher, and all errors come back as a Result except
 * coroutine cancellation, which is rethrown.
 */
package de.pelratix.hs.app.data.repository

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.model.AppUpdateManifestDto
import de.pelratix.hs.app.data.model.ServerVersionDto
import de.pelratix.hs.app.data.model.UpdateInfo

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App-Update über den HS-Server.
 */
class UpdateRepository(
    private val context: Context,
    private val sessionManager: SessionManager
) {

    /**
     * ignoreUnknownKeys lets the manifest carry extra fields without making decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One client serves both checkForUpdate and download; the read timeout limits each wait for
     * data, not the whole transfer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * A non-2xx code or a missing body becomes an IOException that carries the HTTP code in its
     * message.
     */
    suspend fun serverVersion(): Result<ServerVersionDto> = withContext(Dispatchers.IO) {
        try {
            val response = HsApiProvider.service(sessionManager).getServerVersion()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                return@withContext Result.failure(
                    IOException("Versionsabfrage nicht möglich (${response.code()})")
                )
            }
            Result.success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * success(null) means no update: either the server answers 404 or the manifest version is not
     * newer than the installed one.
     */
    suspend fun checkForUpdate(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        val credentials = sessionManager.credentials
            ?: return@withContext Result.failure(IllegalStateException("Keine aktive Anmeldung."))
        // Without the trim, a stored URL ending in a slash would produce a double slash before
        // api.
        val baseUrl = credentials.serverUrl.trimEnd('/')

        val request = Request.Builder()
            .url("$baseUrl/api/app-update")
            .header("Authorization", Credentials.basic(credentials.username, credentials.password))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.code == 404) {
                    return@withContext Result.success(null)
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        IOException(messageForResponseCode(response.code))
                    )
                }

                // A missing body becomes an empty string, which fails to decode and ends in the
                // catch as a failure.
                val body = response.body?.string().orEmpty()
                val manifest = json.decodeFromString<AppUpdateManifestDto>(body)
                val version = manifest.version.trim()
                // The tag is validated first so that a malformed server version gives an error
                // rather than a silent no update.
                if (UpdateVersion.fromTag(version) == null) {
                    return@withContext Result.failure(
                        IllegalStateException("Server-Version ist ungültig: ${manifest.version}")
                    )
                }

                // If the app's own package info cannot be read, an empty string is compared
                // against the server version.
                val installed = installedInfo()?.versionName.orEmpty()
                if (!UpdateVersion.isNewer(version, installed)) {
                    return@withContext Result.success(null)
                }

                // assetName keeps only the last path segment of apkDatei, the download always uses
                // the fixed apk endpoint, and a negative size is clamped to 0.
                Result.success(
                    UpdateInfo(
                        version,
                        version,
                        assetName = manifest.apkDatei.substringAfterLast('/'),
                        downloadUrl = "$baseUrl/api/app-update/apk",
                        sizeBytes = manifest.groesse.coerceAtLeast(0),
                        sha256 = manifest.sha256
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.IO) { Result.failure<UpdateInfo?>(e) }
        }
    }

    /**
     * onProgress is called on the IO dispatcher with fractions from 0 to 1, so UI callers must
     * switch threads themselves.
     */
    suspend fun download(
        update: UpdateInfo,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        val credentials = sessionManager.credentials
            ?: return@withContext Result.failure(IllegalStateException("Keine aktive Anmeldung."))

        val updatesDir = File(context.cacheDir, "updates")
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            return@withContext Result.failure(IOException("Update-Verzeichnis konnte nicht erstellt werden."))
        }

        // Any character except letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "hs app (2).apk" turns into "hs_app__2_.apk" and cannot leave updatesDir.
        val fileName = update.assetName.replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        val target = File(updatesDir, fileName)
        val temp = File(updatesDir, "$fileName.part")
        // This clears a leftover partial file from an earlier interrupted download.
        temp.delete()

        // This early check uses the manifest size before any network call; MAX_APK_BYTES equals
        // 250 × 1024 × 1024.
        if (update.sizeBytes > MAX_APK_BYTES) {
            return@withContext Result.failure(IOException("Update ist zu groß."))
        }

        val request = Request.Builder()
            .url(update.downloadUrl)
            .header("Authorization", Credentials.basic(credentials.username, credentials.password))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        IOException("Download fehlgeschlagen (Code ${response.code})."))
                }

                val body = response.body
                    ?: return@withContext Result.failure(IOException("Leere Update-Datei."))
                // contentLength is -1 when unknown, so the manifest size is used instead; if both
                // are unknown, total is 0 and only the final onProgress(1f) is reported.
                val total = body.contentLength().takeIf { it > 0 } ?: update.sizeBytes
                if (total > MAX_APK_BYTES) {
                    return@withContext Result.failure(IOException("Update ist zu groß."))
                }

                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Counting the bytes actually read stops a body larger than declared
                            // at the cap; the throw reaches the catch, which deletes the partial
                            // file.
                            if (downloaded > MAX_APK_BYTES) {
                                throw IOException("Update ist zu groß.")
                            }
                            output.write(buffer, 0, read)
                            if (total > 0) {
                                // For example, 4,194,304 of 8,388,608 bytes gives 0.5, and
                                // coerceIn keeps the value at 1 if more arrives than total
                                // announced.
                                onProgress((downloaded.toDouble() / total).toFloat().coerceIn(0f, 1f))
                            }
                        }
                    }
                }

                if (temp.length() <= 0L) {
                    throw IOException("Leere Update-Datei.")
                }

                // The hash is checked first, then the APK is parsed; both throw IOException, so
                // the catch removes temp and target.
                verifySha256(temp, update.sha256)
                verifyApk(temp, update.versionName)

                if (target.exists()) {
                    target.delete()
                }
                // If renaming fails, the file is copied instead and the temp file is removed
                // afterwards.
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }
                onProgress(1f)
                Result.success(target)
            }
        } catch (e: CancellationException) {
            // On cancellation only the partial file is removed before rethrowing.
            temp.delete()
            throw e
        } catch (e: Exception) {
            // target is deleted too, so a half-copied or unverified final file never stays behind.
            temp.delete()
            target.delete()
            Result.failure(e)
        }
    }

    private fun messageForResponseCode(code: Int): String = when (code) {
        401, 403 -> "Anmeldung für die Updateprüfung fehlgeschlagen. Bitte neu anmelden."
        404 -> "Für diesen Server ist noch kein Update bereitgestellt."
        else -> "Server antwortete mit Code $code."
    }

    private fun installedInfo(): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, packageFlags())
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * A blank expected hash skips the check; otherwise the file is hashed in BUFFER_SIZE chunks.
     */
    private fun verifySha256(file: File, expectedSha256: String) {
        if (expectedSha256.isBlank()) return

        val digest = file.inputStream().use { input ->
            val md = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
            md.digest()
        }
        // Each byte becomes two lowercase hex digits (for example, -1 becomes "ff"), giving 64
        // characters that are compared without regard to case.
        val actual = digest.joinToString("") { byte -> "%02x".format(byte) }
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            throw IOException("SHA-256-Prüfung der APK fehlgeschlagen.")
        }
    }

    /**
     * The APK passes only if it can be read, has this app's package name, carries exactly the
     * expected version, is newer than the installed app and shares a signing certificate with it.
     */
    private fun verifyApk(file: File, expectedVersionName: String) {
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, packageFlags())
            ?: throw IOException("APK konnte nicht gelesen werden.")

        if (archive.packageName != context.packageName) {
            throw IOException(
                "APK gehört zu einer anderen App (bereitgestellt: ${archive.packageName}, " +
                    "installiert: ${context.packageName}). Debug- und Release-APK haben unterschiedliche Paketnamen."
            )
        }

        val archiveVersion = UpdateVersion.fromTag(archive.versionName.orEmpty())
            ?: throw IOException("APK-Version „${archive.versionName}“ ist nicht auswertbar.")
        if (archiveVersion != UpdateVersion.fromTag(expectedVersionName)) {
            throw IOException(
                "APK-Version „${archive.versionName}“ stimmt nicht mit dem bereitgestellten Update " +
                    "(„$expectedVersionName“) überein. Die eingegebene Version muss der versionName der APK entsprechen."
            )
        }

        val current = installedInfo()
            ?: throw IOException("Installierte App konnte nicht gelesen werden.")
        // Either a higher versionCode or a newer versionName is enough, so the same versionName
        // with code 12 against 11 passes.
        val newerCode = PackageInfoCompat.getLongVersionCode(archive) >
            PackageInfoCompat.getLongVersionCode(current)
        // If the installed versionName cannot be parsed, newerName is false and only versionCode
        // decides.
        val newerName = UpdateVersion.fromTag(current.versionName.orEmpty())
            ?.let { UpdateVersion.isNewer(archiveVersion, it) } == true
        if (!newerCode && !newerName) {
            throw IOException(
                "APK ist nicht neuer als die installierte Version. " +
                    "Erhöhe versionName oder versionCode im Build und lade die neu gebaute APK hoch."
            )
        }

        if (!sameSignatures(archive, current)) {
            throw IOException("APK-Signatur passt nicht zur installierten App.")
        }
    }

    /**
     * The packages match if any certificate of one equals any certificate of the other; an empty
     * list on either side counts as a mismatch.
     */
    private fun sameSignatures(first: PackageInfo, second: PackageInfo): Boolean {
        val firstSignatures = signatures(first)
        val secondSignatures = signatures(second)
        if (firstSignatures.isEmpty() || secondSignatures.isEmpty()) {
            return false
        }
        return firstSignatures.any { signature ->
            secondSignatures.any { MessageDigest.isEqual(signature, it) }
        }
    }

    /**
     * From API 28 on, apkContentsSigners is preferred, then signingCertificateHistory; if
     * signingInfo gives nothing, the legacy signatures array is used.
     */
    private fun signatures(info: PackageInfo): List<ByteArray> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            if (signingInfo != null) {
                val certificates = signingInfo.apkContentsSigners
                    ?.takeIf { it.isNotEmpty() }
                    ?: signingInfo.signingCertificateHistory
                if (!certificates.isNullOrEmpty()) {
                    return certificates.map { it.toByteArray() }
                }
            }
        }

        @Suppress("DEPRECATION")
        return info.signatures?.map { it.toByteArray() }.orEmpty()
    }

    private fun packageFlags(): Int {
        // Both flags are requested from API 28 on so that signatures() finds either signingInfo or
        // the legacy array.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    }

    private companion object {
        /**
         * The same 16 KiB buffer size is used for the download and for hashing.
         */
        const val BUFFER_SIZE = 16384
        const val MAX_APK_BYTES = 262_144_000L
    }
}
