/*
 * Shows a dismissible banner when HandyUpdate.pruefen reports a newer phone app than the installed
 * version passed in. The check runs in a LaunchedEffect and its result is kept in remembered
 * state. The row is drawn only while a result exists and the user has not hidden it. The load
 * button opens the result's URL.
 */
package eu.velbenor.sonarmix.handy.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.verbindung.HandyUpdate

/**
 * Dezenter Hinweis: neue Handy-App verfügbar. Wird beim Anzeigen für die eigene
 * Version geprüft. Tippen öffnet die Download-Seite; „Ausblenden“ blendet den
 * Hinweis aus. Keine neue Version → unsichtbar.
 */
@Composable
fun UpdateHinweis(eigene: String) {
    // Stays null until the check completes, and stays null if pruefen yields null, so the banner
    // stays hidden.
    var neu by remember { mutableStateOf<HandyUpdate.Neu?>(null) }
    // Kept only by remember, so a hidden banner shows again once this composable leaves the
    // composition and returns.
    var aus by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Restarts only when eigene changes. Assigning neu triggers a recomposition that shows the
    // row.
    LaunchedEffect(eigene) { neu = HandyUpdate.pruefen(eigene) }
    // Returning early from the composable emits no UI at all.
    val n = neu ?: return
    if (aus) return
    Row(
        Modifier.fillMaxWidth()
            .padding(dimensionResource(R.dimen.abstand_s))
            .background(colorResource(R.color.sm_flaeche_hoch), RoundedCornerShape(dimensionResource(R.dimen.radius_m)))
            .padding(dimensionResource(R.dimen.abstand_m)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.abstand_s)),
    ) {
        Text(
            "Neue Handy-App " + n.version + " verfügbar (du hast " + eigene + ").",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.sm_text),
            fontSize = schrift(R.dimen.schrift_text),
        )
        // Only sets the local flag. The check is not repeated because the effect key is unchanged.
        TextButton(onClick = { aus = true }) { Text("Ausblenden") }
        // Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
        Button(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(n.url))) },
            modifier = Modifier.heightIn(min = dimensionResource(R.dimen.tipp))) { Text("Laden") }
    }
}
