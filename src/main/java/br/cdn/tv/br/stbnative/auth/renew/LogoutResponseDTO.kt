/*
 * Carries an optional numeric id that defaults to 0 when omitted.
 */
package br.cdn.tv.br.stbnative.auth.renew

data class LogoutResponseDTO(
    val id: Int? = 0
)
