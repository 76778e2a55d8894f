/*
 * Signs a user in from a login form and moves on to channel playback. A tap on the login button
 * runs the login call off the main thread and stores the returned refresh token, name and email in
 * default shared preferences. It then exchanges that refresh token for a renewal response, saves
 * that response as JSON under "userData", and loads the channel list with the renewed token. The
 * channel list decides what replaces nav_container: PlayerFragment with the list as JSON, or
 * NoChannel when the list is empty. View updates switch to the main dispatcher, and outcomes are
 * reported as snackbars anchored at the top.
 */
package br.cdn.tv.br.stbnative.auth

import android.content.Context
import android.os.Bundle
import android.os.StrictMode
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.ChannelService
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.utils.Status
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment() {
    /**
     * Holds the player created by retrieveChannelsAndRedirect; it stays null until a channel list
     * has loaded successfully.
     */
    var channelPlayerFragment: PlayerFragment? = null;
    private val TAG = "LoginFragment"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext();
        val authService = AuthService(context);

        // Allows every thread-policy operation on the calling thread, the main thread here, so
        // StrictMode does not flag disk or network work done on it.
        val policy: StrictMode.ThreadPolicy =
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val loginButton = view.findViewById<Button>(R.id.login)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val registerTextView = view.findViewById<TextView>(R.id.tvDetails)
        val progressBar =
            view.findViewById<ProgressBar>(R.id.progressBar)
        val username = view.findViewById<EditText>(R.id.editTextTextPersonName)
        val password = view.findViewById<EditText>(R.id.editTextTextPassword)

        username.requestFocus()

        registerTextView.movementMethod = LinkMovementMethod.getInstance()

        // The keyboard closes as soon as focus reaches the button, for example when moving from
        // the password field with a D-pad, not only on click.
        loginButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
            }
        }

        loginButton.setOnClickListener {
            hideKeyboard()
            progressBar.visibility = View.VISIBLE
            // Login, token renewal and channel loading run on the IO dispatcher; views are touched
            // only inside withContext(Main).
            lifecycleScope.launch(Dispatchers.IO) {
                val resource = authService.login(username.text.toString(), password.text.toString())

                when(resource.status){
                    Status.SUCCESS ->  resource.data?.let {
                        // One editor is reused; each apply writes everything put so far, so after
                        // the three applies the preferences hold rtoken, userName and email.
                        val editor = preferences.edit()

                        editor.putString("rtoken", it.rtoken)
                        editor.apply()

                        editor.putString("userName", it.name)
                        editor.apply()

                        editor.putString("email", it.email)
                        editor.apply()

                        Log.i(TAG, resource.toString())

                        // The renewal uses the refresh token just stored, and only a successful
                        // renewal leads to loading channels.
                        val resourceRenew = authService.refreshToken(it.rtoken);
                            when(resourceRenew.status){
                            Status.SUCCESS -> {
                                resourceRenew.data?.let {
                                    val gson: Gson = GsonBuilder().create()
                                    editor.putString("userData", gson.toJson(it, AuthRenewResponseDTO::class.java))
                                    editor.apply()
                                    // Runs inside this IO coroutine and returns after the fragment
                                    // replacement is committed, so the success snackbar below
                                    // comes afterwards and uses this fragment's view. If the
                                    // renewal data is null, the snackbar still reports success but
                                    // no navigation happens.
                                    retrieveChannelsAndRedirect(it.token);
                                }

                                withContext(Dispatchers.Main) {
                                    progressBar.visibility = View.INVISIBLE
                                    dialog(view, "Logado com sucesso!")
                                }
                            }

                            else -> withContext(Dispatchers.Main) {
                                progressBar.visibility = View.INVISIBLE
                                // On renewal failure the message is shown as it is; the !!
                                // requires that message to be non-null.
                                dialog(view, resourceRenew.message!!)
                            }
                        }
                    }
                    else -> withContext(Dispatchers.Main) {
                        progressBar.visibility = View.INVISIBLE
                        // Login failure messages carry an HTTP status code as text. For example,
                        // "403" shows the blocked-user text, while any other code hides the
                        // progress bar and shows nothing.
                        when(resource.message!!){
                            "401" -> dialog(view, "Credenciais inválidas!")
                            "403" -> dialog(view, "Usuário bloqueado!")
                            "429" -> dialog(view, "Limite de sessões atingidas!")
                            else -> {}
                        }
                    }
                }
            }
        }
        return view
    }

    /**
     * Requires a non-null token, since the !! below throws otherwise. A non-success result leaves
     * the login screen in place with no message.
     */
    private suspend fun retrieveChannelsAndRedirect(token: String?) {
        val context = requireContext()
        val channelService = ChannelService(context);
        val resource = channelService.all(token!!)

        when(resource.status){
            Status.SUCCESS -> {
                val gson = Gson()
                val args = Bundle()

                // A null or empty list leads to NoChannel.
                if (resource.data == null || resource.data!!.size <= 0) {
                    // Like the PlayerFragment replace below, this switches to Main first.
                    withContext(Dispatchers.Main) {
                        parentFragmentManager.beginTransaction().replace(R.id.nav_container, NoChannel())
                            .commit();
                    }
                    return
                }

                // PlayerFragment receives the whole channel list as one JSON string under
                // channelList.
                args.putString("channelList", gson.toJson(resource.data));

                channelPlayerFragment = PlayerFragment();
                channelPlayerFragment!!.arguments = args;

                withContext(Dispatchers.Main) {
                    parentFragmentManager.beginTransaction().replace(R.id.nav_container, channelPlayerFragment!!)
                        .commit();
                }
            }

            else -> {}
        }

    }

    /**
     * Shows a short snackbar moved to the top of its parent by setting gravity on its layout
     * params, which are handled as FrameLayout params.
     */
    private fun dialog(view: View, msg: String) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).also { snackbar ->
            snackbar.view.updateLayoutParams<FrameLayout.LayoutParams> {
                gravity = Gravity.TOP
            }
        }.show()
    }

    /**
     * Hides the action bar each time the login screen resumes; the !! assumes the host is an
     * AppCompatActivity that has a support action bar.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).supportActionBar!!.hide()
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager = requireActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses whichever view currently has focus in the activity; when no view has focus, a null
        // token is passed.
        imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }
}
