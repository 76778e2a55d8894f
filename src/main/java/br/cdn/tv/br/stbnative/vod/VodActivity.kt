/*
 * Hosts the VOD screens in a fragment container beside a side navigation bar with home, search and
 * tv buttons. The bar expands when the user presses left and collapses on right, on back, or after
 * any fragment swap, by changing its width. isSideMenuOpen tracks which state the bar is in. On
 * key release, a centre press on a button swaps the fragment or finishes the activity.
 * lastSelectedMenu and selectedMenu record which button to highlight and refocus when the bar
 * reopens.
 */
package br.cdn.tv.br.stbnative.vod

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.BrowseFrameLayout
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.vod.fragment.SearchFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import kotlin.concurrent.thread

class VodActivity: FragmentActivity(), View.OnKeyListener {
    private lateinit var fragmentContainer: FrameLayout
    private lateinit var customerLogo: ImageView
    private lateinit var btnSearch: TextView
    private lateinit var btnHome: TextView
    private lateinit var btnTv: TextView

    private lateinit var navBar: BrowseFrameLayout
    private lateinit var backgroundView: View

    /**
     * Only one button is activated at a time, because onKey clears the old one before marking the
     * new one.
     */
    private lateinit var lastSelectedMenu: View
    /**
     * Starts true, but the commit callback from the first changeFragment closes the bar.
     */
    private var isSideMenuOpen = true
    /**
     * Holds "home", "search" or "tv", and switchToLastSelectedMenu reads it to pick the button
     * that gets focus.
     */
    private var selectedMenu = "home"

    private var config: Config ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vod_activity)

        // Initialize UI components
        fragmentContainer = findViewById(R.id.container)
        navBar = findViewById(R.id.blfNavBar)
        backgroundView = findViewById(R.id.backgroundView)
        customerLogo = findViewById(R.id.customer_logo)
        btnSearch = findViewById(R.id.btn_search)
        btnHome = findViewById(R.id.btn_home)
        btnTv = findViewById(R.id.btn_tv)

        // Set key listeners for navigation buttons
        btnSearch.setOnKeyListener(this)
        btnHome.setOnKeyListener(this)
        btnTv.setOnKeyListener(this)

        lastSelectedMenu = btnHome
        lastSelectedMenu.isActivated = true

        // Load customer logo
        config = Config(this)
        // The logo URL is the configured BASE_URL plus a fixed path. SIZE_ORIGINAL makes Glide
        // load the image at full size instead of scaling it to the view.
        val logoUrl = "${config!!.get(PropertiesEnum.BASE_URL)}/logo/main-logo.png"
        Glide.with(this)
            .load(logoUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .into(customerLogo)

        // Initialize the default fragment
        changeFragment(VodHome())

        // Runs until the activity is destroyed, logging the focused view once per second ("null"
        // when nothing has focus). currentFocus is read on the UI thread.
        thread {
            while (!isDestroyed) {
                runOnUiThread { Log.i("focus", "${this.currentFocus}") }
                Thread.sleep(1000)
            }
        }
    }

    // Function to change the fragment in the container
    private fun changeFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment the container currently holds.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
        // Post-commit actions
        transaction.runOnCommit {
            // After each swap the bar collapses and, through closeMenu, focus moves into the new
            // content.
            isSideMenuOpen = false
            closeMenu()
        }
    }

    // Handle key events for navigation buttons
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // onKey receives both key down and key up. For left, the isSideMenuOpen check makes only
        // the first event open the bar.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isSideMenuOpen) {
                    switchToLastSelectedMenu()
                    openMenu()
                    isSideMenuOpen = true
                }
            }

            // Acting only on ACTION_UP handles each centre press once.
            KeyEvent.KEYCODE_DPAD_CENTER -> if (event?.action == KeyEvent.ACTION_UP) {
                lastSelectedMenu.isActivated = false
                v?.isActivated = true
                lastSelectedMenu = v!!

                when (v.id) {
                    R.id.btn_home -> {
                        selectedMenu = "home"
                        changeFragment(VodHome())
                    }

                    R.id.btn_search -> {
                        selectedMenu = "search"
                        changeFragment(SearchFragment())
                    }

                    R.id.btn_tv -> {
                        selectedMenu = "tv"
                        // Tv leaves the VOD screens by finishing the activity.
                        finish()
                    }
                }
            }
        }
        // Returning false never consumes the key, so normal focus movement still happens for every
        // key.
        return false
    }

    // Handle key up events for navigation
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Releasing right while the bar is open collapses it, so the user can move from the bar
        // into the content.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isSideMenuOpen) {
            isSideMenuOpen = false
            closeMenu()
        }
        return super.onKeyUp(keyCode, event)
    }

    // Handle back press events
    override fun onBackPressed() {
        // The first back press closes an open bar; only a back press with the bar closed reaches
        // the default behaviour.
        if (isSideMenuOpen) {
            isSideMenuOpen = false
            closeMenu()
        } else {
            super.onBackPressed()
        }
    }

    // Move focus to the last selected menu item
    private fun switchToLastSelectedMenu() {
        // Any other selectedMenu value leaves focus unchanged.
        when (selectedMenu) {
            "home" -> btnHome.requestFocus()
            "search" -> btnSearch.requestFocus()
            "tv" -> btnTv.requestFocus()
        }
    }

    // Open the menu with an animation
    private fun openMenu() {
        // Carregar a animação
        val slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // Applied together with the fade-in as a translucent dark overlay behind the open bar;
        // closeMenu replaces it with a fully transparent colour.
        val colorDrawable = ColorDrawable(Color.parseColor("#80000000"))

        // Aplicar a animação ao blfNavBar
        navBar.startAnimation(slideInLeft)
        backgroundView.startAnimation(fadeIn)
        backgroundView.background = colorDrawable


        this.navBar.requestLayout()
        // The layout params are changed after requestLayout but within the same UI-thread pass, so
        // the next layout uses 22 here, versus 6 in closeMenu.
        this.navBar.layoutParams.width = Common.getWidthInPercent(this,22)
    }

    // Close the menu
    private fun closeMenu() {
        this.navBar.requestLayout()
        this.navBar.layoutParams.width = Common.getWidthInPercent(this,6)

        // Create a transparent ColorDrawable
        val colorDrawable = ColorDrawable(Color.parseColor("#00000000"))

        this.backgroundView.background = colorDrawable
        // Focus moves to the container so D-pad input goes to the fragment instead of staying on
        // the collapsed bar.
        this.fragmentContainer.requestFocus()
        // closeMenu sets the flag itself, so every path that closes the bar leaves it false.
        isSideMenuOpen = false
    }

}
