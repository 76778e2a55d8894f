/*
 * Plays live TV channels in an ExoPlayer view and drives channel switching, the info overlay, the
 * navigation drawer and the session dialogs. onCreate restores the saved auth data and the channel
 * list JSON. onCreateView then builds the player, the overlay, the Channels model and the Menu,
 * fetches categories and the first EPG, and calls play. play records the channel and hands it to
 * ChannelService on an IO coroutine. Remote keys arrive as EventBus events in onKeyUp, and touches
 * arrive through onTouchEvent. Both move the shared channelsList cursor and the EPG cursor, then
 * call play or showOverlay. Token expiry, parental PIN checks and reconnection run as dialogs and
 * timers, coordinated through the flags shouldStopRetry, shouldKeepRenew and parental.
 */
package br.cdn.tv.br.stbnative.channel

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.dialog.PositiveButtonCallBack
import br.cdn.tv.br.stbnative.channel.epg.Categories
import br.cdn.tv.br.stbnative.channel.epg.Epg
import br.cdn.tv.br.stbnative.channel.epg.Program
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.material.internal.ContextUtils
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException

class PlayerFragment : Fragment(), PositiveButtonCallBack {
    private var version: String? = null
    private var versionApp: String? = null
    /**
     * The default is replaced in initChannelsData by the rating from the auth response.
     * checkRestrict compares it with the current channel's rating to decide whether the parental
     * PIN is needed.
     */
    private var userRating = 16 // Rating from user

    private val CONFIGURATION_MENU = 1
    private var CHANNEL_MENU = 0
    private var showMenu = false
    private var showSubMenu = false
    /**
     * When true, the next up/down switch plays at once through oneChannelChange. When false, the
     * press came less than a second after the previous one and goes through the delayed
     * multipleChannelChange. Entering a number, opening the menu and initParams all set it back to
     * true.
     */
    private var firstChannelChange = false

    // Channels fields
    private var channelsList : Channels? = null
    /**
     * The channel most recently handed to play. onKeyUp compares its id with the current channel
     * to tell whether a pending delayed switch has already started playing.
     */
    private var channelAux : ChannelDTO? = null

    // Timer click
    private var beginTime : Long = 0
    /**
     * beginTime and endTime hold the timestamps of the previous and current up/down presses, and
     * diffTime is the gap between them in milliseconds.
     */
    private var endTime: Long = 0
    private var diffTime : Long = 0

    // Last channels
    private var lastWatchedChannelId = 0
    /**
     * lastWatchedChannelId is the channel id written to preferences by storeCurrentChannel.
     * currentChannel receives that stored id back in setCurrentChannel; it is an id, not a list
     * position.
     */
    private var currentChannel = 0
    private var lastChannel = 0

    internal var userDialog : AlertDialog? = null
    internal var showDialog : AlertDialog? = null

    // Menu variables
    private var showingChannelsMenu = false
    private var showingChannelsNumberSwitch = false
    /**
     * Set when drawer focus lands on the last channel entry, so that the next key event rebuilds
     * the drawer instead of moving focus.
     */
    private var atLast = false

    // Timers
    private var channelNumberSwitchCountDown: CountDownTimer? = null
    private var overlayCountDown: CountDownTimer? = null
    /**
     * Digits typed so far for a direct channel-number jump, built up in base 10 by
     * updateChannelsNumberSwitch and reset to 0 by cancelChannelsNumberSwitch.
     */
    private var channelToSwitch = 0
    private var currentVolume = 0f
    private var currentQuality: String? = null
    private var currentToast: Toast? = null
    /**
     * When false, the next transition to READY skips the overlay and sets this back to true, so
     * the suppression lasts for exactly one start of playback.
     */
    internal var overlayToShow = true // Show or not overlay
    /**
     * Non-null while a delayed channel switch from rapid up/down presses is pending. onKeyUp and
     * oneChannelChange cancel it to play immediately.
     */
    private var overlayChangeCountDown : CountDownTimer? = null

    private var authRenewResponseDTO : AuthRenewResponseDTO? = null

    // Renew channels
    internal var token : String? = null
    /**
     * Token expiry in epoch milliseconds; initChannelsData multiplies the server's seconds by
     * 1000.
     */
    internal var expire : Long = 0
    internal var economicMode = false
    internal var isNetWorkOut = false
    /**
     * Delay passed to refreshToken, one tenth of the time left before expire as computed by
     * initTokenRefresh.
     */
    internal var tokenRenewTime: Long = 0
    private var parental: String? = null
    /**
     * parpass is compared with the hash of the PIN typed in showRestrictAccess. parental holds the
     * state string ("ask" or "hide") that checkRestrict switches on.
     */
    private var parpass: String? = null
    internal var rtoken : String? = null

    // Dialogs
    private var retryReconnectionAlert : AlertDialog? = null
    private var stillWatchingAlert : AlertDialog? = null
    private var restrictModeAlert : AlertDialog? = null

    private var doubleBackToExitPressedOnce = false

    // Demo mode
    private var isDemo = false

    private var demoExpired = false
    /**
     * Volatile because the player listener, dialog callbacks and the token thread all read or
     * write it. While it is true, playback errors do not open the reconnection dialog. stop() sets
     * it, and every dismissal of the retry dialog clears it.
     */
    @Volatile internal var shouldStopRetry = false

    /**
     * True between onStart and onStop; checkTokenExpire acts on an expired token only while it is
     * true.
     */
    private var shouldKeepRenew = true
    // To change token
    private var changeTokenTime = 0L
    /**
     * changeTokenTime is the moment after which checkTokenExpire treats the token as due.
     * currentTokenExpire is the expire value seen when that thread started.
     */
    private var currentTokenExpire = 0L

    // Params
    private var userAgent: String? = ""

    @Suppress("DEPRECATION")
    private var bandwidthMeter : DefaultBandwidthMeter? = null

    // Main Top Menu
    internal lateinit var menu : Menu
    private var navView: NavigationView? = null

    /**
     * Count of fixed drawer entries that come before the generated ones. Position arithmetic in
     * showHideDropdown and in the drawer item listener is offset by it.
     */
    private val menu_items_num = 2
    private var submenuTitle: CharSequence = ""
    /**
     * Text of the header above the first program line. nextProgram switches it to the upcoming
     * label and previousProgram switches it back.
     */
    private var programNow = "AGORA"
    private var allCategories: List<Categories> = listOf()
    private var noLogout = false
    private var userName: String? = ""

    companion object {
        const val PREFS_NAME = "Storage"
        const val TAG = "PlayerFragment"
        const val BACKGROUND_COLOR = "#B3202529"
        const val PRIMARY_COLOR = "#202529"
        const val SECONDARY_COLOR = "#9fbfdf"
        const val WHITE = "#ffffff"
    }

    private lateinit var progressBar : ProgressBar
    private var overlayView : LinearLayout? = null
    private lateinit var channelInfo: LinearLayout
    private lateinit var programInfo: LinearLayout
    private lateinit var channInfo: LinearLayout
    private lateinit var resolutionInfo: LinearLayout
    private lateinit var channelImg: LinearLayout
    private lateinit var arrowLeft: LinearLayout
    private lateinit var arrowRight: LinearLayout
    private lateinit var programInfoFirst: LinearLayout
    private lateinit var programInfoNext: LinearLayout
    private lateinit var overlayChannelName : TextView
    private lateinit var overlayProgramStop : TextView
    private lateinit var overlayProgramTitle : TextView
    private lateinit var overlayProgramStart : TextView
    private lateinit var overlayProgramTitleNext : TextView
    private lateinit var overlayProgramStopNext : TextView
    private lateinit var overlayProgramStartNext : TextView
    private lateinit var overlayResolutionInfo : TextView
    private lateinit var overlayChannelImg : ImageView
    private lateinit var overlayChannelNumber : TextView
    private lateinit var overlayTime : TextView
    internal lateinit var exoView : StyledPlayerView
    internal lateinit var exoPlayer : ExoPlayer
    private lateinit var mediaSource: MediaSource
    private lateinit var errorText : TextView
    private var channelNumberSwitch : TextView? = null

    private var x1 = 0f
    private var y1 = 0f
    private var x2 = 0f
    private var y2 = 0f

    internal var managerUrl: String? = null

    /**
     * Channel records parsed from the "channelList" argument in onCreate. They are the source for
     * both the Channels model and the drawer entries.
     */
    private var channelDataList: List<ChannelData> = listOf()

