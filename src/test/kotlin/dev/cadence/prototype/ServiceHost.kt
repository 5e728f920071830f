package dev.cadence.prototype

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The host's part that Robolectric leaves out: each intent that the app starts a service with is
 * handed to a running BeatService, created when none runs and destroyed once it stops itself, as
 * Android does.
 */
class ServiceHost {
    private var controller: ServiceController<BeatService>? = null
    private var startId = 0
    val service get() = controller?.get()

    fun deliver() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            // A service that stopped itself is destroyed first, so the next intent gets a fresh
            // instance with onCreate, as Android does.
            if (service?.let { shadowOf(it).isStoppedBySelf } == true) close()
            val running = controller ?: Robolectric.buildService(BeatService::class.java).create().also { controller = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs the main looper for the given time, delivering intents as they come. */
    fun run(millis: Long) = repeat((millis / 20).toInt()) {
        deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The audio stub paces writes by System.nanoTime, so wall-clock time must pass as well as
        // looper time.
        Thread.sleep(20)
    }

    fun close() {
        controller?.destroy()
        controller = null
    }
}
