package eu.velbenor.sonarmix.handy.spiegel

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Display

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat

import eu.velbenor.sonarmix.handy.MainActivity
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.steuern.SteuerAusEmpfaenger
import eu.velbenor.sonarmix.handy.steuern.SteuerAusfuehrer
import eu.velbenor.sonarmix.handy.steuern.SteuerStand
import eu.velbenor.sonarmix.handy.steuern.SteuerVerteiler
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import eu.velbenor.sonarmix.handy.verbindung.PcSpeicher
import eu.velbenor.sonarmix.handy.verbindung.Weg
import eu.velbenor.sonarmix.handy.verbindung.wegName

import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Vordergrund-Dienst, der den Bildschirm per MediaProjection aufnimmt, als AVC kodiert
// (optional mit Ton) und über die jeweils beste Verbindung an den PC sendet.
class SpiegelDienst : Service() {

    private var projektion: MediaProjection? = null
    private var anzeige: VirtualDisplay? = null
    @Volatile private var kodierer: VideoKodierer? = null
    private var ton: TonMitschnitt? = null
    private var pc: PcEintrag? = null
    // Die Qualität, die der Nutzer für die Dauer dieses Spiegelns gewählt hat. null heißt:
    // automatisch nach dem Weg (LAN → hoch, sonst mittel) – und folgt ihm beim Wechsel.
    private var stufeFest: Stufe? = null

    private val umfang = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // Kennung der Sitzung; bleibt über mehrere Wege dieselbe.
    private val sitzung = UUID.randomUUID().toString()

    // Die zuletzt benutzte Stufe und die zuletzt gelesene Größe der Anzeige.
    @Volatile private var stufe = Stufe.MITTEL
    private var quelle = Groesse(0, 0)

    // Der zuletzt gebaute Format-Kopf und die Ton-Sequenzparameter (AudioSpecificConfig).
    @Volatile private var formatJson = ""
    @Volatile private var asc: ByteArray? = null

    // Nach neuem Kodierer, neuem Kopf oder Rückstau werden bis zum nächsten Schlüsselbild
    // keine anderen Bilder gesendet.
    @Volatile private var warteSchluessel = true

    // Seit wann (elapsedRealtime) keine Verbindung zum PC besteht; null solange verbunden.
    @Volatile private var verlorenSeit: Long? = null

    // Noch nie verbunden: Lage VERBINDET statt UNTERBROCHEN, Grund "start" statt "wechsel".
    @Volatile private var erstesMal = true

    @Volatile internal var laeuft = false

    // Rückrufe der MediaProjection: Größe und Sichtbarkeit des geteilten Inhalts, Ende der Projektion.
    private val rueckruf = object : MediaProjection.Callback() {
        override fun onCapturedContentResize(breite: Int, hoehe: Int) {
            // Passt die geteilte Größe zur Anzeige (auch gedreht)?
            val (aw, ah) = SteuerAusfuehrer.anzeige(this@SpiegelDienst)
            // Width and height may be swapped, so a rotated display still counts as matching.
            SteuerStand.groessePasst = (breite == aw && hoehe == ah) || (breite == ah && hoehe == aw)
            SteuerStand.neu(this@SpiegelDienst)
        }
        override fun onCapturedContentVisibilityChanged(sichtbar: Boolean) {
            // Geteilte Anwendung verborgen/gezeigt.
            SteuerStand.sichtbar = sichtbar
            SteuerStand.neu(this@SpiegelDienst)
        }
        override fun onStop() {
            // Projektion beendet: Steuer-Stand zurücksetzen und den Spiegel beenden.
            SteuerStand.groessePasst = true
            SteuerStand.sichtbar = true
            SteuerStand.beiAenderung = null
            // Moved onto umfang so the teardown is serialized with the other steps.
            umfang.launch { beenden("projektion") }
        }
    }

