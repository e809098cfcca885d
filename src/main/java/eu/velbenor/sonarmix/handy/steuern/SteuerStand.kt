package eu.velbenor.sonarmix.handy.steuern

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate

// Kann der PC das Handy gerade steuern? Nur mit eingeschaltetem Dienst und wenn der ganze,
// sichtbare Bildschirm geteilt wird.
object SteuerStand {

    data class Stand(
        val dienstAn: Boolean = false,
        val groessePasst: Boolean = true,
        val sichtbar: Boolean = true,
    ) {
        val moeglich: Boolean get() = dienstAn && groessePasst && sichtbar
    }

    // Von den Rückrufen der MediaProjection gesetzt.
    @Volatile var groessePasst = true
    @Volatile var sichtbar = true

    // Läuft der Bedienungshilfen-Dienst, steht er hier.
    @Volatile var dienst: SteuerAusfuehrer? = null

    // Die Benachrichtigung des Spiegels.
    @Volatile var beiAenderung: (() -> Unit)? = null

    // Von den Schirmen beobachtet.
    val stand = MutableStateFlow(Stand())

    // Der Stand hat sich geändert: neu rechnen und Benachrichtigung und PC Bescheid geben.
    fun neu(ctx: Context) {
        val neu = Stand(dienst != null, groessePasst, sichtbar)
        if (stand.getAndUpdate { neu } == neu) return
        beiAenderung?.invoke()
        SteuerVerteiler.standMelden()
    }
}
