/*
 * Drives the app's start-up through MainActivity against the local server and checks which screen
 * it lands on. Each test seeds the default shared preferences, either with storeSession or with a
 * raw rtoken. It then launches the main activity and polls with waitUntil until the current
 * fragment is the player or the network screen. The server's request log is the state every
 * assertion reads, so settle runs before counting to let late retries arrive.
 */
package br.cdn.tv.br.stbnative

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.Button
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.network.NetworkFragment
import manager.ManagerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartupTest : StandInTest() {


    /**
     * Counts the renewal requests in the server's log. The tests compare exact totals, so one
     * retry too many or too few fails them.
     */
    private fun renewals() = server.requests().count { it == "POST /auth/renew" }

    @Test
    fun storedSessionIsRenewedAndOpensThePlayerWithTheChannels() {
        storeSession("maria", "senha123")
        val activity = launchMain()

        waitUntil(what = "player") { activity.current() is PlayerFragment }
        val userData = PreferenceManager.getDefaultSharedPreferences(activity).getString("userData", "")!!
        // The stored userData must hold parpass as ManagerServer.sha1 of "1234", in exactly this
        // JSON form.
        assertTrue(userData, userData.contains("\"parpass\":\"${ManagerServer.sha1("1234")}\""))
        assertTrue(activity.current()!!.requireArguments().getString("channelList")!!.contains("Jornal 24h"))
        assertTrue(server.requests().any { it.startsWith("GET /channels?t=") })

        // a resume, as after a permission dialog, does not run the start-up again
        launched.last().pause().resume()
        // settle gives any start-up work that the resume might have queued time to reach the
        // server. Exactly one renewal and one channel fetch then show that nothing ran twice.
        settle()
        assertEquals(1, renewals())
        assertEquals(1, server.requests().count { it.startsWith("GET /channels?t=") })
    }

    @Test
    fun unexpectedRenewalErrorsAreRetriedThenTheNetworkScreenReconnects() {
        storeSession("maria", "senha123")
        server.failRenewals(true)
        val activity = launchMain()

        waitUntil(what = "network screen") { activity.current() is NetworkFragment }
        // Lets any further retry arrive after the screen switch, so the count below is final.
        settle()
        // the start-up renews, then retries four times
        assertEquals(5, renewals())

        server.failRenewals(false)
        val started = mutableListOf<Activity>()
        // The reconnect click is expected to create a new MainActivity. So each created activity
        // is recorded and the newest one is polled, not the original.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { started.add(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        activity.findViewById<Button>(R.id.reconnect).performClick()
        waitUntil(what = "player after reconnect") { (started.lastOrNull() as MainActivity?)?.current() is PlayerFragment }
    }

    @Test
    fun refusedSessionGoesToTheNetworkScreenWithoutRetrying() {
        // The only stored value is an rtoken the server refuses. The single renewal counted below
        // shows that a refusal is not retried, unlike the failures in the previous test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("rtoken", "unknown").commit()
        val activity = launchMain()

        waitUntil(what = "network screen") { activity.current() is NetworkFragment }
        settle()
        assertEquals(1, renewals())
    }
}
