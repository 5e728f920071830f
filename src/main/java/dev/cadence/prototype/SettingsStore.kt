/*
 * Persists Playback settings in private SharedPreferences. load clamps or replaces each stored
 * value, so a fresh or damaged store still yields valid state, and save writes every field back in
 * one asynchronous edit.
 */
package dev.cadence.prototype

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun load(): Playback {
        val bpm = prefs.getInt("bpm", 180).coerceIn(30, 300)
        // A non-finite stored volume falls back to 0.18 instead of being clamped.
        val volume = prefs.getFloat("volume", 0.18f).let { if (it.isFinite()) it.coerceIn(0f, 1f) else 0.18f }
        val sound = BeatSound.fromId(prefs.getString("sound", null))
        // Only a missing key restores the defaults; an empty or wholly invalid stored string
        // yields an empty preset list.
        val presets = prefs.getString("presets", null)?.let(Presets::decode) ?: Presets.defaults
        val prompt = PromptConfig.restore(
            prefs.getBoolean("intermittent", false),
            prefs.getInt("sound_seconds", 20),
            prefs.getInt("quiet_seconds", 40),
            prefs.getBoolean("two_steps", false),
        )
        return Playback(bpm = bpm, volume = volume, sound = sound, presets = presets, prompt = prompt)
    }
    /**
     * Presets.encode throws on any invalid preset, which aborts the whole save. The sound is
     * stored by its name.
     */
    fun save(state: Playback) { prefs.edit().putInt("bpm", state.bpm).putFloat("volume", state.volume).putString("sound", state.sound.name).putString("presets", Presets.encode(state.presets)).putBoolean("intermittent", state.prompt.intermittent).putInt("sound_seconds", state.prompt.soundSeconds).putInt("quiet_seconds", state.prompt.quietSeconds).putBoolean("two_steps", state.prompt.twoSteps).apply() }
}
