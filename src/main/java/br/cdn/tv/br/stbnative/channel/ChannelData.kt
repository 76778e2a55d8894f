/*
 * Mirrors one channel entry of a JSON response, and Gson binds each property to the key named in
 * its @SerializedName.
 */
package br.cdn.tv.br.stbnative.channel

import com.google.gson.annotations.SerializedName

/**
 * categories, dash and desc are typed with Any, so Gson fills them with whatever JSON value
 * arrives, such as a String, Double, List or Map, and readers must check the type first.
 */
data class ChannelData(
    @SerializedName("aonly")
    val aonly: Boolean,
    @SerializedName("categories")
    val categories: List<Any>,
    @SerializedName("dash")
    val dash: Any,
    @SerializedName("desc")
    val desc: Any,
    @SerializedName("guide")
    val guide: String,
    @SerializedName("health")
    val health: Int,
    @SerializedName("hls")
    val hls: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("live")
    val live: Boolean,
    @SerializedName("logo")
    val logo: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("number")
    val number: Int,
    @SerializedName("poster")
    val poster: String,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("startTime")
    val startTime: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("switchingSensibility")
    val switchingSensibility: Int,
    @SerializedName("uid")
    val uid: String
)
