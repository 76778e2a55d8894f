/*
 * Shows an update screen that downloads a new APK and hands it to the system installer. The
 * version, target directory and URL come from the fragment arguments read in onCreate. The update
 * button downloads to path under a name built from version, shows the progress bar while bytes
 * arrive, and on completion opens that file through a FileProvider URI. requestInstallApk rebuilds
 * the same name, so the two must stay in sync. The remind button replaces this screen with the
 * login screen.
 */
package br.cdn.tv.br.stbnative.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.LoginFragment
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import java.io.File

class UpdateFragment : Fragment() {

  companion object {
    private const val TAG = "UpdateFragment"
  }

  private var url: String? = ""
  private var path: String? = ""
  private var version: Int? = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    // getInt returns 0 for a missing key, which gives app-stb-v0.apk; with no arguments bundle at
    // all the field becomes null, which gives app-stb-vnull.apk.
    arguments?.getInt("version").also { version = it }
    arguments?.getString("path").also { path = it }
    arguments?.getString("url").also { url = it }
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(R.layout.fragment_update, container, false)
    val bar = view.findViewById<ProgressBar>(R.id.progressBar)
    val btnUpdate = view.findViewById<Button>(R.id.btn_update_version)
    val btnRemind = view.findViewById<Button>(R.id.btn_remind_me_later)

    // From Android 8 on, installing APKs needs the per-app unknown-sources permission, so its
    // settings screen is opened up front when it is not yet granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) makeRequest()

    btnUpdate.requestFocus()
    btnUpdate.setOnClickListener {
      PRDownloader.download(url, path.toString(), "app-stb-v${version}.apk")
        .build()
        .setOnProgressListener {
          bar.visibility = View.VISIBLE
        }
        .start(object : OnDownloadListener {
          override fun onDownloadComplete() {
            bar.visibility = View.INVISIBLE
            requestInstallApk()
          }

          override fun onError(error: com.downloader.Error) {
            bar.visibility = View.INVISIBLE
          }
        })
    }

    btnRemind.setOnClickListener {
      redirect(LoginFragment())
    }

    return view
  }

  internal fun requestInstallApk() {
    val intent = Intent(Intent.ACTION_VIEW)

    val file = File("$path/app-stb-v${version}.apk")
    val uri = FileProvider.getUriForFile(
      requireContext(),
      requireContext().applicationContext.packageName + ".provider", file
    )

    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    // Grants the installer read access to the content URI; without it the installer cannot open
    // the file.
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    requireContext().startActivity(intent)
  }

  private fun redirect(fragment: Fragment) {
    parentFragmentManager.beginTransaction()
      .replace(R.id.nav_container, fragment)
      .commit()
  }

  // Opens the settings screen to allow installing from unknown sources when not yet allowed
  @RequiresApi(Build.VERSION_CODES.O)
  private fun makeRequest() {
    if (!requireContext().packageManager.canRequestPackageInstalls()) {
      val uri = Uri.parse("package:${requireContext().applicationContext.packageName}")
      startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
    }
  }

  override fun onResume() {
    super.onResume()
    // Throws if the host is not an AppCompatActivity or has no support action bar.
    val actionBar = (activity as AppCompatActivity?)!!.supportActionBar!!
    actionBar.hide()
  }

}
