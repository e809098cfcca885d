package eu.velbenor.sonarmix.handy.spiegel

import android.os.SystemClock
import eu.velbenor.sonarmix.handy.verbindung.FernApi
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import eu.velbenor.sonarmix.handy.verbindung.Weg
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Eine Spiegel-Leitung zum PC über einen WebSocket.
 *
 *   - Binärpaket: [Typ 1][PTS 8] + Nutzlast.
 *   - Textnachrichten vom PC sind JSON-Objekte mit dem Feld "typ"; sie gehen
 *     an alle mit [beiText] angemeldeten Handler.
 */
internal class SpiegelVerbindung(
    val sitzung: String,
    val weg: Weg.Kandidat,
    private val pc: PcEintrag,
) {
    /** Ist die Leitung offen? */
    val offen: Boolean get() = offen_

    @Volatile
    private var offen_ = false
    private var ws: WebSocket? = null
    private val handler = CopyOnWriteArrayList<(String, JsonObject) -> Unit>()

    /** Wann diese Leitung entstanden ist. */
    val angelegtMs: Long = SystemClock.elapsedRealtime()

    /** Letzte Nachricht des PC. */
    @Volatile
    var letzteNachrichtMs: Long = angelegtMs
        private set

    /** Läuft, sobald die Leitung steht. */
    var beiOffen: () -> Unit = {}

    fun verbinden() {
        // Lesezeitlimit 0: die Leitung bleibt ohne Lese-Timeout offen.
        val client = FernApi.client(weg.netz, 1500)
            .newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        ws = client.newWebSocket(
            Request.Builder()
                .url(
                    "ws://${pc.adresse}:${pc.port}/api/v1/spiegel/ein" +
                        "?sitzung=$sitzung&weg=${weg.name}",
                )
                .header("Authorization", "Bearer ${pc.token}")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    offen_ = true
                    letzteNachrichtMs = SystemClock.elapsedRealtime()
                    beiOffen()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    letzteNachrichtMs = SystemClock.elapsedRealtime()
                    val obj = runCatching { Json.parseToJsonElement(text).jsonObject }
                        .getOrNull() ?: return
                    val typ = obj["typ"]?.jsonPrimitive?.contentOrNull ?: return
                    handler.forEach { it(typ, obj) }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Auch Binärnachrichten zählen als Lebenszeichen.
                    letzteNachrichtMs = SystemClock.elapsedRealtime()
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Das Schließen des PC beantworten; erst danach kommt onClosed.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    offen_ = false
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?,
                ) {
                    offen_ = false
                }
            },
        )
    }

    fun senden(text: String) {
        ws?.send(text)
    }

    fun beiText(h: (String, JsonObject) -> Unit) {
        handler.add(h)
    }

    /** Kodierter Rahmen. false = nicht gesendet (keine Leitung oder nicht angenommen). */
    fun paket(typ: Int, ptsUs: Long, nutz: ByteArray): Boolean {
        val buf = ByteBuffer.allocate(nutz.size + 9)
        buf.put(typ.toByte())
        buf.putLong(ptsUs)
        buf.put(nutz)
        return ws?.send(buf.array().toByteString()) ?: false
    }

    /** Noch nicht gesendete Bytes in der Warteschlange. */
    fun rueckstauBytes(): Long = ws?.queueSize() ?: 0

    fun schliessen(grund: String) {
        // Ordentlich schließen (Code 1000), Grund auf 100 Zeichen gekürzt.
        ws?.close(1000, grund.take(100))
        ws = null
        offen_ = false
    }

    companion object {
        // Die aktuell genutzte Leitung.
        @Volatile
        var aktuell: SpiegelVerbindung? = null
    }
}
