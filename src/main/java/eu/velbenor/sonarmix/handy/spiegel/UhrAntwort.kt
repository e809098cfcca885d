package eu.velbenor.sonarmix.handy.spiegel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Antwort auf die „uhr"-Nachricht des PC: seine Zeitwerte zurück und die Handy-Zeit auf der
// Uhr der Paket-PTS (µs von System.nanoTime), damit der PC die Bildlatenz rechnen kann.
object UhrAntwort {
    fun antwort(m: JsonObject): String = buildJsonObject {
        put("typ", "uhr")
        m.forEach { (name, wert) -> if (name != "typ") put(name, wert) }
        put("handyUs", System.nanoTime() / 1000)
    }.toString()
}
