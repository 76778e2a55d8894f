package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChannelService.playChannel(activityReference: PlayerFragment, channel: ChannelDTO, shouldRefreshToken: Boolean) {
    // The channel is looked up again with the current token, so its stream path is the live one.
    val foundedChannel = find(activityReference.token.orEmpty(), channel.id)

    // The fragment is called back on the main thread, whatever dispatcher find ran on.
    withContext(Dispatchers.Main) {
        when (foundedChannel.status) {
            Status.SUCCESS -> activityReference.playStream(foundedChannel, channel, shouldRefreshToken)
            else -> {
                // Any other status, LOADING included, counts as a lost network.
                activityReference.isNetWorkOut = true
                activityReference.retryReconnection()
            }
        }
    }
}
