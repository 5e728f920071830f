/*
 * Immutable snapshot of the player's state that the screen renders. The labels and message are
 * computed on each read from status, pauseReason, error, volume and remainingSeconds. The bpm and
 * volume defaults equal PcmEngine's initial values.
 */
package dev.cadence.prototype

data class Playback(
    val status: PlaybackStatus = PlaybackStatus.READY,
    val pauseReason: PauseReason = PauseReason.USER,
    val error: String? = null,
    val bpm: Int = 180,
    val volume: Float = 0.18f,
    val sound: BeatSound = BeatSound.WOODBLOCK,
    val presets: List<Preset> = Presets.defaults,
    val prompt: PromptConfig = PromptConfig(),
    val remainingSeconds: Int? = null,
) {
    val playing get() = status == PlaybackStatus.SOUNDING || status == PlaybackStatus.QUIET
    val previewing get() = status == PlaybackStatus.PREVIEW
    /**
     * True for SOUNDING, QUIET, PREVIEW, PAUSED and ERROR.
     */
    val canEnd get() = status !in listOf(PlaybackStatus.READY, PlaybackStatus.ENDED)

    val startLabel get() = when {
        playing -> "Ⅱ   暂停节拍"
        status == PlaybackStatus.PAUSED -> "▶   继续节拍"
        status == PlaybackStatus.ERROR -> "▶   重试节拍"
        else -> "▶   开始节拍"
    }

    val statusLabel get() = when (status) {
        PlaybackStatus.READY -> "准备提示"
        // Only an exact 0f volume picks the muted label; 0.001f does not.
        PlaybackStatus.SOUNDING -> if (volume == 0f) "提示音已静音" else "正在提示"
        PlaybackStatus.QUIET -> "安静段"
        PlaybackStatus.PREVIEW -> "试听中"
        PlaybackStatus.PAUSED -> "已暂停"
        PlaybackStatus.ERROR -> "播放出错"
        PlaybackStatus.ENDED -> "已结束"
    }

    /**
     * The final let appends a mute note when volume is exactly 0 and status is SOUNDING, QUIET or
     * PREVIEW. A null remainingSeconds gives SOUNDING its countdown-free text and QUIET a 0.
     */
    val message get() = when (status) {
        PlaybackStatus.READY -> "准备好，就出发"
        PlaybackStatus.SOUNDING -> remainingSeconds?.let { "提示段 · ${it}秒后进入安静段" } ?: "持续提示 · 跟着自己的节奏"
        PlaybackStatus.QUIET -> "安静段 · ${remainingSeconds ?: 0}秒后恢复提示"
        PlaybackStatus.PREVIEW -> "试听中 · 1.2秒后结束"
        PlaybackStatus.PAUSED -> when (pauseReason) {
            PauseReason.USER -> "已暂停 · 提示进度已保留"
            PauseReason.HEADPHONES -> "耳机已断开 · 请确认连接后手动继续"
            PauseReason.CALL -> "通信模式中已暂停 · 请稍后手动继续"
        }
        PlaybackStatus.ERROR -> error ?: "声音暂不可用，请重试或结束"
        PlaybackStatus.ENDED -> "本次节拍已结束"
    }.let { base -> if (volume == 0f && (playing || previewing)) "$base · 提示音已静音" else base }
}
