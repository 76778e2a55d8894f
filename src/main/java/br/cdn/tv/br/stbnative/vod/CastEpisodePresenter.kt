/*
 * Lays out and fills episode cells. onCreateViewHolder inflates the episode layout at 11% of
 * screen width and 29% of screen height through Common. onBindViewHolder loads the item's poster
 * by name into the episode image view with Glide. A new Config is built on every bind to read the
 * base URL and is kept in the config field.
 */
package br.cdn.tv.br.stbnative.vod

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.Presenter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class CastEpisodePresenter : Presenter() {


    private var config: Config? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val posterImageLayout = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.episode_item_view, parent, false)

        val layoutParams = posterImageLayout.layoutParams

        layoutParams.width = Common.getWidthInPercent(parent.context, 11)
        layoutParams.height = Common.getHeightInPercent(parent.context, 29)

        return ViewHolder(posterImageLayout)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // This is a hard cast, so a null item or one that is not a VODFullInfo throws.
        val movie = item as VODFullInfo
        val baseURL = Config(viewHolder!!.view!!.context).also { config = it }.get(PropertiesEnum.BASE_URL)

        val imageView = viewHolder.view.findViewById<ImageView>(R.id.episode_image)
        // Asks for the plain poster file with no size suffix, unlike the _240_340 request in
        // ItemPresenter.
        val url = "$baseURL/images/${movie.name}_poster.jpg"
        Glide.with(viewHolder.view.context)
            .load(url)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

    }

}
