package eu.velbenor.sonarmix.handy.verbindung

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// Prüft auf neue Handy-App-Versionen.
//
// Geprüft wird live gegen eine Versionsdatei (Abschnitt „handy"):
//   {"handy": {"version": "0.2", "url": "https://.../sonar-handy-update-0.2.apk", ...}}
object HandyUpdate {

    @Serializable
    private data class Datei(val handy: Handy? = null)

    @Serializable
    data class Handy(
        val version: String = "",
        val url: String = "",
        val sha256: String = "",
        val groesse: Long = 0
    )

    /**
     * Top-level sections other than "handy" and extra keys would otherwise make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Die System-Eigenschaft "sonarmix.update" ersetzt sie (etwa für einen PC auf diesem Rechner).
    const val ADRESSE = "https://sonar.update.example/version.json"

    // Ergebnis der Prüfung: höhere Version und Download-Link.
    data class Neu(val version: String, val url: String)

    // Vergleicht „0.2" gegen „0.1.0" punkteweise (numerisch, fehlende Stellen zählen als 0).
    // Nicht lesbare oder leere Segmente ergeben sauber „nicht neuer".
    fun neuer(server: String, eigene: String): Boolean {
        // The return inside map leaves neuer itself, so any non-numeric or empty segment,
        // including an empty string, means "not newer".
        val s = server.split('.').map { it.toIntOrNull() ?: return false }
        val e = eigene.split('.').map { it.toIntOrNull() ?: return false }
        val n = maxOf(s.size, e.size)
        for (i in 0 until n) {
            // Missing positions count as 0: "0.2" vs "0.1.0" compares 0=0, then 2>1, so true;
            // "1.0" vs "1" gives false.
            val sw = s.getOrElse(i) { 0 }
            val ew = e.getOrElse(i) { 0 }
            if (sw != ew) return sw > ew
        }
        return false
    }

    // Liest eine Versionsdatei defensiv mit. Nur der „handy"-Abschnitt zählt; fehlt er, sind Version
    // oder URL leer, ist alles erst einmal „kein Update". Bei einem echten Fehler (kaputtes JSON)
    // ebenso.
    fun lesen(text: String, eigene: String): Neu? {
        // Broken JSON and a missing "handy" section both end here as null.
        val h = runCatching { json.decodeFromString<Datei>(text).handy }
            .getOrNull() ?: return null
        if (h.url.isBlank() || !neuer(h.version, eigene)) return null
        return Neu(h.version, h.url)
    }

    // Fragt die Versionsdatei live ab. Jeder Fehler (kein Netz, Server weg, kaputte Datei) zählt als
    // „kein Update", kein Absturz.
    suspend fun pruefen(eigene: String): Neu? = withContext(Dispatchers.IO) {
        // Network errors, timeouts and a non-2xx response all yield null.
        runCatching {
            val http = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            http.newCall(Request.Builder().url(System.getProperty("sonarmix.update", ADRESSE)).build()).execute().use { r ->
                if (!r.isSuccessful) null else lesen(r.body!!.string(), eigene)
            }
        }.getOrNull()
    }
}
