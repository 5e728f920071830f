/*
 * Describes the prompt pattern: continuous sound, or alternating sound and quiet windows of 5 to
 * 300 seconds each, optionally sounding only every second beat. Construction throws on
 * out-of-range durations.
 */
package dev.cadence.prototype

data class PromptConfig(
    val intermittent: Boolean = false,
    val soundSeconds: Int = 20,
    val quietSeconds: Int = 40,
    val twoSteps: Boolean = false,
) : java.io.Serializable {
    init { require(soundSeconds in 5..300 && quietSeconds in 5..300) }

    /**
     * Takes only the fields of the given setting from requested. For example, TIMING copies both
     * durations but keeps this config's mode and twoSteps.
     */
    fun updated(setting: PromptSetting, requested: PromptConfig) = when (setting) {
        PromptSetting.MODE -> copy(intermittent = requested.intermittent)
        PromptSetting.TIMING -> copy(soundSeconds = requested.soundSeconds, quietSeconds = requested.quietSeconds)
        PromptSetting.FREQUENCY -> copy(twoSteps = requested.twoSteps)
        PromptSetting.ALL -> requested
    }

    companion object {
        /**
         * Unlike the constructor, falls back to 20 or 40 seconds per out-of-range field, so bad
         * stored values never throw.
         */
        fun restore(intermittent: Boolean, soundSeconds: Int, quietSeconds: Int, twoSteps: Boolean) =
            PromptConfig(
                intermittent,
                soundSeconds.takeIf { it in 5..300 } ?: 20,
                quietSeconds.takeIf { it in 5..300 } ?: 40,
                twoSteps,
            )
    }
}
