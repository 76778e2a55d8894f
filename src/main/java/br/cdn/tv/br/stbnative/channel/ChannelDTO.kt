/*
 * Holds one channel's listing data, with an Epg attached after construction.
 */
package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.channel.epg.Epg

data class ChannelDTO(
    val id: Int,
    val number: Int,
    val name: String,
    val hls: String?,
    val guide: String,
    val poster: String? = "",
    val isAudioOnly: Boolean,
    val rating: Int?,
    val logo: String? = "",
) {
    var epg: Epg? = null

    fun addEpg(epg: Epg?) {
        // A null argument fails the !! check with a NullPointerException.
        this.epg  = epg!!
    }
}
