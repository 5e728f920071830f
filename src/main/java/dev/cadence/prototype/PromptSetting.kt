/*
 * Selects which group of PromptConfig fields updated copies from a request.
 */
package dev.cadence.prototype

enum class PromptSetting { MODE, FREQUENCY, TIMING, ALL }
