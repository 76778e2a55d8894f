/*
 * Picks the first screen of the app and hosts its navigation drawer. onCreate may open the overlay
 * settings screen, inflates the layout, runs init and then sets up the drawer. init checks for a
 * stored refresh token. With a token, it refreshes the session on an IO coroutine, saves the user
 * data, loads the channel list into a PlayerFragment and hands off to redirectToPlayer. A network
 * error retries the refresh; any other error shows NetworkFragment. Without a token, it either
 * runs the update check or shows LoginFragment, and every key-up is forwarded to listeners through
 * both a local broadcast and EventBus.
 */
package br.cdn.tv.br.stbnative

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.ChannelService
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.databinding.ActivityMainBinding
import br.cdn.tv.br.stbnative.network.NetworkFragment
import br.cdn.tv.br.stbnative.update.UpdateService
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class MainActivity : AppCompatActivity() {
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle;
    private lateinit var binding: ActivityMainBinding
    /**
     * Built by retrieveChannelsAndRedirect, with the channel list JSON in its arguments, just
     * before redirectToPlayer runs on the main thread.
     */
    public var channelPlayerFragment: PlayerFragment? = null
    /**
     * Counts init retries after the exact error message checked in init; it is not reset, so the
     * limit applies across the activity's lifetime.
     */
    private var countTry = 0
    lateinit var drawerLayout: DrawerLayout;
    lateinit var navigationView: NavigationView
    /**
     * Read by getMenuStatus and showHideDropdown to decide whether the setup group in the drawer
     * menu is shown.
     */
    private var showMenu: Boolean = false;

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The overlay check runs before any layout is set, so the settings screen can open on top
        // of the activity as it starts.
        if (Config(applicationContext).get(PropertiesEnum.SHOULD_AUTO_START).toBoolean())
            autoStart()

        setContentView(R.layout.activity_main)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        actionBar?.hide()

        // permitAll lets disk and network calls on the main thread pass StrictMode checks.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        init()

        drawerLayout = findViewById(R.id.drawer_layout)
        actionBarDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.nav_open, R.string.nav_close)

        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

        navigationView = findViewById(R.id.navigationView)

        navigationView.menu.clear()
        navigationView.inflateMenu(R.menu.navigation_menu)
        // The setup group starts hidden; only showHideDropdown shows it again, when showMenu is
        // true.
        navigationView.menu.setGroupVisible(R.id.SetupGroup, false)

        // A null tint list keeps each menu icon's own colours.
        navigationView.setItemIconTintList(null)

        navigationView.setItemVerticalPadding(20)
    }

    public fun getMenuStatus() : Boolean {
        return this.showMenu;
    }

    /**
     * The public lateinit property navigationView already produces a JVM getter named
     * getNavigationView, so this function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("getNavigationView1")
    public fun getNavigationView() : NavigationView {
        return this.navigationView;
    }

    /**
     * When showMenu is true, it rebuilds the drawer's own menu from the resource and shows the
     * setup group. Otherwise it hides that group on the menu passed in. It returns true in both
     * cases.
     */
    private fun showHideDropdown(menu: Menu): Boolean {
        if (this.showMenu) {
            navigationView.menu.clear()
            navigationView.inflateMenu(R.menu.navigation_menu)
            navigationView.menu.setGroupVisible(R.id.SetupGroup, true);
        }
        else {
            menu.setGroupVisible(R.id.SetupGroup, false);
        }

        return true;
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; the argument is not read.
     */
    fun openCloseNavigationDrawer(view: View) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    fun closeNavigationDrawer(view: View) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    fun getNavigationStatus(view: View): Boolean {
        return drawerLayout.isDrawerOpen(Gravity.START)
    }

    /**
     * The refresh runs on Dispatchers.IO, and screen changes go through
     * replaceFragmentNoBackStack, which moves the commit to the UI thread. With countTry starting
     * at 0, the error branch retries while countTry is 0 to 3. That gives four retries (five
     * attempts) before NetworkFragment is shown. A SUCCESS without data, or any other status,
     * leaves the container unchanged.
     */
    private fun init() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val rtoken = sharedPref.getString("rtoken", "")
        if (!rtoken.isNullOrBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val authUserDTO = AuthService(applicationContext).refreshTokenWithoutRemoveFields(rtoken)
                val editor = sharedPref.edit()
                when (authUserDTO.status) {
                    Status.SUCCESS -> {
                        if (authUserDTO.data != null) {
                            val gson = GsonBuilder().create()
                            // Stores the renewed session as JSON under "userData". apply writes
                            // asynchronously, so the channel request below does not wait for disk.
                            editor.putString("userData", gson.toJson(authUserDTO.data, AuthRenewResponseDTO::class.java))
                            editor.apply()
                            retrieveChannelsAndRedirect(authUserDTO.data!!.token)
                        }
                    }
                    Status.ERROR -> {
                        if(authUserDTO.message == "Ocorreu um erro inesperado!" && countTry <= 3) {
                            countTry += 1
                            init()
                        }
                        else {
                            replaceFragmentNoBackStack(NetworkFragment())
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            // Without a stored refresh token, the update check runs only when SHOULD_UPDATE_XML
            // parses as true; otherwise the user goes straight to login.
            if(Config(applicationContext).get(PropertiesEnum.SHOULD_UPDATE_XML).toBoolean()) {
                askForUpdate()
            }
            else {
                replaceFragmentNoBackStack(LoginFragment())
            }
        }
    }

    private fun askForUpdate() {
        // The permission requests are sent, and the update check is launched right after them
        // without waiting for the user's answers.
        setupPermissions()
        this.lifecycleScope.launch(Dispatchers.IO) {
            val update = UpdateService(applicationContext).getXml()
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Only a version above 3 starts an update, for example 4 → startUpdate on the main
            // thread. A null version, a version of 3 or lower, missing data or an ERROR status all
            // lead to LoginFragment.
            when (update.status) {
                Status.SUCCESS -> {
                    update.data?.let {
                        if(it.version == null) {
                            replaceFragmentNoBackStack(LoginFragment())
                        }
                        else if(it.version!! <= 3) {
                            replaceFragmentNoBackStack(LoginFragment())
                        }
                        else {
                            withContext(Dispatchers.Main) {
                                startUpdate(it, downloadDir, this@MainActivity)
                            }
                        }
                    } ?: replaceFragmentNoBackStack(LoginFragment())
                }
                Status.ERROR -> {
                    replaceFragmentNoBackStack(LoginFragment())
                    Log.i(TAG, update.message.toString())
                }
                else -> {}
            }
        }
    }

    /**
     * Runs only while the app lacks permission to draw overlays.
     */
    private fun autoStart() {
        if (!Settings.canDrawOverlays(applicationContext)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            val uri = Uri.fromParts("package", packageName, null)
            // The regex keeps the leading "major.minor" of the release string. For example,
            // "8.1.0" becomes 8.1, which is skipped, and "8.0.0" becomes 8.0, which opens the
            // settings screen. A string without a dot, such as "11", does not match, so it is
            // parsed whole as 11.0, and "9" gives 9.0, which is skipped.
            val version =
                java.lang.Double.parseDouble("" + Build.VERSION.RELEASE.replace(
                    "(\\d+[.]\\d+)(.*)".toRegex(),
                    "$1")
                )
            // Releases strictly between 8 and 10 are not sent to the overlay settings screen
            if (!(version > 8f && version < 10f)) {
                intent.data = uri
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSIONS)
            }
        }
    }


    /**
     * The token must be non-null, or the !! throws. On success, the channel data is serialized
     * with Gson under the "channelList" argument key. Any non-success status shows LoginFragment.
     */
    private suspend fun retrieveChannelsAndRedirect(token: String?) {
        val channelService = ChannelService(applicationContext)
        val config = channelService.all(token!!)
        when (config.status) {
            Status.SUCCESS -> {
                val gson = Gson()
                val channelList: String = gson.toJson(config.data)
                val frag = PlayerFragment()
                val bundle = Bundle()
                bundle.putString("channelList", channelList)
                frag.arguments = bundle
                channelPlayerFragment = frag
                withContext(Dispatchers.Main) {
                    redirectToPlayer(this@MainActivity)
                }
            }
            else -> {
                replaceFragmentNoBackStack(LoginFragment())
            }
        }
    }

    override fun onResume() {
        // The !! throws if the activity's theme provides no support action bar; the bar is hidden
        // again on every resume.
        supportActionBar!!.hide()
        super.onResume()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val intent = Intent("CHANNEL_PLAYER")
        intent.putExtra("KEY_CODE", keyCode)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        EventBus.getDefault().post(Event(keyCode))
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The fragment replaces whatever is in nav_container without a back-stack entry, so Back does
     * not return to the previous screen. Callers on the IO coroutines get the commit on the main
     * thread.
     */
    fun replaceFragmentNoBackStack(newFragment: Fragment) = runOnUiThread {
        val fragmentManager: FragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.nav_container, newFragment)
            .commit()
    }

    /**
     * Each missing permission gets its own request dialog, all with request code 101; permissions
     * already granted are skipped.
     */
    private fun setupPermissions() {
        val permissions = listOf(
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE,
            REQUEST_INSTALL_PACKAGES
        )

        for (permission in permissions) {
            val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                makeRequest(permission)
            }
        }
    }

    private fun makeRequest(permission: String) {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(permission),
            101
        )
    }

    companion object {
        /**
         * Request code passed to startActivityForResult when opening the overlay settings screen.
         */
        private const val REQUEST_OVERLAY_PERMISSIONS = 101
        private const val TAG = "MainActivity"

        @JvmStatic
        fun openCloseNavigationDrawer() {

        }
    }
}
