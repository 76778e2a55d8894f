/*
 * Shows video-on-demand content as Leanback rows that all live in one shared row adapter, drawn by
 * a row presenter with zoom, shadows, rounded corners and select effects turned off. bindData and
 * bindEpisodeData append rows and clearData empties them. Focus and click events from the rows go
 * to lambdas the host sets through the two setters. Null items are dropped before those lambdas
 * are called.
 */
package br.cdn.tv.br.stbnative.vod

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo

class ListFragment: RowsSupportFragment() {

    /**
     * Stays null until setOnClickListener is called; until then clicks are silently ignored.
     */
    private var itemClickListener: ((Any) -> Unit)? = null
    private var itemSelectedListener: ((Any) -> Unit)? = null

    /**
     * ZOOM_FACTOR_NONE stops items from growing on focus, and returning false from
     * isUsingDefaultListSelectEffect stops the row from dimming items when its selection changes.
     */
    private val listRowPresenter = object : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE) {
        override fun isUsingDefaultListSelectEffect(): Boolean {
            return false
        }
    }

    /**
     * One adapter holds every row, so rows added before onViewCreated still show once it is
     * attached there.
     */
    private var rootAdapter: ArrayObjectAdapter = ArrayObjectAdapter(listRowPresenter)

    /**
     * Runs at construction, before any row is presented, so the custom header presenter and the
     * disabled effects apply to every row, episode rows included.
     */
    init {
        listRowPresenter.headerPresenter = CustomRowHeaderPresenter()
        listRowPresenter.shadowEnabled = false
        listRowPresenter.selectEffectEnabled = false
        listRowPresenter.enableChildRoundedCorners(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = rootAdapter
        onItemViewSelectedListener = ItemViewSelectedListener()
        onItemViewClickedListener = ItemViewClickListener()
    }

    /**
     * Builds one row from the map's values in its iteration order and drops the keys. The row is
     * added at once on the calling thread, unlike bindData, which posts its rows.
     */
    fun bindEpisodeData(vod: Map<String, VODFullInfo>) {
        val data = ArrayObjectAdapter(CastEpisodePresenter())
        vod.forEach { data.add(it.value) }
        val header = HeaderItem("Episódios")
        val row = ListRow(header, data)

        rootAdapter.add(row)
    }

    /**
     * Clears only rows already added; rows still queued by an earlier bindData call are added
     * after the clear.
     */
    fun clearData() {
        rootAdapter.clear()
    }

    /**
     * Adds one row per category, with a presenter chosen by theme: "banner", "watching", or
     * anything else. Items are copied into each row adapter on the calling thread, and the rows
     * are posted to the main looper in category order.
     */
    fun bindData(categoryList: List<CategoryDTO>) {

        // Rows are posted so that changes to rootAdapter, which drives the on-screen list, happen
        // on the main thread even when bindData is called from another thread.
        val handler = Handler(Looper.getMainLooper())
        categoryList.forEach { category ->
            if (category.theme == "banner") {
                val data = ArrayObjectAdapter(BannerPresenter())

                // A category with no vods still produces a row with a header and no items.
                category.vods.forEach{ data.add(it) }

                val header = HeaderItem(category.title)
                val row = ListRow(header, data)
                handler.post {
                    rootAdapter.add(row)
                }

            } else if (category.theme == "watching") {
                val data = ArrayObjectAdapter(WatchingPresenter())

                category.vods.forEach{ data.add(it) }

                val header = HeaderItem(category.title)
                val row = ListRow(header, data)
                handler.post {
                    rootAdapter.add(row)
                }
            } else {
                val data = ArrayObjectAdapter(ItemPresenter())

                category.vods.forEach{ data.add(it) }

                val header = HeaderItem(category.title)
                val row = ListRow(header, data)
                handler.post {
                    rootAdapter.add(row)
                }
            }
        }
    }

    fun setOnContentSelectedListener(listener: (Any) -> Unit) {
        itemSelectedListener = listener
    }

    fun setOnClickListener(listener: (Any) -> Unit) {
        itemClickListener = listener
    }

    /**
     * The !! makes this throw NullPointerException if called before onViewCreated or after the
     * view is destroyed.
     */
    fun requestFocus(): View {
        this.view?.requestFocus()
        return this.view!!
    }

    /**
     * The item passed on is whatever the row adapter holds: CategoryDTO vods or VODFullInfo for
     * episode rows.
     */
    inner class ItemViewClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            item?.let {
                itemClickListener?.invoke(it)
            }
        }
    }

    /**
     * Fires each time D-pad focus moves to another item, not only on click.
     */
    inner class ItemViewSelectedListener: OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            item?.let {
                itemSelectedListener?.invoke(it)
            }
        }
    }
}
