/*
 * Exercises DetailActivity and PlaybackActivity against the local server, with a signed-in session
 * stored before each test. details() launches the screen for a VOD name and waits until the play
 * button has text, which marks that the title's data arrived. The button's label then tells the
 * cases apart: series, free and bought titles say Assistir Agora, titles for sale show a price,
 * and unavailable ones cannot be played. Started activities are read from the shadow's queue,
 * while the server's request log and purchase e-mails show what was fetched and sent.
 */
package br.cdn.tv.br.stbnative.vod

import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.view.KeyEvent
import android.widget.Button
import android.widget.Spinner
import androidx.leanback.widget.ListRow
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.StandInTest
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.settle
import br.cdn.tv.br.stbnative.storeSession
import br.cdn.tv.br.stbnative.texts
import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo
import br.cdn.tv.br.stbnative.vod.player.PlaybackActivity
import br.cdn.tv.br.stbnative.waitUntil
import com.bumptech.glide.Glide
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class DetailTest : StandInTest() {

    @Before
    fun signIn() {
        // Clears Glide, so images loaded by an earlier test do not carry over.
        Glide.tearDown()
        // withUserData also stores userData, which the playback test below reads for the token.
        storeSession("maria", "senha123", withUserData = true)
    }

    private fun details(vodName: String): DetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("vodName", vodName)
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        waitUntil(what = "details of $vodName") { activity.findViewById<Button>(R.id.playButton).text.isNotEmpty() }
        return activity
    }

    private fun DetailActivity.playButton() = findViewById<Button>(R.id.playButton)

    /**
     * Sends a full down and up pair to the play button itself, then settles so the key handler's
     * work can run.
     */
    private fun DetailActivity.press(keyCode: Int) {
        playButton().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        playButton().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle(200)
    }

    private fun episodes(activity: DetailActivity): List<String> {
        // Episodes sit in the first ListRow of the fragment in episode_fragment. Each item is a
        // VODFullInfo, and its name is returned.
        val list = activity.supportFragmentManager.findFragmentById(R.id.episode_fragment) as ListFragment
        val row = list.adapter.get(0) as ListRow
        return (0 until row.adapter.size()).map { (row.adapter.get(it) as VODFullInfo).name!! }
    }

    @Test
    fun seriesListsTheEpisodesOfTheChosenSeasonAndPlaysOne() {
        val activity = details("serie-aventura")
        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        // Two seasons give two spinner items. The first season is shown at the start, with its two
        // episodes.
        assertEquals(2, spinner.adapter.count)
        assertEquals("Assistir Agora", activity.playButton().text.toString())
        assertEquals(listOf("serie-aventura-s1e1", "serie-aventura-s1e2"), episodes(activity))

        spinner.setSelection(1)
        settle()
        assertEquals(listOf("serie-aventura-s2e1"), episodes(activity))

        val list = activity.supportFragmentManager.findFragmentById(R.id.episode_fragment) as ListFragment
        // Calling the listeners directly stands for focusing and then clicking the first episode.
        // Selecting it updates the title; clicking it starts PlaybackActivity with that episode's
        // name.
        list.onItemViewSelectedListener.onItemSelected(null, (list.adapter.get(0) as ListRow).adapter.get(0), null, null)
        assertEquals("Aventura · Episódio 3", activity.findViewById<android.widget.TextView>(R.id.title).text.toString())
        list.onItemViewClickedListener.onItemClicked(null, (list.adapter.get(0) as ListRow).adapter.get(0), null, null)
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, play.component!!.className)
        assertEquals("serie-aventura-s2e1", play.getStringExtra("vodName"))

        // seasons keyed from "0": the first spinner item is season "0"
        val zero = details("serie-zero")
        settle()
        // Selecting index 1 must switch to the next season's episodes, the same as for a series
        // whose seasons start from 1.
        assertEquals(listOf("serie-zero-s1e1"), episodes(zero))
        zero.findViewById<Spinner>(R.id.spinner).setSelection(1)
        settle()
        assertEquals(listOf("serie-zero-s2e1", "serie-zero-s2e2"), episodes(zero))
    }

    @Test
    fun freeMovieIsWatchedRightAway() {
        val activity = details("gratis")
        assertEquals("Assistir Agora", activity.playButton().text.toString())

        activity.press(KeyEvent.KEYCODE_ENTER)
        val play = shadowOf(activity).nextStartedActivity
        assertEquals("gratis", play.getStringExtra("vodName"))
        assertEquals("Curta Livre", play.getStringExtra("title"))
        // A free title plays without any purchase check against the account.
        assertTrue(server.requests().none { it.startsWith("GET /accounts/tvod/") })
    }

    @Test
    fun movieForSaleIsBoughtThroughThePurchaseEmailThenWatched() {
        val activity = details("matrix")
        // The price text may contain a no-break space, so it is normalised before comparing.
        assertEquals("Comprar R\$ 12,90", activity.playButton().text.toString().replace('\u00a0', ' '))
        assertTrue(server.requests().contains("GET /accounts/tvod/maria@example.com/matrix"))

        activity.press(KeyEvent.KEYCODE_ENTER)
        // Pressing buy shows a dialog and sends one purchase e-mail naming the movie and the
        // account's e-mail.
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(dialog.isShowing)
        waitUntil(what = "purchase e-mail") { server.purchaseEmails().isNotEmpty() }
        assertEquals("matrix", server.purchaseEmails()[0]["movie_name"])
        assertEquals("maria@example.com", server.purchaseEmails()[0]["email"])

        // unpaid: still for sale after the next check, 5 s later
        waitUntil(what = "second purchase check") { server.requests().count { it.startsWith("GET /accounts/tvod/") } >= 2 }
        settle(200)
        assertTrue(activity.playButton().text.startsWith("Comprar"))
        // Still exactly one e-mail: the repeated checks only poll the purchase and do not send it
        // again.
        assertEquals(1, server.purchaseEmails().size)

        // Once the server marks the title bought, the next poll switches the button to Assistir
        // Agora and closes the dialog. The centre key then plays the title.
        server.markBought("maria@example.com", "matrix")
        waitUntil(what = "bought") { activity.playButton().text.toString() == "Assistir Agora" }
        assertTrue(!dialog.isShowing)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("matrix", shadowOf(activity).nextStartedActivity.getStringExtra("vodName"))
    }

    @Test
    fun unavailableMovieCannotBeBought() {
        val activity = details("indisponivel")
        assertEquals("Indisponivel", activity.playButton().text.toString())

        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // For an unavailable title, no activity is started and no purchase e-mail is sent.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(server.purchaseEmails().isEmpty())
    }

    @Test
    fun playbackPlaysTheTitleStreamWithTheToken() {
        // The playback URL carries the token from the stored userData. The test builds the same
        // URL so that ShadowMediaPlayer has media info for it (60000 ms long, no prepare delay)
        // and preparing can succeed.
        val token = Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getString("userData", ""), AuthRenewResponseDTO::class.java).token
        val url = "${server.baseUrl()}/media/v/gratis/a/playlist.m3u8?vod=gratis&t=$token"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 0))
        val players = mutableListOf<MediaPlayer>()
        // The create listener collects every MediaPlayer the activity makes, so the asserts can
        // inspect it.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra("vodName", "gratis").putExtra("title", "Curta Livre")
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
        // the device's video surface is not there, so the media is prepared but not started
        waitUntil(what = "prepared media") { players.any { shadowOf(it).state == ShadowMediaPlayer.State.PREPARED } }

        // single() also asserts that exactly one player was created.
        assertEquals(DataSource.toDataSource(url), shadowOf(players.single()).dataSource)
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).contains("Curta Livre"))
    }
}
