package br.cdn.tv.br.stbnative.vod

/**
 * A catalogue item; time and videoDuration are in seconds (the watched part and the whole).
 */
data class VodDTO(
    val name: String,
    val portugueseTitle: String,
    val time: String,
    val videoDuration: String
)
