package de.pelratix.hs.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import de.pelratix.hs.app.MainActivity
import de.pelratix.hs.app.util.KartenRoute
import de.pelratix.hs.stubs.ErsatzKeystore
import de.pelratix.hs.stubs.HsErsatzServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Startet die App so, wie ihr Host es täte: den Ersatzserver auf 127.0.0.1, dann die echte
 * [MainActivity] unter Robolectric (dem Host der App hier). Schreibt ein PNG des gezeigten
 * Bildschirms nach target/start-bildschirm.png und gibt dessen Texte aus. Kein Test: JUnit dient
 * nur als Einstieg in Robolectrics Umgebung.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun starten() {
        val server = HsErsatzServer().start(0)
        println("Ersatzserver: ${server.url}")
        println("  ${HsErsatzServer.BENUTZER_MONTEUR} / ${HsErsatzServer.PASSWORT_MONTEUR}")
        println("  ${HsErsatzServer.BENUTZER_CHEF} / ${HsErsatzServer.PASSWORT_CHEF}, Code ${HsErsatzServer.MFA_CODE}")
        // Was Android vor der App erledigt.
        KartenRoute.adressDienstBasis = server.adressDienstUrl
        KartenRoute.routenDienstBasis = server.routenDienstUrl
        ErsatzKeystore.registrieren()
        WorkManager.initialize(ApplicationProvider.getApplicationContext<Context>(), Configuration.Builder().build())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val wurzel = activity.window.decorView
        val bild = Bitmap.createBitmap(wurzel.width, wurzel.height, Bitmap.Config.ARGB_8888)
        wurzel.draw(Canvas(bild))
        val datei = File("target/start-bildschirm.png").apply { parentFile?.mkdirs() }
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm: ${datei.absolutePath}")
        texte(compose(wurzel)!!.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
        server.stop()
    }

    private fun compose(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { gruppe -> (0 until gruppe.childCount).firstNotNullOfOrNull { compose(gruppe.getChildAt(it)) } }

    private fun texte(knoten: SemanticsNode): List<String> =
        listOfNotNull(
            knoten.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            knoten.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ) + knoten.children.flatMap { texte(it) }
}

/** Einstieg für `mvn -B -q test-compile exec:exec@start`. */
fun main() {
    val ergebnis = JUnitCore.runClasses(AppStart::class.java)
    ergebnis.failures.forEach { println(it.trace) }
    // Hintergrund-Threads der App (WorkManager, OkHttp) halten die JVM sonst am Leben.
    exitProcess(if (ergebnis.wasSuccessful()) 0 else 1)
}
