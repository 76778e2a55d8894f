/*
 * Immutable value holding a category's id, name and rating.
 */
package br.cdn.tv.br.stbnative.channel.epg

data class Categories(
    val id: Double,
    val name: String,
    val rating: Int
)