    // Ändert sich die Hauptanzeige (z. B. gedreht), wird der Kodierer in der neuen Größe neu gebaut.
    private val anzeigeHoerer = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
        override fun onDisplayChanged(id: Int) {
            if (id != Display.DEFAULT_DISPLAY) return
            umfang.launch {
                // onDisplayChanged also fires without a size change. Only a new size leads to a
                // rebuild.
                if (laeuft && quelleLesen() != quelle) kodiererNeu()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            AKTION_START -> intent?.let { starten(it) }
            AKTION_STUFE -> {
                // Gewählte Stufe übernehmen; ein laufender Spiegel baut den Kodierer neu.
                val neu = Stufe.ausWort(intent?.getStringExtra(X_STUFE))
                umfang.launch {
                    // Set inside umfang so it cannot change while kodiererNeu is running.
                    stufeFest = neu
                    if (laeuft) kodiererNeu()
                }
            }
            AKTION_STOP -> umfang.launch { beenden("nutzer") }
        }
        // Nach einem Beenden durch das System nicht neu starten.
        return Service.START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun starten(intent: Intent) {
        // A second start while running is ignored. The projection data it carries is not used.
        if (laeuft) return
        val eintrag = PcSpeicher.aktuell(this)
        val ergebnis = intent.getIntExtra(X_ERGEBNIS, Activity.RESULT_CANCELED)
        val daten = IntentCompat.getParcelableExtra(intent, X_DATEN, Intent::class.java)
        // Without a stored PC or projection data the service stops before going to the foreground.
        if (eintrag == null || daten == null) { stopSelf(); return }
        pc = eintrag
        stufeFest = Stufe.ausWort(intent.getStringExtra(X_STUFE))
        val mitTon = intent.getBooleanExtra(X_TON, false)

        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(KANAL, "Spiegeln", NotificationManager.IMPORTANCE_LOW)
        )
        // Set before the first notification and before the pulse loop, because both depend on
        // laeuft.
        laeuft = true
        SpiegelStand.setze { SpiegelZustand(lage = Lage.VERBINDET, mitTon = mitTon) }
        // Mit Ton zusätzlich die Mikrofon-Art für den Ton-Mitschnitt.
        val art = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
            (if (mitTon) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        // Android requires a running foreground service of type mediaProjection before
        // getMediaProjection, so this comes first.
        startForeground(NR, benachrichtigungZeigen(), art)

        val mp = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(ergebnis, daten)
        if (mp == null) { umfang.launch { beenden("keine-projektion") }; return }
        // The callback must be registered before createVirtualDisplay, which first runs in
        // kodiererNeu below.
        mp.registerCallback(rueckruf, Handler(Looper.getMainLooper()))
        projektion = mp
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(anzeigeHoerer, Handler(Looper.getMainLooper()))

        umfang.launch {
            // Sound starts first so the first header built in kodiererNeu can already carry the
            // sequence parameters.
            if (mitTon) tonStarten(mp)
            kodiererNeu()
            verbindungHalten()
        }
        // Alle 500 ms ein Puls an den PC, solange der Spiegel läuft.
        umfang.launch {
            // The delay comes first, so the first pulse goes out 500 ms after the start. The loop
            // ends within one interval after laeuft becomes false.
            while (laeuft) { delay(500); SpiegelVerbindung.aktuell?.senden("""{"typ":"puls"}""") }
        }
    }

    // Startet den Ton-Mitschnitt und wartet kurz auf die Sequenzparameter für den Kopf.
    // Scheitert der Mitschnitt, wird das gemeldet – der Spiegel läuft trotzdem mit Bild.
    private suspend fun tonStarten(mp: MediaProjection) {
        try {
            ton = TonMitschnitt(
                mp,
                { um, daten ->
                    SpiegelVerbindung.aktuell?.paket(4, um, daten)
                },
                { asc = it }
            )
            // Höchstens 1 s auf die Sequenzparameter warten, damit der erste Kopf den Ton
            // schon beschreibt; sonst gilt AAC-LC 48 kHz Stereo.
            withTimeoutOrNull(1000) { while (asc == null) delay(20) }
            // Applies both after the timeout and when no parameters were delivered.
            if (asc == null) asc = ASC_48K_STEREO
        } catch (e: Exception) {
            // On failure the mirror continues with video only. The header then sends audio as
            // null.
            ton = null
            SpiegelStand.setze { it.copy(mitTon = false,
                fehler = "Ton-Mitschnitt nicht möglich (${e.javaClass.simpleName})") }
        }
    }

    // Die reale Größe der Hauptanzeige in Pixeln.
    private fun quelleLesen(): Groesse {
        val punkt = Point()
        getSystemService(DisplayManager::class.java)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealSize(punkt)
        return Groesse(punkt.x, punkt.y)
    }

    // Baut Kodierer und Projektions-Anzeige in der passenden Stufe neu und meldet das Format
    // an den PC. Läuft beim Start, beim Stufen- und Wegwechsel und bei geänderter Anzeige.
    private fun kodiererNeu() {
        val mp = projektion ?: return
        val quelle = quelleLesen()
        this.quelle = quelle
        // Gewählte Stufe, sonst nach dem Weg; passt das Bild in ihr nicht, ersatzweise mittel.
        var stufe = stufeFest ?: if (SpiegelVerbindung.aktuell?.weg?.name == "lan") Stufe.HOCH else Stufe.MITTEL
        var groesse = Stufen.groesse(quelle.breite, quelle.hoehe, stufe, VideoKodierer.grenzen(stufe.fps))
        // If the chosen level is not encodable, MITTEL is tried. If neither fits, the current
        // encoder stays as it is.
        if (groesse == null) {
            groesse = Stufen.groesse(quelle.breite, quelle.hoehe, Stufe.MITTEL, VideoKodierer.grenzen(Stufe.MITTEL.fps))
            if (groesse != null) stufe = Stufe.MITTEL
        }
        if (groesse == null) { SpiegelStand.setze { it.copy(fehler =
            "Der Video-Kodierer dieses Handys kann die Bildgröße nicht") }; return }
        this.stufe = stufe

        val neu = VideoKodierer(groesse, stufe) { schluessel, pts, daten ->
            bildSenden(schluessel, pts, daten)
        }

        val dpi = resources.displayMetrics.densityDpi
        // The display is reused and moved to the new input surface. Only after that is the old
        // encoder stopped, so the display never feeds a stopped encoder.
        anzeige?.apply { resize(groesse.breite, groesse.hoehe, dpi); setSurface(neu.eingang) }
            ?: run {
                anzeige = mp.createVirtualDisplay(
                    "SonarMix", groesse.breite, groesse.hoehe, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, neu.eingang, null, null
                )
            }
        kodierer?.stoppen()
        kodierer = neu
        // Frames from the new encoder are held back until its first key frame.
        warteSchluessel = true

        val faehig = VideoKodierer.faehigkeiten()
        // Read once so the check and the encoding below use the same value.
        val ascAktuell = asc
        formatJson = buildJsonObject {
            put("breite", groesse.breite)
            put("hoehe", groesse.hoehe)
            // Die Größe der Anzeige vor dem Skalieren auf die Stufe.
            put("quelleBreite", quelle.breite)
            put("quelleHoehe", quelle.hoehe)
            put("codec", "avc")
            put("stufe", stufe.wort)
            put("fps", stufe.fps)
            put("anzeige", buildJsonObject { put("breite", quelle.breite); put("hoehe", quelle.hoehe) })
            put("plattform", "android")
            put("modus", "bildschirm")
            put("kodierer", VideoKodierer.name())
            // Die Höchstwerte des Hardware-Kodierers.
            put("kodiererMax", buildJsonObject {
                put("breite", faehig.supportedWidths.upper)
                put("hoehe", faehig.supportedHeights.upper)
            })
            if (ton != null && ascAktuell != null) put("audio", buildJsonObject {
                put("rate", 48000); put("kanaele", 2)
                put("asc", Base64.encodeToString(ascAktuell, Base64.NO_WRAP))
            }) else put("audio", JsonNull)
        }.toString()

        formatSenden()
        SpiegelStand.setze { it.copy(stufe = stufe.wort, breite = groesse.breite, hoehe = groesse.hoehe, fps = stufe.fps) }
    }

    // Schickt den Format-Kopf an den PC und fordert danach ein Schlüsselbild an.
    private fun formatSenden() {
        val v = SpiegelVerbindung.aktuell ?: return
        // formatJson stays empty until kodiererNeu has run once.
        if (formatJson.isEmpty()) return
        if (!v.offen) return
        // Paketart 1: Format-Kopf
        v.paket(1, System.nanoTime() / 1000, formatJson.toByteArray())
        // The PC needs a key frame after each header, so other frames wait until it arrives.
        warteSchluessel = true
        kodierer?.schluesselbild()
    }

    // Ein fertig kodiertes Bild auf die Leitung geben, mit Rückstau-Schutz: bei Rückstau wird
    // das Bild verworfen und ein Schlüsselbild angefordert.
    private fun bildSenden(schluessel: Boolean, pts: Long, daten: ByteArray) {
        val v = SpiegelVerbindung.aktuell
        // Without an open connection the frame is dropped, and the wait for a key frame starts.
        // After a reconnect the first frame sent is then a key frame.
        if (v == null || !v.offen) { warteSchluessel = true; return }
        if (schluessel) {
            warteSchluessel = false
        } else {
            // Warten oder Rückstau: bis zum nächsten Schlüsselbild kein Bild senden.
            val rueckstau = v.rueckstauBytes()
            // Dividing by 8 gives bytes per second. At a videoBit of 8_000_000 the limit is
            // 1_000_000 * 3 / 10 = 300_000 queued bytes.
            val grenze = stufe.videoBit / 8L * 3 / 10  // gut 0,3 s Video bei der Bitrate der Stufe
            // Key frames skip this check, so a backlog never blocks the frame that ends the wait.
            if (warteSchluessel || rueckstau > grenze) {
                warteSchluessel = true
                kodierer?.schluesselbild()
                return
            }
        }
        // Paketart 3: Schlüsselbild, 2: sonstiges Bild
        v.paket(if (schluessel) 3 else 2, pts, daten)
    }

    // Hält die Verbindung zum PC: prüft sie laufend und baut sie bei Ausfall über den
    // nächsten verfügbaren Weg neu auf.
    private suspend fun verbindungHalten() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val eintrag = pc ?: return
        while (laeuft) {
            val aktuell = SpiegelVerbindung.aktuell
            val jetzt = SystemClock.elapsedRealtime()
            // The link counts as alive while it is open and has had a message within 1500 ms. It
            // is checked every 250 ms.
            if (aktuell != null && aktuell.offen && jetzt - aktuell.letzteNachrichtMs < 1500) { delay(250); continue }
            // Eine gerade angelegte Verbindung bekommt Zeit zum Öffnen.
            if (aktuell != null && !aktuell.offen && jetzt - aktuell.angelegtMs < 1500) { delay(100); continue }

            if (aktuell != null) {
                aktuell.schliessen("puls")
                SpiegelVerbindung.aktuell = null
                // Verlust zählt ab dem Abreißen der bestehenden Verbindung.
                if (verlorenSeit == null) verlorenSeit = jetzt
            }

            val kandidat = Weg.waehlen(cm, eintrag)
            if (kandidat == null) {
                // If no connection was ever open, the loss is counted from the first failed route
                // search.
                val seit = verlorenSeit ?: jetzt.also { verlorenSeit = it }
                // After 8.5 s without a route the state becomes VERLOREN, and the search slows
                // from every 500 ms to every 3 s.
                val verloren = SystemClock.elapsedRealtime() - seit >= 8500L
                SpiegelStand.setze { it.copy(
                    lage = if (verloren) Lage.VERLOREN else if (erstesMal) Lage.VERBINDET else Lage.UNTERBROCHEN,
                    weg = ""
                ) }
                benachrichtigungZeigen()
                delay(if (verloren) 3000L else 500L)
                continue
            }

            // Each attempt gets a new connection object but keeps the same sitzung.
            val v = SpiegelVerbindung(sitzung, kandidat, eintrag)
            // Die Steuerung nutzt dieselbe Verbindung; Änderungen ihres Stands aktualisieren
            // die Benachrichtigung.
            SteuerVerteiler.anmelden(this, v)
            SteuerStand.beiAenderung = { benachrichtigungZeigen() }
            v.beiText { t, json -> textVomPc(v, t, json) }
            // The open event is moved onto umfang so verbunden never runs alongside kodiererNeu or
            // bildSenden's state changes.
            v.beiOffen = { umfang.launch { verbunden(v) } }
            SpiegelVerbindung.aktuell = v
            v.verbinden()
        }
    }

