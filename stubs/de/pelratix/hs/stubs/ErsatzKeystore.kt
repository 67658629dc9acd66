/*
 * Ersatz (Test-Stand-in) für den Android Keystore, den `SecureCredentialsStore` über den Provider
 * "AndroidKeyStore" nutzt. Auf einem Gerät stellt Android diesen Provider bereit; unter Robolectric
 * gibt es ihn nicht. Dieser Provider bietet KeyStore "AndroidKeyStore" und KeyGenerator "AES" und
 * hält die erzeugten Schlüssel im Speicher des Prozesses.
 */
package de.pelratix.hs.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Meldet den Ersatz-Provider "AndroidKeyStore" an; die Schlüssel liegen in [schluessel]. */
object ErsatzKeystore {

    const val NAME = "AndroidKeyStore"

    /** Alias → Schlüssel, geteilt von allen KeyStore-Instanzen. */
    internal val schluessel = ConcurrentHashMap<String, SecretKey>()

    /**
     * Meldet den Provider einmal an. Ein Provider gleichen Namens aus einem anderen Classloader
     * (z. B. einer früheren Robolectric-Sandbox) wird ersetzt.
     */
    @Synchronized
    fun registrieren() {
        val vorhanden = Security.getProvider(NAME)
        if (vorhanden is ErsatzProvider) return
        if (vorhanden != null) Security.removeProvider(NAME)
        Security.addProvider(ErsatzProvider())
    }

    private class ErsatzProvider : Provider(NAME, "1.0", "Ersatz für den Android Keystore (im Speicher)") {
        init {
            put("KeyStore.$NAME", ErsatzKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", ErsatzAesKeyGeneratorSpi::class.java.name)
        }
    }
}

/** Der KeyStore: liest nur die Schlüssel aus [ErsatzKeystore.schluessel]; laden ist ein No-op. */
class ErsatzKeyStoreSpi : KeyStoreSpi() {

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineGetKey(alias: String, password: CharArray?): Key? = ErsatzKeystore.schluessel[alias]

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        ErsatzKeystore.schluessel[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineContainsAlias(alias: String): Boolean = ErsatzKeystore.schluessel.containsKey(alias)

    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

    override fun engineDeleteEntry(alias: String) {
        ErsatzKeystore.schluessel.remove(alias)
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        ErsatzKeystore.schluessel[alias] = key as SecretKey
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(ErsatzKeystore.schluessel.keys.toList())

    override fun engineSize(): Int = ErsatzKeystore.schluessel.size

    override fun engineGetCreationDate(alias: String): Date? = if (engineContainsAlias(alias)) Date() else null

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/** Erzeugt einen AES-Schlüssel und legt ihn unter dem Alias der KeyGenParameterSpec ab. */
class ErsatzAesKeyGeneratorSpi : KeyGeneratorSpi() {

    private var spec: KeyGenParameterSpec? = null
    private var zufall: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec erwartet")
        random?.let { zufall = it }
    }

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("KeyGenParameterSpec erwartet")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("KeyGenParameterSpec erwartet")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator nicht initialisiert" }
        val bits = spec.keySize.takeIf { it > 0 } ?: 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { zufall.nextBytes(it) }, "AES")
        ErsatzKeystore.schluessel[spec.keystoreAlias] = key
        return key
    }
}
