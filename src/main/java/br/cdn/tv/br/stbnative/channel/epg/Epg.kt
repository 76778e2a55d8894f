/*
 * Keeps a channel's programs with a cursor index that nextProgram and prevProgram move without
 * leaving the list.
 */
package br.cdn.tv.br.stbnative.channel.epg

data class Epg(
    val channelId: Int,
    val programsList: List<Program>,
    var currentProgram: Int
) {
    fun nextProgram() {
        if (currentProgram < programsList.size -1) currentProgram++
    }
    fun prevProgram() {
        if (currentProgram > 0) currentProgram--
    }
}
