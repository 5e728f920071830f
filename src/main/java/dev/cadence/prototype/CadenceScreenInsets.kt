/*
 * Draws the scrollable main column of the cadence screen from a Playback snapshot. It never
 * changes screen state itself: the dialog flags only ever become true when the user taps, and
 * tempo or preset changes are handed to the send callback as a command name plus optional values.
 * The class is called like a function, with the scaffold's insets, and rebuilds its whole column
 * from the current playback on each recomposition.
 */
package dev.cadence.prototype

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scrollable body of the cadence screen, laid out inside the scaffold insets.
@Suppress("ComposableNaming")
internal class CadenceScreenInsets(
    private val playback: Playback,
    private val send: (String, Int?, Float?, BeatSound?, Preset?, PromptConfig?) -> Unit,
    private val showHelp: MutableState<Boolean>,
    private val showTempo: MutableState<Boolean>,
    private val showPresets: MutableState<Boolean>,
    private val showTiming: MutableState<Boolean>,
    private val showSounds: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // Modifier order matters: the insets are applied outside the scroll container so content
        // never scrolls under the bars, while the later paddings sit inside the scrolled content.
        Column(
            Modifier.padding(insets).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("跑步节拍", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    Text("每一步，都在节奏里", color = Muted, fontSize = 12.sp)
                }
                // Tapping the logo only raises the help flag; whoever reads showHelp decides what
                // opens.
                TextButton(onClick = { showHelp.value = true }) { BeatSoundLogo() }
            }
            // Tapping the dial sets showTempo, leaving direct number entry to the tempo dialog.
            TempoDial(playback.bpm, playback.statusLabel, { showTempo.value = true })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Sends a "set" command carrying only the new bpm, with every other argument null.
                // The button is enabled only while bpm exceeds 30, so stepping from 31 sends 30
                // and then disables it.
                RepeatButton("−", "步频减一，长按连续调整", playback.bpm > 30, Modifier.weight(1f)) { send("set", playback.bpm - 1, null, null, null, null) }
                Text("步频自由调节\n长按加减 · 点击数字输入", color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                // Mirrors the minus button: enabled below 300, so 299 steps to 300 and stops.
                RepeatButton("+", "步频加一，长按连续调整", playback.bpm < 300, Modifier.weight(1f)) { send("set", playback.bpm + 1, null, null, null, null) }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("我的节奏", fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { showPresets.value = true }) { Icon(canvasSettingsIcon(), null, tint = Accent); Text("管理", Modifier.padding(start = 6.dp), color = Accent) }
            }
            // With no saved presets, the hint text itself opens the presets dialog, just like the
            // manage button.
            if (playback.presets.isEmpty()) Text("保存常用步频，下次一键出发", Modifier.clickable { showPresets.value = true }.padding(vertical = 12.dp), color = Muted)
            else PresetChips(playback.presets, playback.bpm) { send("set", it.bpm, null, null, null, null) }
            // Both panels get the raw send callback and their own dialog flag, so they issue
            // commands without going through this class.
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) { TimingPanel(playback, send, showTiming) }
            Surface(shape = RoundedCornerShape(24.dp), color = Panel) { PlaybackControls(playback, send, showSounds) }
        }
    }
}
