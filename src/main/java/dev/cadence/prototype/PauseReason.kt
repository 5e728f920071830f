/*
 * Cause of a pause; Playback.message shows a different text for each.
 */
package dev.cadence.prototype

enum class PauseReason { USER, HEADPHONES, CALL }
