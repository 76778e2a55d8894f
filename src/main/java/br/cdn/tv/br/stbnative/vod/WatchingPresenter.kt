/*
 * Leanback presenter that builds continue-watching cards. Each card is sized from the screen's
 * display metrics and shows a title, a poster loaded through Glide from the configured base URL,
 * and a bar whose width is the share of the video already watched. An item that is not a VodDTO
 * still gets a card and a poster request, but its title is cleared and its progress bar is left
 * untouched.
 */
package br.cdn.tv.br.stbnative.vod

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlin.math.roundToInt

class WatchingPresenter : Presenter() {

    /**
     * Replaced on every bind; onBindViewHolder reads its local copy rather than this field.
     */
    private var config: Config? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        val view = inflater.inflate(R.layout.item_view_watching, parent, false)
        val layoutParams = view.layoutParams
        // On a 1920x1080 screen this gives 480 by 280 pixels (1080 * 26 / 100 = 280 in integer
        // math).
        layoutParams.width = getWidthInPercent(parent!!.context, 25)
        layoutParams.height = getHeightInPercent(parent.context, 26)

        return ViewHolder(view)
    }

    private fun getWidthInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        // Integer division drops the fraction, so the size is rounded down.
        return metrics.widthPixels * percent / 100
    }
    private fun getHeightInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        return metrics.heightPixels * percent / 100
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val context = viewHolder!!.view!!.context
        val config = Config(context)
        this.config = config
        val baseUrl = config.get(PropertiesEnum.BASE_URL)
        val vod: VodDTO? = item as? VodDTO
        val titleTextView = viewHolder.view?.findViewById<TextView>(R.id.vodWatchingName)
        val moviePoster = viewHolder.view?.findViewById<ImageView>(R.id.poster_image)
        val currentTime = viewHolder.view?.findViewById<LinearLayout>(R.id.currentTime)
        // With no VodDTO, the text null takes the place of the name in this path.
        val moviePosterUrl = "$baseUrl/images/${vod?.name}_thumbnail.png_352_198"


        if (titleTextView != null) {
            titleTextView.text = vod?.portugueseTitle
        }

        if (vod != null) {
            // The progress is time / videoDuration as a percent of the card's width, for example
            // 30 of 120 gives 25, a quarter of the card. A zero duration shows no progress.
            val percent = if (vod.videoDuration.toDouble() == 0.0) 0 else
                (vod.time.toDouble().times(100) / vod.videoDuration.toDouble()).roundToInt()
            // Made visible only here, so for a non-VodDTO item the bar keeps whatever visibility
            // the layout or an earlier bind left.
            currentTime?.visibility = View.VISIBLE
            val layoutParamsForCurrentTime = currentTime?.layoutParams
            layoutParamsForCurrentTime?.apply {
                // Scales the card width set in onCreateViewHolder, so 25 percent of a 480-pixel
                // card is 120 pixels.
                width = viewHolder.view.layoutParams.width * percent / 100
            }

        }

        // The skeleton placeholder shows while the poster loads, and the error drawable replaces
        // it if the load fails; a crossfade animates the change.
        Glide.with(viewHolder.view?.context!!)
            .load(moviePosterUrl)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(moviePoster!!)
    }

    /**
     * Nothing is cleared on unbind; the next Glide request made into the same ImageView replaces
     * the earlier one.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

    }
}
