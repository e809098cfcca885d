/*
 * Shows a bundled raw clip in a VideoView, which is the screen's only content, and loops it while
 * logging each surface create, change and destroy event. onCreate must build the view and register
 * the surface callback before spielen() runs, because every later step goes through v. On each
 * configuration change the activity logs the new orientation and, if NEU_SPIELEN is set, reloads
 * the clip. After 1.5 s it logs the video size and playing state.
 */
package eu.velbenor.sonarmix.handy.pruef

import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.VideoView
import androidx.activity.ComponentActivity
import eu.velbenor.sonarmix.handy.R

// DIAGNOSE: reines Android-Prüfobjekt (kein Spiegel). Spielt einen Prüfclip
// in einer VideoView in Schleife und protokolliert Surface-Ereignisse und das
// Verhalten beim Drehen.
class PruefclipActivity : ComponentActivity() {

    private lateinit var v: VideoView
    /**
     * Stays null until the first prepared callback, so an early delayed log prints nullxnull.
     */
    private var spieler: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EINZIGER Inhalt = die VideoView.
        v = VideoView(this)
        setContentView(v)
        v.holder.addCallback(object : android.view.SurfaceHolder.Callback {
            override fun surfaceCreated(h: android.view.SurfaceHolder) {
                Log.i(TAG, "DIAG surfaceCreated")
            }
            override fun surfaceChanged(h: android.view.SurfaceHolder, format: Int, breite: Int, hoehe: Int) {
                Log.i(TAG, "DIAG surfaceChanged ${breite}x$hoehe")
            }
            override fun surfaceDestroyed(h: android.view.SurfaceHolder) {
                Log.i(TAG, "DIAG surfaceDestroyed")
            }
        })
        spielen()
    }

    override fun onConfigurationChanged(neu: Configuration) {
        super.onConfigurationChanged(neu)
        Log.i(TAG, "DIAG konfig orientation=${neu.orientation}")
        // Setting the URI again restarts preparation. spieler keeps the previous player until the
        // new prepared callback replaces it.
        if (NEU_SPIELEN) spielen()
        // The 1500 ms delay gives the reload time to prepare before its size and state are read.
        v.postDelayed({
            Log.i(
                TAG, "DIAG nach Drehung video=${spieler?.videoWidth}x${spieler?.videoHeight} " +
                    "isPlaying=${v.isPlaying} neuSpielen=$NEU_SPIELEN"
            )
        }, 1500)
    }

    private fun spielen() {
        Log.i(TAG, "DIAG spielen")
        v.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.pruefclip}"))
        v.setOnPreparedListener { mp ->
            spieler = mp
            Log.i(TAG, "DIAG prepared ${mp.videoWidth}x${mp.videoHeight}")
            // Looping is set on the MediaPlayer so the clip repeats; playback itself starts
            // through the VideoView.
            mp.isLooping = true
            v.start()
        }
    }

    companion object {
        private const val TAG = "SMDIAG"
        // true = nach jeder Drehung neu spielen.
        private const val NEU_SPIELEN = true
    }
}
