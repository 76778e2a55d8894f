package br.cdn.tv.br.stbnative

/**
 * Does nothing when no player fragment has been stored yet.
 */
internal fun redirectToPlayer(activity: MainActivity) {
    // The player fragment was built and stored by retrieveChannelsAndRedirect.
    activity.channelPlayerFragment?.let { activity.replaceFragmentNoBackStack(it) }
}
