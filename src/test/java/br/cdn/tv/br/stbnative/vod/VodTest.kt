/*
 * Drives VodActivity, VodHome and VodMain against the local server's three-category catalogue,
 * with a signed-in session stored before each test. home() waits until VodHome's list holds all
 * three rows. The tests then change the selection or send keys, and wait for the banner's title,
 * duration and year to follow the selected title. key() sets focus and dispatches to the activity,
 * while remote() gives the window focus and pushes events through the view root. Other tests check
 * that a background thread ends with the activity and that a session the server no longer holds
 * gets an error.
 */
package br.cdn.tv.br.stbnative.vod

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.StandInTest
import br.cdn.tv.br.stbnative.settle
import br.cdn.tv.br.stbnative.storeSession
import br.cdn.tv.br.stbnative.texts
import br.cdn.tv.br.stbnative.vod.fragment.SearchFragment
import br.cdn.tv.br.stbnative.waitUntil
import br.cdn.tv.br.stbnative.utils.Status
import com.bumptech.glide.Glide
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowViewRootImpl

class VodTest : StandInTest() {

    @Before
    fun signIn() {
        Glide.tearDown() // no image cached by an earlier test
        storeSession("maria", "senha123", withUserData = true)
    }

    /**
     * Every adapter item is cast to ListRow, so another item type would throw here.
     */
    private fun rows(list: ListFragment) = (0 until list.adapter.size()).map { list.adapter.get(it) as ListRow }

