/*
 * Listener interface with a single no-argument method, onPositiveButtonClick.
 */
package br.cdn.tv.br.stbnative.channel.dialog

interface PositiveButtonCallBack {
    fun onPositiveButtonClick()
}
