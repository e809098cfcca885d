package eu.velbenor.sonarmix.handy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.steuern.SteuerStand

/** Über der Seite: Wird nicht der ganze, sichtbare Bildschirm geteilt, steht hier, was zu tun ist. */
@Composable
fun FreigabeHinweis() {
    val stand by SteuerStand.stand.collectAsState()
    val text = when {
        !stand.groessePasst -> "Es wird nur eine App geteilt. Zum Steuern vom PC neu starten und „Ganzen Bildschirm“ teilen."
        !stand.sichtbar -> "Die geteilte App ist verborgen. Zum Steuern vom PC den ganzen Bildschirm teilen."
        else -> return
    }
    Text(
        text,
        Modifier.fillMaxWidth().background(colorResource(R.color.sm_flaeche_hoch)).padding(dimensionResource(R.dimen.abstand_m)),
        color = colorResource(R.color.sm_warn),
        fontSize = schrift(R.dimen.schrift_text),
    )
}
