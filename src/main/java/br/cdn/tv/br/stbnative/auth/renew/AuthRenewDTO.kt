package br.cdn.tv.br.stbnative.auth.renew

/**
 * Carries the refresh token to renew the session with.
 */
data class AuthRenewDTO(
    val rtoken: String
)
