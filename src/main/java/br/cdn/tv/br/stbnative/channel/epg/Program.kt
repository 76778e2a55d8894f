/*
 * Holds one program's start, stop and title, with a helper that parses a date string in a given
 * pattern as UTC and returns null when parsing fails.
 */
package br.cdn.tv.br.stbnative.channel.epg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

data class Program(
    val start: Date,
    val stop: Date,
    val title: String
) {
    fun getDateFromString(date: String, format: String): Date? {
        val dateFormat = SimpleDateFormat(format)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            dateFormat.parse(date)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
