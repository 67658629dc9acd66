/*
 * Ersatz (Test-Stand-in) für die Dateierzeugung des HS-Servers: Berichts-PDF, Bilder-PDF,
 * Berichts-ZIP und das Update-Paket (APK). Die PDFs sind echte, minimale PDF-1.4-Dateien
 * (Helvetica, Bilder als Flate-kodiertes RGB), ohne fremde Bibliothek erzeugt.
 */
package de.pelratix.hs.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.min
import kotlin.math.sin

internal object ErsatzDokumente {

    /** Berichts-PDF; [intern] ergänzt Notizen und Verlauf, [mitBildern] hängt die Bilder an. */
    fun berichtPdf(a: Auftrag, r: Bericht, mitBildern: Boolean, intern: Boolean): ByteArray {
        val pdf = PdfBauer()
        pdf.text(if (intern) "Montagebericht (intern)" else "Montagebericht", 18.0, fett = true)
        kopf(pdf, a)
        pdf.abstand()
        pdf.text("Bericht ${r.id} – erstellt von ${r.ersteller.anzeigename} am ${r.erstelltAm.iso()}")
        if (r.bearbeitetAm != r.erstelltAm) pdf.text("Zuletzt bearbeitet am ${r.bearbeitetAm.iso()}")
        pdf.text("Arbeitszeit: ${ErsatzDaten.stundenText(r.stunden)} Std.", fett = true)
        pdf.text("Tätigkeit:", fett = true)
        r.beschreibung.ifBlank { "–" }.lines().forEach { pdf.text(it) }
        val material = a.materialien.filter { intern || it.berichtId == r.id }
        if (material.isNotEmpty()) {
            pdf.abstand(); pdf.text("Material:", fett = true)
            material.forEach { pdf.text("• ${ErsatzDaten.stundenText(it.menge)} ${it.material.einheit} ${it.material.bezeichnung} (${it.material.artikelnummer})") }
        }
        if (intern) {
            pdf.abstand(); pdf.text("Interne Angaben:", fett = true)
            a.notizen?.let { pdf.text("Notizen: $it") }
            pdf.text("Status: ${Statusregeln.name(a.status)}, zuständig: ${a.zugewiesen ?: "–"}")
            a.verlauf.takeLast(10).forEach { pdf.text("${it.zeitpunkt.iso()}  ${it.titel}${it.detail?.let { d -> " – $d" } ?: ""}", 9.0) }
        }
        pdf.abstand()
        unterschrift(pdf, "Unterschrift Monteur", r.unterschrift)
        unterschrift(pdf, "Gegenzeichnung Kunde", r.gegen)
        if (r.gegen == null && r.vermerkArt != null) pdf.text("Vermerk: ${r.vermerkArt}${r.vermerkText?.let { " – $it" } ?: ""}")
        if (mitBildern && r.bilder.isNotEmpty()) {
            pdf.neueSeite(); pdf.text("Bilder", 14.0, fett = true)
            r.bilder.forEach { b -> pdf.text("${b.typ}: ${b.dateiname}", fett = true); pdf.bild(b.bytes, b.dateiname) }
        }
        return pdf.bytes()
    }

    /** PDF nur mit den Bildern eines Typs (VORHER, WAEHREND, NACHHER). */
    fun bilderPdf(a: Auftrag, r: Bericht, typ: String): ByteArray {
        val bilder = r.bilder.filter { it.typ == typ }
        if (bilder.isEmpty()) throw ErsatzFehler(404, "Keine Bilder vom Typ $typ vorhanden.")
        val pdf = PdfBauer()
        pdf.text("${typ.lowercase().replaceFirstChar { it.uppercase() }}-Bilder", 18.0, fett = true)
        kopf(pdf, a)
        bilder.forEach { b -> pdf.abstand(); pdf.text("${b.dateiname} (${b.am.iso()})", fett = true); pdf.bild(b.bytes, b.dateiname) }
        return pdf.bytes()
    }

    /** ZIP mit dem Bericht als PDF (ohne eingebettete Bilder), den Unterschriften und ggf. den Bildern. */
    fun berichtZip(a: Auftrag, r: Bericht, mitBildern: Boolean, intern: Boolean): ByteArray {
        val eintraege = mutableListOf("Montagebericht-${a.nummer}-${if (intern) "intern" else "Kunde"}.pdf" to berichtPdf(a, r, false, intern))
        r.unterschrift?.let { eintraege += "unterschrift-monteur.png" to it.bild }
        r.gegen?.let { eintraege += "unterschrift-kunde.png" to it.bild }
        if (mitBildern) r.bilder.forEachIndexed { i, b -> eintraege += "bilder/${b.typ}-${i + 1}-${b.dateiname}" to b.bytes }
        return zip(eintraege)
    }

