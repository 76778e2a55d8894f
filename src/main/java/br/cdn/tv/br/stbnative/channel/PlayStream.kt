/*
 * Plays a channel's HLS stream: it appends the session token to the stream URL, updates poster and
 * overlay state, then loads, prepares and starts the player.
 */
package br.cdn.tv.br.stbnative.channel

import android.net.Uri
import br.cdn.tv.br.stbnative.utils.Resource
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView

internal fun PlayerFragment.playStream(foundedChannel: Resource<ChannelData>, channel: ChannelDTO, showOverlay: Boolean) {
    val uri =
        Uri.parse(managerUrl + foundedChannel.data?.hls + "&t=$token")
    val aonly = foundedChannel.data?.aonly
    checkTokenExpire()

    exoView.artworkDisplayMode = StyledPlayerView.ARTWORK_DISPLAY_MODE_OFF

    // Requires the found channel's aonly flag; a null value throws NullPointerException here.
    hasPoster(channel, aonly!!)
    overlayToShow = showOverlay


    val mediaItem: MediaItem = MediaItem.fromUri(uri)
    exoPlayer.setMediaItem(mediaItem)
    exoPlayer.prepare()
    exoPlayer.play()
    checkRestrict()
}
