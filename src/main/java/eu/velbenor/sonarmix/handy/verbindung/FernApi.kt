/*
 * Talks to a SonarMix PC over HTTP. info checks whether a host answers the v1 info endpoint, and
 * koppeln posts a pairing code and device name and maps the reply to an Ergebnis. Both calls run
 * on the IO dispatcher. Each call builds its own client from the shared base through client, which
 * sets the timeouts and can bind the sockets to a given Network. Only koppeln produces a
 * PcEintrag, while info returns null on any failure.
 */
package eu.velbenor.sonarmix.handy.verbindung

import android.net.Network
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Die HTTP-Seite der SonarMix-API-v1 – nur das, was die Handy-App spricht. */
object FernApi {

    @Serializable data class Info(val name: String, val fassung: String, val pc: String, val id: String)

    /**
     * Every field is optional, so partial or error replies still decode, and koppeln decides
     * success from the token.
     */
    @Serializable private data class Antwort(
        val token: String? = null,
        val pc: String? = null,
        val id: String? = null,
        val fehler: String? = null,
    )

    sealed interface Ergebnis {
        data class Ok(val pc: PcEintrag) : Ergebnis
        data class Fehler(val text: String) : Ergebnis
    }

    /**
     * Ignoring unknown keys lets the PC send extra fields without breaking decoding of Info or
     * Antwort.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Per-call clients come from newBuilder on this instance, so they share its connection pool
     * and dispatcher.
     */
    private val basis = OkHttpClient()

    /** Ein Client mit eigenem Zeitlimit; mit Netz wird über dessen Sockets verbunden. */
    fun client(netz: Network?, zeitMs: Long): OkHttpClient {
        val builder = basis.newBuilder()
        // With a Network given, sockets go through that network instead of the default route.
        if (netz != null) builder.socketFactory(netz.socketFactory)
        // One value serves as both connect and read limit; the default of 1500 in info allows 1.5
        // s for each.
        builder.connectTimeout(zeitMs, TimeUnit.MILLISECONDS)
        builder.readTimeout(zeitMs, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    /** Steht hier wirklich ein SonarMix – und wenn ja, welches? */
    suspend fun info(adresse: String, port: Int, netz: Network?, zeitMs: Long = 1_500L): Info? =
        withContext(Dispatchers.IO) {
            // runCatching turns every exception (unreachable host, unbuildable URL, bad JSON) into
            // null, so callers only see "no SonarMix here".
            runCatching {
                val antwort = client(netz, zeitMs)
                    .newCall(Request.Builder().url("http://$adresse:$port/api/v1/info").build())
                    .execute()
                antwort.use {
                    if (it.isSuccessful) json.decodeFromString<Info>(antwort.body!!.string()) else null
                }
            }.getOrNull()
        }

    /** Der Pairing-Händedruck: Code rein, Geräte-Zugang raus. */
    suspend fun koppeln(adresse: String, port: Int, code: String, geraet: String): Ergebnis =
        withContext(Dispatchers.IO) {
            // Sends a JSON object with the keys "code" and "geraet".
            val body = json.encodeToString(mapOf("code" to code, "geraet" to geraet))
                .toRequestBody("application/json".toMediaType())
            try {
                // Pairing always uses the default network with a fixed 5 s timeout.
                val antwort = client(null, 5_000L).newCall(
                    Request.Builder().url("http://$adresse:$port/api/v1/koppeln").post(body).build(),
                ).execute()

                antwort.use {
                    // An unreadable body leaves daten null, and then the status code alone picks
                    // the branch.
                    val daten = runCatching {
                        json.decodeFromString<Antwort>(antwort.body!!.string())
                    }.getOrNull()
                    when {
                        // A 200 without a token falls through to else, yielding "Unerwartete
                        // Antwort vom PC (200)".
                        antwort.code == 200 && daten?.token != null -> Ergebnis.Ok(
                            PcEintrag(
                                id = daten.id ?: adresse,
                                name = daten.pc ?: adresse,
                                adresse = adresse,
                                port = port,
                                token = daten.token,
                            ),
                        )
                        antwort.code == 429 -> Ergebnis.Fehler("Zu viele Versuche – 1 Minute warten")
                        // The code-specific 403 must be tested before the general 403 branch.
                        antwort.code == 403 && daten?.fehler == "code" ->
                            Ergebnis.Fehler("Code falsch oder abgelaufen")
                        antwort.code == 403 ->
                            Ergebnis.Fehler("Der PC lehnt ab: Handy ist nicht im eigenen Netz")
                        else -> Ergebnis.Fehler("Unerwartete Antwort vom PC (${antwort.code})")
                    }
                }
            } catch (e: IOException) {
                // IOException covers refused connections and timeouts alike.
                Ergebnis.Fehler(
                    "PC nicht erreichbar – gleiches Netz? " +
                        "SonarMix offen, „Handy-Spiegeln erlauben“ an, Firewall freigegeben?",
                )
            } catch (e: IllegalArgumentException) {
                // Eine Adresse oder ein Port, aus denen sich keine URL bauen lässt.
                Ergebnis.Fehler("Adresse ungültig")
            }
        }
}
