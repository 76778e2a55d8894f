/*
 * Logs out from the no-channel screen. The server logout runs first on the caller's context; then,
 * on the main thread, all default preferences are wiped and LoginFragment replaces the container.
 */
package br.cdn.tv.br.stbnative.channel

import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun positiveButtonClick(service: AuthService, fragment: NoChannel) {
    service.logout(fragment.token.orEmpty(), fragment.rtoken.orEmpty())

    withContext(Dispatchers.Main) {
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().clear().apply()
        fragment.parentFragmentManager.beginTransaction().replace(R.id.nav_container, LoginFragment())
            .commit()
    }
}
