package de.pelratix.hs.app.data.api

import de.pelratix.hs.app.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

/** Hängt bei jeder Anfrage die App-Version als Header `X-App-Version` an. */
class AppVersionInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("X-App-Version", BuildConfig.VERSION_NAME)
                .build()
        )
}
