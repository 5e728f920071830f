/*
 * Renders a mono float PCM beat on its own audio-priority thread and writes it to a streaming
 * AudioTrack. Each 480-sample block steps timeline.tick once per sample. A true tick restarts the
 * clip of the current sound. timeline.quiet silences the clip, and the output is scaled by
 * timeline.windowGain and a smoothed volume. The volatile bpm, volume, sound and prompt fields may
 * be changed from other threads and are read once per block; sound is also read on each tick. Call
 * stop before start again, because start throws while the previous worker is still alive.
 */
package dev.cadence.prototype

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import kotlin.math.max

class PcmEngine(
    private val timeline: PromptTimeline,
    private val progress: (PromptProgress, PromptConfig) -> Unit,
    private val failed: (String) -> Unit,
) {
    private var worker: Thread? = null
    @Volatile private var output: AudioTrack? = null
    @Volatile private var running = false
    @Volatile var bpm = 180
    @Volatile var volume = 0.18f
    @Volatile var sound = BeatSound.WOODBLOCK
    @Volatile var prompt = PromptConfig()

    fun start() {
        // Throws IllegalStateException on the caller's thread if an earlier worker has not exited.
        check(worker?.isAlive != true) { "上一段声音尚未停止" }
        SoundBank.warmUp()
        running = true
        worker = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            var track: AudioTrack? = null
            try {
                val minimum = AudioTrack.getMinBufferSize(
                    SoundBank.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                )
                // getMinBufferSize returns zero or a negative error code when this format is
                // unsupported.
                check(minimum > 0) { "设备不支持音频格式" }
                // Buffer is twice the minimum, but never under 3840 bytes, which is 960 four-byte
                // floats, two blocks.
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(SoundBank.SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(max(minimum * 2, 3840))
                    .build()
                // This check, like the others inside the thread, is caught below and reported
                // through failed.
                check(track.state == AudioTrack.STATE_INITIALIZED)

                val block = FloatArray(480)
                var clip = SoundBank.clip(sound)
                // Starting at clip.size keeps the output silent until the first tick resets offset
                // to 0.
                var offset = clip.size
                var currentVolume = volume
                var lastProgress: PromptProgress? = null
                var lastPrompt: PromptConfig? = null
                // Published before play so stop can pause and flush it. If stop already cleared
                // running, the thread exits here and the finally block releases the track.
                output = track
                if (!running) return@Thread
                track.play()
                while (running) {
                    // Values are clamped and read per block, so a change takes effect at the next
                    // block boundary.
                    val renderBpm = bpm.coerceIn(30, 300)
                    val targetVolume = volume.coerceIn(0f, 1f)
                    val renderPrompt = prompt.also(timeline::configure)
                    for (i in block.indices) {
                        if (timeline.tick(renderBpm)) {
                            clip = SoundBank.clip(sound)
                            offset = 0
                        }
                        // Pushing offset past the clip cuts a ringing clip off immediately, not
                        // just at its end.
                        if (timeline.quiet) offset = clip.size
                        // eases the gain toward the target volume sample by sample
                        currentVolume += (targetVolume - currentVolume) * 0.002f
                        // With the 0.002 step, the gap to the target shrinks to about 0.38 of its
                        // size after one 480-sample block.
                        block[i] = if (offset < clip.size) {
                            timeline.windowGain * currentVolume * clip[offset]
                        } else 0f
                        offset++
                    }
                    var written = 0
                    // Loops because write may accept fewer samples than asked. If stop clears
                    // running, the rest of the block is dropped.
                    while (running && written < block.size) {
                        val result = track.write(block, written, block.size - written, AudioTrack.WRITE_BLOCKING)
                        // Negative error codes from write become exceptions.
                        check(result > 0) { "音频输出失败：$result" }
                        written += result
                    }
                    val currentProgress = timeline.progress()
                    // The callback fires only when progress or the prompt differs from the last
                    // report, not once per block.
                    if (running && (currentProgress != lastProgress || renderPrompt != lastPrompt)) {
                        progress(currentProgress, renderPrompt)
                        lastProgress = currentProgress
                        lastPrompt = renderPrompt
                    }
                }
            } catch (failure: Exception) {
                // Failures after stop has cleared running, such as a write interrupted by pause
                // and flush, are not reported.
                if (running) failed(failure.message ?: "音频输出失败")
            } finally {
                // Runs on success and on failure, so output is cleared, the track released and
                // running reset in every case.
                output = null
                track?.release()
                running = false
            }
        }, "cadence-pcm").also(Thread::start)
    }

    fun stop(): Boolean {
        // Pausing and flushing the track lets a blocked write return so the loop can see running
        // is false. runCatching swallows errors if the track changes state meanwhile.
        running = false
        runCatching {
            output?.run {
                pause()
                flush()
            }
        }
        // Waits at most 1500 ms. A worker still alive stays stored, so stop returns false and
        // start keeps refusing.
        worker?.join(1_500)
        if (worker?.isAlive == true) return false
        worker = null
        return true
    }
}
