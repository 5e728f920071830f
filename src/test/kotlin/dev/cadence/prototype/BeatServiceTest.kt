package dev.cadence.prototype

import android.content.Intent
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BeatServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost()
    private val state get() = BeatService.state.value

    @Before fun load() = BeatService.command(app, "load")

    @After fun close() = host.close()

    private fun send(action: String, bpm: Int? = null, sound: BeatSound? = null, preset: Preset? = null, prompt: PromptConfig? = null, millis: Long = 100) {
        BeatService.command(app, action, bpm, null, sound, preset, prompt)
        host.run(millis)
    }

    // The audio thread runs in real time: waits up to 3 s more for what it is to reach.
    private fun await(reached: () -> Boolean) = repeat(150) { if (!reached()) host.run(20) }

    @Test fun startPlaysClicksAtTheBpmInTheForeground() {
        val onsets = mutableListOf<Long>()
        var frames = 0L
        var previous = 0f
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val samples = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asFloatBuffer()
            while (samples.hasRemaining()) {
                val sample = samples.get()
                if (previous == 0f && sample != 0f) onsets += frames
                previous = sample
                frames++
            }
        }
        send("set", bpm = 240)
        send("start")
        await { onsets.size >= 4 }
        assertEquals(PlaybackStatus.SOUNDING, state.status)
        assertEquals("240 步/分 · 正在提示", shadowOf(host.service).lastForegroundNotification.extras.getCharSequence("android.title").toString())
        send("end")
        assertTrue(onsets.size >= 4)
        onsets.zipWithNext { a, b -> assertEquals(12_000L, b - a) }
    }

    @Test fun pauseKeepsThePromptCycleAndStartResumes() {
        send("set", prompt = PromptConfig(intermittent = true, soundSeconds = 5, quietSeconds = 5))
        send("start", millis = 2_200)
        send("pause")
        assertEquals(PlaybackStatus.PAUSED, state.status)
        assertEquals(PauseReason.USER, state.pauseReason)
        val remaining = state.remainingSeconds!!
        assertTrue(remaining < 5)
        // An activity created again loads nothing over the running service's session.
        BeatService.command(app, "load")
        assertEquals(PlaybackStatus.PAUSED, state.status)
        send("start", millis = 300)
        assertEquals(PlaybackStatus.SOUNDING, state.status)
        assertTrue(state.remainingSeconds!! <= remaining)
    }

    @Test fun intermittentTimingReachesQuietWithItsCountdown() {
        send("timing", prompt = PromptConfig(soundSeconds = 5, quietSeconds = 7))
        send("mode", prompt = PromptConfig(intermittent = true))
        assertEquals(PromptConfig(true, 5, 7), state.prompt)
        send("start", millis = 4_000)
        await { state.status == PlaybackStatus.QUIET }
        assertEquals(PlaybackStatus.QUIET, state.status)
        assertEquals(7, state.remainingSeconds)
    }

    @Test fun endLeavesTheForeground() {
        send("start")
        val service = shadowOf(host.service)
        send("end")
        assertEquals(PlaybackStatus.ENDED, state.status)
        assertTrue(service.isForegroundStopped && service.notificationShouldRemoved && service.isStoppedBySelf)
    }

    @Test fun aFailingStartShowsTheErrorAndARetryPlays() {
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        send("start", millis = 300)
        assertEquals(PlaybackStatus.ERROR, state.status)
        assertEquals("illegalStateOnPlayEnabled == true", state.message)
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        send("start", millis = 300)
        assertEquals(PlaybackStatus.SOUNDING, state.status)
    }

    @Test fun previewSetsTheSoundAndEndsAfterItsTime() {
        send("preview", sound = BeatSound.DRUM)
        assertEquals(PlaybackStatus.PREVIEW, state.status)
        assertEquals(BeatSound.DRUM, state.sound)
        send("stop_preview", millis = 20)
        assertEquals(PlaybackStatus.READY, state.status)
        send("preview", sound = BeatSound.SOFT, millis = 1_300)
        assertEquals(PlaybackStatus.READY, state.status)
    }

    @Test fun presetsAreSavedAndDeleted() {
        val preset = Preset("p1", " 长距离 ", 170)
        send("save_preset", preset = preset)
        assertEquals(Preset("p1", "长距离", 170), state.presets.last())
        state.presets.forEach { send("delete_preset", preset = it) }
        assertEquals(emptyList<Preset>(), state.presets)
    }

    @Test fun headphonesAndCallModePauseWithTheirReasons() {
        send("start")
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        host.run(100)
        assertEquals(PauseReason.HEADPHONES, state.pauseReason)
        send("start")
        app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_COMMUNICATION
        host.run(100)
        assertEquals(PlaybackStatus.PAUSED, state.status)
        assertEquals(PauseReason.CALL, state.pauseReason)
    }

    @Test fun settingsComeBackAfterANewLoad() {
        send("set", bpm = 200, sound = BeatSound.TEMPLE, prompt = PromptConfig(soundSeconds = 30, twoSteps = true))
        send("frequency", prompt = PromptConfig(intermittent = true, twoSteps = true))
        send("delete_preset", preset = Presets.defaults[0])
        BeatService.command(app, "set", volume = 0f)
        host.run(100)
        host.close()
        BeatService.command(app, "load")
        assertEquals(Playback(bpm = 200, volume = 0f, sound = BeatSound.TEMPLE, presets = Presets.defaults.drop(1), prompt = PromptConfig(soundSeconds = 30, twoSteps = true)), state)
    }
}
