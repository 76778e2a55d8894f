/*
 * One genre, identified by its name alone; data-class equality compares that name.
 */
package br.cdn.tv.br.stbnative.vod.movie

data class Genre(
    val name: String
)
