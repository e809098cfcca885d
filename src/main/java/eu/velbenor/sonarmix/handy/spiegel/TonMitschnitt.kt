package eu.velbenor.sonarmix.handy.spiegel

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import kotlin.concurrent.thread

// Nimmt den Ton auf, den die Projektion mitschneiden lässt, und kodiert ihn als AAC-LC
// 48 kHz Stereo. Jeder AAC-Rahmen geht an paket, die AudioSpecificConfig einmal an asc.
// Wirft, wenn der Mitschnitt nicht startet.
class TonMitschnitt(
    mp: MediaProjection,
    private val paket: (ptsUs: Long, daten: ByteArray) -> Unit,
    private val asc: (ByteArray) -> Unit,
) {
    private val aufnahme: AudioRecord
    private val codec: MediaCodec
    @Volatile private var laeuft = true
    private val faden: Thread

    init {
        val mitschnitt = AudioPlaybackCaptureConfiguration.Builder(mp)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val puffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(4096) * 2
        aufnahme = AudioRecord.Builder()
            .setAudioFormat(
                AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build(),
            )
            .setBufferSizeInBytes(puffer)
            .setAudioPlaybackCaptureConfig(mitschnitt)
            .build()
        aufnahme.startRecording()
        if (aufnahme.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            aufnahme.release()
            throw IllegalStateException("Aufnahme startet nicht")
        }
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 2).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, puffer)
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        // Ein Fehler nach stoppen() (Codec schon gestoppt) beendet nur den Faden.
        faden = thread(name = "TonMitschnitt") { runCatching { schleife() } }
    }

    private fun schleife() {
        val info = MediaCodec.BufferInfo()
        while (laeuft) {
            val ein = codec.dequeueInputBuffer(10_000)
            if (ein >= 0) {
                val b = codec.getInputBuffer(ein)!!
                val n = aufnahme.read(b, b.remaining())
                codec.queueInputBuffer(ein, 0, n.coerceAtLeast(0), System.nanoTime() / 1000, 0)
            }
            var aus = codec.dequeueOutputBuffer(info, 0)
            while (aus >= 0) {
                val b = codec.getOutputBuffer(aus)!!
                val daten = ByteArray(info.size)
                b.position(info.offset)
                b.get(daten)
                codec.releaseOutputBuffer(aus, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) asc(daten)
                else if (daten.isNotEmpty()) paket(info.presentationTimeUs, daten)
                aus = codec.dequeueOutputBuffer(info, 0)
            }
        }
    }

    fun stoppen() {
        laeuft = false
        faden.join(1000)
        runCatching { codec.stop() }
        codec.release()
        runCatching { aufnahme.stop() }
        aufnahme.release()
    }

    private companion object {
        const val RATE = 48000
    }
}
