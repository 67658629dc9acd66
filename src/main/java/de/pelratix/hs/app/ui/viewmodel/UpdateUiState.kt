/*
 * Immutable snapshot for the app update screen: the update info found, check and download flags,
 * download progress, the downloaded file, a message and server version data.
 */
package de.pelratix.hs.app.ui.viewmodel

import de.pelratix.hs.app.data.model.UpdateInfo
import java.io.File

data class UpdateUiState(
    val info: UpdateInfo? = null,
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val progress: Float = 0f,
    val downloadedFile: File? = null,
    val message: String? = null,
    // Server-Version-Info:
    val serverVersion: String? = null,
    val minAppVersion: String? = null,
    val appUnterstuetzt: Boolean? = null,
)
