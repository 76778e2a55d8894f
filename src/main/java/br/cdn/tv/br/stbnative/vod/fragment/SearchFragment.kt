/*
 * Inflates fragment_search unattached, because the fragment manager adds the returned view to the
 * container itself; none of the layout's views are wired to behaviour here.
 */
package br.cdn.tv.br.stbnative.vod.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R

/**
 * The search screen opened from the VOD side menu.
 */
class SearchFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }
}
