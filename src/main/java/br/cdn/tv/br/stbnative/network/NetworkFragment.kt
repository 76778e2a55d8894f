/*
 * Builds the connection-failure view and gives its reconnect button focus at once, so a remote's
 * select key reaches it with no navigation. Pressing the button recreates the hosting activity.
 */
package br.cdn.tv.br.stbnative.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R

/**
 * Shown when the session could not be renewed; reconnect runs the start-up again.
 */
class NetworkFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_network_connection_fail, container, false)
        val reconnect = view.findViewById<Button>(R.id.reconnect)

        reconnect.requestFocus()
        reconnect.setOnClickListener { requireActivity().recreate() }
        return view
    }
}
