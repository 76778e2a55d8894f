/*
 * Holds an id and an originalTitle, both typed Any, so readers must check each value's runtime
 * type.
 */
package br.cdn.tv.br.stbnative.vod.movie

data class Multimedia(
    val id: Any,
    val originalTitle: Any
)
