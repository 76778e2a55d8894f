/*
 * Listener interface with a single no-argument method, declared for the update dialog package.
 */
package br.cdn.tv.br.stbnative.update.dialog

interface UpdateButtonCallback {
    fun onPositiveButtonClick()
}
