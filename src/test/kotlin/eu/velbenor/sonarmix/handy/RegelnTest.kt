/*
 * Checks the rules the app's jobs rest on: parsing pairing links and typed addresses, comparing
 * version strings and reading the update file, choosing stream sizes per level under encoder
 * limits, building the status line, and mapping the PC's pairing answers to results. Each test
 * stands alone. Only fernApiKoppeln needs a MockWebServer, whose queued responses the koppeln
 * calls consume in the order they were queued.
 */
package eu.velbenor.sonarmix.handy

import eu.velbenor.sonarmix.handy.spiegel.Groesse
import eu.velbenor.sonarmix.handy.spiegel.KodiererGrenzen
import eu.velbenor.sonarmix.handy.spiegel.Lage
import eu.velbenor.sonarmix.handy.spiegel.SpiegelZustand
import eu.velbenor.sonarmix.handy.spiegel.Stufe
import eu.velbenor.sonarmix.handy.spiegel.Stufen
import eu.velbenor.sonarmix.handy.ui.lageText
import eu.velbenor.sonarmix.handy.verbindung.FernApi
import eu.velbenor.sonarmix.handy.verbindung.HandyUpdate
import eu.velbenor.sonarmix.handy.verbindung.KoppelnLink
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on. */
class RegelnTest {

    @Test fun koppelnLink() {
        // Only the first address of the comma list is kept. The port comes from p, and n is
        // URL-decoded, with %C3%BC giving ü and + giving a space.
        assertEquals(
            KoppelnLink("10.0.0.2", 47801, "123456", "Büro PC"),
            KoppelnLink.lesen("sonarmix://koppeln?a=10.0.0.2,10.0.0.3&c=123456&p=47801&n=B%C3%BCro+PC"),
        )
        assertEquals(47800, KoppelnLink.lesen("sonarmix://koppeln?a=h&c=123456&p=x")!!.port)
        // A five-digit code, a missing a, another host than koppeln, or another scheme each give
        // null rather than a partial link.
        assertNull(KoppelnLink.lesen("sonarmix://koppeln?a=h&c=12345"))
        assertNull(KoppelnLink.lesen("sonarmix://koppeln?c=123456"))
        assertNull(KoppelnLink.lesen("sonarmix://spiegeln?a=h&c=123456"))
        assertNull(KoppelnLink.lesen("http://koppeln?a=h&c=123456"))
        // Input is trimmed. A missing or non-numeric port falls back to 47800, as lesen does for a
        // bad p.
        assertEquals("pc" to 47800, KoppelnLink.adresseUndPort(" pc "))
        assertEquals("pc" to 9000, KoppelnLink.adresseUndPort("pc:9000"))
        assertEquals("pc" to 47800, KoppelnLink.adresseUndPort("pc:abc"))
    }

    @Test fun handyUpdate() {
        // Versions are compared part by part as numbers, not as text, so 0.10 is newer than 0.9. A
        // non-numeric or empty candidate is never newer.
        assertTrue(HandyUpdate.neuer("0.2", "0.1.0"))
        assertTrue(HandyUpdate.neuer("0.10", "0.9"))
        assertFalse(HandyUpdate.neuer("1.0", "1"))
        assertFalse(HandyUpdate.neuer("0.1", "0.2"))
        assertFalse(HandyUpdate.neuer("0.x", "0.1"))
        assertFalse(HandyUpdate.neuer("", "0.1"))
        // lesen reads only the handy section, and ignores pc and unknown keys. It gives Neu only
        // when that version is newer than the installed one and a url is present.
        val datei = """{"pc":{"version":"9"},"handy":{"version":"0.3","url":"u","neu":1}}"""
        assertEquals(HandyUpdate.Neu("0.3", "u"), HandyUpdate.lesen(datei, "0.2"))
        assertNull(HandyUpdate.lesen(datei, "0.3"))
        assertNull(HandyUpdate.lesen("""{"handy":{"version":"0.3"}}""", "0.2"))
        assertNull(HandyUpdate.lesen("""{"pc":{}}""", "0.2"))
        assertNull(HandyUpdate.lesen("{kaputt", "0.2"))
    }