    /**
     * EventBus delivers key events here while the fragment is registered between onStart and
     * onStop. When the drawer is hidden, keys drive number entry, channel and program stepping,
     * and the overlay. When the drawer is visible, keys only refresh the menu page and handle the
     * end-of-list rebuild. The result is always true except when Enter finds the pending switch
     * already playing. channelsList must already be built by onCreateView.
     */
    @Subscribe
    fun onKeyUp(keyCode: Event): Boolean {
        val channelDTO = channelsList!!.currentChannel
        val mainActivity = ContextUtils.getActivity(context) as MainActivity
        //Verifica se o Menu está exibido
        if (mainActivity.navigationView.visibility != View.VISIBLE) {
            // While a number is being typed, every key is consumed here. Digits extend the number,
            // Enter/Center jumps to it, Back abandons it, and other keys are ignored.
            if (showingChannelsNumberSwitch) {
                when(keyCode.keyCode) {
                    KeyEvent.KEYCODE_0 -> updateChannelsNumberSwitch(0)
                    KeyEvent.KEYCODE_1 -> updateChannelsNumberSwitch(1)
                    KeyEvent.KEYCODE_2 -> updateChannelsNumberSwitch(2)
                    KeyEvent.KEYCODE_3 -> updateChannelsNumberSwitch(3)
                    KeyEvent.KEYCODE_4 -> updateChannelsNumberSwitch(4)
                    KeyEvent.KEYCODE_5 -> updateChannelsNumberSwitch(5)
                    KeyEvent.KEYCODE_6 -> updateChannelsNumberSwitch(6)
                    KeyEvent.KEYCODE_7 -> updateChannelsNumberSwitch(7)
                    KeyEvent.KEYCODE_8 -> updateChannelsNumberSwitch(8)
                    KeyEvent.KEYCODE_9 -> updateChannelsNumberSwitch(9)
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        firstChannelChange = true
                        finishChannelsNumberSwitch()
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        cancelChannelsNumberSwitch()
                    }
                }
                return true
            }
            // Set menu to show
            if (keyCode.keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            ) {

                val activity = ContextUtils.getActivity(context) as MainActivity
                activity.openCloseNavigationDrawer(menu.getMenuView())
                showingChannelsMenu = true
                firstChannelChange = true

                // A pending delayed switch exists. If that channel is already the one last played,
                // opening the menu is enough; otherwise play it now instead of waiting for the
                // timer.
                if(overlayChangeCountDown != null) { // Overlay was shown with change channel
                    try {
                        overlayChangeCountDown?.cancel()
                        overlayChangeCountDown = null
                        if(channelAux != null && channelAux!!.id == channelsList!!.currentChannel.id){
                            startMenu()
                            hideOverlay()
                            return false
                        }
                        play(true)
                    } catch (e: JSONException) {
                        toast("Canal indisponível!")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    }
                } else {
                    // The EPG cursor is reset to the program airing now before the overlay is
                    // shown, so a previously browsed future program is not displayed.
                    if(!menu.menuView.isShown){
                        startMenu()
                        hideOverlay()

                        // Reseta o monitor de Epg do catnal para pegar o programa que está passando agora
                        if (channelDTO.epg != null) {
                            channelDTO.epg!!.currentProgram = 0
                        }
                    }
                    if(channelDTO != null && !menu.menuView.isShown) {
                        showOverlay(channelDTO)
                    }
                }
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_MENU) {
                startMenu()
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_1) {
                updateChannelsNumberSwitch(1)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_2) {
                updateChannelsNumberSwitch(2)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_3) {
                updateChannelsNumberSwitch(3)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_4) {
                updateChannelsNumberSwitch(4)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_5) {
                updateChannelsNumberSwitch(5)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_6) {
                updateChannelsNumberSwitch(6)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_7) {
                updateChannelsNumberSwitch(7)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_8) {
                updateChannelsNumberSwitch(8)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_9) {
                updateChannelsNumberSwitch(9)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_0) {
                updateChannelsNumberSwitch(0)
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Worked example: presses at t=5000 and t=5600 give diffTime 600, so
                // firstChannelChange becomes false and the switch is deferred; a further press at
                // t=7000 gives 1400 and plays immediately.
                beginTime = endTime
                endTime = System.currentTimeMillis()
                diffTime = (endTime - beginTime)
                firstChannelChange = !(diffTime < 1000)
                nextChannel()
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                beginTime = endTime
                endTime = System.currentTimeMillis()
                diffTime = (endTime - beginTime)
                firstChannelChange = !(diffTime < 1000)
                previousChannel()
                return true
            }
            // Left and right move the EPG cursor of the current channel rather than changing
            // channels.
            if (keyCode.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // ir para próximo programa
                nextProgram()
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Ir para programa anterior
                previousProgram()
                return true
            }
            if (keyCode.keyCode == KeyEvent.KEYCODE_BACK) {
                if (overlayView!!.isShown) {
                    hideOverlay()
                }
            }
        } else {
            updateMenuPage(false)
            // Focus had reached the last channel entry. The drawer is rebuilt with showMenu
            // flipped, then, on the next main-loop turn, flipped back and rebuilt again. The
            // category popup is dismissed at the same time.
            if (atLast) {
                atLast = false
                showMenu = !showMenu
                showHideDropdown(navView!!)
                Handler(Looper.getMainLooper()).post {
                    showMenu = !showMenu
                    showHideDropdown(navView!!)
                    showDialog?.dismiss()
                }
            } else {
                val activity = ContextUtils.getActivity(context) as MainActivity
                val focused = activity.navigationView.findFocus()
                // Drawer channel entries use the channel id as their item id (see
                // showHideDropdown), so comparing the focused view's id with the last channel's id
                // detects the end of the list.
                val lastChannelDTO = channelsList!!.channels[channelsList!!.channels.size - 1]
                // Remembers when the focus reached the last channel of the list
                if (focused != null && focused.id == lastChannelDTO.id) {
                    atLast = true
                }
            }
        }
        return true
    }

    /**
     * Rebuilds the navigation drawer from scratch. With showMenu true, it adds one entry per
     * category, opens a popup listing the category whose title equals submenuTitle, and then adds
     * a flat entry for every channel. With showMenu false, it leaves only the inflated menu with
     * SetupGroup hidden. It always returns true, which the drawer listener reports as handled.
     */
    private fun showHideDropdown(navView: NavigationView): Boolean {
        if (showMenu) {
            navView.menu.clear()
            navView.inflateMenu(R.menu.navigation_menu)
            navView.menu.setGroupVisible(R.id.SetupGroup, true)
            var idx = menu_items_num
            // Every category entry shares this id, 2 + 9999 = 10001; the drawer listener tells
            // categories apart by title, not by id.
            val idxSubMenu = idx + 9999

            // Groups channel copies by category id, so a channel with N categories appears in N
            // groups and a channel with none appears only in the flat list. The cast below
            // requires the category ids to be Doubles.
            val groupedMap = mutableMapOf<Any?, MutableList<ChannelData>>()
            channelDataList.forEach { (logo, categories, _, _, label, hls, guide, id, aOnly, logoId, name, number, websiteLogo, epgId, epgSource, poster, drmScheme, drmLicensesServer) ->
                        // Verifica se a chave já existe no mapa
                        if(categories.isNotEmpty()){
                            for(categoryId in categories){
                                // The copy blanks three string fields and forces label, guide,
                                // logoId, name, websiteLogo, poster and drmLicensesServer to be
                                // non-null; a null in any of them throws here.
                                val channelData = ChannelData(
                                    logo,
                                    categories!!,
                                    "",
                                    "",
                                    label!!,
                                    hls,
                                    guide!!,
                                    id,
                                    aOnly,
                                    logoId!!,
                                    name!!,
                                    number,
                                    websiteLogo!!,
                                    epgId,
                                    "",
                                    poster!!,
                                    drmScheme,
                                    drmLicensesServer!!
                                )
                                if (groupedMap[categoryId as Double] == null) {
                                    // Se a chave não existe, adiciona uma nova lista com o objet atual
                                    groupedMap[categoryId] = mutableListOf(channelData)
                                } else {
                                    // Se a chave já existe, adiciona o objeto à lista existente
                                    groupedMap[categoryId]?.add(channelData)
                                }
                            }
                        } }
            // mutableMapOf keeps insertion order, so categories appear in the order they are first
            // met while walking channelDataList.
            for ((key, value) in groupedMap) {
                val StringarrayMark = "${(key as Number).toDouble()} : $value"
                print(StringarrayMark)
                var Title: String = ""
                // Looks up the category name by numeric id. If no category matches, the title
                // stays empty; if several match, the last one wins.
                for(categories in allCategories) {
                    if(categories.id.toDouble() == (key as Number).toDouble()){
                        Title = categories.name
                    }
                }
                // Category entries are placed at positions starting at menu_items_num, and idx
                // advances once per entry so that the channel entries follow them.
                navView.menu.add(R.id.SetupGroup, idxSubMenu, idx, Title)

                var videoScale: ImageView = ImageView(activity)
                videoScale.maxHeight = 18
                videoScale.maxWidth = 18
                videoScale.setImageResource(androidx.appcompat.R.drawable.abc_ic_arrow_drop_right_black_24dp)
                context?.resources?.getColor(R.color.white)?.let { videoScale.setColorFilter(it) }
                // getItem(idx) is positional, so this depends on the inflated menu holding exactly
                // menu_items_num entries before the generated ones.
                navView.menu.getItem(idx).actionView = videoScale
                idx+=1
                // Only the category last clicked in the drawer, whose title was stored in
                // submenuTitle, gets its channel popup built and shown.
                if(submenuTitle == Title) {
                    val builderMark = AlertDialog.Builder(context)
                    val StringarrayMark: Array<String> = Array(value.size) { _ -> "" }
                    val imgidMark: Array<Drawable?> = arrayOfNulls(value.size)

                    val inflaterMark = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val viewMark: View = inflaterMark.inflate(R.layout.floating_menu, null, false)
                    val listviewMark: ListView = viewMark.findViewById(R.id.list_view)

                    var indx = 0
                    for(item in value){
                        StringarrayMark[indx] = " ${item.number} - ${item.name}"
                        imgidMark[indx] = BitmapDrawable(resources, channelsList!!.cacheMapLogo[item.id])
                        indx++
                    }
                    var uiAdapter = CustomAdapter(requireContext(), StringarrayMark, imgidMark)
                    listviewMark.adapter = uiAdapter
                    // The clicked row is mapped back to a channel position by matching its "
                    // number - name" text against the full list. The last match wins, and if
                    // nothing matches, position 0 is selected.
                    listviewMark.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                        var chIdx = 0
                        var channelNumber = 0
                        for( item in channelsList!!.channels ){
                            if(" ${item.number} - ${item.name}" == StringarrayMark[position]){
                                channelNumber = chIdx
                            }
                            chIdx ++
                        }
                        channelsList!!.setCurrentChannel(channelNumber)
                        val channelDTO = channelsList!!.currentChannel
                        channelDTO.addEpg(getEpgChannel(channelDTO, false))
                        // Reseta o monitor de Epg do canal para pegar o programa que está passando agora
                        channelDTO.epg!!.currentProgram = 0
                        // Close all submenus
                        val activity = ContextUtils.getActivity(context) as MainActivity
                        activity.closeNavigationDrawer(navView)
                        // On item click
                        play(true) // next channel
                        showDialog!!.hide()
                    }

                    builderMark.setView(viewMark)
                    // The popup is placed at the arrow's screen x plus the drawer width, aligned
                    // to the start edge, without dimming the screen behind it.
                    val width = navView.width
                    val location = IntArray(2)

                    videoScale.getLocationOnScreen(location)

                    showDialog = builderMark.create()

                    showDialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    showDialog!!.window!!.attributes!!.x = location[0] + width
                    showDialog!!.window!!.attributes!!.gravity = Gravity.START

                    showDialog!!.show()

                    // Any key in the popup restarts the menu auto-hide timer. Returning false lets
                    // the dialog still handle the key itself.
                    showDialog!!.setOnKeyListener { _, _, _ ->
                        startMenu()
                        false
                    }

                    // Copies the live window attributes, so the x and gravity set above survive,
                    // then sizes the popup to the drawer width.
                    val mParams = WindowManager.LayoutParams()
                    mParams.copyFrom(showDialog!!.window!!.attributes)
                    mParams.width = width
                    mParams.height = WindowManager.LayoutParams.WRAP_CONTENT

                    showDialog!!.window!!.attributes = mParams
                    showDialog!!.window!!.setBackgroundDrawableResource(R.color.graymenu)
                }
            }
            // Flat channel list, with item id set to the channel id; onKeyUp's last-entry check
            // and the drawer listener's channel lookup both rely on that id.
            channelDataList.forEach {
                    (logo, categories, _, _, label, hls, guide, id, aOnly, logoId, name, number, websiteLogo, epgId, epgSource, poster, drmScheme, drmLicensesServer) ->
                // Lista menu canais
                navView.menu.add(R.id.SetupGroup, id, idx, " $number - $name")
                val imgView = BitmapDrawable(resources, channelsList!!.cacheMapLogo[id])
                navView.menu.getItem(idx).icon = imgView
                idx+=1
            }
        } else {
            navView.menu.clear()
            navView.inflateMenu(R.menu.navigation_menu)
            navView.menu.setGroupVisible(R.id.SetupGroup, false)
        }
        // Kotlin's String?.toBoolean is true only for a non-null "true" in any letter case, so a
        // missing NO_LOGOUT setting keeps the user entry visible.
        val config = activity?.baseContext?.let { Config(it) }
        noLogout = config?.get(PropertiesEnum.NO_LOGOUT).toBoolean()

        if(noLogout) {
            val m: MenuItem? = navView.menu?.findItem(R.id.user)
            m?.isVisible = false
        }
        return true
    }
    private fun setDrawerHeightToScreenHeight(drawerLayout: DrawerLayout) {
        val layoutParams = drawerLayout.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        drawerLayout.layoutParams = layoutParams
    }
    /**
     * Builds the Channels model from channelDataList, substituting empty strings for null name,
     * hls, guide and poster. Below API 24 no channels are added, and play then shows NoChannel.
     * Logos are cached afterwards for the overlay and drawer icons.
     */
    private fun initChannels(){
        channelsList = Channels("Canais", requireContext())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (item in channelDataList){
                channelsList!!.addChannel(
                    ChannelDTO(
                        item.id,
                    item.number,
                    item.name ?: "",
                    item.hls ?: "",
                    item.guide ?: "",
                    item.poster ?: "",
                    item.aonly,
                    item.rating,
                        item.logo
                )
                )
            }
        }
        channelsList!!.cacheLogoChannels()
    }
    /**
     * The order matters. initChannelsData fills token and expire, initChannels builds
     * channelsList, and initTokenRefresh needs expire.
     */
    private fun initParams(){
        firstChannelChange = true
        initChannelsData()
        initChannels()
        initTokenRefresh()
        initChannelsTimer()
    }
    /**
     * Example: with expire one hour (3,600,000 ms) away, the renewal delay becomes 360,000 ms. An
     * expire already in the past gives a negative delay.
     */
    private fun initTokenRefresh(){
        tokenRenewTime = (expire - now().time) / 10
    }
    /**
     * Both timestamps start at now, so the first up/down press measures its gap from fragment
     * creation.
     */
    private fun initChannelsTimer() {
        beginTime = System.currentTimeMillis()
        endTime = System.currentTimeMillis()
        diffTime = endTime - beginTime
    }
    /**
     * Creates the player and binds it to the view with controls disabled. The listener attached
     * here drives the buffering spinner, the overlay on READY and the reconnection dialog on
     * errors.
     */
    @Suppress("DEPRECATION")
    private fun initExoplayer() {
        bandwidthMeter = DefaultBandwidthMeter.Builder(requireContext()).build()
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        exoView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        exoView.player = exoPlayer
        exoView.hideController()
        exoView.setUseController(false)
        exoView.controllerAutoShow = false
        currentVolume = exoPlayer.volume
        exoPlayer.addListener(playerEventListener)
    }
    private fun initOverlayChannelNumber() {
        overlayChannelNumber = TextView(requireContext())
        overlayChannelNumber.setTextColor(Color.parseColor(WHITE))
        overlayChannelNumber.textSize = 25f
        overlayChannelNumber.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayChannelNumber.setPadding(25, 5, 25, 5)
        overlayChannelNumber.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayChannelNumber.gravity = Gravity.START
    }
    private fun initOverlayResolutionInfo() {
        overlayResolutionInfo = TextView(requireContext())
        overlayResolutionInfo.setTextColor(Color.parseColor(WHITE))
        overlayResolutionInfo.textSize = 15f
        overlayResolutionInfo.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayResolutionInfo.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayResolutionInfo.setPadding(25, 5, 25, 5)
        overlayResolutionInfo.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayResolutionInfo.gravity = Gravity.START
    }
    private fun initOverlayChannelImg() {
        overlayChannelImg = ImageView(requireContext())
        overlayChannelImg.layoutParams = RelativeLayout.LayoutParams(
            150,
            100
        )
        overlayChannelNumber.gravity = Gravity.RIGHT
    }
    private fun initOverlayChannelName() {
        overlayChannelName = TextView(requireContext())
        overlayChannelName.setTextColor(Color.parseColor(WHITE))
        overlayChannelName.textSize = 25f
        overlayChannelName.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayChannelName.setPadding(25, 5, 0, 5)

        //Adicionando cortar o texto se necessário
        overlayChannelName.setSingleLine()
        overlayChannelName.ellipsize = TextUtils.TruncateAt.END
    }
    private fun initOverlayTime() {
        overlayTime = TextView(requireContext())
        overlayTime.setTextColor(Color.parseColor(SECONDARY_COLOR))
        overlayTime.setBackgroundColor(Color.parseColor(PRIMARY_COLOR))
        overlayTime.textSize = 25f
        overlayTime.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayTime.setPadding(25, 5, 25, 5)
        overlayTime.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayTime.gravity = Gravity.CENTER
    }
    private fun initOverlayProgramStartNext() {
        overlayProgramStartNext = TextView(requireContext())
        overlayProgramStartNext.setTextColor(Color.parseColor(WHITE))
        overlayProgramStartNext.textSize = 15f
        overlayProgramStartNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramStartNext.setPadding(0, 0, 0, 5)
        overlayProgramStartNext.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayProgramStartNext.gravity = Gravity.LEFT
    }
    private fun initOverlayProgramTitleNext() {
        overlayProgramTitleNext = TextView(requireContext())
        overlayProgramTitleNext.setTextColor(Color.parseColor(WHITE))
        overlayProgramTitleNext.textSize = 15f
        overlayProgramTitleNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramTitleNext.setPadding(25, 5, 25, 5)

        //Adicionando cortar o texto se necessário
        overlayProgramTitleNext.setSingleLine()
        overlayProgramTitleNext.ellipsize = TextUtils.TruncateAt.END
    }
    private fun initOverlayProgramStopNext() {
        overlayProgramStopNext = TextView(requireContext())
        overlayProgramStopNext.setTextColor(Color.parseColor(WHITE))
        overlayProgramStopNext.textSize = 15f
        overlayProgramStopNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramStopNext.setPadding(0, 0, 0, 5)
        overlayProgramStopNext.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayProgramStopNext.gravity = Gravity.CENTER
    }
    private fun initOverlayProgramStart() {
        overlayProgramStart = TextView(requireContext())
        overlayProgramStart.setTextColor(Color.parseColor(WHITE))
        overlayProgramStart.textSize = 15f
        overlayProgramStart.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramStart.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramStart.setPadding(0, 0, 0, 5)
        overlayProgramStart.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayProgramStart.gravity = Gravity.LEFT
    }
    private fun initOverlayProgramTitle() {
        overlayProgramTitle = TextView(requireContext())
        overlayProgramTitle.setTextColor(Color.parseColor(WHITE))
        overlayProgramTitle.textSize = 15f
        overlayProgramTitle.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramTitle.setPadding(25, 5, 25, 5)

        //Adicionando cortar o texto se necessário
        overlayProgramTitle.setSingleLine()
        overlayProgramTitle.ellipsize = TextUtils.TruncateAt.END
    }
    private fun initOverlayProgramStop() {
        overlayProgramStop = TextView(requireContext())
        overlayProgramStop.setTextColor(Color.parseColor(WHITE))
        overlayProgramStop.textSize = 15f
        overlayProgramStop.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        overlayProgramStop.setPadding(0, 0, 0, 5)
        overlayProgramStop.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        overlayProgramStop.gravity = Gravity.CENTER
    }
    /**
     * Assembles the bottom info bar from the channel block and the program block on a translucent
     * background. It stays GONE until showOverlay makes it visible.
     */
    private fun initOverlayView(v: ViewGroup) {
        initChannelInfo()
        initProgramInfo()
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val params1 = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params1.setMargins(0, 0, 0, 0)
        params.setMargins(0, 0, 0, 0)
        val handleLeftArrow = TextView(requireContext())
        handleLeftArrow.setTextColor(Color.parseColor(SECONDARY_COLOR))
        handleLeftArrow.textSize = 25f
        handleLeftArrow.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        handleLeftArrow.text = "▲"
        val arrowLeft = LinearLayout(requireContext())
        arrowLeft.addView(handleLeftArrow)

        val handleRightArrow = TextView(requireContext())
        handleRightArrow.setTextColor(Color.parseColor(SECONDARY_COLOR))
        handleRightArrow.textSize = 25f
        handleRightArrow.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        handleRightArrow.text = "▲"
        val arrowRight = LinearLayout(requireContext())
        arrowRight.addView(handleRightArrow)
        arrowRight.rotation = 180f

        overlayView = LinearLayout(requireContext())
        val tempLayer = LinearLayout(requireContext())
        tempLayer.addView(channelInfo)
        tempLayer.addView(programInfo)
        tempLayer.layoutParams = params1
        tempLayer.setPadding(0,15,0,55)
        tempLayer.setVerticalGravity(Gravity.CENTER)
        tempLayer.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
        overlayView!!.addView(tempLayer)
        overlayView!!.visibility = View.GONE
        overlayView!!.layoutParams = params
        overlayView!!.setHorizontalGravity(Gravity.LEFT)
        overlayView!!.setVerticalGravity(Gravity.BOTTOM)
        overlayView!!.orientation = LinearLayout.HORIZONTAL
        v.addView(overlayView)
    }
    private fun initChannelInfo() {
        initOverlayChannelName()
        initOverlayChannelNumber()
        // initOverlayChannelImg also writes to overlayChannelNumber, so it must run after
        // initOverlayChannelNumber.
        initOverlayChannelImg()
        initOverlayResolutionInfo()
        val textHyphen = TextView(requireContext())
        textHyphen.setTextColor(Color.parseColor(SECONDARY_COLOR))
        textHyphen.textSize = 25f
        textHyphen.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        textHyphen.text = " - "
        val channelInfoText = TextView(requireContext())
        channelInfoText.setTextColor(Color.parseColor(SECONDARY_COLOR))
        channelInfoText.layoutParams = RelativeLayout.LayoutParams(
            50,
            50
        )
        channelInfo = LinearLayout(requireContext())
        val stacking = LinearLayout(requireContext())
        val channInfo = LinearLayout(requireContext())
        channInfo.addView(overlayChannelNumber)
        channInfo.addView(textHyphen)
        channInfo.addView(overlayChannelName)
        channInfo.orientation = LinearLayout.HORIZONTAL
        val resolutionInfo = LinearLayout(requireContext())
        resolutionInfo.addView(overlayResolutionInfo)
        resolutionInfo.orientation = LinearLayout.HORIZONTAL
        stacking.addView(channInfo)
        stacking.addView(resolutionInfo)
        stacking.orientation = LinearLayout.VERTICAL
        channelInfo.addView(channelInfoText)
        channelInfo.addView(overlayChannelImg)
        channelInfo.addView(stacking)
        channelInfo.orientation = LinearLayout.HORIZONTAL
        channelInfo.setPadding(25, 0, 0, 25)
    }
    /**
     * Builds two program rows, "now" and "next", each laid out as start - stop title and fed by
     * fillEpg.
     */
    private fun initProgramInfo() {
        initOverlayProgramStart()
        initOverlayProgramTitle()
        initOverlayProgramStop()
        initOverlayProgramStartNext()
        initOverlayProgramTitleNext()
        initOverlayProgramStopNext()

        val imgNow = TextView(requireContext())
        imgNow.setTextColor(Color.parseColor(SECONDARY_COLOR))
        imgNow.textSize = 25f
        imgNow.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        imgNow.text = "▶"
        val textHyphen = TextView(requireContext())
        textHyphen.setTextColor(Color.parseColor(WHITE))
        textHyphen.textSize = 15f
        textHyphen.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        textHyphen.text = " - "
        val textHyphenNext = TextView(requireContext())
        textHyphenNext.setTextColor(Color.parseColor(WHITE))
        textHyphenNext.textSize = 15f
        textHyphenNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        textHyphenNext.text = " - "

        val AGORA = TextView(requireContext())
        // Id 1 lets nextProgram and previousProgram find this header through
        // programInfo.findViewById(1) to relabel it.
        AGORA.id = 1
        AGORA.setTextColor(Color.parseColor(WHITE))
        AGORA.textSize = 8f
        AGORA.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        AGORA.text = programNow

        val ASEGUIR = TextView(requireContext())
        ASEGUIR.setTextColor(Color.parseColor(WHITE))
        ASEGUIR.textSize = 8f
        ASEGUIR.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        ASEGUIR.text = "A SEGUIR"

        val imgAde = TextView(requireContext())
        imgAde.setTextColor(Color.parseColor(SECONDARY_COLOR))
        imgAde.layoutParams = RelativeLayout.LayoutParams(
            10,
            10
        )
        programInfo = LinearLayout(requireContext())
        programInfoFirst = LinearLayout(requireContext())
        programInfoFirst.addView(overlayProgramStart)
        programInfoFirst.addView(textHyphen)
        programInfoFirst.addView(overlayProgramStop)
        programInfoFirst.addView(overlayProgramTitle)
        programInfoNext = LinearLayout(requireContext())
        programInfoNext.addView(overlayProgramStartNext)
        programInfoNext.addView(textHyphenNext)
        programInfoNext.addView(overlayProgramStopNext)
        programInfoNext.addView(overlayProgramTitleNext)
        programInfo.addView(AGORA)
        programInfo.addView(programInfoFirst)
        programInfo.addView(imgAde)
        programInfo.addView(ASEGUIR)
        programInfo.addView(programInfoNext)
        programInfo.setPadding(50, 0, 0, 0)
        programInfo.orientation = LinearLayout.VERTICAL
    }
    private fun initChannelsMenuView(){
        menu = Menu(channelsList, requireContext())
    }
    /**
     * Copies token, expiry, economy mode, parental state, PIN hash and user rating out of the
     * saved auth response, which must have been parsed in onCreate. Expiry is converted from
     * seconds to milliseconds.
     */
    protected fun initChannelsData() {
        token = authRenewResponseDTO!!.token
        expire = authRenewResponseDTO!!.expire.toLong() * 1000
        economicMode = authRenewResponseDTO!!.economic
        parental = authRenewResponseDTO!!.parental
        parpass = authRenewResponseDTO!!.parpass
        userRating = authRenewResponseDTO!!.rating

        // Base url of the manager service
        managerUrl = Config(context = requireContext()).get(PropertiesEnum.BASE_URL)
        isDemo = false
        version = "1.0.10"
        versionApp = "3"
        userAgent = "cdntv-stb"
        Log.i(TAG, "userAgent: $userAgent")
    }
    /**
     * Reads the last watched channel id from preferences into currentChannel. It does not move the
     * channelsList cursor, and a stored value that is not an integer makes parseInt throw.
     */
    private fun setCurrentChannel() {
        val settings = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (settings.getString("channel", null) != null) {
            val str = settings.getString("channel", "")
            // Set last watched channel
            currentChannel = str?.let { Integer.parseInt(it) }!!
        }
    }
    /**
     * Restores the auth response and refresh token saved in default preferences and parses the
     * channel list from the fragment arguments. It also installs a back handler that runs before
     * the activity's own handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userData = sharedPreference.getString("userData", "")
        rtoken = sharedPreference.getString("rtoken", "")
        userName = sharedPreference.getString("userName", "")
        val gson = Gson()
        authRenewResponseDTO = gson.fromJson(userData, AuthRenewResponseDTO::class.java)
        arguments?.let {
            val channelListType = object : TypeToken<List<ChannelData>>() {}.type
            channelDataList = gson.fromJson(it.getString("channelList"), channelListType)
        }


        // Calling this callback will be triggered before the call to onBackPressed
        // if isEnabled is set to true
        requireActivity().onBackPressedDispatcher.addCallback(this, false) {
            // Back first closes the channel drawer. Only when getNavigationStatus then reports
            // false does it fall through to the double-press exit.
            val activity = ContextUtils.getActivity(context) as MainActivity
            activity.closeNavigationDrawer(menu.getMenuView())
            if(!activity.getNavigationStatus(menu.getMenuView())) {
                onBackPressed()
            }
        }.isEnabled = true
    }
    /**
     * Builds the UI in dependency order: player, overlay, model and menu, then categories and the
     * drawer. When at least one channel exists, it also loads the first EPG, registers the
     * broadcast receiver, starts token renewal and begins playback.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_channel_player, container, false)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        exoView = view.findViewById<StyledPlayerView>(R.id.player_view)
        exoView.requestFocus()
        errorText = view.findViewById(R.id.tvError)

        progressBar = view.findViewById(R.id.progressBar)
        val vg: ViewGroup = view.findViewById(R.id.overlay_container)
        initExoplayer()

        initOverlayView(vg)
        initParams()
        // call to initParams will populate the ChannelList properties with saved data
        initChannelsMenuView()

        // Blocks until the categories request completes; the titles are needed by
        // showHideDropdown.
        allCategories = GetCategories()

        // The menu view sits in the overlay container and is only populated when the menu is
        // opened.
        vg.addView(menu.getMenuView()) // Only show when press menu button
        shouldKeepRenew = true
        setCurrentChannel()
        channelNumberSwitch = (view.findViewById<TextView>(R.id.channel_number_switch))
        // Everything below needs at least one channel. With none, the drawer is never wired, and
        // the later play calls from onStart and onResume replace this fragment with NoChannel.
        if (channelsList != null && channelsList!!.channels.size > 0) {
            val playingChannel = channelsList!!.currentChannel
            playingChannel.addEpg(getEpgChannel(playingChannel, false))
            // Reseta o monitor de Epg do catnal para pegar o programa que está passando agora
            playingChannel.epg!!.currentProgram = 0
            val iF = IntentFilter()
            iF.addAction("CHANNEL_PLAYER")
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(receiver, iF)
            // Starts token renewal after tokenRenewTime, one tenth of the remaining token
            // lifetime.
            refreshToken(tokenRenewTime)
            // Play Channel from EPG now!
            try {
                play(true)
            } catch (e: JSONException) {
                Log.i(TAG, "")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            val activity = ContextUtils.getActivity(context) as MainActivity
            navView = activity.navigationView
            // showMenu starts false, so this flip makes the first drawer build include the
            // categories and channels.
            showMenu = !showMenu
            val config = getActivity()?.baseContext?.let { Config(it) }
            noLogout = config?.get(PropertiesEnum.NO_LOGOUT).toBoolean()

            if(noLogout) {
                val m: MenuItem? = navView?.menu?.findItem(R.id.user)
                m?.isVisible = false
            }

            showHideDropdown(navView!!)
            // Dispatches drawer clicks. "channels" toggles the full list, "user" opens the logout
            // popup, and anything else is a channel entry or a category entry.
            navView!!.setNavigationItemSelectedListener { menuItem ->
                var handled = true
                when(menuItem.itemId){
                    R.id.channels -> {
                        showMenu = !showMenu
                        handled = showHideDropdown(navView!!)
                    }
                    R.id.user -> {
                        // The user name is HTML-escaped before being embedded in the HTML title.
                        val builderMark = AlertDialog.Builder(context)
                        builderMark.setTitle( Html.fromHtml("<font color='#FFFFFF'>Olá, ${TextUtils.htmlEncode(userName.toString())}</font>"))
                        val viewMark = inflater.inflate(R.layout.floating_menu, null, false)

                        val listviewMark = viewMark.findViewById<ListView>(R.id.list_view)

                        val StringarrayMark = arrayOf(" Logout")
                        val imgidMark = arrayOfNulls<Drawable>(1)

                        imgidMark[0]= resources.getDrawable(R.drawable.ic_baseline_logout_24)

                        val uiAdapterMark = CustomAdapter(requireContext(), StringarrayMark, imgidMark)
                        listviewMark.adapter = uiAdapterMark

                        // The list holds only the logout row. Choosing it asks for confirmation,
                        // and "Sim" closes the menu and runs onPositiveButtonClick to log out.
                        listviewMark.onItemClickListener = AdapterView.OnItemClickListener { arg0, arg1, position, arg3 ->
                            for( item in StringarrayMark ){
                                if(item == StringarrayMark[position]) {
                                    val builderLogout = AlertDialog.Builder(context)
                                    builderLogout.setTitle("Logout")
                                    builderLogout.setMessage("Deseja realmente realizar o logout?")
                                    builderLogout.setPositiveButton("Sim") { _, _ ->
                                        stopMenu()
                                        val mainActivity = ContextUtils.getActivity(context) as MainActivity
                                        mainActivity.closeNavigationDrawer(menu.getMenuView())
                                        userDialog!!.hide()
                                        onPositiveButtonClick()
                                    }
                                    builderLogout.setNegativeButton("Não") { _, _ ->
                                        stopMenu()
                                        val mainActivity = ContextUtils.getActivity(context) as MainActivity
                                        mainActivity.closeNavigationDrawer(menu.getMenuView())
                                        userDialog!!.hide()
                                    }
                                    builderLogout.create().show()
                                }
                            }
                        }

                        builderMark.setView(viewMark)
                        val width = navView!!.width
                        val location = IntArray(2)

                        userDialog = builderMark.create()

                        userDialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        // location is never filled here, so the popup's x offset is just the
                        // drawer width.
                        userDialog!!.window!!.attributes!!.x = location[0] + width
                        userDialog!!.window!!.attributes!!.gravity = Gravity.START

                        userDialog!!.show()

                        userDialog!!.setOnKeyListener { _, _, _ ->
                            startMenu()
                            false
                        }

                        val mParams = WindowManager.LayoutParams()
                        mParams.copyFrom(userDialog!!.window!!.attributes)
                        mParams.width = width
                        mParams.height = WindowManager.LayoutParams.MATCH_PARENT

                        userDialog!!.window!!.attributes = mParams
                        userDialog!!.window!!.setBackgroundDrawableResource(R.color.graymenu)
                    }
                    else -> {
                        // index walks the channels offset by menu_items_num. Example: a click on
                        // the third channel matches at index 4 and selects position 4 - 2 = 2.
                        // Category entries (id 10001) match the else branch only at index 2, so
                        // each click toggles the popup once.
                        var index = menu_items_num
                        for(channelItem in channelsList!!.channels ){
                            if (channelItem.id == menuItem.itemId) {
                                channelsList!!.setCurrentChannel(index - menu_items_num)
                                val channelDTO = channelsList!!.currentChannel
                                channelDTO.addEpg(getEpgChannel(channelDTO, false))

                                // Reseta o monitor de Epg do canal para pegar o programa que está passando agora
                                channelDTO.epg!!.currentProgram = 0

                                // Close all submenus
                                val mainActivity = ContextUtils.getActivity(context) as MainActivity
                                mainActivity.closeNavigationDrawer(navView!!)
                                // On item click
                                play(true) // next channel
                            }else if (menuItem.itemId == index+9999) {
                                // Clicking a different category marks the popup to show;
                                // submenuTitle records which category the rebuild should expand.
                                showSubMenu = submenuTitle != menuItem.title!!
                                submenuTitle = menuItem.title!!
                                showHideDropdown(navView!!)
                            }

                            index += 1
                        }
                    }
                }
                handled
            }
        }

        return view
    }

    /**
     * Reacts to player state. The spinner is visible only while buffering. Reaching READY with
     * playWhenReady shows the overlay, unless it is suppressed once, and keeps the screen on.
     */
    private val playerEventListener: Player.Listener = @Suppress("DEPRECATION")
    object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
            // isLoading is read but its value is not used.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                exoPlayer.isLoading
                exoView.hideController()
                if (overlayToShow) { // If turn off overlay
                    showOverlay(channelsList!!.currentChannel)
                } else { // Next change show overlay again
                    overlayToShow = true
                }
                exoView.keepScreenOn = true
            } else if (playWhenReady) {
                exoView.keepScreenOn = false
            } else {
                Log.i(TAG, "State Changed")
            }
        }
        override fun onLoadingChanged(isLoading: Boolean) {
        }
        // Any playback error opens the reconnection dialog unless stop() or the dialog's "Voltar"
        // button has set shouldStopRetry.
        override fun onPlayerError(error: PlaybackException) {
            try {
                if (!shouldStopRetry) {
                    retryReconnection()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Hides the action bar, which must exist, and restarts playback. onStart also calls play, so a
     * normal start followed by resume plays twice.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity as AppCompatActivity?
        activity!!.supportActionBar!!.hide()
        Log.d(TAG, "onResume()")
        setCurrentChannel()
        try {
            play(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True when the active network reports connected or connecting; the retry dialog uses it to
     * decide whether to reopen itself.
     */
    private fun isConnected(): Boolean {
        val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Opens the channel menu and arms auto-hide: every layout change of the menu view restarts a
     * 25-second timer that ends in stopMenu.
     */
    fun startMenu(){
        hideOverlay()
        showingChannelsMenu = true
        updateMenuPage(false)
        //Define o tempo para remover o menu
        val handle = Handler()
        val r: Runnable = object : Runnable {
            override fun run() {
                stopMenu()
                handle.removeCallbacks(this)
            }
        }
        menu.menuView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            handle.removeCallbacks(r)
            handle.postDelayed(r, 25000)
        }
    }
    /**
     * The page is recomputed in Menu and then re-rendered, so callers always get a freshly drawn
     * menu.
     */
    private fun updateMenuPage(resetCurrent: Boolean) {
        menu.updateMenuPage(resetCurrent)
        showChannelsMenu()
    }
    /**
     * showingChannelsMenu is cleared together with hiding the view so the two stay consistent.
     */
    internal fun stopMenu() {
        showingChannelsMenu = false
        menu.hide()
    }
    private fun cleanLayout(layout: LinearLayout) {
        layout.removeAllViews()
    }
    /**
     * Views from the previous render are removed first, so repeated renders do not stack duplicate
     * rows.
     */
    private fun showChannelsMenu() {
        // Clean the older menu before touch events
        cleanLayout(menu.getMenuView())
        menu.showChannelsMenu(version, currentQuality)
    }
    /**
     * Appends a digit to the typed channel number and restarts a 5-second timer that jumps to the
     * channel. Example: 1, 2, 3 give 1, 12, 123. A digit is appended only while the value is below
     * 1000, so at most four digits (up to 9999) are kept.
     */
    private fun updateChannelsNumberSwitch(buttonPressed: Int) {
        showingChannelsNumberSwitch = true
        if (channelNumberSwitchCountDown != null) channelNumberSwitchCountDown!!.cancel()
        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }
        hideOverlay()
        val newNumberSwitch = channelToSwitch
        // Can not be bigger of 9999
        if (newNumberSwitch < 1000) {
            channelToSwitch = newNumberSwitch * 10 + buttonPressed
            channelNumberSwitch?.text = channelToSwitch.toString()
            channelNumberSwitch?.visibility = View.VISIBLE
        }
        // Each digit replaces the previous timer, so the 5 seconds count from the last key.
        channelNumberSwitchCountDown = object : CountDownTimer(5000, 100) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                finishChannelsNumberSwitch()
            }
        }
        channelNumberSwitchCountDown!!.start()
    }
    /**
     * Plays the first channel whose number equals the typed value. If none exists, or playback
     * throws JSONException, a toast reports the channel as unavailable.
     */
    private fun finishChannelsNumberSwitch() {
        // Copied first because cancelChannelsNumberSwitch resets channelToSwitch to 0.
        val newChannel = channelToSwitch
        cancelChannelsNumberSwitch()
        var changed = false
        if (channelsList!!.lastChannel >= 0) {
            var index = 0
            // The do-while checks positions 0 through lastChannel inclusive; an exception on one
            // position is logged and the scan continues.
            do {
                try {
                    if (channelsList!!.getChannel(index).number == newChannel) {
                        channelsList!!.setCurrentChannel(index)
                        try {
                            play(true)
                            channelNumberSwitchCountDown!!.cancel()
                            changed = true
                        } catch (e: JSONException) {
                            toast("Canal indisponível!")
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        } catch (e: NoSuchAlgorithmException) {
                            e.printStackTrace()
                        }
                        break
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } while (index++ != channelsList!!.lastChannel)
        }
        if (!changed) {
            toast("Canal indisponível!")
        }
    }
    /**
     * Leaves number-entry mode, clears the typed value and hides the on-screen digits. The pending
     * timer is not cancelled here.
     */
    private fun cancelChannelsNumberSwitch() {
        showingChannelsNumberSwitch = false
        channelToSwitch = 0
        channelNumberSwitch?.setText("")
        channelNumberSwitch?.visibility = View.GONE
    }
    /**
     * Receives "CHANNEL_PLAYER" local broadcasts once onCreateView registers it; onDestroy
     * unregisters it.
     */
    private val receiver = ChannelPlayerBroadcastReceiver()
    /**
     * Turns swipes into navigation with a 100-pixel threshold. Horizontal is checked first: left
     * is next program, right is previous. Vertical: up is next channel, down is previous. Example:
     * down at x=500 and up at x=350 gives 350 < 400, so nextProgram runs. A shorter movement
     * toggles the overlay. Once the demo has expired, all touches are refused.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val channelDTO = channelsList!!.currentChannel
        if (!demoExpired) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x1 = event.x
                    y1 = event.y
                }
                MotionEvent.ACTION_UP -> {
                    x2 = event.x
                    y2 = event.y
                    if (x2 < x1 - 100) {
                        nextProgram()
                    } else if (x2 > x1 + 100) {
                        previousProgram()
                    } else if (y2 < y1 - 100) {
                        nextChannel()
                    } else if (y2 > y1 + 100) {
                        previousChannel()
                    } else {
                        if (overlayView!!.isShown) hideOverlay() else {
                            if (channelDTO.epg != null) {
                                channelDTO.epg!!.currentProgram = 0
                            }
                            showOverlay(channelDTO)
                        }
                    }
                }
                else -> return false
            }
            return true
        }
        return false
    }
    /**
     * Unregisters the receiver and releases the player. clearSession also calls this directly
     * after logout.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        stop()
        exoPlayer.release()
    }
    /**
     * The first press arms a 2-second window; a second press inside it finishes the activity and
     * exits the process.
     */
    private fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            requireActivity().finish()
            exitProcess(-1)
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(requireContext(), "Pressione \"Voltar\" novamente para sair do App", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({  doubleBackToExitPressedOnce = false }, 2000)
    }
    /**
     * Registers for key events and re-enables token renewal before starting playback. onStop
     * reverses both.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        println("onStart was called")
        shouldKeepRenew = true
        try {
            play(true)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        shouldKeepRenew = false
        stop()
    }
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        stop()
    }
    /**
     * Pauses the player and blocks automatic reconnection so errors while stopped do not open the
     * retry dialog.
     */
    private fun stop() {
        shouldStopRetry = true
        exoPlayer.playWhenReady = false
    }
    /**
     * Keeps at most one toast: the previous one is cancelled before a new one is shown.
     */
    private fun toast(message: CharSequence) {
        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }
        currentToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
        currentToast?.show()
    }
    /**
     * Formats in the device's default time zone, while getDateFromString parses in UTC, so EPG
     * times show as local hours.
     */
    private fun getFormattedTime(time: Date): String {
        val formatter = SimpleDateFormat("HH:mm")
        return formatter.format(time)
    }
    /**
     * Parses EPG timestamps as UTC and returns null when the text does not match the pattern.
     */
    private fun getDateFromString(date: String): Date? {
        val simpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var parsedDate: Date? = null
        try {
            parsedDate = simpleDateFormat.parse(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return parsedDate
    }
    internal fun now() : Date{
        val now = Calendar.getInstance()
        return now.time
    }
    /**
     * Builds an HTML string padded to look like a four-digit number. Example: 7 gives ":000" plus
     * "7", 42 gives ":00" plus "42". Values outside 0..999, including negatives, give ":0000" with
     * no number text.
     */
    private fun fillChannelNumber(num: Int): String {
        var number = ""
        val numText = "$num"
        val zeros: String
        when (num){
            in 0..999 -> {
                zeros = when {
                    num < 10 -> ":000"
                    num < 100 -> ":00"
                    else -> ":0"
                }
                number = numText
            }
            else -> zeros = ":0000"
        }
        return "<font color='$PRIMARY_COLOR'>$zeros</font>" +
                "<font color='$SECONDARY_COLOR'>$number</font>"
    }
    /**
     * Cancels any fade in progress and restores full opacity so the next show starts opaque.
     */
    private fun hideOverlay() {
        overlayCountDown?.cancel()
        overlayView?.visibility = View.GONE
        overlayView?.alpha = 1f
    }
    /**
     * Fills and shows the overlay for the channel. It loads EPG text, downloads the logo
     * synchronously and shows the bar for 11 seconds, fading it out during the last second. A logo
     * download failure leaves the previous image.
     */
    private fun showOverlay(channel: ChannelDTO) {
        //Remove current toast
        if(currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }
        // Load updated EPG
        loadEpg(channel)
        try {
            // The logo URL is the manager base URL plus the channel's logo path with the
            // "_200_400" suffix.
            val url = "$managerUrl${channel.logo}_200_400"
            val bitmap: Bitmap = BitmapFactory.decodeStream(URL(url).openConnection().getInputStream()) // Image
            overlayChannelImg.setImageBitmap(bitmap)
        }
        catch(e: Exception){
            print(e)
        }

        //Set actual channel name and number
        overlayChannelName.text = channel.name
        overlayChannelNumber.text = channel.number.toString()
        overlayResolutionInfo.text = "Resolução: 720p"
        overlayChannelImg.scaleType = ImageView.ScaleType.FIT_CENTER
        // Show overlay
        overlayView!!.visibility = View.VISIBLE
        if(overlayCountDown != null){
            overlayCountDown!!.cancel()
            overlayView!!.alpha = 1f
        }
        // Example fade: with 500 ms left the alpha is 0.5. During the fade the EPG cursor is reset
        // to 0, so the next show starts at the program airing now.
        overlayCountDown = object : CountDownTimer(11000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // Fades the overlay out during the last second
                if(millisUntilFinished < 1000){
                    overlayView!!.alpha = millisUntilFinished / 1000f
                    if(channel.epg != null){
                        channel.epg!!.currentProgram = 0
                    }
                }
            }

            override fun onFinish() {
                // Hide overlay
                overlayView!!.visibility = View.GONE
                overlayView!!.alpha = 1f
            }
        }
        overlayCountDown!!.start()
    }
    /**
     * Stores the channel id, not its list position, under "channel" in the private preferences.
     */
    private fun storeCurrentChannel() {
        val settings = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("channel", "" + lastWatchedChannelId)
        editor.apply()
    }
    /**
     * Restores the player view, persists the current channel and asks ChannelService to play it on
     * an IO coroutine tied to the fragment lifecycle. changeChannel is passed as
     * shouldRefreshToken. With no channels, the fragment is replaced by NoChannel.
     */
    private fun play(changeChannel: Boolean) {
        errorText.visibility = View.GONE
        exoView.visibility = View.VISIBLE
        if (overlayCountDown != null) {
            overlayCountDown?.cancel()
            overlayView!!.alpha = 1f
        }
        if (channelsList!!.channels.size > 0) {
            val channel = channelsList!!.currentChannel
            channelAux = channel
            lastWatchedChannelId = channelsList!!.currentChannel.id
            storeCurrentChannel()
            val playChannelService = ChannelService(context = requireContext())
            lifecycleScope.launch(Dispatchers.IO) {
                playChannelService.playChannel(activityReference = this@PlayerFragment, channel = channel, shouldRefreshToken = changeChannel)
            }
        } else {
            parentFragmentManager.beginTransaction().replace(R.id.nav_container, NoChannel()).commit()
        }
    }
    /**
     * With the fallback flag set, the player shows the channel poster, fetched from managerUrl
     * plus the poster path, as artwork. Otherwise the view background is cleared to transparent.
     */
    internal fun hasPoster(channel: ChannelDTO, shouldFallAudioToPoster: Boolean) {
        if (shouldFallAudioToPoster) {
            // Set imageView with real image
            exoView.artworkDisplayMode = StyledPlayerView.ARTWORK_DISPLAY_MODE_FIT
            val drawable: Drawable =
                BitmapDrawable(
                    resources,
                    bitmapFromUrl(managerUrl + channel.poster)
                )
            exoView.defaultArtwork = drawable
        } else {
            exoView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
    /**
     * Downloads and decodes an image on the calling thread with a fixed User-agent header; the
     * stream is closed by use.
     */
    @Throws(MalformedURLException::class, IOException::class)
    fun bitmapFromUrl(url: String): Bitmap {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-agent", "Mozilla/4.0")
        connection.connect()
        val input = connection.inputStream
        return input.use { BitmapFactory.decodeStream(it) }
    }
    /**
     * Stops playback for good: it sets demoExpired, which makes onTouchEvent ignore touches, shows
     * the expiry message and hides the player and menu.
     */
    private fun demoFinished() {
        demoExpired = true // Set demo finished
        stop()
        errorText.text = "Seu periodo de demonstração expirou"
        errorText.visibility = View.VISIBLE
        exoView.visibility = View.GONE
        showingChannelsMenu = false
        menu.hide()
    }
    /**
     * Batches rapid up/down presses. The overlay for the new channel shows at once, but playback
     * waits 1750 ms. Each further press restarts the wait, so only the final channel of a quick
     * run is played.
     */
    private fun multipleChannelChange() {
        val channelDTO = channelsList!!.currentChannel
        showOverlay(channelDTO)
        // Reseta timer
        if (overlayChangeCountDown != null) {
            overlayChangeCountDown?.cancel()
        }
        //Armazena o timer para reiniciar a reprodução
        overlayChangeCountDown = object : CountDownTimer(1750, 100) {
            // The overlay fades during the last second of the wait; at 400 ms left the alpha is
            // 0.4.
            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished < 1000) {
                    overlayView!!.alpha = millisUntilFinished / 1000f
                }
            }

            // When the wait ends, it fetches the channel's current EPG, resets the cursor and
            // plays.
            override fun onFinish() {
                try {
                    val epgChannel = getEpgChannel(channelDTO, false)
                    channelDTO.addEpg(epgChannel)
                    channelDTO.epg!!.currentProgram = 0
                    play(true)
                } catch (e: JSONException) {
                    println("Can't get channel data!")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }
            }
        }
        overlayChangeCountDown?.start() // Call timer
    }
    /**
     * Switches immediately: it loads the EPG, shows the overlay, cancels any pending delayed
     * switch and plays. Exceptions other than JSONException reach the caller.
     */
    @Throws(Exception::class)
    private fun oneChannelChange() {
        //Play current channel
        try {
            val channelDTO = channelsList!!.currentChannel
            channelDTO.addEpg(getEpgChannel(channelDTO, false))
            channelDTO.epg!!.currentProgram = 0
            if (channelDTO == null) {
                throw Exception("Can't get channel data!")
            }
            showOverlay(channelDTO)
            if(overlayChangeCountDown != null) {
                overlayChangeCountDown?.cancel()
            }
            play(true)
        } catch (e: JSONException) {
            println("Can't get channel data!")
        }
    }
    /**
     * Moves the channelsList cursor forward, then plays immediately or deferred depending on
     * firstChannelChange.
     */
    private fun nextChannel() {
        channelsList!!.nextChannel()
        try {
            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
    private fun previousChannel() {
        channelsList!!.previousChannel()
        try {
            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Advances the overlay to a later program. If the cursor is still at 0, the full 12-hour guide
     * is fetched first. It advances only while size - 1 > current + 1, so a following program
     * always remains for the second row. Example: with 5 programs, the cursor stops at 3.
     */
    private fun nextProgram() {
        programNow = "A SEGUIR"
        val channelDTO = channelsList!!.currentChannel
        if (channelDTO.epg!!.currentProgram == 0) {
            channelDTO.addEpg(getEpgChannel(channelDTO, true))
            channelDTO.epg!!.currentProgram = 0
        }
        if (channelDTO.epg!!.programsList.size - 1 > channelDTO.epg!!.currentProgram + 1) {
            // Set next program
            println("Canal selecionado ${channelDTO.name}")
            channelDTO.epg!!.nextProgram()
            showOverlay(channelDTO)
        }
        // Header id 1 is set in initProgramInfo.
        programInfo.findViewById<TextView>(1).text = programNow
    }
    /**
     * Steps the EPG cursor back and shows the overlay. The header returns to the "now" label when
     * the cursor was at 0 or 1 before stepping.
     */
    private fun previousProgram() {
        val channelDTO = channelsList!!.currentChannel
        if (channelDTO.epg!!.currentProgram <= 1) {
            programNow = "AGORA"
        }
        programInfo.findViewById<TextView>(1).text = programNow
        channelDTO.epg!!.prevProgram()
        showOverlay(channelDTO)
    }
    /**
     * Writes the current and following programs into the two overlay rows. With fewer than current
     * + 2 programs, nothing is written and programInfo stays hidden by loadEpg.
     */
    private fun fillEpg(epg: Epg) {
        // Needs the current and the next program
        if (epg.programsList.size > epg.currentProgram + 1) {
            val (currentStart, currentStop, currentTitle) = epg.programsList[epg.currentProgram]
            val (nextStart, nextStop, nextTitle) = epg.programsList[epg.currentProgram + 1]
            overlayProgramStart.text = getFormattedTime(currentStart)
            overlayProgramTitle.text = currentTitle
            overlayProgramStop.text = getFormattedTime(currentStop)
            overlayProgramStartNext.text = getFormattedTime(nextStart)
            overlayProgramTitleNext.text = nextTitle
            overlayProgramStopNext.text = getFormattedTime(nextStop)
            programInfo.visibility = View.VISIBLE
        }
    }
    /**
     * Runs GetEpg on a one-off single-thread executor and blocks until it finishes. Any failure is
     * logged and yields null.
     */
    private fun getEpgChannel(channel: ChannelDTO, showFullEpg: Boolean): Epg? {
        val executor = Executors.newSingleThreadExecutor()
        val epg: GetEpg = GetEpg(channel, showFullEpg)
        var epgData: Epg? = null
        try {
            epgData = executor.submit(epg).get()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        executor.shutdown()
        return epgData
    }
    /**
     * Hides the program rows first, so a channel with no EPG shows only its channel information.
     */
    private fun loadEpg(channel: ChannelDTO) {
        programInfo.visibility = View.GONE
        if (channel.epg != null) {
            if (channel.epg!!.programsList.size > 0) {
                fillEpg(channel.epg!!)
            }
        }
    }
    /**
     * Relaunches the app's launcher activity with CLEAR_TOP; checkTokenExpire uses it when the
     * token did not change.
     */
    fun restartApp() {
        val intent = requireContext().packageManager.getLaunchIntentForPackage(requireContext().packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
    /**
     * Replays the current channel with shouldRefreshToken false and logs any failure instead of
     * propagating it.
     */
    fun restoreChannel() {
        try {
            play(false)
        } catch (e: Exception) {
            Log.i(TAG, e.message!!)
        }
    }
    /**
     * Stops the player, hides the view and plays the current channel again.
     */
    fun restart() {
        exoPlayer.stop()
        exoView.visibility = View.GONE
        restoreChannel()
    }
    /**
     * Pauses playback and asks whether the user is still watching; the button replays the channel.
     * A new dialog is created only when none is showing.
     */
    fun stillWatching() {
        stop()
        exoView.visibility = View.INVISIBLE
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage("Você ainda está assistindo este canal?")
        builder.setPositiveButton("Continuar Assistindo") { dialogInterface: DialogInterface?, i: Int ->
            restoreChannel()
        }
        if (stillWatchingAlert == null || !stillWatchingAlert!!.isShowing) {
            stillWatchingAlert = builder.create()
            stillWatchingAlert?.show()
        }
    }
    /**
     * Pauses playback and shows a reconnect dialog with a 10-second countdown. When the countdown
     * ends with the dialog still open, it clears shouldStopRetry, replays and dismisses. Only one
     * such dialog is shown at a time.
     */
    fun retryReconnection() {
        stop()
        exoView.visibility = View.INVISIBLE
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage("Canal não pode ser exibido! Tentando reconexão...")
        builder.setNeutralButton("Voltar") { dialogInterface: DialogInterface, i: Int ->
            shouldStopRetry = true
            dialogInterface.dismiss()
        }
        builder.setPositiveButton("Reconectar") { dialogInterface: DialogInterface?, i: Int ->
            restoreChannel()
        }
        if (retryReconnectionAlert == null || !retryReconnectionAlert!!.isShowing) {
            retryReconnectionAlert = builder.create()
            // Ticks once per second and rewrites the message with the whole seconds left.
            val timer = object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    retryReconnectionAlert?.setMessage(
                        String.format(
                            Locale.getDefault(),
                            "Canal não pode ser exibido! Tentando reconexão... (%d)",
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        )
                    )
                }
                override fun onFinish() {
                    if (retryReconnectionAlert != null && retryReconnectionAlert!!.isShowing) {
                        shouldStopRetry = false // Ensure to always reconnect
                        restoreChannel()
                        retryReconnectionAlert?.dismiss()
                    }
                }
            }
            retryReconnectionAlert?.setOnShowListener {
                Log.i(TAG, "onShow mostrou retry")
                timer.start()
            }
            // Every dismissal, whichever button caused it, cancels the countdown and clears
            // shouldStopRetry. If there is no network, the dialog reopens. If isNetWorkOut was
            // set, the flag is cleared and the dialog reopens once.
            retryReconnectionAlert?.setOnDismissListener {
                timer.cancel()
                shouldStopRetry = false // Ensure to always reconnect
                if(!isConnected()) {
                    Log.d("PlayerFragment", " ----- isConnected" + isConnected())
                    retryReconnection()
                } else if (isNetWorkOut) {
                    isNetWorkOut = false
                    Log.d("PlayerFragment", " ----- isNetWorkOut" + isNetWorkOut)
                    retryReconnection()
                }
            }
            retryReconnectionAlert?.show()
        }
    }
    /**
     * Stops the player and asks for the parental PIN. The dialog's default positive handler is
     * replaced after show, so a wrong PIN keeps the dialog open with an error message.
     */
    private fun showRestrictAccess() {
        exoPlayer.stop() // Hide channel!
        val pinAccess = EditText(requireContext())
        pinAccess.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        pinAccess.transformationMethod = PasswordTransformationMethod.getInstance()
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Esse canal não é recomendado para menores de 18 anos")
        builder.setMessage("Por favor, insira a senha para continuar assistindo: \n")
        builder.setView(pinAccess)
        builder.setPositiveButton("Continuar Assistindo") { dialogInterface: DialogInterface?, i: Int ->
        }
        if (restrictModeAlert == null || !restrictModeAlert!!.isShowing) {
            restrictModeAlert = builder.create()
            restrictModeAlert?.show()

            //On Button Confirm click
            val onButtonClick: Button? = restrictModeAlert?.getButton(AlertDialog.BUTTON_POSITIVE)
            // getButton returns the button only after show, which is why the listener is attached
            // here.
            onButtonClick?.setOnClickListener {
                try {
                    // A correct PIN means its AeSimpleSHA1 result equals parpass. parental then
                    // becomes "hide" and the player is prepared and resumed.
                    val passwordHash = AeSimpleSHA1.SHA1(pinAccess.text.toString())
                    if (passwordHash == parpass) {
                        // The password is correct!
                        parental = "hide"
                        exoPlayer.prepare()
                        exoPlayer.playWhenReady = true
                        restrictModeAlert?.dismiss()
                    } else {
                        pinAccess.setText("")
                        pinAccess.requestFocus()
                        restrictModeAlert?.setMessage("Por favor, insira a senha para continuar assistindo:\nSenha inválida")
                    }
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * Parental state machine. While parental is "hide" (PIN accepted), moving to a channel rated
     * below userRating resets it to "ask". While it is "ask", a channel rated at or above
     * userRating prompts for the PIN. Example with userRating 16: rating 18 prompts, rating 12
     * does not. Channel ratings must be non-null.
     */
    internal fun checkRestrict() {
        if (parental == "hide") {
            if (userRating > channelsList!!.currentChannel.rating!!) {
                parental = "ask" //turn on check
            }
        } else {
            if (userRating <= channelsList!!.currentChannel.rating!!) {
                if (parental == "ask") {
                    showRestrictAccess()
                }
            }
        }
    }
    /**
     * Runs renewToken on an IO coroutine bound to the fragment lifecycle, with the given delay and
     * this fragment as reference.
     */
    internal fun refreshToken(delay: Long) {
        //Create a new Coroutine to refresh the token for a Channel!
        lifecycleScope.launch(Dispatchers.IO) {
            renewToken(changeTokenInterval = delay, activityReference = this@PlayerFragment)
        }
    }
    /**
     * Sleeps on a background thread for 80% of the token's remaining life, then acts on the UI
     * thread if renewal is still enabled. In demo mode the demo ends. An unchanged token restarts
     * the app, economy mode asks whether the user is still watching, and otherwise playback
     * restarts.
     */
    internal fun checkTokenExpire() {
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    val currentToken: String? = token
                    val now = now()
                    // Example: with 100,000 ms left, the thread sleeps 80,000 ms and
                    // changeTokenTime is now + 64,000, so the check after waking passes. A past
                    // expire gives a negative sleep, which throws and is logged. toInt wraps
                    // delays above Int.MAX_VALUE milliseconds.
                    val sleepTime = (((expire - now.time) * 0.8).toLong())
                    currentTokenExpire = expire
                    changeTokenTime = now.time + (sleepTime * 0.80).toLong()
                    sleep(sleepTime.toInt().toLong())
                    Log.v(TAG, "ESTA RODANDO A THREAD!")
                    if (now().time > changeTokenTime && shouldKeepRenew) {
                        requireActivity().runOnUiThread(Runnable {
                            val executor: ExecutorService = Executors.newSingleThreadExecutor()
                            try {
                                // currentToken is captured before sleeping, so equality here means
                                // no renewal replaced the token meanwhile.
                                if (isDemo) { // End Demo.
                                    Log.v(TAG, "Chegou aqui, é demo!")
                                    demoFinished()
                                } else if (currentToken == token) { // Same token
                                    restartApp()
                                } else if (economicMode) { // USE ECO MODE
                                    stillWatching() // Still watching?
                                } else {
                                    restart()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            executor.shutdown()
                        })
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Erro na thread checkTokenExpire")
                    System.err.println(e)
                }
            }
        }
        thread.start()
    }
    /**
     * Called from the logout confirmation; AuthService.confirmLogout runs on an IO coroutine with
     * this fragment as reference.
     */
    override fun onPositiveButtonClick() {
        val authService = AuthService(context = requireContext())
        lifecycleScope.launch(Dispatchers.IO) {
            authService.confirmLogout(activityReference = this@PlayerFragment)
        }
    }
    /**
     * Switches to the main thread to wipe the default preferences, show LoginFragment and tear
     * down the player.
     */
    internal suspend fun clearSession() {
        withContext(Dispatchers.Main) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().clear().apply()
            parentFragmentManager.beginTransaction().replace(R.id.nav_container, LoginFragment()).commit()
            onDestroy()
        }
    }
    /**
     * Fetches categories with the token. Every response line must be a JSON array of objects with
     * id, name and rating. Any failure stops parsing and returns the categories read so far,
     * possibly none.
     */
    private fun GetCategories(): List<Categories> {
        val categories = mutableListOf<Categories>()

        try {
            val myurl = "$managerUrl/categories?t=$token"
            val url = URL(myurl)
            val connection = url.openConnection() as HttpURLConnection
            val reader = BufferedReader(InputStreamReader(connection.inputStream))

            var line: String?

            do {
                line = reader.readLine()

                if(line != null) {
                    val jsonArray = JSONArray(line);

                    for (item in 0 until jsonArray.length()) {
                        val categorieItem = jsonArray.getJSONObject(item)
                        val newCategorie: Categories = Categories(categorieItem.getDouble("id"),categorieItem.getString("name"), categorieItem.getInt("rating"))
                        categories.add(newCategorie)
                    }
                }
            }while (line != null)
            reader.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return categories
    }
    /**
     * Fetches a channel's guide from managerUrl plus the channel's guide path, authenticated with
     * the token. It asks for either the 12-hour window or only the current program. Programs that
     * have already ended are dropped.
     */
    inner class GetEpg(
        private val channel:ChannelDTO,
        private val fullData: Boolean)
        :Callable<Epg> {

        override fun call(): Epg {
            val now = System.currentTimeMillis() / 1000
            val startTime = now
            // 43200 seconds is 12 hours; the window runs from now in epoch seconds.
            val endTIme = startTime + 43200
            var filter  = "&start=$startTime&stop=$endTIme"
            if (!fullData) {
                filter = "&now"
            }
            val programs = mutableListOf<Program>()

            try {
                val myurl = "$managerUrl${channel.guide}?t=$token$filter"
                val url = URL(myurl)
                val connection = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))

                var line: String?

                do {
                    line = reader.readLine()
                    if(line != null) {
                        val jsonArray = JSONArray(line);
                        for (item in 0 until jsonArray.length()) {

                            val epgItem = jsonArray.getJSONObject(item)
                            val start = epgItem.getString("start")
                            val stop = epgItem.getString("stop")
                            val title = epgItem.getString("title")
                            // Only programs whose stop time is still in the future are kept. An
                            // unparseable start or stop aborts parsing, and the programs collected
                            // so far are returned.
                            val stopAt = getDateFromString(stop)
                            val startAt = getDateFromString(start)
                            // Fills list with upcoming programs only
                            if (now().before(stopAt)) {
                                programs.add(Program(startAt!!, stopAt!!, title))
                            }
                        }
                    }
                }while (line != null)
                reader.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The channel id is passed as both the first and third Epg argument.
            return Epg(channel.id, programs, channel.id)
        }
    }
    /**
     * Backs the floating menus with rows that pair an icon with a title. Both arrays must have the
     * same length, and getItem always returns null.
     */
    class CustomAdapter(private val mContext: Context, private val Title: Array<String>, private val imge: Array<Drawable?>) : BaseAdapter() {

        override fun getCount(): Int {
            return Title.size
        }

        override fun getItem(arg0: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a fresh row on every call without reusing convertView; the position indexes
         * both arrays.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = layoutInflater.inflate(R.layout.row, parent, false)
            val imageView = rowView.findViewById<ImageView>(R.id.imgIcon)
            val titleTextView = rowView.findViewById<TextView>(R.id.txtTitle)

            titleTextView.text = Title[position]
            imageView.setImageDrawable(imge[position])
            return rowView
        }
    }
}
