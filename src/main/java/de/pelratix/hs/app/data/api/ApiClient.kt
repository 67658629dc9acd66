/*
 * Builds a Retrofit HsApiService for one server URL. Requests pass the auth interceptor, then the
 * app-version interceptor, then BASIC logging, and one shared kotlinx JSON converter maps the
 * bodies. Each call creates a new OkHttp client.
 */
package de.pelratix.hs.app.data.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    /**
     * Tolerant decoding: unknown fields are skipped, and a null or unknown enum value for a field
     * with a default takes that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true  // Default-Werte immer mitsenden
    }

    fun createService(baseUrl: String, credentialsProvider: () -> Pair<String, String>?): HsApiService {
        // Retrofit rejects a base URL whose path lacks a trailing slash, so for example host/hs
        // becomes host/hs/, while host/hs/ is kept as is.
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(BasicAuthInterceptor(credentialsProvider))
            .addInterceptor(AppVersionInterceptor())
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        return retrofit.create(HsApiService::class.java)
    }
}
