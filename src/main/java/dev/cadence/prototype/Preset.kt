/*
 * Holds one saved tempo preset: identifier, display name and beats per minute.
 */
package dev.cadence.prototype

data class Preset(val id: String, val name: String, val bpm: Int) : java.io.Serializable
