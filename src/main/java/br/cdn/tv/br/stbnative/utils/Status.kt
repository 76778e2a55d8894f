/*
 * Tag carried by a Resource; PlayChannel treats any status other than SUCCESS as a failed lookup.
 */
package br.cdn.tv.br.stbnative.utils

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