    /**
     * Fake encoder limits that accept any size up to max on each side, with both sides aligned to
     * the same raster.
     */
    private fun grenzen(raster: Int, max: Int) = object : KodiererGrenzen {
        override fun passt(b: Int, h: Int) = b <= max && h <= max
        override val breiteRaster = raster
        override val hoeheRaster = raster
    }

    @Test fun stufen() {
        assertEquals(Stufe.HOCH, Stufe.ausWort("hoch"))
        assertNull(Stufe.ausWort("auto"))
        assertNull(Stufe.ausWort(null))
        val g = grenzen(16, 4096)
        // Aspect kept, within the level, on the raster; portrait and landscape alike.
        assertEquals(Groesse(576, 1280), Stufen.groesse(1080, 2400, Stufe.MITTEL, g))
        assertEquals(Groesse(1280, 576), Stufen.groesse(2400, 1080, Stufe.MITTEL, g))
        // 480 × 1920 / 1080 ≈ 853.3, and 848 is the multiple of 16 just below it, so the aspect is
        // kept only to within the raster.
        assertEquals(Groesse(480, 848), Stufen.groesse(1080, 1920, Stufe.NIEDRIG, g))
        // Never larger than the display.
        assertEquals(Groesse(320, 464), Stufen.groesse(320, 470, Stufe.HOCH, g))
        // Shrunk until the encoder takes it, or nothing.
        assertTrue(Stufen.groesse(1080, 2400, Stufe.HOCH, grenzen(16, 1088))!!.hoehe <= 1088)
        // With max 0 no size fits the encoder, so the result is null rather than an oversized
        // stream.
        assertNull(Stufen.groesse(1080, 2400, Stufe.HOCH, grenzen(16, 0)))
        assertNull(Stufen.groesse(0, 0, Stufe.HOCH, g))
    }

    @Test fun lage() {
        val z = SpiegelZustand(lage = Lage.LAEUFT, weg = "lan", stufe = "hoch", breite = 1280, hoehe = 720, fps = 60)
        assertEquals("Spiegelt über LAN · hoch · 1280×720 · 60 Bilder/s", lageText(z))
        assertTrue(lageText(z.copy(latenzMs = 40)).endsWith(" · Verzögerung ca. 40 ms"))
        assertTrue(lageText(z.copy(lage = Lage.VERLOREN)).startsWith("Keine Verbindung zum PC"))
        assertTrue(lageText(z.copy(lage = Lage.UNTERBROCHEN)).startsWith("Verbindung weg"))
    }

    @Test fun fernApiKoppeln() = runBlocking {
        // Each antwort queues exactly one response before its koppeln call, so calls and responses
        // pair up one to one.
        val server = MockWebServer()
        fun antwort(code: Int, text: String): FernApi.Ergebnis {
            server.enqueue(MockResponse().setResponseCode(code).setBody(text))
            return runBlocking { FernApi.koppeln(server.hostName, server.port, "123456", "Handy") }
        }
        assertEquals(
            FernApi.Ergebnis.Ok(PcEintrag("p1", "Büro", server.hostName, server.port, "t")),
            antwort(200, """{"token":"t","pc":"Büro","id":"p1"}"""),
        )
        assertEquals("""{"code":"123456","geraet":"Handy"}""", server.takeRequest().body.readUtf8())
        assertEquals(FernApi.Ergebnis.Fehler("Code falsch oder abgelaufen"), antwort(403, """{"fehler":"code"}"""))
        assertEquals(FernApi.Ergebnis.Fehler("Der PC lehnt ab: Handy ist nicht im eigenen Netz"), antwort(403, "{}"))
        assertEquals(FernApi.Ergebnis.Fehler("Zu viele Versuche – 1 Minute warten"), antwort(429, ""))
        assertEquals(FernApi.Ergebnis.Fehler("Unerwartete Antwort vom PC (200)"), antwort(200, "{}"))
        assertEquals(FernApi.Ergebnis.Fehler("Unerwartete Antwort vom PC (500)"), antwort(500, "x"))
        // After shutdown the port refuses connections, and koppeln reports this as a Fehler
        // instead of throwing.
        server.shutdown()
        val weg = FernApi.koppeln(server.hostName, server.port, "123456", "Handy")
        assertTrue((weg as FernApi.Ergebnis.Fehler).text.startsWith("PC nicht erreichbar"))
    }
}
