// Plays the phone's part (Android and its user) around the app under Robolectric: the start and
// the tests run the app's own classes through it. Not part of the app.
package eu.velbenor.sonarmix.handy.start

import android.accessibilityservice.GestureDescription
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import eu.velbenor.sonarmix.handy.R
import eu.velbenor.sonarmix.handy.steuern.SteuerAusfuehrer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Holds the simulated phone for a whole run, so state is shared across steps. einrichten must come
 * first: it resets the answers, activities and services, and registers the network, codecs,
 * microphone and clip. starten pushes activities, and laufen advances the main looper in real
 * time. After each advance, antworten reacts to whatever the app asked of the device.
 */
object Geraet {
    // The user's answers where Android asks.
    var rechteJa = true
    var teilenJa = true

    /**
     * Handed back as the share result. It is replaced in einrichten so that callbacks from an
     * earlier run are dropped; the freigabe step calls its callbacks.
     */
    var projektion = Projektion()
    /**
     * Kept in start order. The last one is the top activity, which antworten serves and drehen
     * changes.
     */
    val aktivitaeten = ArrayList<ActivityController<out Activity>>()
    /**
     * One controller per service class: a repeated start of the same class reuses it and only
     * delivers another startCommand.
     */
    private val dienste = HashMap<Class<*>, ServiceController<out Service>>()
    /**
     * Increases with every start, so each startCommand gets a fresh start id.
     */
    private var startNr = 0
    /**
     * The shadow keeps returning the last permission request, so an identity check against this
     * field makes each request get answered once.
     */
    private var letzteAnfrage: Any? = null
    /**
     * nanoTime of the last looper advance, so each laufen pass moves the looper clock by exactly
     * the real time elapsed.
     */
    private var uhr = System.nanoTime()

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Throws if no activity has been started yet, because last fails on an empty list.
     */
    val oben: Activity get() = aktivitaeten.last().get()

