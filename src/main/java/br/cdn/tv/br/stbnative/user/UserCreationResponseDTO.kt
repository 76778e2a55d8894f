/*
 * Server reply to user create, update and status toggle, returning the assigned id with username,
 * email and both flags.
 */
package br.cdn.tv.br.stbnative.user

import com.google.gson.annotations.SerializedName

data class UserCreationResponseDTO(
    @SerializedName("email")
    val email: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("is_adminuser")
    val isAdminuser: Boolean,
    @SerializedName("username")
    val username: String
)
