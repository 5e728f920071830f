/*
 * Validates, updates and serializes preset lists. encode writes one line per preset as id,
 * URL-safe Base64 name and bpm joined by "|", and decode reverses that.
 */
package dev.cadence.prototype

import java.util.Base64

object Presets {
    val defaults = listOf(Preset("daily", "日常跑", 180), Preset("race", "比赛跑", 190))
    /**
     * Only the trimmed name length (1 to 16) and the bpm range 30..300 are bounded; the id only
     * has to be non-blank.
     */
    fun valid(preset: Preset) = preset.id.isNotBlank() && preset.name.trim().length in 1..16 && preset.bpm in 30..300
    fun upsert(items: List<Preset>, preset: Preset): List<Preset> {
        require(valid(preset))
        val normalized = preset.copy(name = preset.name.trim())
        // An existing id is replaced in place, so list order is kept; otherwise the trimmed preset
        // is appended.
        return if (items.any { it.id == preset.id }) items.map { if (it.id == preset.id) normalized else it } else items + normalized
    }
    /**
     * Base64 keeps "|" and newlines in names from breaking the line and field splits in decode.
     */
    fun encode(items: List<Preset>) = items.joinToString("\n") {
        require(valid(it))
        "${it.id}|${Base64.getUrlEncoder().withoutPadding().encodeToString(it.name.toByteArray())}|${it.bpm}"
    }
    /**
     * Malformed or invalid lines are skipped without error, and only the first preset for each id
     * is kept.
     */
    fun decode(raw: String): List<Preset> = if (raw.isEmpty()) emptyList() else raw.lineSequence().mapNotNull { line ->
        runCatching {
            val parts = line.split('|')
            require(parts.size == 3)
            Preset(parts[0], String(Base64.getUrlDecoder().decode(parts[1])), parts[2].toInt()).also { require(valid(it)) }
        }.getOrNull()
    }.distinctBy { it.id }.toList()
}