    /** Network, codecs and the Prüfclip clip, as a phone has them; the user's answers are yes. */
    fun einrichten() {
        rechteJa = true
        teilenJa = true
        projektion = Projektion()
        aktivitaeten.clear()
        dienste.clear()
        letzteAnfrage = null
        // Clears Robolectric's default networks, then adds one connected Wi-Fi network whose
        // capabilities carry the Wi-Fi transport.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wlan = ShadowNetwork.newInstance(101)
        shadowOf(cm).clearAllNetworks()
        shadowOf(cm).addNetwork(
            wlan, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowOf(cm).setNetworkCapabilities(
            wlan, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        // Advertises an AVC encoder up to 1920×1920 with High profile, level 5.2 and surface
        // input, so a codec lookup by the app finds AVC_NAME.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(AVC_NAME).setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                    }))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build(),
            ).build(),
        )
        // A pass-through codec with 64 KiB buffers that copies each input buffer unchanged to its
        // output. Video and audio encoders both use it, so sent packets carry the compositor's and
        // microphone's bytes.
        val durch = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { ein, aus -> aus.put(ein) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, durch)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, durch)
        // The microphone path delivers 48 kHz stereo PCM in real time: a quiet 440 Hz tone.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInDirectBuffer(b: ByteBuffer, size: Int, blocking: Boolean): Int {
                // Each frame is 4 bytes (two 16-bit channels), so this sleeps for the buffer's
                // playing time: 3840 bytes × 1000 / 192000 = 20 ms.
                Thread.sleep(size * 1000L / (48000 * 4))
                repeat(size / 4) {
                    // n counts frames across reads, so the sine phase continues from one read to
                    // the next. The amplitude is 3000.
                    val wert = (sin(2 * PI * 440 * n++ / 48000) * 3000).toInt().toShort()
                    b.order(ByteOrder.LITTLE_ENDIAN).putShort(wert).putShort(wert)
                }
                // Only whole frames are reported: a size of 3842 yields 3840.
                return size / 4 * 4
            }
        })
        // Registers the clip resource with a duration of 3000 ms and no preparation delay, so the
        // media player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.pruefclip}")),
            ShadowMediaPlayer.MediaInfo(3000, 0),
        )
    }

    /**
     * The intent needs an explicit component. setup takes the activity through create, start,
     * resume and visible before it becomes the top.
     */
    fun starten(intent: Intent): Activity {
        aktivitaeten += Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent,
        ).setup()
        return oben
    }

    /** Lets Android run for ms of real time: loopers, and what the app asks of the device. */
    fun laufen(ms: Long = 50) {
        // The do-while runs at least one pass even for ms = 0, with one pass about every 10 ms.
        val ende = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            val jetzt = System.nanoTime()
            // Under Robolectric's paused looper, idleFor runs every task that falls due in the
            // elapsed time, so delays the app posts fire on schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(jetzt - uhr))
            uhr = jetzt
            antworten()
        } while (System.currentTimeMillis() < ende)
    }

    private fun antworten() {
        // Until an activity exists there is nothing to answer.
        val a = aktivitaeten.lastOrNull()?.get() ?: return
        // Surfaces go first, so views laid out during this advance get their surface before
        // anything else reacts.
        flaechenZeigen(a.window.decorView)
        val anfrage = shadowOf(a).lastRequestedPermission
        if (anfrage != null && anfrage !== letzteAnfrage) {
            letzteAnfrage = anfrage
            val rechte = anfrage.requestedPermissions
            if (rechteJa) shadowOf(app).grantPermissions(*rechte) else shadowOf(app).denyPermissions(*rechte)
            println("ANDROID: Erlaubnis ${rechte.joinToString()} → ${if (rechteJa) "erlaubt" else "abgelehnt"}")
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one per requested permission.
            a.onRequestPermissionsResult(anfrage.requestCode, rechte, IntArray(rechte.size) { if (rechteJa) 0 else -1 })
        }
        // Drains every activity start since the last pass. The share prompt is answered, the app's
        // own activities are launched, and anything else, such as a browser link, is only printed.
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            val ziel = i.component?.className
            when {
                // The result goes to the activity that was top when the pass began, carrying the
                // projection binder under the key Android uses.
                ziel?.contains("MediaProjectionPermission") == true -> {
                    println("ANDROID: Bildschirm teilen? → ${if (teilenJa) "ganzer Bildschirm" else "abgelehnt"}")
                    val daten = Intent().putExtras(Bundle().apply { putBinder(EXTRA_PROJEKTION, projektion) })
                    shadowOf(a).receiveResult(i, if (teilenJa) Activity.RESULT_OK else Activity.RESULT_CANCELED, daten)
                }
                ziel?.startsWith(app.packageName) == true -> starten(i)
                else -> println("ANDROID: öffnet ${i.action} ${i.data ?: ""}")
            }
        }
        // Drains the service starts, creating each service class once and reusing its controller
        // afterwards.
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val art = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            val c = dienste.getOrPut(art) { Robolectric.buildService(art, i).create() }
            c.withIntent(i).startCommand(0, ++startNr)
        }
        (dienste[SteuerAusfuehrer::class.java]?.get() as? SteuerAusfuehrer)?.let { d ->
            val gesten = shadowOf(d).gesturesDispatched
            while (gesten.size > gezeigt) println("ANDROID: Geste " + strich(gesten[gezeigt++].description()))
        }
        // Services that called stopSelf are destroyed and removed, so a later start of that class
        // creates a fresh service.
        dienste.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private var gezeigt = 0
    /**
     * Weak keys let views that leave the screen go. The value is the last size reported, as "WxH".
     */
    private val flaechen = WeakHashMap<SurfaceView, String>()

    // The compositor gives each laid-out SurfaceView its surface, and a new size when it changes.
    private fun flaechenZeigen(v: View) {
        // Only views with a layout (width above 0) get a surface.
        if (v is SurfaceView && v.width > 0) {
            val h = shadowOf(v).fakeSurfaceHolder
            val groesse = "${v.width}x${v.height}"
            val alt = flaechen.put(v, groesse)
            // Iterating a copy lets a callback add or remove callbacks while being called.
            if (alt == null) h.callbacks.toList().forEach { it.surfaceCreated(h) }
            // On first sight alt is null, so surfaceChanged follows surfaceCreated. Afterwards
            // only a real size change calls it again.
            if (alt != groesse) h.callbacks.toList().forEach { it.surfaceChanged(h, PixelFormat.RGBA_8888, v.width, v.height) }
        }
        (v as? ViewGroup)?.let { g -> for (i in 0 until g.childCount) flaechenZeigen(g.getChildAt(i)) }
    }

    /** A gesture's stroke: from where to where, in display pixels, and how long. */
    fun strich(g: GestureDescription): String {
        // Only the gesture's first stroke is described.
        val s = g.getStroke(0)
        val m = PathMeasure(s.path, false)
        // A tap's path has no length: PathMeasure gives no point, its bounds do.
        val r = RectF().also { s.path.computeBounds(it, true) }
        // For a tap, getPosTan finds no point and the bounds' top-left stays: a tap at (540, 1200)
        // lasting 1 ms prints "(540, 1200) → (540, 1200) in 1 ms".
        val a = floatArrayOf(r.left, r.top).also { m.getPosTan(0f, it, null) }
        // b starts as a copy of a, so a zero-length path ends where it starts.
        val b = a.copyOf().also { m.getPosTan(m.length, it, null) }
        return "(%.0f, %.0f) → (%.0f, %.0f) in %d ms".format(a[0], a[1], b[0], b[1], s.duration)
    }

    /** The phone ends the app's process: services and activities are destroyed. */
    fun ende() {
        // runCatching keeps one failing teardown from skipping the rest. Activities are torn down
        // top first, and laufen then runs the work posted during teardown.
        dienste.values.forEach { runCatching { it.destroy() } }
        aktivitaeten.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        laufen(100)
    }

    /** The user switches the accessibility service on; Android starts it. */
    fun steuerdienstAn(): SteuerAusfuehrer {
        // The service is put in dienste, so antworten prints its gestures and removes it once it
        // stops itself.
        val c = Robolectric.buildService(SteuerAusfuehrer::class.java).create()
        dienste[SteuerAusfuehrer::class.java] = c
        gezeigt = 0
        val s = c.get()
        // onServiceConnected is protected, so it is invoked reflectively, as the system does once
        // the service is bound.
        android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(s)
        return s
    }

    /** The display turns: new size for the display manager and the activity. */
    fun drehen() {
        // Orientation 1 is portrait, so each call toggles between landscape and portrait.
        val quer = app.resources.configuration.orientation == 1
        val q = if (quer) "+land" else "+port"
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, q)
        RuntimeEnvironment.setQualifiers(q)
        val c = aktivitaeten.last().configurationChange(app.resources.configuration)
        // If the change recreated the activity and its window is not attached yet, visible
        // attaches it.
        if (!c.get().window.decorView.isAttachedToWindow) c.visible()
    }

    fun benachrichtigung(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    /**
     * Formats the notification as "Title: Text [Action] [Action]", or "—" when there is none.
     */
    fun benachrichtigungText(): String = benachrichtigung()?.let { n ->
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            (n.actions ?: emptyArray()).joinToString("") { " [${it.title}]" }
    } ?: "—"

    fun benachrichtigungTippen(aktion: String) {
        // Throws if there is no notification or no action with that title. Sending the
        // PendingIntent acts as the tap.
        benachrichtigung()!!.actions.first { it.title == aktion }.actionIntent.send()
    }

    const val AVC_NAME = "stand-in.avc.encoder"
    private const val EXTRA_PROJEKTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"
}

