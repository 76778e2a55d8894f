/*
 * Request body for creating or updating a user, including password; the three flags are serialized
 * under explicit snake_case names.
 */
package br.cdn.tv.br.stbnative.user

import com.google.gson.annotations.SerializedName

data class UserCreationDTO(
    val email: String,
    @SerializedName("is_active")
    val isActive: Boolean,
    val password: String,
    val username: String,
    @SerializedName("is_adminuser")
    val isAdminUser: Boolean,
    val cpf: String,
    val cep: String,
    val address: String,
    @SerializedName("admin_cam_access")
    val adminCamAccess: Boolean
)
