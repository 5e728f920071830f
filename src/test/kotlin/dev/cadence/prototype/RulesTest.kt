/*
 * Checks four groups of rules under Robolectric: BeatClock's beat spacing, PromptTimeline's sound
 * and quiet cycle, the Presets line format, and how SettingsStore repairs stored values. Each test
 * drives fresh objects with frame counts or stored preferences.
 */
package dev.cadence.prototype

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun beatClockSpacesBeatsExactlyOnAverageFromTheFirstTick() {
        val clock = BeatClock(SoundBank.SAMPLE_RATE)
        // 182 bpm is 15,824.18 frames a beat: one minute holds exactly 182 beats, 15,824 or 15,825 apart.
        val beats = (0 until SoundBank.SAMPLE_RATE * 60).filter { clock.tick(182) }
        assertEquals(182, beats.size)
        // The first tick sounds, so beats start at frame 0.
        assertEquals(0, beats.first())
        assertEquals(setOf(15_824, 15_825), beats.zipWithNext { a, b -> b - a }.toSet())
    }

    @Test fun promptTimelineSoundsEveryOtherBeatAndFallsQuietOnTime() {
        val timeline = PromptTimeline(100)
        timeline.configure(PromptConfig(intermittent = true, soundSeconds = 5, quietSeconds = 6, twoSteps = true))
        // At 60 bpm and 100 frames a second a beat falls every 100 frames.
        val audible = (0 until 500).filter { timeline.tick(60) }
        // Beats fall at 0, 100, up to 400; twoSteps leaves only every other one audible.
        assertEquals(listOf(0, 200, 400), audible)
        assertEquals(PromptProgress(PromptPhase.SOUND, 0), timeline.progress())
        assertEquals(false, timeline.tick(60))
        // Five sound seconds are 500 frames, so the tick at frame 500 enters the quiet phase with
        // its 6.
        assertEquals(PromptProgress(PromptPhase.QUIET, 6), timeline.progress())
        // A twoSteps change alone keeps the position; a mode change restarts the sound segment.
        timeline.configure(PromptConfig(intermittent = true, soundSeconds = 5, quietSeconds = 6))
        assertTrue(timeline.quiet)
        timeline.configure(PromptConfig())
        // The default, non-intermittent config reports no count.
        assertEquals(PromptProgress(PromptPhase.SOUND, null), timeline.progress())
    }

    @Test fun presetsKeepTheirNamesThroughTheLineFormatAndDropBadLines() {
        val items = Presets.upsert(Presets.defaults, Preset("daily", " 慢跑|\n轻松 ", 160))
        // The new preset goes first with its text trimmed, yet the pipe and newline survive, which
        // the encode and decode round trip below relies on.
        assertEquals(Preset("daily", "慢跑|\n轻松", 160), items[0])
        assertEquals(items, Presets.decode(Presets.encode(items)))
        // Dropped are a bpm of 301, a line missing its bpm, and a repeated name, whose first line
        // wins.
        assertEquals(listOf(Preset("a", "x", 30)), Presets.decode("a|eA|30\nb|eA|301\nc|eA\na|eQ|40\n"))
        assertEquals(emptyList<Preset>(), Presets.decode(""))
    }

    @Test fun settingsStoreClampsBadValuesAndKeepsAnEmptyPresetList() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("settings", 0).edit().putInt("bpm", 900).putFloat("volume", Float.NaN).putString("sound", "GONG")
            .putString("presets", "").putInt("sound_seconds", 2).putBoolean("intermittent", true).apply()
        // Out-of-range or unknown values fall back to defaults, 900 bpm clamps to 300, and an
        // empty preset string stays an empty list.
        assertEquals(Playback(bpm = 300, presets = emptyList(), prompt = PromptConfig(intermittent = true)), SettingsStore(app).load())
        SettingsStore(app).save(Playback(sound = BeatSound.CLICK))
        assertEquals(BeatSound.CLICK, SettingsStore(app).load().sound)
    }
}
