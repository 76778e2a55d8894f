/*
 * Wraps a user's is_active flag as a request body or JSON string.
 */
package br.cdn.tv.br.stbnative.user

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class StatusDTO(
    @SerializedName("is_active")
    val isActive: Boolean
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
