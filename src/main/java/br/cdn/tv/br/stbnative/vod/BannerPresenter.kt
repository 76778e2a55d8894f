/*
 * Sizes and fills banner cells for a Leanback row. onCreateViewHolder inflates the item layout at
 * 90% of screen width and 40% of screen height. onBindViewHolder then loads a banner image for a
 * VodDTO into the layout's poster view with Glide. Each bind builds a new Config to read the base
 * URL and stores it in the config field.
 */
package br.cdn.tv.br.stbnative.vod

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.leanback.widget.Presenter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class BannerPresenter: Presenter() {
    private var config: Config? = null

    @SuppressLint("ResourceAsColor")
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val posterImageLayout = LayoutInflater.from(parent?.context)
            .inflate(R.layout.item_view, parent, false)

        val layoutParams = posterImageLayout.layoutParams
        // The size comes from the display metrics, not from the parent, so a 1920x1080 screen
        // gives 1728x432 pixels.
        layoutParams.width = getWidthInPercent(parent!!.context, 90)
        layoutParams.height = getHeightInPercent(parent.context, 40)

        return ViewHolder(posterImageLayout)
    }

    private fun getWidthInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        // Multiplying before dividing keeps integer precision until the end, so 1366 pixels at 90%
        // gives 122940 / 100 = 1229.
        return metrics.widthPixels * percent / 100
    }

    private fun getHeightInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        return metrics.heightPixels * percent / 100
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val context = viewHolder!!.view!!.context
        config = Config(context)

        val baseURL = config!!.get(PropertiesEnum.BASE_URL)
        val vodDTO = item as? VodDTO
        // When the item is not a VodDTO, the safe cast gives null, the name segment becomes the
        // text null, and the request is still made.
        val url = "$baseURL/images/${vodDTO?.name}_banner.jpg_1920_480"
        val imageView = viewHolder.view?.findViewById<ImageView>(R.id.poster_image)

        // Shows the skeleton drawable while the image loads, shows the error poster if the load
        // fails, and cross-fades to the result.
        val requestBuilder = Glide.with(viewHolder.view?.context!!)
            .load(url)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())

        // The !! throws if the inflated layout has no poster_image view.
        requestBuilder.into(imageView!!)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
