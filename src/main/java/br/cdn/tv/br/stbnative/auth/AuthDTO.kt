/*
 * Login request body, posted by AuthClient.authenticate to /auth/login.
 */
package br.cdn.tv.br.stbnative.auth

data class AuthDTO(
    val username: String,
    val password: String
)
