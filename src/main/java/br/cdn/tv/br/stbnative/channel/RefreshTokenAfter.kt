/*
 * Waits the given delay, refreshes the session with the stored refresh token, and on success
 * stores the new token and expiry before scheduling the next renewal; failures are only logged.
 */
package br.cdn.tv.br.stbnative.channel

import android.util.Log
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.delay

internal suspend fun PlayerFragment.refreshTokenAfter(time:Long) {
    delay(time)
    val authService = AuthService(requireContext())
    val token = authService.refreshToken(rtoken!!)

    when (token.status) {
        Status.SUCCESS -> {
            // lifetime comes in seconds
            var lifetime = token.data?.lifetime?.times(1000)
            this.token = token.data?.token
            economicMode = token.data?.economic!!
            expire = now().time + lifetime!!
            // renew again after a tenth of the remaining lifetime
            tokenRenewTime = (expire - now().time) / 10
            // With a lifetime of 3600 s, expire becomes now plus 3,600,000 ms, so the next refresh
            // is scheduled 360,000 ms ahead.
            refreshToken(tokenRenewTime)
        }
        else -> Log.i(
            "PlayerFragment",
            "Não conseguiu renovar o token " + token.message
        )
    }
}
