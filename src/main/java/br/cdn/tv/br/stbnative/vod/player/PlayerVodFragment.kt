/*
 * Plays a video-on-demand stream in a Leanback video fragment. On creation it reads the base URL
 * from Config and the stored login data from the default shared preferences, then connects a
 * MediaPlayerAdapter to a transport-control glue hosted by this fragment. The glue's callback
 * waits until the media is prepared, then enables seeking and starts playback. The data source is
 * set last, from the activity's intent extras.
 */
package br.cdn.tv.br.stbnative.vod.player

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.PlaybackSeekDataProvider
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.gson.GsonBuilder

class PlayerVodFragment : VideoSupportFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val config = Config(requireContext())
        val baseUrl = config.get(PropertiesEnum.BASE_URL)

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userData = preferences.getString("userData", "")
        val gson = GsonBuilder().create()
        // The token from this saved login JSON is added to the stream URL below.
        val userDataDto: AuthResponseDTO = gson.fromJson(userData, AuthResponseDTO::class.java)

        val mediaPlayerAdapter = MediaPlayerAdapter(activity)

        val playerGlue = PlaybackTransportControlGlue(activity, mediaPlayerAdapter)
        playerGlue.setHost(VideoSupportFragmentGlueHost(this))

        // Enable seeking and start playback once the media is prepared
        playerGlue.addPlayerCallback(object : PlaybackGlue.PlayerCallback() {
            override fun onPreparedStateChanged(glue: PlaybackGlue?) {
                if (glue?.isPrepared == true) {
                    // This runs on each change of the prepared state, so seeking and playback
                    // start only once media is ready.
                    playerGlue.setSeekProvider(PlaybackSeekDataProvider())
                    playerGlue.play()
                }
            }
        })

        if (activity != null) {
            val bundle = requireActivity().intent.extras
            if (bundle != null) {
                val vodName = bundle.getString("vodName")
                val vodTitle = bundle.getString("title")

                // For example, vodName "movie1" gives
                // <baseUrl>/media/v/movie1/a/playlist.m3u8?vod=movie1&t=<token>, an HLS playlist.
                val url =
                    "$baseUrl/media/v/$vodName/a/playlist.m3u8?vod=${vodName}&t=${userDataDto.token}"
                playerGlue.title = vodTitle
                playerGlue.playerAdapter.setDataSource(Uri.parse(url))
            }
        }
    }
}
