/*
 * Renders Leanback row headers with the custom header_item layout. onCreateViewHolder inflates the
 * layout, and onBindViewHolder writes the row's header name into its TextView.
 */
package br.cdn.tv.br.stbnative.vod

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import br.cdn.tv.br.stbnative.R

class CustomRowHeaderPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): RowHeaderPresenter.ViewHolder {
        val headerItemView: View = LayoutInflater.from(parent?.context)
            .inflate(R.layout.header_item, parent, false)

        return RowHeaderPresenter.ViewHolder(headerItemView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Only ListRow items are supported; any other row type throws ClassCastException here.
        val row = item as ListRow

        val headerItem = viewHolder?.view?.findViewById<TextView>(R.id.headerItem)

        // When the row has no header item, toString on the null name gives the text null, and that
        // text is shown.
        headerItem?.text = row.headerItem?.name.toString()
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        // Não há ação necessária aqui
    }
}
