/*
 * Pairs a token with an rtoken as one immutable value.
 */
package br.cdn.tv.br.stbnative.auth.renew

data class LogoutDTO(
    val token: String,
    val rtoken: String,
)
