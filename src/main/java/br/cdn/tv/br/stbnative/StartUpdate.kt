/*
 * Opens the update screen by passing the update's version, the download directory's absolute path
 * and the update URL to a new UpdateFragment; a null version throws before anything is shown.
 */
package br.cdn.tv.br.stbnative

import android.os.Bundle
import br.cdn.tv.br.stbnative.update.Update
import br.cdn.tv.br.stbnative.update.UpdateFragment
import java.io.File

internal fun startUpdate(update: Update, downloadDir: File, activity: MainActivity) {
    val bundle = Bundle()
    bundle.putInt("version", update.version!!)
    bundle.putString("path", downloadDir.absolutePath)
    bundle.putString("url", update.url)

    val fragment = UpdateFragment()
    fragment.arguments = bundle
    activity.replaceFragmentNoBackStack(fragment)
}
