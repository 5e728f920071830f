/*
 * Advances one audio frame per tick, asking BeatClock whether a beat falls on that frame and
 * deciding whether it is heard. In intermittent mode, frames are counted into alternating sound
 * and quiet segments, and windowGain fades out the end of each sound segment.
 */
package dev.cadence.prototype

class PromptTimeline(private val sampleRate: Int = SoundBank.SAMPLE_RATE) {
    private val clock = BeatClock(sampleRate)
    private var config = PromptConfig()
    private var beatNumber = 0L
    private var segmentFrames = 0L
    var quiet = false
        private set
    var windowGain = 1f
        private set

    fun configure(next: PromptConfig) {
        // Changing the mode or either duration restarts at the beginning of a sound segment;
        // toggling twoSteps alone keeps the current position.
        if (next.intermittent != config.intermittent || next.soundSeconds != config.soundSeconds || next.quietSeconds != config.quietSeconds) { segmentFrames = 0; quiet = false }
        config = next
    }

    private fun segmentLength() = (if (quiet) config.quietSeconds else config.soundSeconds).toLong() * sampleRate

    fun tick(bpm: Int): Boolean {
        // The switch is checked before the beat, so the first frame past a segment's length
        // already belongs to the next segment.
        if (config.intermittent && segmentFrames >= segmentLength()) { quiet = !quiet; segmentFrames = 0 }
        val beat = clock.tick(bpm)
        // With twoSteps, only even-numbered beats sound. beatNumber still counts every beat,
        // including beats in quiet segments.
        val audible = beat && !quiet && (!config.twoSteps || beatNumber % 2L == 0L)
        if (beat) beatNumber++
        windowGain = if (quiet) 0f else if (!config.intermittent) 1f else ((segmentLength() - segmentFrames).toFloat() / (sampleRate * 0.005f)).coerceIn(0f, 1f)
        if (config.intermittent) segmentFrames++
        return audible
    }

    /**
     * Remaining frames are rounded up to whole seconds, so a single frame left still shows 1.
     */
    fun progress() = PromptProgress(if (quiet) PromptPhase.QUIET else PromptPhase.SOUND, if (config.intermittent) ((segmentLength() - segmentFrames + sampleRate - 1) / sampleRate).toInt().coerceAtLeast(0) else null)
}
