package eu.velbenor.sonarmix.handy.steuern

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.accessibility.AccessibilityEvent

// Der Bedienungshilfen-Dienst: führt die Zeigereingaben des PC als Gesten aus, vom Maß des
// gespiegelten Bildes auf die Anzeige umgerechnet.
class SteuerAusfuehrer : AccessibilityService() {

    override fun onServiceConnected() {
        SteuerStand.dienst = this
        SteuerStand.neu(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        SteuerStand.dienst = null
        SteuerStand.neu(this)
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    // Strich von (x, y) nach (zuX, zuY) im Bild der Größe breite × hoehe; gleiche Punkte tippen.
    fun geste(breite: Int, hoehe: Int, x: Float, y: Float, zuX: Float, zuY: Float, dauerMs: Long) {
        val (aw, ah) = anzeige(this)
        val sx = aw.toFloat() / breite
        val sy = ah.toFloat() / hoehe
        val pfad = Path().apply { moveTo(x * sx, y * sy); lineTo(zuX * sx, zuY * sy) }
        dispatchGesture(
            GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(pfad, 0, dauerMs.coerceAtLeast(1)))
                .build(),
            null, null,
        )
    }

    companion object {
        // Die reale Größe der Anzeige in Pixeln.
        fun anzeige(ctx: Context): Pair<Int, Int> {
            val punkt = Point()
            ctx.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(punkt)
            return punkt.x to punkt.y
        }
    }
}
