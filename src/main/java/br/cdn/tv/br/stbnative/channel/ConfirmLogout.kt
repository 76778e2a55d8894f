package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.auth.AuthService

/**
 * orEmpty sends an empty string instead of failing when the player holds no token.
 */
internal suspend fun AuthService.confirmLogout(activityReference: PlayerFragment) {
    // The session is closed at the server with the player's current token pair before it is
    // cleared on this device.
    logout(activityReference.token.orEmpty(), activityReference.rtoken.orEmpty())
    activityReference.clearSession()
}