    // Neue Verbindung offen: dem PC den Weg melden (Grund start/wechsel) und Kodierer oder
    // Format nachziehen.
    private fun verbunden(v: SpiegelVerbindung) {
        // A connection that was replaced before it opened is ignored here.
        if (SpiegelVerbindung.aktuell !== v) return
        SteuerVerteiler.standMelden()
        v.senden(buildJsonObject {
            put("typ", "weg")
            put("weg", v.weg.name)
            put("grund", if (erstesMal) "start" else "wechsel")
        }.toString())
        // Reset only after the route message, so the first successful connection still reports
        // "start".
        erstesMal = false
        verlorenSeit = null
        // Die automatische Stufe wird nur neu gebaut, wenn der neue Weg sie ändert.
        val gibtFolge = stufeFest == null && ((v.weg.name == "lan") != (stufe == Stufe.HOCH))
        if (gibtFolge) kodiererNeu() else formatSenden()
        SpiegelStand.setze { it.copy(lage = Lage.LAEUFT, weg = v.weg.name, pcFensterOffen = true) }
        benachrichtigungZeigen()
    }

    // Textnachrichten vom PC: Uhrabgleich, Bildlatenz, Schlüsselbild-Wunsch, PC-Fenster offen/zu.
    private fun textVomPc(v: SpiegelVerbindung, typ: String, m: JsonObject) {
        when (typ) {
            "uhr" -> v.senden(UhrAntwort.antwort(m))
            "anzeige" -> SpiegelStand.setze {
                // A missing or non-numeric value clears the shown latency to null.
                it.copy(latenzMs = m["latenzBildP50"]?.jsonPrimitive?.doubleOrNull?.roundToInt())
            }
            "schluesselbild" -> kodierer?.schluesselbild()
            "pc-fenster" -> SpiegelStand.setze {
                // A missing or non-boolean "offen" counts as open.
                it.copy(pcFensterOffen = m["offen"]?.jsonPrimitive?.booleanOrNull ?: true)
            }
        }
    }

