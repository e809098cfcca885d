// Stand-in for the PC program that the app pairs with and mirrors to (the real one can't be had
// here). It speaks what the app sends and reads: /api/v1/info, /api/v1/koppeln, the mirror
// WebSocket /api/v1/spiegel/ein and the version file /version.json, on loopback. Commands typed on
// standard input play the PC's user: schluesselbild, fenster-zu, tippen X Y,
// wischen X Y ZUX ZUY [ms], trennen.
package eu.velbenor.sonarmix.stubs

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ServerSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class Pc(
    val name: String = "Stand-in-PC",
    val id: String = "pc-1",
    val port: Int = 47800,
    val handyVersion: String = "0.1",
    val handyUrl: String = "http://127.0.0.1:$port/handy.apk",
    private val geraeteDatei: File = File("target/pc-geraete.txt"),
    val code: String = "%06d".format(SecureRandom().nextInt(1_000_000)),
) {
    private val server = MockWebServer()
    private val anrufer = ThreadLocal<InetAddress>()
    private val fehlversuche = CopyOnWriteArrayList<Long>()
    private val geraete = ConcurrentHashMap<String, String>()
    private val zeit = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    @Volatile var ws: WebSocket? = null
    @Volatile var kopf: JsonObject? = null
    val koepfe = CopyOnWriteArrayList<JsonObject>()
    val texte = CopyOnWriteArrayList<JsonObject>()
    val zahl = mapOf(2 to AtomicInteger(), 3 to AtomicInteger(), 4 to AtomicInteger())
    // Clock offset phone − PC (µs) from the last "uhr" answer, and the latest frame latencies.
    @Volatile private var versatz: Long? = null
    private val latenzen = ArrayDeque<Long>()

    fun starten(): Pc {
        if (geraeteDatei.exists()) geraeteDatei.readLines().forEach { l ->
            l.split(" ", limit = 2).takeIf { it.size == 2 }?.let { geraete[it[0]] = it[1] }
        }
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                // Each connection is served on its own thread: the caller's address goes with it.
                override fun accept(): Socket = object : Socket() {
                    // Unlike a plain Socket, whose getInputStream only returns the stream, this
                    // one first stores the peer's address in the anrufer ThreadLocal. koppeln
                    // later reads that value on the same thread to check that the caller is on the
                    // local network.
                    override fun getInputStream(): InputStream { anrufer.set(inetAddress); return super.getInputStream() }
                }.also { implAccept(it) }
            }
            // These bound-port overloads throw IllegalStateException through error(), unlike
            // javax.net's ServerSocketFactory, whose overloads return a socket bound to the given
            // port. Only the no-argument form above returns a working socket.
            override fun createServerSocket(p: Int) = error("nicht benutzt")
            override fun createServerSocket(p: Int, b: Int) = error("nicht benutzt")
            override fun createServerSocket(p: Int, b: Int, a: InetAddress?) = error("nicht benutzt")
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = antwort(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        zeit.scheduleAtFixedRate({ uhrSenden() }, 1, 1, TimeUnit.SECONDS)
        println("PC: $name ($id) auf ${InetAddress.getLoopbackAddress().hostAddress}:$port, Code $code")
        return this
    }

    fun stoppen() {
        zeit.shutdownNow()
        ws?.close(1001, "pc aus")
        runCatching { server.shutdown() }
    }

    private fun json(code: Int, inhalt: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(inhalt.toString())

    private fun antwort(r: RecordedRequest): MockResponse {
        val pfad = r.requestUrl?.encodedPath
        return when {
            pfad == "/api/v1/info" -> json(200, buildJsonObject {
                put("name", "SonarMix"); put("fassung", "stand-in"); put("pc", name); put("id", id)
            })
            pfad == "/api/v1/koppeln" && r.method == "POST" -> koppeln(r)
            pfad == "/api/v1/spiegel/ein" -> spiegeln(r)
            pfad == "/version.json" -> json(200, buildJsonObject {
                put("handy", buildJsonObject { put("version", handyVersion); put("url", handyUrl) })
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun koppeln(r: RecordedRequest): MockResponse {
        val a = anrufer.get()
        if (a == null || !(a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress)) {
            return json(403, buildJsonObject { put("fehler", "netz") })
        }
        val jetzt = System.currentTimeMillis()
        fehlversuche.removeIf { jetzt - it > 60_000 }
        if (fehlversuche.size >= 5) return MockResponse().setResponseCode(429)
        val m = runCatching { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }.getOrNull()
        if (m?.get("code")?.jsonPrimitive?.contentOrNull != code) {
            fehlversuche += jetzt
            println("PC: falscher Code")
            return json(403, buildJsonObject { put("fehler", "code") })
        }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val geraet = m["geraet"]?.jsonPrimitive?.contentOrNull ?: "Handy"
        geraete[token] = geraet
        geraeteDatei.parentFile?.mkdirs()
        geraeteDatei.appendText("$token $geraet\n")
        println("PC: gekoppelt mit $geraet")
        return json(200, buildJsonObject { put("token", token); put("pc", name); put("id", id) })
    }

    private fun spiegeln(r: RecordedRequest): MockResponse {
        val geraet = geraete[r.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return MockResponse().setResponseCode(401)
        println("PC: Spiegel von $geraet, weg=${r.requestUrl?.queryParameter("weg")}")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) = textLesen(text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = paketLesen(bytes.asByteBuffer())
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = zu(webSocket, reason)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = zu(webSocket, "$t")
        })
    }

    private fun zu(w: WebSocket, grund: String) {
        println("PC: Leitung zu ($grund)")
        if (ws === w) ws = null
    }

    private fun textLesen(text: String) {
        println("PC ← $text")
        val m = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        texte += m
        when (m["typ"]?.jsonPrimitive?.contentOrNull) {
            "pc-fenster-oeffnen" -> senden(buildJsonObject { put("typ", "pc-fenster"); put("offen", true) })
            "uhr" -> {
                val pc = m["pcUs"]?.jsonPrimitive?.longOrNull ?: return
                val handy = m["handyUs"]?.jsonPrimitive?.longOrNull ?: return
                versatz = handy - (pc + jetztUs()) / 2
            }
        }
    }

    private fun paketLesen(b: ByteBuffer) {
        if (b.remaining() < 9) return
        val typ = b.get().toInt()
        val pts = b.long
        when (typ) {
            1 -> {
                val k = Json.parseToJsonElement(Charsets.UTF_8.decode(b).toString()).jsonObject
                kopf = k
                koepfe += k
                println("PC ← Format-Kopf $k")
            }
            2, 3, 4 -> {
                val n = zahl.getValue(typ).incrementAndGet()
                if (typ == 3) println("PC ← Schlüsselbild #$n")
                if (typ != 4) versatz?.let { v -> synchronized(latenzen) {
                    latenzen.addLast(jetztUs() - (pts - v))
                    if (latenzen.size > 30) latenzen.removeFirst()
                } }
            }
        }
    }

    private fun jetztUs() = System.nanoTime() / 1000

    private fun uhrSenden() {
        senden(buildJsonObject { put("typ", "uhr"); put("pcUs", jetztUs()) })
        val p50 = synchronized(latenzen) { latenzen.sorted().getOrNull(latenzen.size / 2) } ?: return
        senden(buildJsonObject { put("typ", "anzeige"); put("latenzBildP50", p50 / 1000.0) })
        println("PC: Bilder ${zahl[3]} Schlüssel + ${zahl[2]} weitere, Ton ${zahl[4]}, Verzögerung ${p50 / 1000} ms")
    }

    fun senden(m: JsonObject) { ws?.send(m.toString()) }

    /** A command of the PC's user. */
    fun befehl(zeile: String) {
        val t = zeile.trim().split(Regex("\\s+"))
        val k = kopf
        fun punkt(typ: String, vararg werte: Pair<String, Number>) = senden(buildJsonObject {
            put("typ", typ)
            werte.forEach { (n, w) -> put(n, w) }
            put("breite", k?.get("breite")?.jsonPrimitive?.intOrNull ?: 0)
            put("hoehe", k?.get("hoehe")?.jsonPrimitive?.intOrNull ?: 0)
        })
        // A command with missing or malformed numbers prints the form it is written in.
        fun inForm(form: String, tun: () -> Unit) = try { tun() } catch (e: RuntimeException) { println("PC: Form: $form") }
        when (t[0]) {
            "schluesselbild" -> senden(buildJsonObject { put("typ", "schluesselbild") })
            "fenster-zu" -> senden(buildJsonObject { put("typ", "pc-fenster"); put("offen", false) })
            "tippen" -> inForm("tippen X Y") { punkt("tippen", "x" to t[1].toFloat(), "y" to t[2].toFloat()) }
            "wischen" -> inForm("wischen X Y ZUX ZUY [ms]") {
                punkt(
                    "wischen", "x" to t[1].toFloat(), "y" to t[2].toFloat(), "zuX" to t[3].toFloat(),
                    "zuY" to t[4].toFloat(), "dauerMs" to (t.getOrNull(5)?.toLong() ?: 300L),
                )
            }
            "trennen" -> ws?.close(1001, "getrennt")
            "" -> {}
            else -> println("PC: unbekannt: $zeile")
        }
    }
}

fun main(args: Array<String>) {
    val a = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val port = a["port"]?.toInt() ?: 47800
    val pc = Pc(
        name = a["name"] ?: "Stand-in-PC", id = a["id"] ?: "pc-1", port = port,
        handyVersion = a["handy"] ?: "0.1", handyUrl = a["url"] ?: "http://127.0.0.1:$port/handy.apk",
    ).starten()
    generateSequence(::readLine).forEach(pc::befehl)
    Thread.sleep(Long.MAX_VALUE)
}
