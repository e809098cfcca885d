package eu.velbenor.sonarmix.handy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import eu.velbenor.sonarmix.handy.pruef.PruefclipActivity
import eu.velbenor.sonarmix.handy.start.AvcGeraet
import eu.velbenor.sonarmix.handy.start.Bildschirm
import eu.velbenor.sonarmix.handy.start.Geraet
import eu.velbenor.sonarmix.handy.start.TonGeraet
import eu.velbenor.sonarmix.handy.start.VideoGeraet
import eu.velbenor.sonarmix.handy.start.schritt
import eu.velbenor.sonarmix.handy.steuern.SteuerAusfuehrer
import eu.velbenor.sonarmix.handy.steuern.SteuerStand
import eu.velbenor.sonarmix.handy.verbindung.PcSpeicher
import eu.velbenor.sonarmix.stubs.Pc
import java.io.File
import java.net.ServerSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** One test a job of the app, run from MainActivity against the stand-in PC. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AvcGeraet::class, TonGeraet::class, VideoGeraet::class], qualifiers = "w360dp-h800dp-xxhdpi")
class JobsTest {
    private val datei = File.createTempFile("pc-geraete", ".txt")
    private val port = ServerSocket(0).use { it.localPort }
    private var pc = Pc(port = port, handyVersion = "0.2", geraeteDatei = datei).starten()

    @Before fun vorher() {
        SteuerStand.dienst = null
        SteuerStand.groessePasst = true
        SteuerStand.sichtbar = true
        SteuerStand.stand.value = SteuerStand.Stand()
        Geraet.einrichten()
    }

    @After fun nachher() {
        Geraet.ende()
        pc.stoppen()
        System.clearProperty("sonarmix.update")
    }

    private fun bis(ms: Long = 8000, was: () -> Boolean) {
        val ende = System.currentTimeMillis() + ms
        while (!was()) { assertTrue("Zeit um", System.currentTimeMillis() < ende); Geraet.laufen(50) }
    }

