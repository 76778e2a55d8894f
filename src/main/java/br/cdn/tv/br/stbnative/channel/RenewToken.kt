/*
 * Defers to the player to schedule its next token renewal.
 */
package br.cdn.tv.br.stbnative.channel

internal suspend fun renewToken(changeTokenInterval: Long, activityReference: PlayerFragment) {
    activityReference.refreshTokenAfter(changeTokenInterval)
}
