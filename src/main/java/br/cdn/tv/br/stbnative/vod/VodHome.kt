/*
 * This fragment is a video-on-demand home screen. It has a banner of title, synopsis, year, age
 * badge and size above a child ListFragment. When the view is created it binds the views, adds the
 * list and loads every VOD on the IO dispatcher to fill that list. Selecting an item calls
 * updateBanner, which fetches that item's metadata, writes it to the banner on Main and loads its
 * thumbnail with Glide. Clicking an item opens DetailActivity. bannerJob holds the latest metadata
 * request so that a newer selection can cancel it.
 */
package br.cdn.tv.br.stbnative.vod

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodHome : Fragment() {
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var ageRestriction: ImageView
    lateinit var releaseYear: TextView
    lateinit var movieSize: TextView
    private lateinit var imgBanner: ImageView
    lateinit var listFragment: ListFragment
    /**
     * Holds the metadata request for the most recently selected item. It is null until the first
     * selection.
     */
    private var bannerJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vod_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    /**
     * The views are bound before the listeners are set, because the selection listener calls
     * updateBanner, which writes to them. The ListFragment is placed into the list_fragment
     * container of the child fragment manager.
     */
    private fun init(view: View) {
        title = view.findViewById(R.id.title)
        ageRestriction = view.findViewById(R.id.age_restriction)
        releaseYear = view.findViewById(R.id.release_year)
        movieSize = view.findViewById(R.id.movie_size)
        description = view.findViewById(R.id.description)
        imgBanner = view.findViewById(R.id.img_banner)
        listFragment = ListFragment()
        val transaction = childFragmentManager.beginTransaction()

        transaction.add(R.id.list_fragment, listFragment)
        transaction.commit()

        val vodService = VodService(requireContext())
        // Selected and clicked items are cast to VodDTO, so an item of any other type throws
        // ClassCastException.
        listFragment.setOnContentSelectedListener {updateBanner(it as VodDTO)}
        listFragment.setOnClickListener {
            val intent = Intent(requireContext(), DetailActivity::class.java)
            // DetailActivity gets only the VOD name, under the key "vodName".
            intent.putExtra("vodName", (it as VodDTO).name)
            startActivity(intent)
        }

        // The job runs in lifecycleScope, so it is cancelled when the fragment's lifecycle is
        // destroyed. Any status other than SUCCESS or ERROR is ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            val resource = vodService.all()

            when (resource.status) {
                Status.SUCCESS -> {
                    listFragment.bindData(resource.data!!)
                }
                Status.ERROR -> {
                    println("Ocorreu um erro ao carregar os vods")
                }
                else -> {}
            }
        }
    }

    private fun updateBanner(vod: VodDTO) {
        val vodService = VodService(requireContext())

        // Metadata is fetched on IO, but every view write below is switched to Main. A newer
        // selection cancels the older request, so a late reply can't overwrite the banner.
        bannerJob?.cancel()
        bannerJob = lifecycleScope.launch(Dispatchers.IO) {
            val resource = vodService.vodMetadata(vod.name)

            when (resource.status) {
                Status.SUCCESS -> {
                    withContext(Dispatchers.Main) {
                        title.text = vod.portugueseTitle
                        // A non-null seasons field marks a series, whose fields come from the top
                        // level of data. Otherwise the item is treated as a movie and reads the
                        // nested metadata and video_duration. In both branches a null age rating
                        // or duration throws at its `!!`.
                        if (resource.data?.seasons != null) {
                            // If the synopsis or year is null, toString on it yields the text
                            // "null" on screen.
                            description.text = resource.data?.synopsisSummary.toString()
                            releaseYear.text = resource.data?.year.toString()
                            ageRestriction.setBackgroundResource(
                                getImageAgeRestriction(
                                    resource.data!!.ageRating!!
                                )
                            )
                            // For example, a seasonsCount of 3 shows "3 Temporada(s)".
                            movieSize.text = "${resource.data!!.seasonsCount} Temporada(s)"
                        } else {
                            description.text =
                                resource.data?.metadata?.synopsisSummary.toString()
                            releaseYear.text = resource.data?.metadata?.year.toString()
                            ageRestriction.setBackgroundResource(
                                getImageAgeRestriction(resource.data?.metadata?.ageRating!!)
                            )
                            movieSize.text = formatTime(resource.data!!.video_duration!!)
                        }
                    }
                }
                Status.ERROR -> {
                    println("Ocorreu um erro ao carregar os vods")
                }
                else -> {}
            }
        }

        // The thumbnail is requested at once, without waiting for the metadata request or its
        // result. The URL is built from the configured BASE_URL and the VOD name.
        val path = "${Config(requireContext()).get(PropertiesEnum.BASE_URL)}/images/${vod.name}_thumbnail.png_640_360"

        val glide: RequestBuilder<Drawable> = Glide.with(this)
            .load(path)

        glide.into(imgBanner)
    }

    /**
     * Parses the rating as an integer and picks a badge. For example, "9" gives pg_l, "14" gives
     * pg_14, and 18 or higher gives pg_18. A non-numeric string throws NumberFormatException.
     */
    fun getImageAgeRestriction(vodAge: String): Int {
        val age = vodAge.toInt()
        return when {
            age < 10 -> {
                R.drawable.pg_l
            }
            (age in 10..11) -> {
                R.drawable.pg_10
            }
            (age in 12..13) -> {
                R.drawable.pg_12
            }

            (age in 14..15) -> {
                R.drawable.pg_14
            }
            (age in 16..17) -> {
                R.drawable.pg_16
            }
            else -> {
                R.drawable.pg_18
            }
        }
    }

    /**
     * Turns a duration in seconds into hours and minutes and drops the leftover seconds. For
     * example, 5430 gives 1 h and 1830 s, which is 30 min, so the result is "1h30min". An input of
     * 3600 gives "1h", and anything under 60 gives an empty string.
     */
    fun formatTime(vodTime: String): String {
        val time = vodTime.toInt()
        val hour = time / 3600
        val minute = (time % 3600) / 60
        var formattedTime = StringBuilder()
        if (hour > 0) {
            formattedTime.append("$hour" + "h")
        }
        if (minute > 0) {
            formattedTime.append("$minute" + "min")
        }
        return formattedTime.toString()
    }

}
