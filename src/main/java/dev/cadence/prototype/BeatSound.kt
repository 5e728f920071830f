package dev.cadence.prototype

/**
 * The metronome sounds; SoundBank synthesizes one clip for each entry.
 */
enum class BeatSound(val title: String) {
    SOFT("柔和"), CLICK("清脆"), WOODBLOCK("木块"), TEMPLE("木鱼"), DRUM("鼓点");

    companion object {
        /**
         * Takes the name that SettingsStore saves; null or an unknown name gives the default sound.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.name == id } ?: WOODBLOCK
    }
}
