package dev.cadence.prototype

/**
 * Counts output frames in units of frames × bpm, so a beat falls every sampleRate × 60 / bpm
 * frames on average without drift, even when that is not a whole number.
 */
class BeatClock(sampleRate: Int) {
    private val period = sampleRate * 60L
    // Starting one full period in makes the very first tick a beat.
    private var elapsed = period

    fun tick(bpm: Int): Boolean {
        val beat = elapsed >= period
        if (beat) elapsed -= period
        elapsed += bpm
        return beat
    }
}
