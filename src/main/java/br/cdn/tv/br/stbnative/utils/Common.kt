package br.cdn.tv.br.stbnative.utils

import android.content.Context
import br.cdn.tv.br.stbnative.R

/**
 * Screen-size and VOD formatting helpers shared by the VOD screens and presenters.
 */
object Common {
    fun getWidthInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        // Multiplies before dividing so only the final result is truncated: 1920 * 15 / 100 = 288.
        return metrics.widthPixels * percent / 100
    }

    fun getHeightInPercent(context: Context, percent: Int): Int {
        val metrics = context.resources.displayMetrics
        return metrics.heightPixels * percent / 100
    }

    /**
     * Maps a numeric age rating to its badge drawable: below 10 gives pg_l, 18 or more pg_18.
     */
    fun getImageAgeRestriction(vodAge: String): Int {
        // A non-numeric string throws NumberFormatException; negative values fall into the
        // below-10 case.
        val age = vodAge.toInt()
        return when {
            age < 10 -> R.drawable.pg_l
            age in 10..11 -> R.drawable.pg_10
            age in 12..13 -> R.drawable.pg_12
            age in 14..15 -> R.drawable.pg_14
            age in 16..17 -> R.drawable.pg_16
            else -> R.drawable.pg_18
        }
    }

    /**
     * Converts a duration in seconds to hours and minutes, dropping leftover seconds.
     */
    fun formatTime(vodTime: String): String {
        // 5430 seconds gives 1 hour and 30 minutes, "1h30min"; under 60 seconds gives an empty
        // string.
        val time = vodTime.toInt()
        val hour = time / 3600
        val minute = (time % 3600) / 60
        val formattedTime = StringBuilder()
        if (hour > 0) {
            formattedTime.append("$hour" + "h")
        }
        if (minute > 0) {
            formattedTime.append("$minute" + "min")
        }
        return formattedTime.toString()
    }
}
