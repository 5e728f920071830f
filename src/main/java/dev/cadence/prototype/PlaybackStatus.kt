/*
 * Names the seven playback states, from READY through ENDED.
 */
package dev.cadence.prototype

enum class PlaybackStatus { READY, SOUNDING, QUIET, PREVIEW, PAUSED, ERROR, ENDED }
