/*
 * Hosts the video-on-demand player: on a fresh start it applies the app theme and fills the whole
 * content view with a PlayerVodFragment.
 */
package br.cdn.tv.br.stbnative.vod.player

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import br.cdn.tv.br.stbnative.R

class PlaybackActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.Theme_TvApp)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, PlayerVodFragment()).commit()
        }
    }
}
