/*
 * Builds the VOD browsing screen: it embeds a ListFragment child, loads the full VOD list on an IO
 * coroutine and binds it into that list. Selecting an item calls updateBanner, which fetches that
 * item's metadata and fills the title, synopsis, year, age badge and either a season count or a
 * duration on the main thread. Meanwhile Glide loads the item's thumbnail into the banner image.
 * Clicking an item opens DetailActivity with the item's name as the "vodName" extra. The view
 * fields are assigned in onCreateView before the listeners that use them are registered.
 */
package br.cdn.tv.br.stbnative.vod

import android.content.Intent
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodMain : Fragment() {
    private lateinit var imgBanner: ImageView
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var ageRestriction: ImageView
    lateinit var releaseYear: TextView
    lateinit var movieSize: TextView
    lateinit var listFragment: ListFragment
    /**
     * Holds the in-flight metadata request so the next selection can cancel it.
     */
    private var bannerJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.vod_main, container, false)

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

        val context = requireContext()
        val service = VodService(context)

        // Both listeners cast the item to VodDTO, so the list must be bound with VodDTO items.
        listFragment.setOnContentSelectedListener {
            updateBanner(it as VodDTO)
        }

        listFragment.setOnClickListener {
            val intent = Intent(requireContext(), DetailActivity::class.java)
            intent.putExtra("vodName", (it as VodDTO).name)
            startActivity(intent)
        }

        // On success the data is assumed non-null; errors are only printed and leave the list
        // empty.
        lifecycleScope.launch(Dispatchers.IO){
            val resource = service.all()
            when(resource.status){
                Status.SUCCESS -> {
                    listFragment.bindData(resource.data!!)
                }
                Status.ERROR -> println("Ocorreu um erro ao carregar os vods")
                Status.LOADING -> {}
            }
        }
        return view
    }

    private fun updateBanner(vod: VodDTO) {
        val service = VodService(requireContext())
        // A newer selection cancels the older request, so a late reply can't overwrite the banner.
        bannerJob?.cancel()
        bannerJob = lifecycleScope.launch(Dispatchers.IO){
            val resource = service.vodMetadata(vod.name)
            when(resource.status){
                Status.SUCCESS -> {
                    // Views are touched only after switching back to the main thread.
                    withContext(Dispatchers.Main){
                        val data = resource.data
                        title.text = vod.portugueseTitle
                        // A non-null seasons field marks a series, which reads its fields directly
                        // from data and shows a season count. Otherwise the item is treated as a
                        // movie, which reads from the nested metadata and shows its formatted
                        // duration.
                        if (data?.seasons != null) {
                            description.text = data?.synopsisSummary.toString()
                            releaseYear.text = data?.year.toString()
                            ageRestriction.setBackgroundResource(getImageAgeRestriction(data.ageRating!!))
                            movieSize.text = "${data.seasonsCount} Temporada(s)";
                        } else {
                            description.text = data?.metadata?.synopsisSummary.toString()
                            releaseYear.text = data?.metadata?.year.toString()
                            ageRestriction.setBackgroundResource(getImageAgeRestriction(data?.metadata?.ageRating!!))
                            movieSize.text = formatTime(data!!.video_duration!!)
                        }
                    }
                }
                Status.ERROR -> println("Ocorreu um erro ao carregar os vods")
                Status.LOADING -> {}
            }
        }
        // The thumbnail starts loading right away, without waiting for the metadata. Its URL is
        // the configured base URL, then "/images/", then the name, then "_thumbnail.png_640_360".
        Glide
            .with(this)
            .load(Config(requireContext()).get(PropertiesEnum.BASE_URL) + "/images/"+ vod.name +"_thumbnail.png_640_360")
            .into(imgBanner)
    }

    /**
     * Maps an age rating to its badge drawable. For example, "9" gives pg_l, "13" gives pg_12 and
     * anything from 18 up gives pg_18. A non-numeric string throws NumberFormatException.
     */
    fun getImageAgeRestriction(vodAge: String): Int {
        return when {
            Integer.parseInt(vodAge) < 10 -> {
                R.drawable.pg_l
            }
            Integer.parseInt(vodAge) in 10..11 -> {
                R.drawable.pg_10
            }
            Integer.parseInt(vodAge) in 12..13 -> {
                R.drawable.pg_12
            }
            Integer.parseInt(vodAge) in 14..15 -> {
                R.drawable.pg_14
            }
            Integer.parseInt(vodAge) in 16..17 -> {
                R.drawable.pg_16
            }
            else -> {
                R.drawable.pg_18
            }
        }
    }

    /**
     * Converts a duration in seconds to hours and minutes, dropping leftover seconds. For example,
     * "5400" gives 1 hour and 1800/60 = 30 minutes, so "1h30min". "3600" gives "1h", and any value
     * under 60 gives an empty string.
     */
    fun formatTime(vodTime: String): String {
        val totalSeconds = Integer.parseInt(vodTime)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60;
        val output = StringBuilder()
        if (hours > 0) {
            output.append(hours.toString() + "h")
        }
        if (minutes > 0) {
            output.append(minutes.toString() + "min")
        }
        return output.toString()
    }
}
