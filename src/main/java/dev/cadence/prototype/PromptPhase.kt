/*
 * Marks whether an intermittent prompt is in its sounding or quiet window.
 */
package dev.cadence.prototype

enum class PromptPhase { SOUND, QUIET }
