package dev.cadence.prototype

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays the metronome in the foreground and owns the Playback state that the screen shows. The
 * service stops itself whenever it leaves the foreground, so each new session gets a fresh
 * PcmEngine and PromptTimeline, while a pause keeps both.
 */
class BeatService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val engine = PcmEngine(PromptTimeline(), ::progress, ::failed)
    private var preview: PcmEngine? = null
    private var beforePreview = PlaybackStatus.READY
    private val endPreview = Runnable { stopPreview() }
    private var lastStart = 0
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = pause(PauseReason.HEADPHONES)
    }
    private val modeChanged = AudioManager.OnModeChangedListener {
        if (it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_IN_COMMUNICATION) pause(PauseReason.CALL)
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        active = true
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel("beat", "跑步节拍", NotificationManager.IMPORTANCE_LOW))
        registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED)
        getSystemService(AudioManager::class.java)!!.addOnModeChangedListener(mainExecutor, modeChanged)
    }

    override fun onDestroy() {
        stopPreview()
        engine.stop()
        unregisterReceiver(noisy)
        getSystemService(AudioManager::class.java)!!.removeOnModeChangedListener(modeChanged)
        active = false
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        val extras = intent?.extras
        val current = state.value
        val sound = extras?.get("sound") as BeatSound? ?: current.sound
        val preset = extras?.get("preset") as Preset?
        when (val action = intent?.action) {
            "start" -> if (!current.playing) {
                stopPreview()
                update(state.value.copy(status = PlaybackStatus.SOUNDING, error = null))
                play(engine)
            }
            "pause" -> pause(PauseReason.USER)
            "end" -> {
                stopPreview()
                engine.stop()
                update(state.value.copy(status = PlaybackStatus.ENDED, remainingSeconds = null))
            }
            "preview" -> if (!current.playing) {
                stopPreview()
                beforePreview = state.value.status
                update(state.value.copy(status = PlaybackStatus.PREVIEW, sound = sound))
                preview = PcmEngine(PromptTimeline(), { _, _ -> }, ::failed).also {
                    it.bpm = current.bpm
                    it.volume = current.volume
                    it.sound = sound
                    play(it)
                }
                main.postDelayed(endPreview, 1_200)
            }
            "stop_preview" -> stopPreview()
            "save_preset" -> update(current.copy(presets = Presets.upsert(current.presets, preset!!)))
            "delete_preset" -> update(current.copy(presets = current.presets.filter { it.id != preset!!.id }))
            // "set" takes a prompt whole; a PromptSetting's name as the action merges only its fields.
            else -> {
                val setting = PromptSetting.entries.firstOrNull { it.name.equals(action, ignoreCase = true) } ?: PromptSetting.ALL
                update(current.copy(
                    bpm = extras?.get("bpm") as Int? ?: current.bpm,
                    volume = extras?.get("volume") as Float? ?: current.volume,
                    sound = sound,
                    prompt = (extras?.get("prompt") as PromptConfig?)?.let { current.prompt.updated(setting, it) } ?: current.prompt,
                ))
            }
        }
        SettingsStore(this).save(state.value)
        return START_NOT_STICKY
    }

    /**
     * Publishes the state, hands its settings to the engine and keeps the service in the
     * foreground, with the status in its notification, only while a session or a preview is on.
     */
    private fun update(next: Playback) {
        mutableState.value = next
        engine.bpm = next.bpm
        engine.volume = next.volume
        engine.sound = next.sound
        engine.prompt = next.prompt
        if (next.playing || next.previewing || next.status == PlaybackStatus.PAUSED) {
            val notification = Notification.Builder(this, "beat").setSmallIcon(R.drawable.app_icon)
                .setContentTitle("${next.bpm} 步/分 · ${next.statusLabel}").setContentText(next.message).setOngoing(true).build()
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(lastStart)
        }
    }

    private fun play(engine: PcmEngine) = try {
        engine.start()
    } catch (failure: Exception) {
        fail(failure.message ?: "音频输出失败")
    }

    // Runs on the audio thread.
    private fun failed(message: String) {
        main.post { fail(message) }
    }

    private fun fail(message: String) {
        stopPreview()
        engine.stop()
        update(state.value.copy(status = PlaybackStatus.ERROR, error = message))
    }

    private fun pause(reason: PauseReason) {
        if (!state.value.playing) return
        engine.stop()
        update(state.value.copy(status = PlaybackStatus.PAUSED, pauseReason = reason))
    }

    private fun stopPreview() {
        main.removeCallbacks(endPreview)
        preview?.stop() ?: return
        preview = null
        if (state.value.previewing) update(state.value.copy(status = beforePreview))
    }

    // Runs on the audio thread; progress computed under an older prompt config is dropped.
    private fun progress(progress: PromptProgress, prompt: PromptConfig) {
        main.post {
            val current = state.value
            if (current.playing && prompt == current.prompt) update(current.copy(
                status = if (progress.phase == PromptPhase.QUIET) PlaybackStatus.QUIET else PlaybackStatus.SOUNDING,
                remainingSeconds = progress.remainingSeconds,
            ))
        }
    }

    companion object {
        private val mutableState = MutableStateFlow(Playback())
        val state: StateFlow<Playback> = mutableState.asStateFlow()
        private var active = false

        /**
         * "load" reads the saved settings at once, unless a running service holds a session; every
         * other action is sent to the service, which "start" and "preview" bring to the foreground.
         */
        fun command(context: Context, action: String, bpm: Int? = null, volume: Float? = null, sound: BeatSound? = null, preset: Preset? = null, prompt: PromptConfig? = null) {
            if (action == "load") {
                if (!active) mutableState.value = SettingsStore(context).load()
                return
            }
            val intent = Intent(context, BeatService::class.java).setAction(action)
                .putExtras(bundleOf("bpm" to bpm, "volume" to volume, "sound" to sound, "preset" to preset, "prompt" to prompt))
            if (action == "start" || action == "preview") context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
