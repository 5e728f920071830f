// Stand-in for the device's audio output under Robolectric, which shadows only AudioTrack's byte
// writes: this adds the float write that PcmEngine uses. It takes the samples at the device's pace,
// 48,000 frames a second (a blocking write returns once they are played, or at once after a
// flush), and hands them as bytes to Robolectric's AudioTrack audio-data listeners.
package dev.cadence.prototype

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Implements(AudioTrack::class)
class ShadowFloatAudioTrack : ShadowAudioTrack() {
    private val flushed = CountDownLatch(1)
    private var playedUntil = 0L

    @Implementation
    protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInFloats * 4).order(ByteOrder.nativeOrder())
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats)
        playedUntil = maxOf(playedUntil, System.nanoTime()) + sizeInFloats * 1_000_000_000L / SoundBank.SAMPLE_RATE
        if (isBlocking) flushed.await(playedUntil - System.nanoTime(), TimeUnit.NANOSECONDS)
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 4
    }

    @Implementation
    override fun flush() {
        super.flush()
        // The latch never resets, so every blocking write after the first flush returns at once,
        // unlike a real AudioTrack.
        flushed.countDown()
    }
}
