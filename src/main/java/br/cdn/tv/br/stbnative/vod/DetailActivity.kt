/*
 * Shows the detail screen for one VOD title named by the "vodName" extra. It loads the title's
 * metadata off the main thread, then fills the banner, the text fields and the play button. A
 * title with seasons gets a season spinner wired to an episode ListFragment, and picking an
 * episode there changes the title and the name passed to PlaybackActivity. A title without seasons
 * is either watchable at once or on sale. For a sale title, pressing the play button opens a
 * purchase dialog, sends one purchase e-mail and polls every 5 seconds until the purchase shows
 * up. The loading coroutine, the key listeners and the polling handler share state such as
 * vodData, isBought and the chosen episode name.
 */
package br.cdn.tv.br.stbnative.vod

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.databinding.ActivityDetailBinding
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import br.cdn.tv.br.stbnative.vod.movie.VODFullInfo
import br.cdn.tv.br.stbnative.vod.player.PlaybackActivity

import com.bumptech.glide.Glide

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailActivity : FragmentActivity() {
    /**
     * Brazilian locale, so the price is shown in reais with a comma as decimal separator, e.g. a
     * charge of "12.90" reads like "R$ 12,90".
     */
    private val locale = Locale("pt", "BR")
    private val currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance(locale)
    private lateinit var binding: ActivityDetailBinding
    /**
     * Set only by loadData after a successful metadata load; the key listeners and purchase checks
     * read it, so they rely on that load having finished.
     */
    lateinit var vodData: VODFullInfo
    /**
     * Name sent to PlaybackActivity as "vodName": for a single title it is the title's own name,
     * for a series it follows the episode picked in the list fragment through updateInformation.
     */
    lateinit var vodSelectEpisode: String
    lateinit var vodTitle: String
    lateinit var vodService: VodService;
    private lateinit var episodeFragment: ListFragment
    /**
     * Series seasons keyed by season key, each mapping episode keys to episode info; stays null
     * for single titles.
     */
    var episodesList: Map<String, Map<String, VODFullInfo>>? = null
    private lateinit var dialog: Dialog
    /**
     * Result of the last purchase check; startVodListaner reads it to choose between the buy
     * dialog and playback.
     */
    private var isBought: Boolean = false

    /**
     * Limits the purchase e-mail and the polling routine to one start per activity instance,
     * however often the buy dialog is reopened.
     */
    private var emailHasSended: Boolean = false
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread even though it is
     * first posted from the IO coroutine in openBuyDialog.
     */
    private val routineCheckVodHasBought = Handler(Looper.getMainLooper())

    private var intervalRunnable: Runnable? = null
    /**
     * Cleared when the charge is the literal "None"; the button then shows the unavailable state
     * and startVodListaner attaches no key handling.
     */
    var isAvailable: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before addFragment, whose transaction targets the
        // episode_fragment container in it; loadData returns at once, so setupUi runs before the
        // metadata arrives.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_detail)
        episodeFragment = ListFragment()
        addFragment(episodeFragment)
        vodService = VodService(this)
        val vodName = intent.extras?.getString("vodName")
        setupBannerImage(vodName)
        loadData(vodName)
        setupUi()
    }

    private fun setupUi() {
        // ENTER and DPAD_CENTER both close the screen; returning false leaves the event
        // unconsumed.
        binding.returnButton.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    finish()
                }

                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    finish()
                }
            }
            false
        }
    }

    private fun loadData(vodName: String?) {
        // The metadata call runs on the IO dispatcher and only the view updates switch to Main; a
        // LOADING or any other status does nothing.
        lifecycleScope.launch(Dispatchers.IO) {
            vodService.vodMetadata(vodName!!).also {
                when (it.status) {
                    Status.ERROR -> {
                        println("Ocorreu um erro ao carregar os vods")
                    }

                    Status.SUCCESS -> {
                        vodData = it.data!!
                        withContext(Dispatchers.Main) {
                            // A positive season count selects the series layout; zero or less is
                            // handled as a single title.
                            if (vodData.seasonsCount > 0) {
                                episodesList = vodData.seasons
                                // Spinner items are season numbers starting at 1, e.g. a count of
                                // 3 gives 1, 2, 3; the spinner listener maps them back to season
                                // keys.
                                val spinnerList = Array(vodData.seasonsCount) { index -> index + 1 }
                                val spinnerAdapter = ArrayAdapter(
                                    applicationContext,
                                    android.R.layout.simple_spinner_item,
                                    spinnerList
                                )
                                binding.title.text = vodData.portugueseTitle
                                binding.ageRestriction.setBackgroundResource(
                                    Common.getImageAgeRestriction(
                                        vodData.ageRating!!
                                    )
                                )
                                binding.releaseYear.text = it.data!!.year
                                binding.movieSize.text = "${vodData.seasonsCount} Temporada(s)"
                                // The genre shown for a series is the first genre of the first
                                // episode of the first season entry.
                                binding.genre.text =
                                    vodData.seasons?.entries?.first()?.value?.entries!!.first()
                                        .value.metadata!!.genres[0].name
                                binding.description.text = vodData.synopsisSummary
                                binding.spinner.adapter = spinnerAdapter
                                // Seta os data da temporada
                                episodeFragment.bindEpisodeData(
                                    vodData.seasons!!.values.firstOrNull()!!
                                )
                                // In this branch the button becomes watchable right away and its
                                // keys are handled by startVodMultimidiaListener, with no purchase
                                // check.
                                setVodIsWatchble()
                                startVodMultimidiaListener()
                            } else {
                                if (vodData.commercial_charge == "None") {
                                    isAvailable = false
                                }
                                // A single title plays under its own name, so both play keys in
                                // startVodListaner send the same value.
                                vodSelectEpisode = vodData.name!!
                                vodTitle = vodData.metadata!!.portugueseTitle!!
                                binding.title.text = vodData.metadata?.portugueseTitle
                                binding.title.maxLines = 8;
                                binding.description.text = vodData.metadata?.synopsisSummary
                                binding.ageRestriction.setBackgroundResource(
                                    Common.getImageAgeRestriction(vodData.metadata?.ageRating!!)
                                )
                                binding.movieSize.text = Common.formatTime(vodData.video_duration!!)
                                binding.releaseYear.text = vodData.metadata?.year.toString()
                                binding.genre.text =
                                    vodData.metadata!!.genres[0].name.toString()

                                // A title on sale first checks its purchase state before the
                                // button appears, while any other becomes watchable at once; the
                                // key listener is attached in both cases.
                                if (vodData.selling!!) {
                                    vodIsSelling()
                                } else {
                                    setVodIsWatchble()
                                }
                                startVodListaner()
                            }
                        }

                    }

                    else -> {}
                }
            }
        }
    }

    private fun setupBannerImage(vodName: String?) {
        val bannerURL =
            Config(this).get(PropertiesEnum.BASE_URL) + "/images/${vodName}_thumbnail.png_1920_480"
        Glide.with(this).load(bannerURL).into(binding.imgBanner)
    }

    private fun updateInformation(vod: VODFullInfo) {
        this.vodSelectEpisode = vod.name.toString()
        // Joins series and episode titles with a middle dot, e.g. "Show · Pilot"; the same string
        // goes to the player as "title".
        this.vodTitle = "${vod.metadata!!.portugueseTitle} · ${vod.metadata!!.portugueseTitleEpisode}"
        binding.title.text = this.vodTitle
    }

    /**
     * Returns without waiting: the launched coroutine asks whether the title was bought and, if
     * so, shows the watch button; otherwise it shows a buy or an unavailable button.
     */
    suspend fun vodIsSelling() {
        var img: Drawable? = null
        lifecycleScope.launch {
            isBought = checkVodHasBought()
            if (isBought) {
                setVodIsWatchble()
                return@launch;
            }

            runOnUiThread {
                if (!isAvailable) {
                    // Unavailable state: grey text, no icon and the error background.
                    img = ContextCompat.getDrawable(this@DetailActivity, R.drawable.btn_selector_buy_error)
                    binding.playButton.text = "Indisponivel"
                    binding.playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    binding.playButton.gravity = Gravity.CENTER;
                    binding.playButton.setTextColor(Color.parseColor("#c4c4c4"))
                } else {
                    img = ContextCompat.getDrawable(this@DetailActivity, R.drawable.btn_selector_buy)
                    // The charge is parsed as a float only here, where isAvailable holds, so the
                    // "None" charge never reaches this parse.
                    binding.playButton.text = "Comprar ${currencyFormat.format(vodData.commercial_charge!!.toFloat())}"
                    binding.playButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_shopping_cart,
                        0,
                        0,
                        0
                    )
                    binding.playButton.setTextColor(Color.parseColor("#ffffff"))
                }

                // img is set by whichever branch ran, then used as the button background.
                binding.playButton.background = img
                binding.playButton.visibility = View.VISIBLE
                binding.playButton.requestFocus()
            }

        }


    }

    /**
     * The drawable is fetched on the calling thread and the view changes are posted to the UI
     * thread, so coroutines and main-thread code can both call this; requestFocus gives the button
     * D-pad focus.
     */
    fun setVodIsWatchble() {
        val img = ContextCompat.getDrawable(this, R.drawable.btn_selector)
        runOnUiThread {
            binding.playButton.text = "Assistir Agora"
            binding.playButton.background = img
            binding.playButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_round_play_arrow,
                0,
                0,
                0
            )
            binding.playButton.visibility = View.VISIBLE
            binding.playButton.requestFocus()
        }
    }

    private fun addFragment(episodeFragment: ListFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.episode_fragment, episodeFragment)
        fragmentTransaction.commit()
        // Picking an episode updates the shown title and vodSelectEpisode; clicking one starts
        // playback with that episode's name and the current vodTitle.
        episodeFragment.setOnContentSelectedListener {
            updateInformation(it as VODFullInfo)
        }
        episodeFragment.setOnClickListener {
            val intent = Intent(this, PlaybackActivity::class.java)
            intent.putExtra("vodName", (it as VODFullInfo).name)
            intent.putExtra("title", vodTitle)
            startActivity(intent)
        }
    }

    fun startVodListaner() {
        if (!isAvailable) return
        // Reacts only on key release, so one press acts once.
        binding.playButton.setOnKeyListener { _, keyCode, event ->
            when {
                event.action == KeyEvent.ACTION_UP -> {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            // ENTER sends vodSelectEpisode while DPAD_CENTER sends vodData.name;
                            // for single titles loadData sets both to the same value.
                            if (vodData.selling!!) {
                                if (!isBought) {
                                    openBuyDialog()
                                } else {
                                    val intent =
                                        Intent(this@DetailActivity, PlaybackActivity::class.java)
                                    intent.putExtra("vodName", vodSelectEpisode)
                                    intent.putExtra("title", vodTitle)
                                    startActivity(intent)
                                }
                            } else {
                                val intent = Intent(this, PlaybackActivity::class.java)
                                intent.putExtra("vodName", vodSelectEpisode)
                                intent.putExtra("title", vodTitle)
                                startActivity(intent)
                            }
                        }

                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            if (vodData.selling!!) {
                                if (!isBought) {
                                    openBuyDialog()
                                } else {
                                    val intent =
                                        Intent(this@DetailActivity, PlaybackActivity::class.java)
                                    intent.putExtra("vodName", vodData.name)
                                    intent.putExtra("title", vodTitle)
                                    startActivity(intent)
                                }
                            } else {
                                val intent = Intent(this, PlaybackActivity::class.java)
                                intent.putExtra("vodName", vodData.name)
                                intent.putExtra("title", vodTitle)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
            // Returning false lets the button's default key handling run as well.
            false
        }
    }

    fun startVodMultimidiaListener() {
        // Used for series only; play reacts on key press, while DPAD_DOWN moves focus to the
        // season spinner on key release.
        binding.playButton.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        binding.spinner.requestFocus()
                    }
                }

                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        val intent = Intent(this, PlaybackActivity::class.java)
                        intent.putExtra("vodName", vodSelectEpisode)
                        intent.putExtra("title", vodTitle)
                        startActivity(intent)
                    }
                }
            }

            false
        }
        binding.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                // The item's value is the season number, not its position; the lookup below turns
                // it into a season key.
                val values = binding.spinner.adapter.getItem(position) as Int

                // Season keys may be 1-based or 0-based: with a key "0", spinner item 1 looks up
                // "0"; otherwise it looks up "1".
                val episod = if (episodesList?.containsKey("0") != true) {
                    episodesList?.get(values.toString())
                } else {
                    episodesList?.get(values.minus(1).toString())
                }

                // Clearing first makes the list show only the chosen season's episodes.
                episodeFragment.clearData()
                episodeFragment.bindEpisodeData(episod!!)


            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * SUCCESS counts as bought, ERROR and LOADING as not bought; the result is also kept in
     * isBought for the key listeners.
     */
    suspend fun checkVodHasBought(): Boolean {
        vodService.verifyVodBought(vodData.name!!).also {
            return when (it.status) {
                Status.SUCCESS -> {
                    isBought = true;
                    isBought
                }

                Status.ERROR, Status.LOADING -> {
                    isBought = false;
                    println("Aguardando compra!")
                    isBought
                }
            }
        }
    }

    private fun startRoutineCheckVodHasBought() {
        // Rotina para checar de 5 em 5 segundo se o vod já foi comprado
        intervalRunnable = object : Runnable {
            override fun run() {
                // Each tick launches its own check; on a purchase it shows the watch button and
                // closes the buy dialog, which openBuyDialog assigns before the routine can start.
                lifecycleScope.launch {
                    if (checkVodHasBought()) {
                        setVodIsWatchble()
                        dialog.dismiss()
                    }
                }
                // Reposted after every tick whatever the check's result, so ticks go on until
                // onDestroy removes the callback.
                routineCheckVodHasBought.postDelayed(this, 5000)
            }
        }
        // The routine starts once, with the first purchase e-mail; onDestroy removes its chain.
        routineCheckVodHasBought.postDelayed(intervalRunnable!!, 5000)
    }

    private fun openBuyDialog() {
        // Each call makes a new Dialog; the field keeps the latest one, which the polling routine
        // dismisses.
        dialog = Dialog(this)
        dialog.setContentView(R.layout.buy_dialog)
        dialog.show()
        if (!emailHasSended) {
            emailHasSended = true
            // Enviar email
            lifecycleScope.launch(Dispatchers.IO) {
                // The e-mail request finishes before polling is scheduled, since both run in order
                // in this coroutine.
                vodService.sendEmail(vodData.name!!)
                startRoutineCheckVodHasBought()
            }
        }

        dialog.setOnKeyListener { _, keyCode, event ->
            when (KeyEvent.KEYCODE_DPAD_CENTER) {
                keyCode -> {
                    if (KeyEvent.ACTION_UP == event.action) {
                        dialog.dismiss()
                    }
                }

                else -> { /*Do nothing*/
                }
            }

            false
        }
    }

    override fun onDestroy() {
        // Detaches all three view listeners and removes the pending poll before the superclass
        // teardown, so no further tick is scheduled.
        binding.returnButton.setOnKeyListener(null);
        binding.playButton.setOnKeyListener(null);
        binding.spinner.onItemSelectedListener = null

        intervalRunnable?.let {
            routineCheckVodHasBought.removeCallbacks(it)
        }
        super.onDestroy()
    }
}
