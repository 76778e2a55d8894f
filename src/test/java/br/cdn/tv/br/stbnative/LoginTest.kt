/*
 * Drives the login screen of a freshly launched MainActivity against the ManagerServer started for
 * each test. A correct login stores the session and opens the player. Refused logins show each
 * server message and stay on the login screen. Accounts without channels land on NoChannel, whose
 * button logs out at the server and brings the next launch back to login.
 */
package br.cdn.tv.br.stbnative

import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : StandInTest() {


    /**
     * Launches MainActivity and returns once LoginFragment fills the container.
     */
    private fun loginScreen(): MainActivity {
        val activity = launchMain()
        waitUntil(what = "login screen") { activity.current() is LoginFragment }
        return activity
    }

    /**
     * Fills both fields by ID and clicks login as a user would; the outcome arrives
     * asynchronously, which is why every call is followed by a wait.
     */
    private fun signIn(activity: MainActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.editTextTextPersonName).setText(user)
        activity.findViewById<EditText>(R.id.editTextTextPassword).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
    }

    @Test
    fun rightPasswordStoresTheSessionAndOpensThePlayer() {
        val activity = loginScreen()
        signIn(activity, "maria", "senha123")

        waitUntil(what = "player") { activity.current() is PlayerFragment }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals("Maria Souza", prefs.getString("userName", null))
        assertEquals("maria@example.com", prefs.getString("email", null))
        assertNotNull(prefs.getString("rtoken", null))
        assertNotNull(prefs.getString("userData", null))
        // The player fragment receives the channel list as a string argument.
        assertNotNull(activity.current()!!.requireArguments().getString("channelList"))
    }

    @Test
    fun refusedLoginsShowTheirMessages() {
        val activity = loginScreen()
        storeSession("joao", "senha456") // joao may have one session only

        // Each refusal is recognised by its text showing up among the visible views of the
        // activity window.
        for ((user, password, message) in listOf(
            Triple("maria", "errada", "Credenciais inválidas!"),
            Triple("bloqueado", "senha789", "Usuário bloqueado!"),
            Triple("joao", "senha456", "Limite de sessões atingidas!"))) {
            signIn(activity, user, password)
            waitUntil(what = message) { texts(activity.window.decorView).contains(message) }
        }
        // No refused login leaves the login screen.
        assertTrue(activity.current() is LoginFragment)
    }

    @Test
    fun accountWithoutChannelsGetsNoChannelWhoseButtonLogsOut() {
        val activity = loginScreen()
        signIn(activity, "semcanais", "senha000")
        waitUntil(what = "no channel screen") { activity.current() is NoChannel }

        activity.findViewById<Button>(R.id.backToLogin).performClick()
        waitUntil(what = "login screen") { activity.current() is LoginFragment }
        // The button has to reach the server's logout as well as clear local state.
        assertTrue(server.requests().contains("POST /auth/logout"))
        // A fresh launch has to start at login again, showing that the stored session was cleared.
        val next = launchMain()
        waitUntil(what = "login screen on the next start") { next.current() is LoginFragment }

        // a channel list that was never set leads there too
        signIn(next, "semlista", "senha111")
        waitUntil(what = "no channel screen for a null list") { next.current() is NoChannel }
    }
}
