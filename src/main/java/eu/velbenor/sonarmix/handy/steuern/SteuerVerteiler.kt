package eu.velbenor.sonarmix.handy.steuern

import android.content.Context
import eu.velbenor.sonarmix.handy.spiegel.SpiegelVerbindung
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Steuernachrichten des PC auf der Spiegel-Leitung, Koordinaten im gespiegelten Bild:
//   {"typ":"tippen","x","y","breite","hoehe"}
//   {"typ":"wischen","x","y","zuX","zuY","dauerMs","breite","hoehe"}
// Zurück an den PC geht {"typ":"steuern","moeglich","dienst","ganzerSchirm"}.
internal object SteuerVerteiler {

    fun anmelden(ctx: Context, v: SpiegelVerbindung) {
        SteuerStand.neu(ctx)
        v.beiText { typ, m -> if (typ == "tippen" || typ == "wischen") ausfuehren(typ, m) }
    }

    private fun ausfuehren(typ: String, m: JsonObject) {
        val dienst = SteuerStand.dienst ?: return
        if (!SteuerStand.stand.value.moeglich) return
        fun zahl(name: String) = m[name]?.jsonPrimitive?.floatOrNull
        val breite = m["breite"]?.jsonPrimitive?.intOrNull ?: return
        val hoehe = m["hoehe"]?.jsonPrimitive?.intOrNull ?: return
        if (breite <= 0 || hoehe <= 0) return
        val x = zahl("x") ?: return
        val y = zahl("y") ?: return
        if (typ == "tippen") {
            dienst.geste(breite, hoehe, x, y, x, y, 50)
        } else {
            val dauer = m["dauerMs"]?.jsonPrimitive?.longOrNull ?: 300
            dienst.geste(breite, hoehe, x, y, zahl("zuX") ?: return, zahl("zuY") ?: return, dauer)
        }
    }

    fun standMelden() {
        val s = SteuerStand.stand.value
        SpiegelVerbindung.aktuell?.senden(buildJsonObject {
            put("typ", "steuern")
            put("moeglich", s.moeglich)
            put("dienst", s.dienstAn)
            put("ganzerSchirm", s.groessePasst && s.sichtbar)
        }.toString())
    }
}
