/*
 * Shows the mirroring controls for one coupled PC and turns the shared mirror state into buttons
 * and status lines. SpiegelScreen collects SpiegelStand.zustand as Compose state, so any change to
 * lage, mitTon, pcFensterOffen or fehler redraws the screen. Almost every action goes out through
 * the caller's callbacks; only the PC-window button talks to SpiegelVerbindung and SpiegelStand
 * directly. The chosen image quality lives only in this screen and is passed to beiSpiegeln when a
 * transfer starts, or on each chip tap while lage is not AUS. lageText builds the status line from
 * the same state.
 */
package eu.velbenor.sonarmix.handy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.spiegel.Lage
import eu.velbenor.sonarmix.handy.spiegel.SpiegelStand
import eu.velbenor.sonarmix.handy.spiegel.SpiegelVerbindung
import eu.velbenor.sonarmix.handy.spiegel.SpiegelZustand
import eu.velbenor.sonarmix.handy.steuern.SteuernKarte
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import eu.velbenor.sonarmix.handy.verbindung.wegName

/**
 * Schirm bei bestehender Kopplung mit einem PC: Bildqualität wählen, Übertragung
 * starten oder beenden und die aktuelle Lage anzeigen.
 */
@Composable
fun SpiegelScreen(
    pc: PcEintrag,
    beiSpiegeln: (bildqualitaet: String) -> Unit,
    beiBeenden: () -> Unit,
    beiNeuKoppeln: () -> Unit,
    beiPruefclip: () -> Unit
) {
    val zustand by SpiegelStand.zustand.collectAsState()
    // rememberSaveable keeps the choice across configuration changes such as rotation. It starts
    // at "auto" and only ever takes one of the four chip keys below.
    var bildqualitaet by rememberSaveable { mutableStateOf("auto") }
    Column(
        Modifier.fillMaxSize().padding(dimensionResource(R.dimen.abstand_l)),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.abstand_m)),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Verbunden mit ${pc.name}", fontSize = schrift(R.dimen.schrift_titel))
        Text(
            "${pc.adresse}:${pc.port}",
            color = colorResource(R.color.sm_text_dim),
            fontSize = schrift(R.dimen.schrift_klein)
        )
        TextButton(onClick = beiNeuKoppeln) { Text("Mit anderem PC koppeln") }
        Text(
            "BILDQUALITÄT",
            color = colorResource(R.color.sm_text_dim),
            fontSize = schrift(R.dimen.schrift_klein)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.abstand_s)),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps the key passed to beiSpiegeln to its visible label. Only one chip is
            // selected at a time: the one whose key equals bildqualitaet.
            listOf("auto" to "Automatisch", "hoch" to "Hoch", "mittel" to "Mittel", "niedrig" to "Niedrig")
                .forEach { (wert, beschriftung) ->
                    FilterChip(
                        selected = bildqualitaet == wert,
                        onClick = {
                            bildqualitaet = wert
                            // Während einer laufenden Übertragung gilt die neue Qualität sofort.
                            if (zustand.lage != Lage.AUS) beiSpiegeln(wert)
                        },
                        label = { Text(beschriftung, fontSize = schrift(R.dimen.schrift_klein)) }
                    )
                }
        }
        // Only AUS shows the start button. Every other lage, including VERBINDET and VERLOREN,
        // shows the stop button, so a stalled or lost attempt can still be ended.
        if (zustand.lage == Lage.AUS) {
            Button(
                onClick = { beiSpiegeln(bildqualitaet) },
                modifier = Modifier.fillMaxWidth().heightIn(min = dimensionResource(R.dimen.tipp_l))
            ) { Text("Bildschirm übertragen") }
        } else {
            OutlinedButton(
                onClick = beiBeenden,
                modifier = Modifier.fillMaxWidth().heightIn(min = dimensionResource(R.dimen.tipp_l))
            ) { Text("Übertragung beenden") }
        }

        SteuernKarte()

        // AUS and VERBINDET have no branch of their own and use the dim text colour.
        val farbe = when (zustand.lage) {
            Lage.LAEUFT -> R.color.sm_ok
            Lage.UNTERBROCHEN -> R.color.sm_warn
            Lage.VERLOREN -> R.color.sm_fehler
            else -> R.color.sm_text_dim
        }
        Text(lageText(zustand), color = colorResource(farbe), fontSize = schrift(R.dimen.schrift_text))
        // The sound hint shows only while lage is not AUS, so it never appears before a transfer
        // starts.
        if (zustand.lage != Lage.AUS && !zustand.mitTon) {
            Text(
                "Ton aus: Erlaubnis „Audio aufnehmen“ fehlt",
                color = colorResource(R.color.sm_warn),
                fontSize = schrift(R.dimen.schrift_text)
            )
        }
        // The warning and the open button appear only while the transfer is running.
        if (zustand.lage == Lage.LAEUFT && !zustand.pcFensterOffen) {
            Text(
                "PC-Fenster geschlossen",
                color = colorResource(R.color.sm_warn),
                fontSize = schrift(R.dimen.schrift_text)
            )
            // The message goes out only if a current connection exists; the safe call skips
            // sending when aktuell is null. pcFensterOffen is then set to true at once, with no
            // reply awaited, so the warning and button disappear on the next recomposition.
            Button(
                onClick = {
                    SpiegelVerbindung.aktuell?.senden("{\"typ\":\"pc-fenster-oeffnen\"}")
                    SpiegelStand.setze { it.copy(pcFensterOffen = true) }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = dimensionResource(R.dimen.tipp))
            ) { Text("PC-Fenster öffnen") }
        }
        // An empty fehler string means there is no error line.
        if (zustand.fehler.isNotEmpty()) {
            Text(zustand.fehler, color = colorResource(R.color.sm_fehler), fontSize = schrift(R.dimen.schrift_text))
        }
        TextButton(onClick = beiPruefclip) { Text("Prüfclip") }
    }
}

/** Statuszeile zur aktuellen Lage der Übertragung. */
fun lageText(z: SpiegelZustand): String = when (z.lage) {
    // With stufe "hoch", 1280×720, 30 fps and latenzMs 42, this reads "Spiegelt über … · hoch ·
    // 1280×720 · 30 Bilder/s · Verzögerung ca. 42 ms". A null latenzMs drops the last part.
    Lage.LAEUFT -> "Spiegelt über ${wegName(z.weg)} · ${z.stufe} · ${z.breite}×${z.hoehe} · ${z.fps} Bilder/s" +
        (z.latenzMs?.let { " · Verzögerung ca. $it ms" } ?: "")
    Lage.UNTERBROCHEN -> "Verbindung weg – suche LAN/WLAN …"
    Lage.VERLOREN -> "Keine Verbindung zum PC. Gleiches Netz? SonarMix offen? Neuer Versuch alle 3 s."
    Lage.AUS -> "Bereit. Android fragt beim Start einmal, ob der Bildschirm geteilt werden darf."
    // This when is an expression with no else branch, so it must cover every Lage value. Adding a
    // new value therefore needs a branch here.
    Lage.VERBINDET -> "Verbinde mit dem PC …"
}
