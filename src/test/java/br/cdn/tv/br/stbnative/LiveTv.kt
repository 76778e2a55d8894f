package br.cdn.tv.br.stbnative

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthService
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import manager.ManagerServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The app on a TV-sized landscape screen in Robolectric, with the backend stand-in started anew
 * for each test and what the test launched destroyed after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
abstract class StandInTest {
    /**
     * Set before each test, so every test sees its own server.
     */
    lateinit var server: ManagerServer

    @Before
    fun startServer() {
        // A fresh server per test, so request logs and lifetimes set by one test do not carry into
        // the next.
        server = ManagerServer.start()
    }

    @After
    fun close() = closeLaunched()
}

/**
 * Stores what LoginFragment stores after a login, through the app's AuthService; with userData,
 * also the renewed session it stores next.
 */
fun storeSession(user: String, password: String, withUserData: Boolean = false) = runBlocking {
    val context = RuntimeEnvironment.getApplication()
    val auth = AuthService(context)
    // The !! makes a refused login fail here rather than later, as a screen that never appears.
    val login = auth.login(user, password).data!!
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("rtoken", login.rtoken)
        .putString("userName", login.name)
        .putString("email", login.email)
    if (withUserData) editor.putString("userData", Gson().toJson(auth.refreshToken(login.rtoken).data))
    // commit() writes synchronously, so an activity launched right after reads the session.
    editor.commit()
}

/**
 * Shared by all tests; closeLaunched empties it after each one.
 */
val launched = mutableListOf<ActivityController<*>>()

fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched.add(it) }.setup().get()

/** Destroys what a test launched, so its coroutines (token renewal) end with it. */
fun closeLaunched() {
    // runCatching keeps one controller that fails to pause, stop or destroy from leaving the rest
    // running.
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
}

fun MainActivity.current(): Fragment? = supportFragmentManager.findFragmentById(R.id.nav_container)

/** A remote key as the viewer presses it: MainActivity gets the key release. */
fun MainActivity.press(vararg keyCodes: Int) {
    for (code in keyCodes) {
        onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        // Each key is allowed to take effect before the next one is sent.
        settle(100)
    }
}

/** The texts of the visible TextViews under view, in drawing order. */
fun texts(view: View): List<String> {
    // isShown is false when this view or any ancestor is hidden, so hidden subtrees add nothing.
    if (!view.isShown) return emptyList()
    val own = if (view is TextView && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
    if (view !is ViewGroup) return own
    return own + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
}
