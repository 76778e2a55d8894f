/*
 * Bundles the settings a player session needs into one immutable data class. These include the
 * selected and last channel numbers, the token and rtoken strings, user rating and parental
 * values, and startup flags.
 */
package br.cdn.tv.br.stbnative.channel

data class PlayerChannelDTO(
    val selectedChannel: Int,
    val lastChannel: Int,
    val token: String,
    val user: String,
    val rtoken: String,
    val managerUrl: String,
    val expire: Long,
    val economic: Boolean,
    val isDemo: Boolean,
    val protocol: String,
    val version: String,
    val parental: String,
    val parpass: String,
    val userRating: Int,
    val versionApp: String,
    val shouldStartLastChannel: Boolean,
    val userAgent: String,
)
