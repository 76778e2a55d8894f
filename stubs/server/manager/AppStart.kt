/*
 * The start command's launcher (README: "Start"): starts the backend stand-in, launches the app's
 * activity in its host, Robolectric, on a TV-sized landscape screen, lets the start-up run, prints
 * the texts shown (and, for MainActivity, the stream the player asked for: no video is decoded
 * here, so its picture stays black) and saves a PNG of the screen under target/. Run only by name
 * (-Dtest=AppStart).
 * -Dstart.activity=vod starts VodActivity (the VOD launcher entry); -Dstart.user (and
 * -Dstart.password) first store the session a login leaves (VodActivity: maria by default).
 */
package manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.current
import br.cdn.tv.br.stbnative.storeSession
import br.cdn.tv.br.stbnative.vod.VodActivity
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        ManagerServer.start()
        val which = System.getProperty("start.activity", "main")
        val activityClass: Class<out Activity> = if (which == "vod") VodActivity::class.java else MainActivity::class.java
        val user = System.getProperty("start.user") ?: if (which == "vod") "maria" else null
        if (user != null) storeSession(user, System.getProperty("start.password", "senha123"), withUserData = true)

        val activity = Robolectric.buildActivity(activityClass).setup().get()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("== Texts shown by ${activityClass.simpleName}:")
        printTexts(root)
        val player = (activity as? MainActivity)?.current() as? PlayerFragment
        if (player != null) println("== Stream asked for: ${player.exoPlayer.currentMediaItem?.localConfiguration?.uri}")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = "target/start-$which.png"
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen saved to $file")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            if (!view.text.isNullOrEmpty()) println("  ${view.text}")
            else if (!view.hint.isNullOrEmpty()) println("  [${view.hint}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
