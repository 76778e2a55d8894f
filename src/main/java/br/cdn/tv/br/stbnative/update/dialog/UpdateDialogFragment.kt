/*
 * Asks the user whether to install a new version. Sim calls onPositiveButtonClick on the parent
 * fragment, and Cancelar only logs. The token and rtoken arguments are read in onCreate.
 */
package br.cdn.tv.br.stbnative.update.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

class UpdateDialogFragment() : DialogFragment() {

  companion object {
    const val TAG = "UpdateDialogFragment"
  }

  private var token: String? = ""
  private var rtoken: String? = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    arguments?.getString("token").also { token = it }
    arguments?.getString("rtoken").also { rtoken = it }
    super.onCreate(savedInstanceState)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
    return activity?.let {
      val builder = AlertDialog.Builder(it)
      val title = "Existe uma nova versão disponível, deseja atualizar seu aplicativo?"

      // Each button dismisses the dialog after its handler runs. The positive handler throws if
      // parentFragment is null or does not implement UpdateButtonCallback.
      builder.setMessage(title)
        .setPositiveButton("Sim") { dialog, id ->
          (parentFragment as UpdateButtonCallback).onPositiveButtonClick()
        }
        .setNegativeButton("Cancelar") { dialog, id ->
          Log.i("a", "a")
        }

      builder.create()

    } ?: throw IllegalStateException("Activity cannot be null")
  }
}