    private fun sieht(text: String) = Bildschirm.texte().any { it.contains(text) }
    private fun link(pc: Pc = this.pc) = "sonarmix://koppeln?a=127.0.0.1&p=${pc.port}&c=${pc.code}&n=PC"
    private fun oeffnen(uri: String? = null) = Geraet.starten(
        Intent(Geraet.app, MainActivity::class.java).apply { uri?.let { setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) } },
    )
    private fun text(typ: String) = pc.texte.lastOrNull { it["typ"]?.jsonPrimitive?.content == typ }
    private fun JsonObject.zahl(name: String) = get(name)!!.jsonPrimitive.content

    private fun spiegeln() {
        oeffnen(link())
        bis { sieht("Verbunden mit Stand-in-PC") }
        Bildschirm.tippen("Bildschirm übertragen")
        bis { sieht("Spiegelt über WLAN") && pc.zahl.getValue(3).get() > 0 }
    }

    @Test fun oeffnenZeigtKoppelnOderSpiegel() {
        oeffnen()
        Geraet.laufen(200)
        assertTrue(sieht("Mit SonarMix verbinden"))
        Geraet.ende()
        PcSpeicher.merken(Geraet.app, eu.velbenor.sonarmix.handy.verbindung.PcEintrag("i", "Büro", "h", 1, "t"))
        oeffnen()
        Geraet.laufen(200)
        assertTrue(sieht("Verbunden mit Büro"))
    }

    @Test fun koppelnPerEingabe() {
        oeffnen()
        Bildschirm.schreiben("Adresse", "127.0.0.1:70000")
        Bildschirm.schreiben("Code", pc.code)
        Bildschirm.tippen("Verbinden")
        bis { sieht("Adresse ungültig") }
        Bildschirm.schreiben("Adresse", "127.0.0.1:$port")
        Bildschirm.schreiben("Code", "000000".takeIf { it != pc.code } ?: "111111")
        Bildschirm.tippen("Verbinden")
        bis { sieht("Code falsch oder abgelaufen") }
        Bildschirm.schreiben("Code", pc.code)
        Bildschirm.tippen("Verbinden")
        bis { sieht("Verbunden mit Stand-in-PC") }
        assertTrue(datei.readText().startsWith(PcSpeicher.aktuell(Geraet.app)!!.token))
    }

    @Test fun koppelnPerLink() {
        oeffnen("sonarmix://koppeln?a=127.0.0.1&p=$port&c=12345")
        Geraet.laufen(500)
        assertTrue(sieht("Mit SonarMix verbinden"))
        schritt("link " + link())
        bis { sieht("Verbunden mit Stand-in-PC") }
    }

    @Test fun spiegelnStartet() {
        spiegeln()
        val kopf = pc.kopf!!
        assertEquals("576 1280 mittel", "${kopf.zahl("breite")} ${kopf.zahl("hoehe")} ${kopf.zahl("stufe")}")
        assertEquals("start", text("weg")!!.zahl("grund"))
        assertTrue(sieht("Spiegelt über WLAN · mittel · 576×1280 · 30 Bilder/s"))
        assertTrue(Geraet.benachrichtigungText().contains("Spiegelt über WLAN"))
        assertTrue(kopf["audio"].toString().contains("asc"))
        bis { text("puls") != null && pc.zahl.getValue(2).get() > 0 && pc.zahl.getValue(4).get() > 0 }
    }

    @Test fun freigabeAbgelehnt() {
        oeffnen(link())
        bis { sieht("Verbunden mit") }
        Geraet.teilenJa = false
        Bildschirm.tippen("Bildschirm übertragen")
        bis { sieht("Bildschirm-Freigabe abgelehnt") }
        assertTrue(sieht("Bildschirm übertragen"))
    }

    @Test fun stufeWechseln() {
        spiegeln()
        Bildschirm.tippen("Hoch")
        bis { pc.kopf!!.zahl("stufe") == "hoch" }
        assertEquals("864", pc.kopf!!.zahl("breite"))
        schritt("link sonarmix://spiegeln?stufe=niedrig")
        bis { pc.kopf!!.zahl("stufe") == "niedrig" }
    }

    @Test fun beendenAusDerBenachrichtigung() {
        spiegeln()
        Geraet.benachrichtigungTippen("Beenden")
        bis { text("ende") != null && sieht("Bildschirm übertragen") }
        assertNull(Geraet.benachrichtigung())
    }

    @Test fun nachrichtenVomPc() {
        spiegeln()
        pc.befehl("fenster-zu")
        bis { sieht("PC-Fenster geschlossen") }
        Bildschirm.tippen("PC-Fenster öffnen")
        bis { text("pc-fenster-oeffnen") != null }
        bis { text("uhr")?.get("handyUs") != null && sieht("Verzögerung ca.") }
        val schluessel = pc.zahl.getValue(3).get()
        Geraet.laufen(1000)
        pc.befehl("schluesselbild")
        bis { pc.zahl.getValue(3).get() > schluessel }
    }

    @Test fun verbindungVerlorenUndZurueck() {
        spiegeln()
        pc.stoppen()
        bis { sieht("Verbindung weg") }
        bis(12000) { sieht("Keine Verbindung zum PC") }
        pc = Pc(port = port, geraeteDatei = datei).starten()
        bis { sieht("Spiegelt über") && text("weg") != null }
        assertEquals("wechsel", text("weg")!!.zahl("grund"))
    }

    @Test fun tonOhneErlaubnis() {
        Geraet.rechteJa = false
        spiegeln()
        assertTrue(sieht("Ton aus: Erlaubnis „Audio aufnehmen“ fehlt"))
        assertEquals("null", pc.kopf!!["audio"].toString())
    }

    @Test fun tonMitschnittScheitert() {
        Geraet.projektion.ton = false
        spiegeln()
        assertTrue(sieht("Ton-Mitschnitt nicht möglich (IllegalArgumentException)"))
        assertEquals("null", pc.kopf!!["audio"].toString())
    }

    @Test fun drehenBautNeu() {
        spiegeln()
        Geraet.drehen()
        bis { pc.kopf!!.zahl("breite") == "1280" }
        assertEquals("576 2400", "${pc.kopf!!.zahl("hoehe")} ${pc.kopf!!.zahl("quelleBreite")}")
    }

    @Test fun mitAnderemPcKoppeln() {
        val zweiter = Pc(name = "Zweit-PC", id = "pc-2", port = ServerSocket(0).use { it.localPort }, geraeteDatei = datei).starten()
        oeffnen(link())
        bis { sieht("Verbunden mit Stand-in-PC") }
        Bildschirm.tippen("Mit anderem PC koppeln")
        Geraet.laufen(200)
        Bildschirm.schreiben("Adresse", "127.0.0.1:${zweiter.port}")
        Bildschirm.schreiben("Code", zweiter.code)
        Bildschirm.tippen("Verbinden")
        bis { sieht("Verbunden mit Zweit-PC") }
        assertEquals("pc-2", PcSpeicher.aktuell(Geraet.app)!!.id)
        zweiter.stoppen()
    }

    @Test fun updateHinweis() {
        System.setProperty("sonarmix.update", "http://127.0.0.1:$port/version.json")
        oeffnen()
        bis { sieht("Neue Handy-App 0.2 verfügbar (du hast 0.1).") }
        Bildschirm.tippen("Laden")
        assertEquals("http://127.0.0.1:$port/handy.apk", shadowOf(Geraet.app).nextStartedActivity.data.toString())
        Bildschirm.tippen("Ausblenden")
        Geraet.laufen(200)
        assertFalse(sieht("Neue Handy-App"))
    }

    @Test fun pruefclip() {
        oeffnen(link())
        bis { sieht("Prüfclip") }
        Bildschirm.tippen("Prüfclip")
        fun log() = ShadowLog.getLogsForTag("SMDIAG").map { it.msg }
        bis { Geraet.oben is PruefclipActivity && "DIAG prepared 0x0" in log() }
        Geraet.drehen()
        bis(3000) { log().any { it.startsWith("DIAG nach Drehung") && it.contains("isPlaying=true") } }
        assertTrue("DIAG surfaceChanged 2400x1080" in log())
    }

    @Test fun steuernVomPc() {
        val dienst = Geraet.steuerdienstAn()
        spiegeln()
        bis { text("steuern")?.zahl("moeglich") == "true" }
        pc.befehl("tippen 288 640")
        pc.befehl("wischen 100 1000 500 1000 200")
        bis { shadowOf(dienst).gesturesDispatched.size == 2 }
        assertEquals(
            listOf("(540, 1200) → (540, 1200) in 50 ms", "(188, 1875) → (938, 1875) in 200 ms"),
            shadowOf(dienst).gesturesDispatched.map { Geraet.strich(it.description()) },
        )
        Geraet.benachrichtigungTippen("Steuerung aus")
        bis { sieht("Aus: Der Dienst") && text("steuern")?.zahl("dienst") == "false" }
    }

    @Test fun freigabeNurEineApp() {
        val dienst = Geraet.steuerdienstAn()
        spiegeln()
        schritt("freigabe app")
        bis { sieht("Es wird nur eine App geteilt. Zum Steuern") && text("steuern")?.zahl("ganzerSchirm") == "false" }
        assertTrue(sieht("Nicht möglich: Es wird nur eine App geteilt"))
        pc.befehl("tippen 10 10")
        Geraet.laufen(500)
        assertTrue(shadowOf(dienst).gesturesDispatched.isEmpty())
    }

    @Test fun codeFeldUndKnopf() {
        oeffnen()
        Bildschirm.schreiben("Adresse", "pc")
        Bildschirm.schreiben("Code", "12 34-5")
        Geraet.laufen(200)
        assertTrue(SemanticsProperties.Disabled in Bildschirm.finden("Verbinden").parent!!.config)
        Bildschirm.schreiben("Code", "12 34-5678")
        Geraet.laufen(200)
        assertTrue(sieht("123456"))
        assertFalse(SemanticsProperties.Disabled in Bildschirm.finden("Verbinden").parent!!.config)
    }
}
