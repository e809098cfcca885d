package eu.velbenor.sonarmix.handy.steuern

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.ui.schrift

/** Karte im Spiegel-Schirm: Kann der PC das Handy steuern, und wenn nicht, warum. */
@Composable
fun SteuernKarte() {
    val stand by SteuerStand.stand.collectAsState()
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth()
            .background(colorResource(R.color.sm_flaeche_hoch), RoundedCornerShape(dimensionResource(R.dimen.radius_m)))
            .padding(dimensionResource(R.dimen.abstand_m)),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.abstand_s)),
    ) {
        Text("STEUERN VOM PC", color = colorResource(R.color.sm_text_dim), fontSize = schrift(R.dimen.schrift_klein))
        val (text, farbe) = when {
            !stand.dienstAn -> "Aus: Der Dienst „SonarMix Steuerung“ ist nicht eingeschaltet." to R.color.sm_text_dim
            !stand.groessePasst -> "Nicht möglich: Es wird nur eine App geteilt, nicht der ganze Bildschirm." to R.color.sm_warn
            !stand.sichtbar -> "Pausiert: Die geteilte App ist gerade verborgen." to R.color.sm_warn
            else -> "An: Der PC kann das Handy bedienen." to R.color.sm_ok
        }
        Text(text, color = colorResource(farbe), fontSize = schrift(R.dimen.schrift_text))
        if (!stand.dienstAn) {
            OutlinedButton(onClick = {
                ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("Bedienungshilfen öffnen") }
        } else {
            OutlinedButton(onClick = { SteuerAusEmpfaenger.ausschalten(ctx) }) { Text("Steuerung aus") }
        }
    }
}