    /** Kleines Auftragsblatt als Beispieldokument. */
    fun auftragsblatt(a: Auftrag): ByteArray {
        val pdf = PdfBauer()
        pdf.text("Auftragsblatt", 18.0, fett = true)
        kopf(pdf, a)
        pdf.abstand(); pdf.text(a.beschreibung)
        a.felder.forEach { (n, w) -> pdf.text("$n: $w") }
        return pdf.bytes()
    }

    /** Update-Paket: ein ZIP wie eine APK, mit fester Zeit, damit die Prüfsumme stabil bleibt. */
    fun apk(version: String): ByteArray = zip(listOf(
        "AndroidManifest.txt" to "package=de.pelratix.hs.app\nversionName=$version\n".toByteArray(),
        "hinweis.txt" to "Ersatz-Paket des Test-Servers, nicht installierbar.\n".toByteArray(),
    ))

    fun zip(eintraege: List<Pair<String, ByteArray>>): ByteArray {
        val aus = ByteArrayOutputStream()
        ZipOutputStream(aus).use { zip ->
            eintraege.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name).apply { time = 1_700_000_000_000L })
                zip.write(bytes); zip.closeEntry()
            }
        }
        return aus.toByteArray()
    }

    /** Eine als PNG gezeichnete Schlangenlinie, abgeleitet aus dem Namen. */
    fun beispielUnterschrift(name: String): ByteArray {
        val bild = BufferedImage(240, 60, BufferedImage.TYPE_INT_ARGB)
        val h = name.hashCode()
        for (x in 10 until 230) {
            val y = (30 + 18 * sin(x / (8.0 + (h and 7))) * sin(x / 37.0 + (h shr 3 and 15))).toInt()
            for (d in 0..1) bild.setRGB(x, (y + d).coerceIn(0, 59), 0xFF1A237E.toInt())
        }
        return ByteArrayOutputStream().also { ImageIO.write(bild, "png", it) }.toByteArray()
    }

    private fun kopf(pdf: PdfBauer, a: Auftrag) {
        val k = a.kunde
        pdf.text("Auftrag ${a.nummer}${a.ticket?.let { " · Ticket $it" } ?: ""} · ${a.auftraggeber}")
        pdf.text("Termin: ${a.termin?.iso() ?: "–"} · Status: ${Statusregeln.name(a.status)}")
        pdf.text("Kunde: ${k.name}, ${k.strasse}, ${k.plz} ${k.ort}")
        pdf.text("Telefon: ${k.telefon} · E-Mail: ${k.email}")
        pdf.text("Auftrag: ${a.beschreibung}")
    }

    private fun unterschrift(pdf: PdfBauer, titel: String, u: Unterschrift?) {
        if (u == null) { pdf.text("$titel: –"); return }
        pdf.text("$titel: ${u.name} am ${u.am.iso()}")
        pdf.bild(u.bild, "Unterschrift", maxHoehe = 60.0)
    }
}

/** Baut ein einfaches PDF (A4, Text mit Umbruch, Bilder) Seite für Seite auf. */
internal class PdfBauer {
    private class Seite { val inhalt = StringBuilder(); val bilder = mutableListOf<Int>() }
    private class PdfBild(val breite: Int, val hoehe: Int, val daten: ByteArray)

    private val seiten = mutableListOf<Seite>()
    private val bilder = mutableListOf<PdfBild>()
    private var y = 0.0
    private val zeichensatz: Charset = Charset.forName("windows-1252")

    init { neueSeite() }

    fun neueSeite() { seiten += Seite(); y = HOEHE - RAND }

    private fun platz(bedarf: Double) { if (y - bedarf < RAND) neueSeite() }

    fun abstand() { y -= 8.0 }

    fun text(zeile: String, groesse: Double = 11.0, fett: Boolean = false) {
        val maxZeichen = ((BREITE - 2 * RAND) / (groesse * 0.52)).toInt()
        umbrechen(zeile, maxZeichen).forEach { teil ->
            platz(groesse * 1.4)
            y -= groesse * 1.4
            seiten.last().inhalt.append("BT /${if (fett) "F2" else "F1"} ${z(groesse)} Tf ${z(RAND)} ${z(y)} Td (${escape(teil)}) Tj ET\n")
        }
    }

