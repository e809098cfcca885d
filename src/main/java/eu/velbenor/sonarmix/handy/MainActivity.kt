package eu.velbenor.sonarmix.handy

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import eu.velbenor.sonarmix.handy.pruef.PruefclipActivity
import eu.velbenor.sonarmix.handy.spiegel.Lage
import eu.velbenor.sonarmix.handy.spiegel.SpiegelDienst
import eu.velbenor.sonarmix.handy.spiegel.SpiegelStand
import eu.velbenor.sonarmix.handy.ui.FreigabeHinweis
import eu.velbenor.sonarmix.handy.ui.KoppelnScreen
import eu.velbenor.sonarmix.handy.ui.SpiegelScreen
import eu.velbenor.sonarmix.handy.ui.Thema
import eu.velbenor.sonarmix.handy.ui.UpdateHinweis
import eu.velbenor.sonarmix.handy.verbindung.KoppelnLink
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import eu.velbenor.sonarmix.handy.verbindung.PcSpeicher

/** Zwei Deep-Links landen hier: Host „koppeln" übernimmt einen Koppel-Link,
 *  Host „spiegeln" startet oder beendet das Spiegeln. Beim Spiegeln sorgt die
 *  Activity für die Erlaubnisse, holt die Bildfreigabe und startet den Dienst. */
class MainActivity : ComponentActivity() {

    private var pc by mutableStateOf<PcEintrag?>(null)

    // Noch nicht übernommener Koppel-Link aus einem Deep-Link.
    private var link by mutableStateOf<KoppelnLink?>(null)

    // Ist das gesetzt, erscheint die Koppeln-Ansicht statt der Spiegel-Ansicht.
    private var neuKoppeln by mutableStateOf(false)

    // Die Stufe, die nach der Erlaubnis vergeben wird.
    private var wartendeStufe = "auto"

    // Nach der Rechte-Abfrage wird in jedem Fall die Bildschirm-Freigabe geholt.
    private val rechte = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { zustimmungHolen() }

    /**
     * Only RESULT_OK with data can start the service. On refusal the state goes back to AUS,
     * undoing the VERBINDET set before the request.
     */
    private val zustimmung = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { ergebnis ->
        val daten = ergebnis.data
        if (ergebnis.resultCode == RESULT_OK && daten != null) {
            dienstStarten(ergebnis.resultCode, daten)
        } else {
            SpiegelStand.setze { it.copy(lage = Lage.AUS, fehler = "Bildschirm-Freigabe abgelehnt") }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before deepLink so that a "spiegeln" link at cold start already sees the paired
        // PC.
        pc = PcSpeicher.aktuell(this)
        deepLink(intent)
        setContent { Thema { Inhalt() } }
    }

    // Deep-Links, während die Activity schon läuft.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        deepLink(intent)
    }

    @Composable
    fun Inhalt() {
        // Falls back to an empty string if the lookup throws or versionName is null.
        val version = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: ""
        Column {
            UpdateHinweis(version)
            if (pc != null) {
                FreigabeHinweis()
            }
            Box(modifier = Modifier.weight(1f)) {
                Seite()
            }
        }
    }

    @Composable
    private fun Seite() {
        val gekoppelt = pc
        // Spiegel-Ansicht, solange ein PC gekoppelt ist und weder ein Koppel-Link
        // noch ein Neu-Koppeln ansteht.
        if (gekoppelt != null && link == null && !neuKoppeln) SpiegelScreen(
            pc = gekoppelt,
            beiSpiegeln = ::spiegeln,
            beiBeenden = ::beenden,
            beiNeuKoppeln = { neuKoppeln = true },
            beiPruefclip = { startActivity(Intent(this, PruefclipActivity::class.java)) },
        ) else KoppelnScreen(link) { neu ->
            PcSpeicher.merken(this, neu)
            // Clearing link and neuKoppeln together returns Seite to the mirror view.
            pc = neu
            link = null
            neuKoppeln = false
        }
    }

    // Deep-Link auswerten: „koppeln" übernimmt den Koppel-Link, „spiegeln" startet
    // oder beendet das Spiegeln.
    private fun deepLink(intent: Intent?) {
        // An intent without data, such as a normal launcher start, is ignored.
        val data = intent?.data ?: return
        when (data.host) {
            "koppeln" -> KoppelnLink.lesen(data.toString())?.let { link = it }
            "spiegeln" -> {
                // Mit „aus=1" stoppt derselbe Link das Spiegeln statt es zu starten.
                if (data.getQueryParameter("aus") == "1") beenden()
                else spiegeln(data.getQueryParameter("stufe") ?: "auto")
            }
        }
    }

    fun spiegeln(wahl: String) {
        // Without a paired PC, calls from the screen and from deep links are ignored.
        if (pc == null) return
        if (SpiegelStand.zustand.value.lage != Lage.AUS) {
            // Läuft schon: nur die Stufe wechseln.
            startService(
                Intent(this, SpiegelDienst::class.java)
                    .setAction(SpiegelDienst.AKTION_STUFE)
                    .putExtra(SpiegelDienst.X_STUFE, wahl),
            )
            return
        }
        // The permission and consent callbacks carry no argument, so the chosen level is parked
        // here until dienstStarten reads it.
        wartendeStufe = wahl
        val noetig = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS exists only from API 33. Earlier versions request RECORD_AUDIO
            // alone.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
        rechte.launch(noetig)
    }

    private fun zustimmungHolen() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        // The config overload exists only from API 34.
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        // Set before the prompt so that while consent is pending the state is not AUS. A further
        // spiegeln call then only sends a level change instead of asking again.
        SpiegelStand.setze { it.copy(lage = Lage.VERBINDET, fehler = "") }
        zustimmung.launch(intent)
    }

    private fun dienstStarten(ergebnis: Int, daten: Intent) {
        // Ton wird nur mitgeschickt, wenn das Mikrofon erlaubt ist.
        val ton = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val start = Intent(this, SpiegelDienst::class.java)
            .setAction(SpiegelDienst.AKTION_START)
            .putExtra(SpiegelDienst.X_ERGEBNIS, ergebnis)
            .putExtra(SpiegelDienst.X_DATEN, daten)
            .putExtra(SpiegelDienst.X_STUFE, wartendeStufe)
            .putExtra(SpiegelDienst.X_TON, ton)
        // With startForegroundService, Android requires the service to call startForeground
        // shortly afterwards.
        startForegroundService(start)
    }

    fun beenden() {
        // When already AUS there is nothing to stop, so the service is not started just to receive
        // STOP.
        if (SpiegelStand.zustand.value.lage == Lage.AUS) return
        startService(Intent(this, SpiegelDienst::class.java).setAction(SpiegelDienst.AKTION_STOP))
    }
}