    // Benachrichtigung: Zustand, Weg und ein Schalter zum Beenden.
    fun benachrichtigungZeigen(): Notification {
        val zustand = SpiegelStand.zustand.value
        val text = when (zustand.lage) {
            Lage.LAEUFT -> "Spiegelt über ${wegName(zustand.weg)} · ${zustand.stufe}"
            Lage.UNTERBROCHEN -> "Verbindung weg – suche LAN/WLAN …"
            Lage.VERLOREN -> "Keine Verbindung zum PC"
            else -> "Verbinde mit dem PC …"
        }
        val beenden = PendingIntent.getService(
            this, 1, Intent(this, SpiegelDienst::class.java).setAction(AKTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val oeffnen = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val nb = NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_symbol).setContentTitle("SonarMix spiegelt")
            .setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(oeffnen)
            .addAction(0, "Beenden", beenden)
        SteuerAusEmpfaenger.ergaenzen(this, nb)
        val benachrichtigung = nb.build()
        // Nur solange der Spiegel läuft, die bestehende Benachrichtigung aktualisieren.
        if (laeuft && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            NotificationManagerCompat.from(this).notify(NR, benachrichtigung)
        }
        return benachrichtigung
    }

    // Beendet den Spiegel: meldet dem PC das Ende und gibt Projektion, Kodierer und Ton frei.
    internal fun beenden(grund: String) {
        // Repeated calls only stop the service again.
        if (!laeuft) { stopSelf(); return }
        laeuft = false
        // "ende" is queued before the connection is closed.
        SpiegelVerbindung.aktuell?.let { it.senden("""{"typ":"ende"}"""); it.schliessen(grund) }
        SpiegelVerbindung.aktuell = null
        runCatching { getSystemService(DisplayManager::class.java)
            .unregisterDisplayListener(anzeigeHoerer) }
        ton?.stoppen(); ton = null
        kodierer?.stoppen(); kodierer = null
        anzeige?.release(); anzeige = null
        // Errors are ignored so the state reset, stopForeground and stopSelf still run.
        projektion?.let { runCatching { it.unregisterCallback(rueckruf) }; runCatching { it.stop() } }
        // Der abgemeldete Rückruf setzt den Steuer-Stand nicht mehr zurück: das geschieht hier.
        SteuerStand.groessePasst = true
        SteuerStand.sichtbar = true
        SteuerStand.beiAenderung = null
        projektion = null
        SpiegelStand.setze { SpiegelZustand() }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        if (laeuft) beenden("zerstoert")
        // beenden runs synchronously, so cancelling after it cannot cut the teardown short.
        umfang.cancel()
        super.onDestroy()
    }

    companion object {
        const val AKTION_START = "eu.velbenor.sonarmix.handy.SPIEGEL_START"
        const val AKTION_STOP = "eu.velbenor.sonarmix.handy.SPIEGEL_STOP"
        const val AKTION_STUFE = "eu.velbenor.sonarmix.handy.SPIEGEL_STUFE"
        const val X_ERGEBNIS = "ergebnis"
        const val X_DATEN = "daten"
        const val X_TON = "ton"
        const val X_STUFE = "stufe"
        private const val KANAL = "spiegeln"
        private const val NR = 1
        // Beschreibung eines AAC-LC-Stroms bei 48 kHz / Stereo (Ersatz, falls der Mitschnitt keine liefert).
        private val ASC_48K_STEREO = byteArrayOf(0x11.toByte(), 0x90.toByte())
    }
}