    /** Bettet ein Bild ein (jedes Format, das ImageIO lesen kann); sonst ein Hinweistext. */
    fun bild(bytes: ByteArray, name: String, maxHoehe: Double = 480.0) {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
        if (img == null) { text("[$name: Bild nicht darstellbar, ${bytes.size} Bytes]", 9.0); return }
        val rgb = ByteArray(img.width * img.height * 3)
        var i = 0
        for (py in 0 until img.height) for (px in 0 until img.width) {
            val argb = img.getRGB(px, py)
            val alpha = argb ushr 24
            for (verschiebung in intArrayOf(16, 8, 0)) {
                val farbe = argb shr verschiebung and 0xFF
                rgb[i++] = ((farbe * alpha + 255 * (255 - alpha)) / 255).toByte()
            }
        }
        val gepackt = ByteArrayOutputStream().also { aus ->
            DeflaterOutputStream(aus, Deflater(Deflater.BEST_SPEED)).use { it.write(rgb) }
        }.toByteArray()
        bilder += PdfBild(img.width, img.height, gepackt)
        val faktor = min(min((BREITE - 2 * RAND) / img.width, maxHoehe / img.height), 2.0)
        val b = img.width * faktor; val h = img.height * faktor
        platz(h + 6)
        y -= h + 6
        val seite = seiten.last()
        seite.bilder += bilder.size - 1
        seite.inhalt.append("q ${z(b)} 0 0 ${z(h)} ${z(RAND)} ${z(y)} cm /Im${bilder.size - 1} Do Q\n")
    }

    fun bytes(): ByteArray {
        val aus = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(inhalt: ByteArray) {
            offsets += aus.size()
            aus.write("${offsets.size} 0 obj\n".toByteArray()); aus.write(inhalt); aus.write("\nendobj\n".toByteArray())
        }
        fun strom(kopf: String, daten: ByteArray) =
            "<< $kopf /Length ${daten.size} >>\nstream\n".toByteArray() + daten + "\nendstream".toByteArray()
        aus.write("%PDF-1.4\n%".toByteArray()); aus.write(byteArrayOf(0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 10))
        val ersteSeite = 5 + bilder.size
        val kinder = seiten.indices.joinToString(" ") { "${ersteSeite + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [$kinder] /Count ${seiten.size} >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray())
        bilder.forEach {
            obj(strom("/Type /XObject /Subtype /Image /Width ${it.breite} /Height ${it.hoehe} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode", it.daten))
        }
        seiten.forEachIndexed { n, s ->
            val xobj = if (s.bilder.isEmpty()) "" else " /XObject << ${s.bilder.joinToString(" ") { "/Im$it ${5 + it} 0 R" }} >>"
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${z(BREITE)} ${z(HOEHE)}] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >>$xobj >> /Contents ${ersteSeite + 2 * n + 1} 0 R >>").toByteArray())
            obj(strom("", s.inhalt.toString().toByteArray(zeichensatz)))
        }
        val xref = aus.size()
        val tabelle = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { tabelle.append(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        tabelle.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        aus.write(tabelle.toString().toByteArray())
        return aus.toByteArray()
    }

    private fun z(wert: Double) = String.format(Locale.ROOT, "%.2f", wert)

    private fun escape(text: String): String = buildString {
        val encoder = zeichensatz.newEncoder()
        text.forEach { c ->
            when {
                c == '\\' || c == '(' || c == ')' -> append('\\').append(c)
                c == '\t' -> append("    ")
                c == '→' -> append("->")
                c < ' ' -> {}
                encoder.canEncode(c) -> append(c)
                else -> append('?')
            }
        }
    }

    private fun umbrechen(zeile: String, max: Int): List<String> {
        if (zeile.length <= max) return listOf(zeile)
        val teile = mutableListOf<String>()
        var rest = zeile
        while (rest.length > max) {
            val schnitt = rest.lastIndexOf(' ', max).takeIf { it > max / 2 } ?: max
            teile += rest.substring(0, schnitt)
            rest = rest.substring(schnitt).trimStart()
        }
        if (rest.isNotEmpty()) teile += rest
        return teile
    }

    private companion object {
        const val BREITE = 595.0
        const val HOEHE = 842.0
        const val RAND = 50.0
    }
}
