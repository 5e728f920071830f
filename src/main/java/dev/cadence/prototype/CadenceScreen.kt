package dev.cadence.prototype

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * The whole screen: the scrollable body from CadenceScreenInsets, the start / end bar and the
 * five dialogs, each shown while its state is true.
 */
@Composable
fun CadenceScreen(playback: Playback, onCommand: (String, Int?, Float?, BeatSound?, Preset?, PromptConfig?) -> Unit) {
    val showHelp = remember { mutableStateOf(false) }
    val showTempo = remember { mutableStateOf(false) }
    val showPresets = remember { mutableStateOf(false) }
    val showTiming = remember { mutableStateOf(false) }
    val showSounds = remember { mutableStateOf(false) }
    MaterialTheme(darkColorScheme(primary = Lime, onPrimary = Color.Black, secondaryContainer = Color(0xFF35402F), background = Color(0xFF11150F), surface = Color(0xFF11150F))) {
        Scaffold(bottomBar = {
            Column(Modifier.navigationBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(playback.message, color = Muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button({ command(onCommand, if (playback.playing) "pause" else "start", null, null, null, null, null) }, Modifier.weight(1f)) { Text(playback.startLabel) }
                    if (playback.canEnd) OutlinedButton({ command(onCommand, "end", null, null, null, null, null) }) { Text("结束", color = Lime) }
                }
            }
        }) { insets -> CadenceScreenInsets(playback, onCommand, showHelp, showTempo, showPresets, showTiming, showSounds)(insets) }

        if (showHelp.value) CadenceDialog(showHelp, "使用说明") {
            Text("点击数字输入步频，长按 − / + 连续调整。\n“我的节奏”保存常用步频，点一下即可使用。\n提示方式可选持续或间歇，每步或每两步一响。\n耳机断开或进入通话时自动暂停，请手动继续。")
        }
        if (showTempo.value) {
            val entry = remember { mutableStateOf(playback.bpm.toString()) }
            val refused = remember { mutableStateOf(false) }
            CadenceDialog(showTempo, "输入步频", "确定" to {
                val bpm = entry.value.trim().toIntOrNull()?.takeIf { it in 30..300 }
                refused.value = bpm == null
                if (bpm != null) { command(onCommand, "set", bpm, null, null, null, null); showTempo.value = false }
            }) {
                Column {
                    OutlinedTextField(entry.value, { entry.value = it }, label = { Text("步/分") }, singleLine = true)
                    if (refused.value) Text("请输入 30–300 之间的整数", color = MaterialTheme.colorScheme.error)
                }
            }
        }
        if (showPresets.value) {
            val name = remember { mutableStateOf("") }
            val refused = remember { mutableStateOf(false) }
            CadenceDialog(showPresets, "我的节奏", "保存当前步频" to {
                val preset = Preset(UUID.randomUUID().toString(), name.value, playback.bpm)
                refused.value = !Presets.valid(preset)
                if (!refused.value) { command(onCommand, "save_preset", null, null, null, preset, null); name.value = "" }
            }) {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("名称 · ${playback.bpm} 步/分") }, singleLine = true)
                    if (refused.value) Text("名称需为 1–16 个字", color = MaterialTheme.colorScheme.error)
                    playback.presets.forEach { preset ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${preset.name} · ${preset.bpm}", Modifier.weight(1f))
                            TextButton({ command(onCommand, "delete_preset", null, null, null, preset, null) }) { Text("删除") }
                        }
                    }
                }
            }
        }
        if (showTiming.value) {
            val prompt = playback.prompt
            val soundSeconds = remember { mutableStateOf(prompt.soundSeconds.toString()) }
            val quietSeconds = remember { mutableStateOf(prompt.quietSeconds.toString()) }
            val refused = remember { mutableStateOf(false) }
            CadenceDialog(showTiming, "提示方式", "应用时长" to {
                // PromptConfig refuses a duration that is not a number from 5 to 300.
                val timing = runCatching { prompt.copy(soundSeconds = soundSeconds.value.trim().toInt(), quietSeconds = quietSeconds.value.trim().toInt()) }.getOrNull()
                refused.value = timing == null
                if (timing != null) command(onCommand, "timing", null, null, null, null, timing)
            }) {
                Column {
                    Choice("持续提示", !prompt.intermittent) { command(onCommand, "mode", null, null, null, null, prompt.copy(intermittent = false)) }
                    Choice("间歇提示", prompt.intermittent) { command(onCommand, "mode", null, null, null, null, prompt.copy(intermittent = true)) }
                    OutlinedTextField(soundSeconds.value, { soundSeconds.value = it }, label = { Text("提示秒数") }, singleLine = true)
                    OutlinedTextField(quietSeconds.value, { quietSeconds.value = it }, label = { Text("安静秒数") }, singleLine = true)
                    if (refused.value) Text("时长需为 5–300 秒", color = MaterialTheme.colorScheme.error)
                    Choice("每步提示", !prompt.twoSteps) { command(onCommand, "frequency", null, null, null, null, prompt.copy(twoSteps = false)) }
                    Choice("每两步提示", prompt.twoSteps) { command(onCommand, "frequency", null, null, null, null, prompt.copy(twoSteps = true)) }
                }
            }
        }
        // While playing a choice only switches the sound; otherwise it is also previewed.
        if (showSounds.value) CadenceDialog(showSounds, "选择音色") {
            Column {
                BeatSound.entries.forEach { sound ->
                    Choice(sound.title, sound == playback.sound) { command(onCommand, if (playback.playing) "set" else "preview", null, null, sound, null, null) }
                }
            }
        }
    }
}

@Composable private fun CadenceDialog(show: MutableState<Boolean>, title: String, confirm: Pair<String, () -> Unit>? = null, content: @Composable () -> Unit) {
    AlertDialog(
        { show.value = false },
        confirmButton = { confirm?.let { (label, onClick) -> TextButton(onClick) { Text(label) } } },
        dismissButton = { TextButton({ show.value = false }) { Text("关闭") } },
        title = { Text(title) },
        text = content,
    )
}

@Composable private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, null)
        Text(label)
    }
}
