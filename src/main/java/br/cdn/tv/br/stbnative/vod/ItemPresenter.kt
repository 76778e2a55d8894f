/*
 * Builds poster cells for VOD rows. onCreateViewHolder inflates the shared item layout at 12% of
 * screen width and 32% of screen height through Common. onBindViewHolder loads the VodDTO's poster
 * into the layout's poster view with Glide, using a skeleton placeholder, an error poster and a
 * cross-fade.
 */
package br.cdn.tv.br.stbnative.vod

import android.annotation.SuppressLint
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.leanback.widget.Presenter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ItemPresenter : Presenter() {

    private var config: Config? = null

    @SuppressLint("ResourceAsColor")
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {


        val posterImageLayout = LayoutInflater.from(parent?.context)
            .inflate(R.layout.item_view, parent, false)

        val layoutParams = posterImageLayout.layoutParams

        layoutParams.width = Common.getWidthInPercent(parent!!.context, 12)
        layoutParams.height = Common.getHeightInPercent(parent.context, 32)

        return ViewHolder(posterImageLayout)
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        val context = viewHolder!!.view!!.context
        // Config is rebuilt on every bind and replaces the previous one in the field.
        config = Config(context)

        val baseURL = config!!.get(PropertiesEnum.BASE_URL)
        val vodDTO = item as? VodDTO
        // The _240_340 suffix is part of the requested name. If the item is not a VodDTO, the name
        // segment becomes the text null.
        val url = "$baseURL/images/${vodDTO?.name}_poster.jpg_240_340"
        val imageView = viewHolder.view?.findViewById<ImageView>(R.id.poster_image)

        val requestBuilder = Glide.with(viewHolder.view?.context!!)
            .load(url)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())

        // The !! throws if the inflated layout has no poster_image view.
        requestBuilder.into(imageView!!)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }
}
