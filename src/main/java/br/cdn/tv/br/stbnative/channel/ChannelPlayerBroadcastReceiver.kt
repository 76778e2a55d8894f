/*
 * Logs the integer KEY_CODE extra of each received broadcast under this class's tag and takes no
 * other action.
 */
package br.cdn.tv.br.stbnative.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ChannelPlayerBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // A null intent logs the text "null", and a missing extra logs 0.
    Log.i(TAG, intent?.getIntExtra("KEY_CODE", 0).toString())
  }

  companion object {
    const val TAG = "ChannelPlayerBroadcastReceiver"
  }
}
