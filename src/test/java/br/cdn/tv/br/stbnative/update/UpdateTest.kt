/*
 * Checks the update flow that runs at start-up. The server advertises a version, and the app
 * either shows UpdateFragment or goes on to LoginFragment. On confirmation it downloads the APK
 * and starts an install intent. The update reply must be set before launchMain, because the check
 * happens during launch. The last test hosts UpdateDialogFragment alone to show that only its
 * positive button reaches the host's UpdateButtonCallback.
 */
package br.cdn.tv.br.stbnative.update

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.StandInTest
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.current
import br.cdn.tv.br.stbnative.launchMain
import br.cdn.tv.br.stbnative.settle
import br.cdn.tv.br.stbnative.texts
import br.cdn.tv.br.stbnative.update.dialog.UpdateButtonCallback
import br.cdn.tv.br.stbnative.update.dialog.UpdateDialogFragment
import br.cdn.tv.br.stbnative.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

class UpdateTest : StandInTest() {


    @Test
    fun newerVersionIsDownloadedAndOfferedForInstall() {
        // Version 4 is offered, and the arguments of UpdateFragment must carry this same number.
        server.setUpdateVersion(4)
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val activity = launchMain()
        waitUntil(what = "update screen") { activity.current() is UpdateFragment }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val args = activity.current()!!.requireArguments()
        assertEquals(4, args.getInt("version"))
        assertEquals(downloads.absolutePath, args.getString("path"))

        activity.findViewById<Button>(R.id.btn_update_version).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var install: Intent? = null
        // nextStartedActivity pops one intent per call and gives null once the queue is empty. The
        // sequence therefore drains everything started since the last poll and keeps the first
        // ACTION_VIEW; other intents are consumed and dropped.
        waitUntil(what = "install request") {
            generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { install = it }
            install != null
        }
        // The file on disk must equal the bytes the server served for version 4. The install
        // intent must reach that file through a content URI with read permission granted.
        assertArrayEquals(server.apkBytes(4), File(downloads, "app-stb-v4.apk").readBytes())
        assertEquals("content://br.com.betininet.play.stb.provider/downloads/app-stb-v4.apk", install!!.data.toString())
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun remindMeLaterOpensLogin() {
        // Any version that brings up the update screen serves here. Remind-me-later must then
        // continue to login.
        server.setUpdateVersion(5)
        val activity = launchMain()
        waitUntil(what = "update screen") { activity.current() is UpdateFragment }

        activity.findViewById<Button>(R.id.btn_remind_me_later).performClick()
        waitUntil(what = "login screen") { activity.current() is LoginFragment }
    }

    @Test
    fun noNewerVersionOrNoUsableFileGoesToLogin() {
        // Each of three replies must fall through to login: a version that is not newer, a reply
        // without a version, and a truncated document. Each pass replaces the server's reply, then
        // launches a fresh main activity.
        for (xml in listOf("<update><version>3</version><url>x</url></update>",
                           "<update><url>x</url></update>",
                           "<update><version>4</versi")) {
            server.setUpdateXml(xml)
            val activity = launchMain()
            waitUntil(what = "login for $xml") { activity.current() is LoginFragment }
            // The wait and the second check make sure login stays and is not replaced by a late
            // update screen.
            settle(300)
            assertTrue(xml, activity.current() is LoginFragment)
        }
    }

    /**
     * A minimal host for the dialog. accepted counts positive clicks, so the test can tell Yes
     * from Cancel.
     */
    class Host : Fragment(), UpdateButtonCallback {
        var accepted = 0
        override fun onPositiveButtonClick() {
            accepted++
        }
    }

    @Test
    fun updateQuestionReachesTheHostOnlyOnYes() {
        // The dialog is shown from host's child fragment manager. accepted rising below proves
        // that the click reaches host as its parent.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Host()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()

        UpdateDialogFragment().show(host.childFragmentManager, UpdateDialogFragment.TAG)
        settle(200)
        // getLatestAlertDialog returns the last AlertDialog shown, so each show is followed by
        // settle before the dialog is fetched.
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("Existe uma nova versão disponível, deseja atualizar seu aplicativo?"))
        assertEquals("Cancelar", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(200)
        assertFalse(dialog.isShowing)
        assertEquals(0, host.accepted)

        // A new dialog instance is shown under the same tag after the first was dismissed.
        UpdateDialogFragment().show(host.childFragmentManager, UpdateDialogFragment.TAG)
        settle(200)
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sim", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        assertEquals(1, host.accepted)
    }
}
