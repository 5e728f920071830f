/*
 * Sends "load" to BeatService at creation, then draws CadenceScreen from BeatService.state and
 * passes every screen command back to BeatService.command. A running preview is stopped when the
 * activity stops.
 */
package dev.cadence.prototype

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
    /**
     * The result callback is empty, so the grant outcome is ignored and the command is sent
     * without waiting for the dialog.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        BeatService.command(this, "load")

        setContent {
            val playback by BeatService.state.collectAsStateWithLifecycle()
            // On API 33 and later, a "start" or "preview" without POST_NOTIFICATIONS first asks
            // for it, then sends the command anyway.
            CadenceScreen(
                playback = playback,
                onCommand = { action, bpm, volume, sound, preset, prompt ->
                    if ((action == "start" || action == "preview") && Build.VERSION.SDK_INT >= 33 &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    BeatService.command(this, action, bpm, volume, sound, preset, prompt)
                },
            )
        }
    }

    override fun onStop() {
        // Only a preview is stopped here; SOUNDING, QUIET and PAUSED sessions are left to the
        // service.
        if (BeatService.state.value.previewing) BeatService.command(this, "stop_preview")
        super.onStop()
    }
}