/** Android's side of a granted screen share. */
class Projektion : IMediaProjection.Stub() {
    // false: this share can't capture sound (Android refuses the playback capture).
    var ton = true
    /**
     * Both start and registerCallback add here, and stop calls onStop on each callback, which is
     * how the app learns that the share ended.
     */
    val rueckrufe = CopyOnWriteArrayList<IMediaProjectionCallback>()
    override fun start(cb: IMediaProjectionCallback) { rueckrufe += cb }
    override fun stop() = rueckrufe.forEach { it.onStop() }
    override fun canProjectAudio() = ton
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    /**
     * Returns the flags unchanged.
     */
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(cb: IMediaProjectionCallback) { rueckrufe += cb }
    override fun unregisterCallback(cb: IMediaProjectionCallback) { rueckrufe -= cb }
    override fun getLaunchCookie() = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(c: android.app.ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(id: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(id: Int) {}
}

/**
 * The encoder's input surface and the compositor that draws into it: while a codec with an input
 * surface runs, a frame (a few bytes standing for a picture) is queued every 50 ms; the first and
 * each requested one is a key frame, preceded once by the codec configuration.
 */
@Implements(MediaCodec::class)
class AvcGeraet : ShadowMediaCodec() {
    @RealObject lateinit var codec: MediaCodec
    /**
     * Indices of input buffers the codec reported free. The wrapped callback fills it and the
     * compositor thread takes from it.
     */
    private val frei = ConcurrentLinkedQueue<Int>()
    /**
     * Starts true, so the first picture after the configuration is a key frame.
     */
    @Volatile private var schluessel = true
    /**
     * Set by createInputSurface. Only codecs with an input surface get a compositor thread, so the
     * audio encoder gets none.
     */
    @Volatile private var flaeche = false
    @Volatile private var laeuft = false

    /**
     * Through the reflector, setCallback reaches MediaCodec's own implementation instead of
     * recursing into this shadow method.
     */
    @ForType(MediaCodec::class)
    interface Direkt { @Direct fun setCallback(cb: MediaCodec.Callback?, h: Handler?) }

    // The compositor learns which input buffers are free, as a surface's producer does.
    @Implementation
    fun setCallback(cb: MediaCodec.Callback?, h: Handler?) = reflector(Direkt::class.java, codec).setCallback(
        if (cb == null) null else object : MediaCodec.Callback() {
            // The index is recorded before the app's callback runs, so the compositor can use the
            // buffer.
            override fun onInputBufferAvailable(c: MediaCodec, i: Int) { frei += i; cb.onInputBufferAvailable(c, i) }
            override fun onOutputBufferAvailable(c: MediaCodec, i: Int, info: MediaCodec.BufferInfo) = cb.onOutputBufferAvailable(c, i, info)
            override fun onError(c: MediaCodec, e: MediaCodec.CodecException) = cb.onError(c, e)
            override fun onOutputFormatChanged(c: MediaCodec, f: MediaFormat) = cb.onOutputFormatChanged(c, f)
        }, h,
    )

    @Implementation
    fun createInputSurface(): Surface { flaeche = true; return Surface(SurfaceTexture(0)) }

    @Implementation
    fun setParameters(keys: Array<String>, values: Array<Any>) {
        // A sync-frame request marks the next picture frame as a key frame.
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) schluessel = true
    }

    @Implementation
    override fun native_start() {
        super.native_start()
        if (!flaeche) return
        laeuft = true
        // A daemon thread, so it never keeps the JVM alive after the run.
        Thread {
            var nr = 0
            var konfig = true
            while (laeuft) {
                // The 50 ms sleep caps output at 20 frames per second, and without a free buffer
                // the frame is skipped.
                Thread.sleep(50)
                val i = frei.poll() ?: continue
                runCatching {
                    val b: ByteBuffer = codec.getInputBuffer(i)!!
                    val flags = when {
                        // The order of frames is: the configuration once, then "bild 0" as a key
                        // frame, then plain frames until the next request.
                        konfig -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG.also { konfig = false }
                        schluessel -> MediaCodec.BUFFER_FLAG_KEY_FRAME.also { schluessel = false }
                        else -> 0
                    }
                    b.put(if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) byteArrayOf(0, 0, 0, 1, 0x67) else "bild ${nr++}".toByteArray())
                    // The presentation time is in microseconds, and the length is how far put
                    // moved the buffer's position.
                    codec.queueInputBuffer(i, 0, b.position(), System.nanoTime() / 1000, flags)
                }.onFailure { laeuft = false }
            }
        }.apply { isDaemon = true }.start()
    }

    @Implementation
    fun native_stop() { laeuft = false }
}

/** Android lets the projection's sound be captured. */
@Implements(AudioManager::class)
class TonGeraet : ShadowAudioManager() {
    companion object {
        /**
         * Registration always succeeds: the policy gets a registration name and 0
         * (AudioManager.SUCCESS) is returned, so playback capture can start.
         */
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(p: AudioPolicy): Int { p.setRegistration("stand-in"); return 0 }
    }
}

/** A VideoView that really plays through the media player, as on a phone (Robolectric's own only records calls). */
@Implements(VideoView::class)
class VideoGeraet : ShadowSurfaceView()
