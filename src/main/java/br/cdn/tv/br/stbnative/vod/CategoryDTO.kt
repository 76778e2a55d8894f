/*
 * Groups VodDTO entries under a theme and title, and serializes itself to JSON with Jackson.
 */
package br.cdn.tv.br.stbnative.vod

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class CategoryDTO (
    val theme: String,
    val title: String,
    val vods: List<VodDTO>,
) {
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
