/*
 * Shows the no_channel layout with a single back-to-login button. When its view is created, it
 * reads the saved user data and rtoken from the default SharedPreferences and exposes token and
 * rtoken as public fields. A click builds an AuthService and runs positiveButtonClick with it and
 * this fragment on the IO dispatcher within the fragment's lifecycleScope.
 */
package br.cdn.tv.br.stbnative.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoChannel : Fragment() {
    private var authRenewResponseDTO: AuthRenewResponseDTO? = null

    var rtoken: String? = null
    var token: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val json = sharedPreferences.getString("userData", "")
        // This requires a userData entry that Gson parses to a non-null object. Otherwise the !!
        // below throws NullPointerException and view creation fails.
        authRenewResponseDTO = Gson().fromJson(json, AuthRenewResponseDTO::class.java)
        rtoken = sharedPreferences.getString("rtoken", "")
        token = authRenewResponseDTO!!.token

        val view = inflater.inflate(R.layout.no_channel, container, false)

        val btn = view.findViewById<Button>(R.id.backToLogin)
        // This gives the button initial focus so key input starts on it.
        btn.requestFocus()

        btn.setOnClickListener { onPositiveButtonClick() }
        return view
    }

    private fun onPositiveButtonClick() {
        val context = requireContext()
        val service = AuthService(context)

        // Because the coroutine runs in lifecycleScope, it is cancelled once the fragment's
        // lifecycle is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { positiveButtonClick(service, this@NoChannel) }
    }
}
