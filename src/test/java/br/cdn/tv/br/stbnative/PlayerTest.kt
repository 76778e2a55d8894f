/*
 * Exercises the live player end to end. Each test stores a session, launches MainActivity and
 * waits until PlayerFragment has handed its first stream to ExoPlayer. It then drives the player
 * with remote keys, drawer items and dialogs, and checks the current media URI, the visible texts
 * and the requests the server logged. A channel is identified by the /live/<id>/ segment of that
 * URI. Guide titles are compared with what the server returns for the same query at test time. The
 * last tests cover token renewal, an app restart after renewals fail, and logout from the drawer.
 */
package br.cdn.tv.br.stbnative

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.channel.ChannelPlayerBroadcastReceiver
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class PlayerTest : StandInTest() {


    /**
     * The session is stored before launch, so MainActivity reaches the player without showing the
     * login screen.
     */
    private fun player(user: String = "maria", password: String = "senha123"): Pair<MainActivity, PlayerFragment> {
        storeSession(user, password)
        val activity = launchMain()
        waitUntil(what = "player") { activity.current() is PlayerFragment }
        val player = activity.current() as PlayerFragment
        // A non-null media item means the first channel was handed to ExoPlayer; playback need not
        // have begun yet.
        waitUntil(what = "first stream") { player.exoPlayer.currentMediaItem != null }
        settle(1000) // start, onStart and onResume each ask for the channel
        return activity to player
    }

    /**
     * The URI the player was given, including its query; throws if no media item is set.
     */
    private fun streamOf(player: PlayerFragment) = player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * Matches only on the /live/<id>/ path segment, so the token in the query does not affect the
     * check.
     */
    private fun waitForStream(player: PlayerFragment, channelId: Int) =
        waitUntil(what = "stream of channel $channelId") { streamOf(player).contains("/live/$channelId/") }

    /** The titles of the guide the stand-in gives for "now", as the app asks for it. */
    private fun guideNow(player: PlayerFragment, channelId: Int): List<String> {
        // Requests the same guide URL the app uses, with the player's live token, so the titles
        // line up with the overlay; the overlay checks index into this list in the server's order.
        val json = JSONArray(URL("${server.baseUrl()}/guide/$channelId?t=${player.token}&now").readText().trim())
        return (0 until json.length()).map { json.getJSONObject(it).getString("title") }
    }

    /**
     * Reads the dialog's own window, because a dialog's views are not under the activity's decor
     * view.
     */
    private fun dialogTexts(dialog: AlertDialog) = texts(dialog.window!!.decorView)

    @Test
    fun playsTheCurrentChannelWithTheLiveTokenAndShowsItsOverlay() {
        val (activity, player) = player()

        // Waiting on the server's log shows the player actually fetched the stream, with the
        // current token in the query.
        waitUntil(what = "stream request") { server.requests().contains("GET /live/1/index.m3u8?ch=jornal&t=${player.token}") }
        assertEquals("${server.baseUrl()}/live/1/index.m3u8?ch=jornal&t=${player.token}", streamOf(player))

        // LEFT at the first programme shows the overlay of what is on now
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        val shown = texts(player.requireView())
        val guide = guideNow(player, 1)
        // The failure message lists everything that was shown, so a missing number, name, AGORA
        // label or guide title is easy to spot.
        assertTrue(shown.toString(), shown.containsAll(listOf("1", "Jornal 24h", "AGORA", guide[1], guide[2])))
        // the programme that has already ended is not kept
        assertFalse(shown.contains(guide[0]))
    }

    @Test
    fun audioOnlyChannelShowsItsPoster() {
        val (activity, player) = player()
        // Typing 1, 2 and ENTER selects channel number 12, which plays stream id 3.
        activity.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER)

        waitForStream(player, 3)
        // The poster fetched from the server becomes the view's default artwork, and it is
        // displayed in fit mode.
        waitUntil(what = "poster") { player.exoView.defaultArtwork != null }
        assertTrue(server.requests().contains("GET /posters/radio"))
        assertEquals(StyledPlayerView.ARTWORK_DISPLAY_MODE_FIT, player.exoView.artworkDisplayMode)
    }

    @Test
    fun remoteKeysZapAndWrapAtBothEnds() {
        val (activity, player) = player()
        // keys still reach the player after a pause and resume
        launched.last().pause().resume()

        // UP goes from number 1 to number 5 (id 2) and DOWN goes back. DOWN from the first channel
        // wraps to the last, number 30 (id 4), and UP from the last wraps back to id 1.
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        waitForStream(player, 2)
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitForStream(player, 1)
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitForStream(player, 4)
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        waitForStream(player, 1)
        // The broadcast receiver logs each key code it handles under its TAG, so this shows that
        // UP went through it.
        assertTrue(ShadowLog.getLogsForTag(ChannelPlayerBroadcastReceiver.TAG).any { it.msg == "${KeyEvent.KEYCODE_DPAD_UP}" })
    }

    @Test
    fun numberSwitchJumpsToTheChannelNumberOrSaysItIsUnavailable() {
        val (activity, player) = player()

        // 5 and ENTER jump to channel number 5, whose stream id is 2.
        activity.press(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER)
        waitForStream(player, 2)

        // a fifth digit is ignored
        activity.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5)
        // The entry field shows only the first four digits before ENTER is pressed.
        assertEquals("1234", player.requireView().findViewById<TextView>(R.id.channel_number_switch).text.toString())
        activity.press(KeyEvent.KEYCODE_ENTER)

        activity.press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER)
        // 99 matches no channel number, so a toast appears and, after a short settle, the stream
        // is still id 2.
        assertEquals("Canal indisponível!", ShadowToast.getTextOfLatestToast())
        settle(300)
        assertTrue(streamOf(player).contains("/live/2/"))

        // without ENTER the number is taken after 5 s
        activity.press(KeyEvent.KEYCODE_1)
        // No ENTER follows, so this passes only once the entry times out and commits 1.
        waitForStream(player, 1)
    }

    @Test
    fun programmeWalkStopsAtBothEndsAndBackHidesTheOverlay() {
        val (activity, player) = player()
        val guide = guideNow(player, 1)

        // RIGHT moves the overlay one programme ahead to A SEGUIR, showing guide entries 2 and 3,
        // which are loaded through a guide request with a start= parameter.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        var shown = texts(player.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("A SEGUIR", guide[2], guide[3])))
        assertTrue(server.requests().any { it.startsWith("GET /guide/1?t=${player.token}&start=") })

        // Two LEFT presses from there end on AGORA with entries 1 and 2; the second press does not
        // move past the current programme.
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        shown = texts(player.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("AGORA", guide[1], guide[2])))

        activity.press(KeyEvent.KEYCODE_BACK)
        // BACK hides the overlay, so the channel name drops out of the visible texts.
        assertFalse(texts(player.requireView()).contains("Jornal 24h"))

        // MENU opens the channel menu under its top bar
        activity.press(KeyEvent.KEYCODE_MENU)
        // The top bar counts this account's four channels.
        assertTrue(texts(player.requireView()).toString(), texts(player.requireView()).contains("(4) Canais"))
    }

    @Test
    fun drawerListsChannelsUnderCategoriesAndPlaysThePickedOne() {
        val (activity, player) = player()
        // Categories are fetched alongside the channels to build the drawer.
        assertTrue(server.requests().any { it.startsWith("GET /categories?t=") })
        val menu = activity.navigationView.menu
        // Only visible items count, so channel items hidden by folding are left out.
        fun titles() = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        // Channel items are titled as a leading space, the number, a dash and the name, and they
        // sit next to the category entries.
        assertTrue(titles().toString(), titles().containsAll(listOf("Canais", "Usuário", "Notícias", "Esportes", "Filmes", " 1 - Jornal 24h", " 5 - Esporte Total", " 30 - Cine Noite")))
        // "Canais" folds the channels away and brings them back
        menu.performIdentifierAction(R.id.channels, 0)
        assertEquals(listOf("Canais", "Usuário"), titles())
        menu.performIdentifierAction(R.id.channels, 0)
        assertTrue(titles().toString(), titles().containsAll(listOf("Canais", "Usuário", " 1 - Jornal 24h")))

        // ENTER on the player opens the drawer.
        activity.press(KeyEvent.KEYCODE_ENTER)
        // the drawer slides open as frames are drawn
        val frame = Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        waitUntil(what = "drawer open") {
            activity.window.decorView.draw(frame)
            activity.getNavigationStatus(activity.navigationView)
        }

        // A channel's menu item uses the channel id as its item id, so item 2 plays stream 2.
        activity.navigationView.menu.performIdentifierAction(2, 0)
        waitForStream(player, 2)

        // a category opens the floating list of its channels
        val category = activity.navigationView.menu.findItem(2 + 9999)
        // The category item is found by its id plus 9999, as looked up above; triggering it opens
        // an AlertDialog that lists the category's channels.
        activity.navigationView.menu.performIdentifierAction(category.itemId, 0)
        settle()
        val list = dialogTexts(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        // This category holds channel numbers 1 and 12.
        assertTrue(list.toString(), list.containsAll(listOf(" 1 - Jornal 24h", " 12 - Rádio Clássica")))
    }

    @Test
    fun ratedChannelAsksForThePin() {
        val (activity, player) = player()
        // 3, 0 and ENTER pick channel number 30 (stream id 4), which asks for the PIN.
        activity.press(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER)
        waitForStream(player, 4)
        waitUntil(what = "PIN dialog") { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The PIN field is the first EditText found in the dialog's views.
        val pin = find<EditText>(dialog.window!!.decorView)

        pin.setText("9999")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A wrong PIN keeps the dialog open with an error text, and the player stays idle.
        assertTrue(dialogTexts(dialog).toString(), dialogTexts(dialog).any { it.contains("Senha inválida") })
        assertEquals(Player.STATE_IDLE, player.exoPlayer.playbackState)

        // The right PIN closes the dialog and lets the player leave the idle state.
        pin.setText("1234")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(dialog.isShowing)
        assertNotEquals(Player.STATE_IDLE, player.exoPlayer.playbackState)
    }

    @Test
    fun tokenIsRenewedAndAnExpiredOneAsksIfStillWatching() {
        // Shortens this account's token lifetime at the server, so renewals happen during the
        // test.
        server.setLifetime("joao", 5)
        val (activity, player) = player("joao", "senha456")
        val first = PreferenceManager.getDefaultSharedPreferences(activity).getString("userData", "")!!

        // The token counts as renewed once it no longer appears in the first stored userData and
        // the player's renewal time has become 500.
        waitUntil(what = "renewal") { !first.contains(player.token!!) && player.tokenRenewTime == 500L }
        // After one zap, the still-watching question has to appear within 12 s.
        activity.press(KeyEvent.KEYCODE_DPAD_UP)

        waitUntil(timeoutMs = 12000, what = "still watching") {
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { it.isShowing && dialogTexts(it).contains("Você ainda está assistindo este canal?") } == true
        }
        // More than three renew calls show that renewal keeps repeating rather than running once.
        assertTrue(server.requests().count { it == "POST /auth/renew" } > 3)
    }

    @Test
    fun sessionWhoseRenewalsFailRestartsTheAppAfterItsLifetime() {
        server.setLifetime("maria", 5)
        storeSession("maria", "senha123")
        // Built up to resume but not yet visible, unlike launchMain's setup(), and added to
        // launched so closeLaunched still destroys it.
        val start = Robolectric.buildActivity(MainActivity::class.java).also { launched.add(it) }.create().start().postCreate(null).resume()
        // the player is made once the main looper runs again, so its first renewal fails
        repeat(500) { if (server.requests().none { it.startsWith("GET /channels?t=") }) Thread.sleep(20) }
        // Switched on only after the channel list request was seen, or after 500 polls of 20 ms
        // (about 10 s) if it never is.
        server.failRenewals(true)
        val activity = start.visible().get()

        // The restart shows up as the next activity Robolectric records as started from this one.
        waitUntil(timeoutMs = 12000, what = "restart") { shadowOf(activity).peekNextStartedActivity() != null }
        val restart = shadowOf(activity).nextStartedActivity
        // The restart intent clears the activities above its target and points at this app's own
        // package.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertEquals(activity.packageName, restart.component!!.packageName)
    }

    @Test
    fun logoutFromTheDrawerReturnsToLogin() {
        val (activity, player) = player()
        // Captured before logout, so the test can later check that the player's playback thread
        // has ended, which means the player was released.
        val playback = player.exoPlayer.playbackLooper.thread

        activity.navigationView.menu.performIdentifierAction(R.id.user, 0)
        settle()
        val userDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Clicking the first item of the user dialog opens a separate confirmation dialog.
        find<ListView>(userDialog.window!!.decorView).performItemClick(null, 0, 0)
        settle()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNotEquals(userDialog, confirm)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil(what = "login screen") { activity.current() is LoginFragment }
        assertTrue(server.requests().contains("POST /auth/logout"))
        // Logout removes the stored refresh token.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("rtoken", null))
        waitUntil(what = "player released") { !playback.isAlive }
    }

    /**
     * Depth-first search of the view tree for the first view of type T.
     */
    private inline fun <reified T : View> find(view: View): T = findIn(view, T::class.java)

    private fun <T : View> findIn(view: View, type: Class<T>): T {
        if (type.isInstance(view)) return type.cast(view)!!
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            // A subtree with no match throws, and runCatching swallows that so the search moves on
            // to the next sibling; because runCatching is inline, a match returns from findIn
            // immediately.
            runCatching { return findIn(view.getChildAt(i), type) }
        }
        // Reached only when nothing of the type exists under view.
        throw AssertionError("no ${type.simpleName}")
    }
}
