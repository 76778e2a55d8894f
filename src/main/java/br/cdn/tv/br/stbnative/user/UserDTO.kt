/*
 * Models one listed user, with optional profile fields nullable and a JSON export.
 */
package br.cdn.tv.br.stbnative.user

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Defaults apply only when constructed from Kotlin; id, isActive and username have none.
 */
data class UserDTO(

    @SerializedName("email")
    val email: String? = "",

    @SerializedName("id")
    val id: Int,

    @SerializedName("is_active")
    val isActive: Boolean,

    @SerializedName("is_adminuser")
    val isAdminUser: Boolean? = false,

    @SerializedName("username")
    val username: String,

    @SerializedName("cpf")
    val cpf: String? = "",

    @SerializedName("cep")
    val cep: String? = "",

    @SerializedName("address")
    val address: String? = "",

    @SerializedName("admin_cam_access")
    val adminCamAccess: Boolean? = false

) {

    fun toJson(): String{
        // Default Gson omits nulls, so a null email produces no email key.
        return Gson().toJson(this)
    }

}
