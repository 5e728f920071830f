/*
 * Builds one 80 ms sample clip per BeatSound when the object is first used, and keeps them in a
 * map. Each clip multiplies an attack rise and a tail fade by that sound's decaying tone, then is
 * scaled to a shared loudness. The clip function reads the map, and warmUp only touches it so
 * synthesis happens early.
 */
package dev.cadence.prototype

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.abs

object SoundBank {
    const val SAMPLE_RATE = 48000
    private val clips = BeatSound.entries.associateWith { sound ->
        val n = SAMPLE_RATE * 80 / 1000
        val samples = FloatArray(n) { i ->
            val t = i.toDouble() / SAMPLE_RATE
            val attack = 1.0 - exp(-t * 2200.0)
            // The second factor falls linearly over the last 240 samples and reaches zero at the
            // final sample.
            val envelope = attack * ((n - 1 - i) / 240.0).coerceIn(0.0, 1.0)
            val tone = when (sound) {
                BeatSound.SOFT -> exp(-t * 85.0) * sin(2 * PI * 880.0 * t)
                BeatSound.CLICK -> exp(-t * 260.0) * (
                    sin(2 * PI * 1900.0 * t) + sin(2 * PI * 3100.0 * t) * 0.35
                )
                BeatSound.WOODBLOCK -> exp(-t * 150.0) * (
                    sin(2 * PI * 1100.0 * t) + sin(2 * PI * 1730.0 * t) * 0.25
                )
                BeatSound.TEMPLE -> exp(-t * 80.0) * (
                    sin(2 * PI * 650.0 * t) + sin(2 * PI * 990.0 * t) * 0.38
                )
                BeatSound.DRUM -> {
                    // The added phase term starts the pitch near 323 Hz and glides it down toward
                    // 260 Hz.
                    val phase = 260.0 * t + (1.0 - exp(-t * 45.0)) * 1.4
                    val body = sin(2 * PI * phase) * 0.6
                    val shell = exp(-t * 35.0) * 0.7 * sin(2 * PI * 950.0 * t)
                    val snare = exp(-t * 90.0) * 0.25 * sin(2 * PI * 1550.0 * t)
                    exp(-t * 75.0) * (body + shell + snare)
                }
            }
            (envelope * tone).toFloat()
        }
        // Bring every clip to a common loudness while keeping its peak below full scale.
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        val peak = samples.maxOf { abs(it) }
        // With rms 0.2 and peak 0.9, the gain is min(0.4, 0.89) = 0.4.
        val gain = min(0.08 / rms, 0.8 / peak)
        for (i in samples.indices) {
            samples[i] = (samples[i] * gain).toFloat()
        }
        samples
    }

    /**
     * Returns the cached array itself, so writing into it changes every later use of that clip.
     */
    fun clip(sound: BeatSound): FloatArray = clips.getValue(sound)

    fun warmUp() {
        clips.size
    }
}
