/*
 * Draws a playback panel that reads the given Playback state and routes every change outward:
 * tapping the sound row raises the shared showSounds flag, and moving the volume slider reports
 * the new value through send.
 */
package dev.cadence.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable internal fun PlaybackControls(
    playback: Playback, send: (String, Int?, Float?, BeatSound?, Preset?, PromptConfig?) -> Unit, showSounds: MutableState<Boolean>
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The click only sets showSounds to true, and this composable never resets it, so the flag
        // must be cleared by whoever reads it.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { showSounds.value = true }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).background(Lime.copy(.12f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { Text("♪", color = Lime, fontSize = 24.sp) }
            // The subtitle text changes with playback.playing: while playing it invites switching
            // the sound, otherwise selecting and previewing it.
            Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(playback.sound.title, fontWeight = FontWeight.SemiBold); Text(if (playback.playing) "五种音色 · 点击切换" else "五种音色 · 点击选择与试听", color = Muted, fontSize = 12.sp) }
            Text("›", color = Lime, fontSize = 28.sp)
        }
        HorizontalDivider(color = Muted.copy(.12f))
        // The percentage truncates rather than rounds, so a volume of 0.375 shows as 37%.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("提示音音量", color = Muted, fontSize = 13.sp); Text("${(playback.volume * 100).toInt()}%", color = Lime, fontSize = 13.sp) }
        // The slider uses its default 0 to 1 range and draws only from playback.volume, so its
        // thumb moves once new Playback state arrives after the "set" command carries the dragged
        // Float.
        Slider(playback.volume, { command(send, "set", null, it, null, null, null) }, Modifier.semantics { contentDescription = "提示音音量" }, colors = SliderDefaults.colors(inactiveTrackColor = Color(0xFF35402F)))
        // Only an exact 0f counts as muted, so a volume of 0.004 shows 0% yet keeps the normal
        // hint.
        Text(if (playback.volume == 0f) "提示音已静音 · 调高此滑块可恢复声音" else "让节拍轻轻陪伴音乐和播客；听不到时也请检查系统媒体音量", color = if (playback.volume == 0f) Lime else Muted, fontSize = 12.sp)
    }
}
