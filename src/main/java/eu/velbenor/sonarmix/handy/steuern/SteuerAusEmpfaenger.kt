package eu.velbenor.sonarmix.handy.steuern

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

// „Steuerung aus" aus der Benachrichtigung: schaltet den Bedienungshilfen-Dienst ab.
class SteuerAusEmpfaenger : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) = ausschalten(ctx)

    companion object {
        fun ausschalten(ctx: Context) {
            SteuerStand.dienst?.disableSelf()
            SteuerStand.dienst = null
            SteuerStand.neu(ctx)
        }

        // Solange der Dienst an ist, bekommt die Benachrichtigung den Schalter dazu.
        fun ergaenzen(ctx: Context, nb: NotificationCompat.Builder) {
            if (!SteuerStand.stand.value.dienstAn) return
            val aus = PendingIntent.getBroadcast(
                ctx, 3, Intent(ctx, SteuerAusEmpfaenger::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
            nb.addAction(0, "Steuerung aus", aus)
        }
    }
}
