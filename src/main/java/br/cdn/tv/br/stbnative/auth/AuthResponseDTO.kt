package br.cdn.tv.br.stbnative.auth

import com.google.gson.annotations.SerializedName

/**
 * The stored "userData" (an AuthRenewResponseDTO) is also read as this type, for its token.
 */
data class AuthResponseDTO(
    @SerializedName("token")
    val token: String,
    @SerializedName("rtoken")
    val rtoken: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String
)
