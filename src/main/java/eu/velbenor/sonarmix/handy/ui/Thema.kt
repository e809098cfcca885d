/*
 * Wraps the app's content in a dark Material 3 colour scheme built from the app's colour
 * resources, drawn over a full-screen background surface. A helper turns dimension resources into
 * sp text sizes. Both read composition locals, so they only work inside composition.
 */
package eu.velbenor.sonarmix.handy.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.TextUnit
import eu.velbenor.sonarmix.handy.R

/** Dunkles Material-Thema aus den Farbressourcen der App. */
@Composable
fun Thema(inhalt: @Composable () -> Unit) {
    // onPrimary and background use the same resource, so text on accent-coloured elements takes
    // the base colour.
    val farben = darkColorScheme(
        primary = colorResource(R.color.sm_akzent),
        onPrimary = colorResource(R.color.sm_grund),
        background = colorResource(R.color.sm_grund),
        onBackground = colorResource(R.color.sm_text),
        surface = colorResource(R.color.sm_flaeche),
        onSurface = colorResource(R.color.sm_text),
        surfaceVariant = colorResource(R.color.sm_flaeche_hoch),
        onSurfaceVariant = colorResource(R.color.sm_text_dim),
        outline = colorResource(R.color.sm_linie),
        error = colorResource(R.color.sm_fehler),
    )
    // Only colours are overridden; typography and shapes keep the Material defaults.
    MaterialTheme(colorScheme = farben) {
        // The full-size Surface paints the background even where content leaves gaps. Because its
        // colour equals the scheme background, the content colour becomes onBackground.
        Surface(modifier = Modifier.fillMaxSize(), color = farben.background) {
            inhalt()
        }
    }
}

/** Schriftgröße aus einer Dimensionsressource, umgerechnet in sp. */
@Composable
fun schrift(resId: Int): TextUnit =
    LocalContext.current.resources.getDimension(resId)
        .let { with(LocalDensity.current) { it.toSp() } }
