/*
 * Current phase plus whole seconds left in it, null when not intermittent.
 */
package dev.cadence.prototype

data class PromptProgress(val phase: PromptPhase, val remainingSeconds: Int?)
