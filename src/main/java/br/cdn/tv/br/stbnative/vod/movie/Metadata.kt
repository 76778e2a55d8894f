/*
 * Immutable descriptive record for one title. Only synopsis and synopsisSummary may be null, and
 * portugueseTitleEpisode is typed Any, so readers must check its runtime type.
 */
package br.cdn.tv.br.stbnative.vod.movie

data class Metadata(
    val ageRating: String,
    val audio: String,
    val boxOffice: String,
    val category: String,
    val episodeNumber: String,
    val id: Int,
    val originalLanguage: String,
    val genres: List<Genre>,
    val originalTitle: String,
    val portugueseTitle: String,
    val portugueseTitleEpisode: Any,
    val season: String,
    val synopsis: String?,
    val synopsisSummary: String?,
    val year: String
)