    private fun home(): Pair<VodActivity, VodHome> {
        val activity = Robolectric.buildActivity(VodActivity::class.java).setup().get()
        waitUntil(what = "catalogue") {
            (activity.supportFragmentManager.findFragmentById(R.id.container) as VodHome?)?.let { it.view != null && it.listFragment.adapter.size() == 3 } == true
        }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.container) as VodHome
    }

    /** A D-pad key pressed while the viewer's focus is on view. */
    private fun VodActivity.key(view: View, keyCode: Int) {
        view.requestFocus()
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle(200)
    }

    /** Keys as a set-top box delivers them: out of touch mode, into the focused window. */
    private fun VodActivity.remote(vararg keyCodes: Int) {
        // Giving the window focus first lets events sent through viewRootImpl reach the focused
        // view, as hardware keys do.
        Shadow.extract<ShadowViewRootImpl>(window.decorView.viewRootImpl).callWindowFocusChanged(true)
        for (code in keyCodes) {
            window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            settle(300)
        }
    }

    @Test
    fun catalogueShowsOneRowPerCategoryAndTheSelectionInTheBanner() {
        val (activity, home) = home()
        val rows = rows(home.listFragment)
        assertEquals(listOf("Destaques", "Continuar assistindo", "Filmes"), rows.map { it.headerItem.name })
        // Waiting on the request log shows that the screen asked for the customer logo.
        waitUntil(what = "customer logo") { server.requests().contains("GET /logo/main-logo.png") }

        waitUntil(what = "first banner") { home.title.text == "Matrix" }
        // 8160 seconds is 2 h 16 min, the first banner title's duration.
        assertEquals("2h16min", home.movieSize.text.toString())

        val films = rows.indexOfFirst { it.headerItem.name == "Filmes" }
        // SelectItemViewHolderTask(1) selects the second item of the Filmes row.
        home.listFragment.setSelectedPosition(films, false, ListRowPresenter.SelectItemViewHolderTask(1))
        waitUntil(what = "banner of the selection") { home.title.text == "Curta Livre" }
        assertEquals("Um curta gratuito.", home.description.text.toString())
        assertEquals("2020", home.releaseYear.text.toString())
        assertEquals("25min", home.movieSize.text.toString())

        // a slow reply for an earlier selection does not overwrite the banner
        server.delay("/matrix", 1500)
        // Matrix's reply is held back for 1500 ms, so a quick change from item 0 to item 2 makes
        // Matrix's answer arrive last. settle(2000) waits past it to show that the banner still
        // names the latest selection.
        home.listFragment.setSelectedPosition(films, false, ListRowPresenter.SelectItemViewHolderTask(0))
        settle(100)
        home.listFragment.setSelectedPosition(films, false, ListRowPresenter.SelectItemViewHolderTask(2))
        waitUntil(what = "banner of the last selection") { home.title.text == "Fora do Ar" }
        settle(2000)
        assertEquals("Fora do Ar", home.title.text.toString())

        // a click opens the details of that title
        val poster = activity.findViewById<View>(R.id.list_fragment).let { list ->
            generateSequence(listOf(list)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().first { it.id == R.id.poster_image }
        }
        (poster.parent as View).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        // Either title may be the first poster found in the view tree, so both names are accepted.
        assertTrue(opened.getStringExtra("vodName") in listOf("matrix", "serie-aventura"))
    }

    @Test
    fun rowsUseThePresenterOfTheirThemeAndWatchingShowsProgress() {
        val (activity, home) = home()
        // The class of the presenter chosen for each row's first item shows which presenter that
        // row's theme maps to.
        val presenters = rows(home.listFragment).associate { it.headerItem.name to it.adapter.getPresenter(it.adapter.get(0))::class }
        assertEquals(mapOf("Destaques" to BannerPresenter::class, "Continuar assistindo" to WatchingPresenter::class,
            "Filmes" to ItemPresenter::class), presenters)

        home.listFragment.setSelectedPosition(rows(home.listFragment).indexOfFirst { it.headerItem.name == "Continuar assistindo" }, false)
        waitUntil(what = "watching card") { activity.findViewById<View>(R.id.currentTime) != null }
        val progress = activity.findViewById<LinearLayout>(R.id.currentTime)
        // 2040 of 8160 seconds watched: a quarter of the 480 px card
        assertEquals(120, progress.layoutParams.width)
        assertEquals("Matrix", activity.findViewById<TextView>(R.id.vodWatchingName).text.toString())
    }

    @Test
    fun remoteMovesThroughTheRowsOpensTitlesAndTheSideMenu() {
        // Leaving touch mode before launch lets D-pad keys move focus between cards.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val (activity, home) = home()
        val list = home.listFragment
        fun row() = (list.adapter.get(list.selectedPosition) as ListRow).headerItem.name
        val navBar = activity.findViewById<View>(R.id.blfNavBar)
        // 115 px is the closed side menu's width; 422 below is its open width.
        assertEquals(115, navBar.layoutParams.width)

        // Two DOWN presses from the top row land on row index 2.
        activity.remote(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2, list.selectedPosition)
        // At most two UP presses bring the selection back to Destaques, whichever row it is on.
        repeat(2) { if (row() != "Destaques") activity.remote(KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals("Destaques", row())
        activity.remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil(what = "banner of the series") { home.title.text == "Aventura" }
        // For a series, the duration field shows the season count instead.
        assertEquals("2 Temporada(s)", home.movieSize.text.toString())
        activity.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("serie-aventura", shadowOf(activity).nextStartedActivity.getStringExtra("vodName"))

        // LEFT past the first card opens the menu; RIGHT and BACK close it
        activity.remote(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(422, navBar.layoutParams.width)
        activity.remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(115, navBar.layoutParams.width)
        // BACK with the menu open closes it and must not finish the activity.
        activity.remote(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK)
        assertEquals(115, navBar.layoutParams.width)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun focusLogEndsWithTheActivity() {
        // A thread counts when a VodActivity frame is on its stack. Threads seen before launch are
        // excluded, so only this activity's thread is tracked.
        fun loggers() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.startsWith(VodActivity::class.java.name) } }
        val before = loggers().toSet()
        val controller = Robolectric.buildActivity(VodActivity::class.java).setup()
        waitUntil(what = "focus log") { (loggers() - before).isNotEmpty() }
        val mine = loggers() - before
        // After the full pause, stop and destroy sequence, every thread found must stop.
        controller.pause().stop().destroy()
        waitUntil(what = "focus log ended") { mine.none { it.isAlive } }
    }

    @Test
    fun sideMenuSwitchesScreens() {
        val (activity, _) = home()
        val home = activity.findViewById<TextView>(R.id.btn_home)
        val search = activity.findViewById<TextView>(R.id.btn_search)
        // Activating the search entry puts SearchFragment in the container and marks that menu
        // entry activated.
        activity.key(search, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SearchFragment)
        assertTrue(search.isActivated)

        activity.key(home, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is VodHome)

        // The TV entry finishes the activity instead of switching the fragment.
        activity.key(activity.findViewById(R.id.btn_tv), KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainScreenShowsTheSameCatalogue() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // VodMain is hosted in a plain FragmentActivity with the app theme, so it is checked
        // outside VodActivity.
        activity.setTheme(R.style.Theme_TvApp)
        val main = VodMain()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, main).commitNow()

        waitUntil(what = "catalogue") { main.listFragment.adapter?.size() == 3 }
        waitUntil(what = "banner") { main.title.text == "Matrix" }
        assertEquals("2h16min", main.movieSize.text.toString())
        assertTrue(texts(main.requireView()).contains("Destaques"))

        // an expired session gets an error, not an empty catalogue
        server.reset()
        // VodService is called directly, outside any fragment. runBlocking waits for the
        // suspending all().
        assertEquals(Status.ERROR, runBlocking { VodService(activity).all() }.status)
    }
}
