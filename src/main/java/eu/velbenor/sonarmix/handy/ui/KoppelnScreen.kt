/*
 * Shows a form for pairing the phone with the PC using an address and a six-digit code, either of
 * which a passed link can prefill. The verbinden helper splits the address, calls FernApi.koppeln
 * in the screen's coroutine scope, and on success hands the returned PcEintrag to beiFertig. On
 * failure it stores the error text for display. laedt and fehler are shared by verbinden, the
 * button and the error line. A non-null link starts a connection attempt as soon as it arrives.
 */
package eu.velbenor.sonarmix.handy.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardType
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.verbindung.FernApi
import eu.velbenor.sonarmix.handy.verbindung.KoppelnLink
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import kotlinx.coroutines.launch

/**
 * Koppelt das Handy mit dem PC durch Eingabe von Adresse und sechsstelligem Code.
 * Ein übergebener Link belegt die Felder vor.
 */
@Composable
fun KoppelnScreen(
    link: KoppelnLink?,
    beiFertig: (PcEintrag) -> Unit,
) {
    // Der Standard-Port 47800 wird nicht mit angezeigt.
    var adresse by rememberSaveable(link) { mutableStateOf(link?.let { if (it.port == 47800) it.adresse else "${it.adresse}:${it.port}" }.orEmpty()) }
    // Both saveable fields are keyed on link, so a different link discards what was typed and
    // prefills again.
    var code by rememberSaveable(link) { mutableStateOf(link?.code.orEmpty()) }
    // Plain remember, so a running attempt's flag and the last error are not restored after the
    // activity is recreated.
    var laedt by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The laedt guard stops a second attempt while one is running, for example when a button tap
    // overlaps the automatic start from a link.
    fun verbinden() {
        if (laedt) return
        laedt = true; fehler = null
        val (ip, port) = KoppelnLink.adresseUndPort(adresse)
        scope.launch {
            // Build.MODEL is sent as the phone's name, with "Handy" used if it is null.
            when (val ergebnis = FernApi.koppeln(ip, port, code, Build.MODEL ?: "Handy")) {
                is FernApi.Ergebnis.Ok -> beiFertig(ergebnis.pc)
                is FernApi.Ergebnis.Fehler -> fehler = ergebnis.text
            }
            // Runs after either result, so the button becomes usable again even after the pairing
            // succeeded.
            laedt = false
        }
    }

    // Ein von außen übergebener Link verbindet gleich.
    LaunchedEffect(link) { if (link != null) verbinden() }

    Column(
        Modifier.fillMaxSize().padding(dimensionResource(R.dimen.abstand_l)),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.abstand_m)),
    ) {
        Text("Mit SonarMix verbinden", fontSize = schrift(R.dimen.schrift_titel))
        Text(
            "Am PC: SonarMix \u2192 Einstellungen \u2192 \u201eHandy-Spiegeln erlauben\u201c. Dort stehen Adresse und Code.",
            color = colorResource(R.color.sm_text_dim), fontSize = schrift(R.dimen.schrift_text),
        )
        // Trimming keeps spaces out of the address, and any edit hides the previous error.
        OutlinedTextField(
            value = adresse, onValueChange = { adresse = it.trim(); fehler = null },
            label = { Text("Adresse") },
            placeholder = { Text("IP oder IP:Port") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        // Only digits are kept, up to six: pasting "12-34 5678" gives "123456".
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6); fehler = null },
            label = { Text("Code") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = schrift(R.dimen.schrift_code)),
            modifier = Modifier.fillMaxWidth(),
        )
        // The button also stays disabled while laedt is true, so an incomplete code like "12345"
        // can never start verbinden from here.
        val bereit = adresse.isNotBlank() && code.length == 6
        Button(
            onClick = ::verbinden,
            enabled = bereit && !laedt,
            modifier = Modifier.fillMaxWidth().heightIn(min = dimensionResource(R.dimen.tipp)),
        ) {
            Text(
                if (laedt) "Verbinde \u2026" else "Verbinden",
                fontSize = schrift(R.dimen.schrift_text),
            )
        }
        // The error is shown until the next edit or the next attempt clears fehler.
        fehler?.let {
            Text(it, color = colorResource(R.color.sm_fehler), fontSize = schrift(R.dimen.schrift_text))
        }
    }
}
