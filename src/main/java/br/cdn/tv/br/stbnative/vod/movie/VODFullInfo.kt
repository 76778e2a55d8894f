/*
 * Models one VOD item whose fields are all nullable. Its seasons field nests further VODFullInfo
 * values inside two levels of string-keyed maps.
 */
package br.cdn.tv.br.stbnative.vod.movie

data class VODFullInfo(
    val ageRating: String?,
    val available: String?,
    val originalTitle: String?,
    val portugueseTitle: String?,
    val commercial_charge: String?,
    val seasons: Map<String, Map<String, VODFullInfo>>?,
    val id: Int?,
    val idMultimedia: Any?,
    val metadata: Metadata?,
    val multimedia: Multimedia?,
    val name: String?,
    val playlist: String?,
    val selling: Boolean?,
    val size: Int?,
    val synopsis: String?,
    val synopsisSummary: String?,
    val year: String?,
    val video_duration: String?
) {
    /**
     * Counts only the outer seasons keys: null gives 0, and two keys holding three entries each
     * gives 2.
     */
    val seasonsCount get() = seasons?.size ?: 0
}
